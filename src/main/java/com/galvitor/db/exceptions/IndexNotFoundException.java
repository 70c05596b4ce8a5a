/*
 * Reports that an index, or the table holding it, was not found. Every message-taking constructor
 * goes through msg, so the wording stays the same.
 */
package com.galvitor.db.exceptions;

import org.apache.hadoop.fs.Path;

 public class IndexNotFoundException extends DBException {
   private static final long serialVersionUID = 4307297072879363517L;

   public IndexNotFoundException() {
   }

   public IndexNotFoundException(Path tablePath, String indexName) {
     // String.valueOf turns a null Path into "null" instead of throwing.
     this(String.valueOf(tablePath), indexName);
   }

   public IndexNotFoundException(String tablePath, String indexName) {
     super(msg(tablePath, indexName));
   }

   public IndexNotFoundException(String tablePath, String indexName, Throwable t) {
     super(msg(tablePath, indexName), t);
   }

   public IndexNotFoundException(Path tablePath, String indexName, Exception e) {
     this(String.valueOf(tablePath), indexName, e);
   }

   private static String msg(String tablePath, String indexName) {
     // The index name comes first in the text even though the table path is the first parameter.
     return String.format("The specified index(%s) or table(%s) was not found.", indexName, tablePath);
   }
 }
