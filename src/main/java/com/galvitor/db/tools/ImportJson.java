/*
 * Command-line Hadoop tool that loads the JSON documents in one file into a JSON table, creating
 * the table when its path does not exist. main hands the arguments to ToolRunner, and run takes
 * the table and input paths plus optional properties for an event delegate class and an id field
 * path before calling run0 for the load. run0 rejects an existing non-JSON table, then opens the
 * table, the input stream and the document stream in nested blocks that close them in reverse
 * order. Each document is inserted or replaced and progress is logged. After a complete pass,
 * Cleanup clears the table's bulk-load flag.
 */
package com.galvitor.db.tools;

import com.galvitor.db.Admin;
import com.galvitor.db.Table;
import com.galvitor.db.TableDescriptor;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.impl.MapRDBTableImplHelper;
import com.galvitor.fs.MapRFileSystem;

import java.io.IOException;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.util.GenericOptionsParser;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.FieldPath;
import org.ojai.json.Events;
import org.ojai.json.Json;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImportJson extends Configured implements Tool {
  private static final Logger logger = LoggerFactory.getLogger(ImportJson.class);

  private MapRFileSystem maprfs_;
  private Events.Delegate eventDelegate_;
  private Path jsonFilePath_;
  private Path tablePath_;
  private FieldPath idField_;

  public ImportJson() {
  }

  /**
   * Sets every input directly, so run0 can be called without run's argument parsing; run itself
   * leaves eventDelegate_ and idField_ null when their properties are absent.
   */
  public ImportJson(Path tablePath, Path jsonFilePath, FieldPath idField, Events.Delegate eventDelegate) {
    this.tablePath_ = tablePath;
    this.jsonFilePath_ = jsonFilePath;
    this.idField_ = idField;
    this.eventDelegate_ = eventDelegate;
  }

  public int run(String[] args) throws Exception {
    // GenericOptionsParser moves generic Hadoop options such as -D properties into the
    // configuration, so only positional arguments remain; exactly two are required, table path
    // first.
    String[] otherArgs = new GenericOptionsParser(this.getConf(), args).getRemainingArgs();
    if(otherArgs != null && otherArgs.length == 2) {
      this.tablePath_ = new Path(otherArgs[0]);
      this.jsonFilePath_ = new Path(otherArgs[1]);
      // The delegate class named by this property is created through its public no-argument
      // constructor.
      Class delegateClass = this.getConf().getClass("import.record.reader.delegate", (Class)null);
      if(delegateClass != null) {
        this.eventDelegate_ = (Events.Delegate)delegateClass.newInstance();
      }

      // When set, the property is parsed as a field path whose string value in each document
      // becomes that document's key.
      String id = this.getConf().get("import.id.fieldpath");
      if(id != null) {
        this.idField_ = FieldPath.parseFrom(id);
      }

      return this.run0();
    } else {
      this.usage();
      throw new IllegalArgumentException("ImportJson requires table name and json file path as argument. All other parameters must be specified as properties.");
    }
  }

  public int run0() throws Exception {
    int code = 0;

    this.maprfs_ = MapRDBTableImplHelper.getMapRFileSystem(this.getConf());
    // The input file is opened through the file system that matches its own URI, so it can live
    // apart from the table's file system.
    FileSystem importFileFS_ = FileSystem.get(this.jsonFilePath_.toUri(), this.getConf());

    // Progress is logged whenever the record count is a multiple of this value, e.g. at 10000 and
    // 20000 with the default.
    int printStatusEveryXRecord = this.getConf().getInt("print.status.every.x.record", 10000);

    // Checked before any stream is opened: an existing table that is not a JSON table ends the run
    // with status 1.
    if(this.maprfs_.exists(this.tablePath_) && !this.maprfs_.getTableProperties(this.tablePath_).getAttr().getJson()) {
      logger.error("Table path should to point to JSON table");
      return 1;
    }

    try {
      // A missing table is created at the path component of its URI; an existing one is opened.
      Table table = this.maprfs_.exists(this.tablePath_)?MapRDBImpl.getTable(this.tablePath_):MapRDBImpl.createTable(this.tablePath_.toUri().getPath());
      Throwable tableError = null;

      try {
        FSDataInputStream jsonInStream = importFileFS_.open(this.jsonFilePath_);
        Throwable inStreamError = null;

        try {
          DocumentStream stream = Json.newDocumentStream(jsonInStream, this.eventDelegate_);
          Throwable streamError = null;

          try {
            int recordCount = 0;

            for(Document record : stream) {
              if(this.idField_ != null) {
                // With an id field configured, the string value read from each record is passed as
                // the key.
                table.insertOrReplace(record.getString(this.idField_), record);
              } else {
                table.insertOrReplace(record);
              }

              recordCount++;
              if(recordCount % printStatusEveryXRecord == 0) {
                logger.info("Imported {} records.", recordCount);
              }
            }

            logger.info("{} records imported.", recordCount);

            // Runs only when the loop completes and before the streams and the table are closed;
            // an exception from any insert skips it.
            this.Cleanup();
          } catch (Throwable streamCause) {
            streamError = streamCause;
            throw streamCause;
          } finally {
            // Each finally block closes its resource; if the body already failed, a failure from
            // close is attached to that error as suppressed, so the first cause is the one
            // rethrown.
            if(stream != null) {
              if(streamError != null) {
                try {
                  stream.close();
                } catch (Throwable closeError) {
                  streamError.addSuppressed(closeError);
                }
              } else {
                stream.close();
              }
            }

          }
        } catch (Throwable inStreamCause) {
          inStreamError = inStreamCause;
          throw inStreamCause;
        } finally {
          if(jsonInStream != null) {
            if(inStreamError != null) {
              try {
                jsonInStream.close();
              } catch (Throwable closeError) {
                inStreamError.addSuppressed(closeError);
              }
            } else {
              jsonInStream.close();
            }
          }

        }
      } catch (Throwable tableCause) {
        tableError = tableCause;
        throw tableCause;
      } finally {
        if(table != null) {
          if(tableError != null) {
            try {
              table.close();
            } catch (Throwable closeError) {
              tableError.addSuppressed(closeError);
            }
          } else {
            table.close();
          }
        }

      }

      // Stays 0 here; failures leave run0 as exceptions rather than as codes.
      return code;
    } catch (Exception e) {
      // Every exception is logged with its stack trace and rethrown, so main ends with the
      // exception instead of reaching System.exit.
      logger.error(e.getMessage(), e);
      throw e;
    }
  }

  /**
   * Fetches the descriptor through a new Admin and alters the table only when bulk load is on, so
   * a flag that is already off costs no alter call.
   */
  private void Cleanup() throws IOException {
    final Admin maprAdmin = MapRDBImpl.newAdmin();
    final TableDescriptor dstTableDesc = maprAdmin.getTableDescriptor(this.tablePath_);
    if (dstTableDesc.isBulkLoad()) {
      dstTableDesc.setBulkLoad(false);
      maprAdmin.alterTable(dstTableDesc);
    }
  }

  private void usage() {
    System.out.println("Usage: ImportJson [options...] <table_name> <json_file>");
  }

  Path getJsonFilePath() {
    return this.jsonFilePath_;
  }

  void setJsonFilePath(Path jsonFilePath) {
    this.jsonFilePath_ = jsonFilePath;
  }

  FieldPath getIdField() {
    return this.idField_;
  }

  void setIdField(FieldPath idField) {
    this.idField_ = idField;
  }

  public static void main(String[] args) throws Exception {
    int ret = ToolRunner.run(new ImportJson(), args);
    System.exit(ret);
  }
}
