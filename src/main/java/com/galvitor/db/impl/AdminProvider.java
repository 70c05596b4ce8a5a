/*
 * Hands out Admin instances per current user from a Guava LoadingCache. The cache holds at most 50
 * entries and drops any entry not accessed for a day. Each evicted or replaced Admin is closed by
 * the removal listener.
 */
package com.galvitor.db.impl;

import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.galvitor.db.Admin;
import com.galvitor.db.exceptions.DBException;
import com.galvitor.db.exceptions.ExceptionHandler;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.jni.MapRUserInfo;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdminProvider {
  private static Logger logger = LoggerFactory.getLogger(AdminProvider.class);

  /**
   * Cache key whose hashCode and equals use only the user. For the same user, a second
   * Configuration gets the Admin built from the first one.
   */
  private static class AdminKey {
    final MapRUserInfo user;
    final Configuration conf;
    public AdminKey(MapRUserInfo user, Configuration conf) {
      this.user = user;
      this.conf = conf;
    }
    @Override
    public int hashCode() {
      return user.hashCode();
    }
    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      AdminKey other = (AdminKey) obj;
      if (user == null) {
        if (other.user != null)
          return false;
} else if (!user.equals(other.user))
  return false;
      return true;
    }

  }
  /**
   * Close failures on removal are logged and not rethrown, so eviction always completes. The
   * loader builds a new AdminImpl from the key's Configuration.
   */
  LoadingCache<AdminKey, Admin> adminCache = CacheBuilder.newBuilder().maximumSize(50).expireAfterAccess(1, TimeUnit.DAYS).removalListener(
      new RemovalListener<AdminKey , Admin>() {

        @Override
        public void onRemoval(RemovalNotification<AdminKey, Admin> entry) {
          try {
            entry.getValue().close();
          } catch (DBException e) {
            logger.warn(e.getMessage(), e);
          }
        }

      }).build(new CacheLoader<AdminKey, Admin>() {
        @Override
        public Admin load(AdminKey key) throws DBException {
          return new AdminImpl(key.conf);
        }
      });

  /**
   * Rejects a null conf. The cache key comes from the calling user's identity. getUnchecked wraps
   * a loader failure in Guava's UncheckedExecutionException rather than a DBException.
   */
  public Admin getAdmin(Configuration conf) {
    Preconditions.checkNotNull(conf);
    try {
      MapRUserInfo userInfo = MapRFileSystem.CurrentUserInfo();
      return adminCache.getUnchecked(new AdminKey(userInfo, conf));
    } catch (IOException e) {
      throw ExceptionHandler.handle(e, "getAdmin()");
    }
  }


}
