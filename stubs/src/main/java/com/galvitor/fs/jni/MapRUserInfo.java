// Stand-in for the file-system client's com.galvitor.fs.jni.MapRUserInfo: a user, equal by name
// (the real client can't be had).
package com.galvitor.fs.jni;

public class MapRUserInfo {
  private final String userName;

  public MapRUserInfo(String userName) {
    this.userName = userName;
  }

  public String getUserName() {
    return userName;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof MapRUserInfo && userName.equals(((MapRUserInfo) o).userName);
  }

  @Override
  public int hashCode() {
    return userName.hashCode();
  }
}
