// Stand-in for the maker's test helper com.galvitor.fs.utils.ssh.TestCluster, which runs cluster
// commands: it answers the table commands the tests send to the stand-in ("maprcli table create
// -path P [-tabletype json|binary]", "maprcli table delete -path P", "maprcli table index add
// -path P -index N -indexedfields F [-includedfields F] [-hashed true [-numhashpartitions K]]"),
// reports no write pending to "mrconfig dbinfo mem" (writes reach the tables at once) and fails any
// other command.
package com.galvitor.fs.utils.ssh;

import com.galvitor.db.impl.FamilyDescriptorImpl;
import com.galvitor.fs.ErrnoException;
import com.galvitor.fs.FSTests;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.proto.Dbserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.fs.Path;

public class TestCluster {
  private static final Pattern TOKEN = Pattern.compile("'([^']*)'|\"([^\"]*)\"|(\\S+)");

  public static RunCommand runCommand(String cmd) throws Exception {
    List<String> words = new ArrayList<>();
    Map<String, String> opts = new HashMap<>();
    Matcher m = TOKEN.matcher(cmd);
    while (m.find()) {
      String w = m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3);
      if (!words.isEmpty() && words.get(words.size() - 1).startsWith("-")) {
        opts.put(words.get(words.size() - 1), w);
      }
      words.add(w);
    }
    String verb = String.join(" ", words.subList(0, Math.min(3, words.size())));
    MapRFileSystem fs = FSTests.maprfs();
    if (opts.containsKey("-path") && verb.equals("maprcli table create")) {
      Path p = new Path(opts.get("-path"));
      boolean json = !"binary".equals(opts.get("-tabletype"));
      fs.createTable(p, null, Dbserver.TableAttr.newBuilder().setJson(json).build(),
          Dbserver.TableAces.getDefaultInstance(), null, false, -1);
      fs.createColumnFamily(p, "default", FamilyDescriptorImpl.DEFAULT_COLUMN_FAMILY_ATTR, null);
      return new RunCommand(0, "", "");
    }
    if (opts.containsKey("-path") && verb.equals("maprcli table delete")
        && fs.delete(new Path(opts.get("-path")))) {
      return new RunCommand(0, "", "");
    }
    if (opts.containsKey("-path") && verb.equals("maprcli table index")
        && words.get(3).equals("add")) {
      try {
        fs.addTableIndex(new Path(opts.get("-path")), opts.get("-index"), opts.get("-indexedfields"),
            opts.get("-includedfields"), "true".equals(opts.get("-hashed")),
            Integer.parseInt(opts.getOrDefault("-numhashpartitions", "0")));
      } catch (ErrnoException e) {
        return new RunCommand(1, "", "ERROR (" + e.getErrno() + ") - AddTableIndex failed, error ("
            + e.getErrno() + "): " + e.getMessage() + "\n");
      }
      return new RunCommand(0, "", "");
    }
    if (verb.endsWith("mrconfig dbinfo mem")) {
      return new RunCommand(0, "pendingBucketFlushes 0\nnumActiveBuckets 0\n", "");
    }
    return new RunCommand(1, "", "The stand-in does not serve: " + cmd + "\n");
  }
}
