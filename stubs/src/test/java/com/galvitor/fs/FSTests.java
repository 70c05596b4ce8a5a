// Stand-in for the maker's test helper com.galvitor.fs.FSTests: the file system, configuration and
// table root the tests use. Unless the stand-in's root (system property galvitor.fs.root) is set,
// this run keeps its data in a fresh directory target/fs-<time>.
package com.galvitor.fs;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class FSTests {
  private static final Configuration conf = new Configuration();

  static {
    if (System.getProperty(MapRFileSystem.ROOT_PROPERTY) == null) {
      System.setProperty(MapRFileSystem.ROOT_PROPERTY,
          new File("target/fs-" + System.currentTimeMillis()).getAbsolutePath());
    }
  }

  public static Configuration getConf() {
    return conf;
  }

  public static MapRFileSystem maprfs() {
    try {
      return (MapRFileSystem) FileSystem.get(URI.create("maprfs:///"), conf);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** Row counts are served by the file system. */
  public static MapRFileSystem mapradmin() {
    return maprfs();
  }

  public static Path getTestRoot() {
    return new Path("/tests");
  }

  public static Path getTestRoot(String clusterPrefix) {
    return new Path(clusterPrefix + getTestRoot());
  }
}
