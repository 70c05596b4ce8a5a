// Stand-in for the file-system client's native-layer IOException (the real client can't be had).
package com.galvitor.fs.jni;

import java.io.IOException;

public class IOExceptionWithErrorCode extends IOException {
  public IOExceptionWithErrorCode(String msg) {
    super(msg);
  }
}
