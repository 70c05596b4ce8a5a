package com.galvitor.db.util;

import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.rowcol.DBDocumentImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.ojai.Document;
import org.ojai.DocumentReader;
import org.ojai.FieldPath;
import org.ojai.FieldSegment;
import org.ojai.Value;
import org.ojai.json.JsonOptions;
import org.ojai.util.DocumentReaders;

public final class IndexKeyComponentValueExtractor {
  /**
  We purposely make our missing value to be different from {@link Value}, so
  that they are distinguishable in the code.
  */
  private static class UniqueMissingValue {
  }


  /**
   * Any two MissingValue objects are equal (same runtime class). So after
   * makeAllMissingValuesIdentical every missing entry compares equal, unlike the
   * UniqueMissingValue placeholders.
   */
  public static class MissingValue {
    @Override
    public boolean equals (Object o) {
      return this.getClass().equals(o.getClass());
    }
  }

  static MissingValue mv = new MissingValue();

  //
  // aggregate each array's values, even for multiple occurrences.
  private Document doc_;

  private List<String> indexFieldPaths_;
  private HashMap<String, FieldPathAttr> indexFieldPathAttrs_;
  private HashMap<String, ArrayList<ArrayList<String>>> matchingIndexPath_;
  private HashMap<String, ArrayList<ArrayList<String>>> matchingIndexPathArr_;

  private List<String> includedFieldPaths_;
  private HashMap<String, FieldPathAttr> includedFieldPathAttrs_;
  private HashMap<String, ArrayList<ArrayList<String>>> matchingIncludedPath_;
  private HashMap<String, ArrayList<ArrayList<String>>> matchingIncludedPathArr_;

  private String indexedArrayFieldPathCommonArrayPrefix_; // group until this level
  private String indexedArrayFieldPathMainArrayPrefix_;
  private String indexedArrayFieldPath_;

  private int arrayIndex_;
  //
  // end of aggregate case
  //

  /*
  This class is used to store/index the values of indexedFieldPath.value relationship.
  */
  private class FieldPathAttr {

    public final int idx_; // equivalent to indexPathIdx

    public final int hierarchySize_; // number of '.' and '[' separators in the path

    // NOTE: path is in the following format (regardless indexed or included): .a.b.c[].d.e
    // NOTE: the "currentPath" variable in the following processing (construction of the results) means the
    //       current path being iterated by the reader
    // keyValues_ only stores the valid entries for the matching indexPath, whereas values_ contains all the values
    // for the indexPath.  UniqueMissingValue objects from the beginning of the indexPath that are in keyValues_ will
    // be replaced with a real value (as iteration continues in the document). Actually, when a value is added to
    // keyValues_ it means that the dual element of that value in values_ must also be replaced (removed and added the
    // new value).
    public HashMap<String, Object> keyValues_;  // <path, value>
    public List<Object> values_;

    // only array values  [grouped by array occurrence (array unique index position)]
    public List<List<Object>> groupedValues_;

    public FieldPathAttr(int idx, int hierarchySize) {
      idx_ = idx;
      hierarchySize_ = hierarchySize;
      keyValues_ = new HashMap<String, Object>();
      values_ = new ArrayList<Object>();
      groupedValues_ = new ArrayList<List<Object>>();
    }

    /**
     * With no flat values, the idx-th group is returned. A single flat value is returned for every
     * idx. Otherwise idx selects the flat value and must be below values_.size().
     */
    Object getValue(int idx) {
      if (values_.size() == 0) {
        return groupedValues_.get(idx);
      }
      else if (values_.size() == 1) {
        return values_.get(0);
      }
      else {
        return values_.get(idx);
      }
    }

    List<Object> getValues() {
      return values_;
    }

    void printValues() {
      System.out.println("values start");
      for (int i = 0; i < values_.size(); i++) {
        System.out.println(values_.get(i) + " ");
      }
      System.out.println("");
      System.out.println("values finish");
    }

    List<List<Object>> getGroupedValues() {
      return groupedValues_;
    }

    void printGroupedValues() {
      System.out.println("groupedValues start");
      for (int i = 0; i < groupedValues_.size();i++) {
        List<Object> l = groupedValues_.get(i);
        for (int j = 0; j < l.size(); j++) {
          System.out.println(l.get(j) + " ");
        }
        System.out.println("");
      }
      System.out.println("groupedValues finish");
    }

    /**
     * Replaces each placeholder with the shared instance.
     */
    private void makeAllMissingValuesIdentical(List<Object> l) {
      for (int i = 0; i < l.size(); i++) {
        if (l.get(i) instanceof UniqueMissingValue) {
          l.set(i, mv);
        }
      }
    }

    public void makeAllMissingValuesIdentical() {
      // no value found at all: record a single missing value
      if (values_.size() == 0 && groupedValues_.size() == 0) {
        values_.add(mv);
      }
      else {
        makeAllMissingValuesIdentical(values_);
        for (List<Object> l : groupedValues_) {
          makeAllMissingValuesIdentical(l);
        }
      }
    }
  } // end private class FieldPathAttr


  // constructor: index and included field paths for processing
  public IndexKeyComponentValueExtractor(List<String> indexFieldPaths, List<String> includedFieldPaths) {
    reset(indexFieldPaths, includedFieldPaths);
  }

  // constructor: only index field paths for processing (included field paths list is empty)
  public IndexKeyComponentValueExtractor(List<String> indexFieldPaths) {
    // An empty included list makes every included-field loop do nothing.
    reset(indexFieldPaths, new ArrayList<String>());
  }


  /*
  private void reset(List<String> indexFieldPaths, List<String> includedFieldPaths) { ... }

  Called on initialization.
  Function applied on 'indexFieldPaths' and 'includedFieldPaths' pairs, to define and retrieve data and meta data for
  indexedFieldPath.value relationships.
  */
  private void reset(List<String> indexFieldPaths, List<String> includedFieldPaths) {
    doc_ = null;
    this.indexFieldPaths_ = new ArrayList<String>();
    indexFieldPathAttrs_ = new HashMap<String, FieldPathAttr>();
    this.matchingIndexPath_ = new HashMap<String, ArrayList<ArrayList<String>>>();
    this.matchingIndexPathArr_ = new HashMap<String, ArrayList<ArrayList<String>>>();

    this.includedFieldPaths_ = new ArrayList<String>();
    includedFieldPathAttrs_ = new HashMap<String, FieldPathAttr>();
    this.matchingIncludedPath_ = new HashMap<String, ArrayList<ArrayList<String>>>();
    this.matchingIncludedPathArr_ = new HashMap<String, ArrayList<ArrayList<String>>>();

    indexedArrayFieldPathCommonArrayPrefix_ = null; // common array prefix
    indexedArrayFieldPathMainArrayPrefix_ = null; // contains the string except the last array part
    indexedArrayFieldPath_ = null; // string to last array component
    arrayIndex_ = -1; // index of indexedArrayFieldPath_ in indexFieldPaths_

    buildIndexFieldPaths(indexFieldPaths);
    buildIndexFieldPathAttrs();

    buildIncludedFieldPaths(includedFieldPaths);
    buildIncludedFieldPathAttrs();
  }


  /*
  private void reset() { ... }
  Modifies, transforms keyValues_ and values_ to their initial state, for each member of indexFieldPathAttrs_
  and includedFieldPathAttrs_. This happens per new document being processed.
  */
  private void reset() {
    // clears all datastructures
    for (FieldPathAttr fpa : indexFieldPathAttrs_.values()) {
      fpa.keyValues_.clear();
      fpa.values_.clear();
      fpa.groupedValues_.clear();
    }
    for (FieldPathAttr fpa: includedFieldPathAttrs_.values()) {
      fpa.keyValues_.clear();
      fpa.values_.clear();
    }
  }


  /*
  public int getArrayIndex() { ... }

  Returns the position/index of the indexedArrayPath component.
  */
  public int getArrayIndex() {
    return arrayIndex_;
  }


  /*
  private void printAllValues() { ... }

  Prints all value elements of each indexedField in indexFieldPathAttrs_.
  */
  private void printAllValues() { // for debug
    for (String indexedField : indexFieldPathAttrs_.keySet()) {
      FieldPathAttr fpa = indexFieldPathAttrs_.get(indexedField);
      System.out.println("Path " + indexedField + "'s all values:");
      fpa.printValues();
      fpa.printGroupedValues();
    }
  }


  /*
  private boolean commonPrefixIsAnIndexPath() { ... }

  Returns ''true'' if the commmon indexedArrayField prefix matches any of indexFieldPaths_ component, ''false'' otherwise.
  */
  private boolean commonPrefixIsAnIndexPath() {

    for (String indexField : indexFieldPaths_) {
      if (indexField.equals(indexedArrayFieldPathCommonArrayPrefix_)) {
        return true;
      }
    }
    return false;
  }


  /*
  public Object[] getIndexFieldsPreprocessedForConditionGeneration() { ... }

  Analyzes indexFieldPaths_, and puts the array separated fields in m1 (unordered), and the rest in m2 (ordered)
  of corresponding indexes position.
  */
  public Object[] getIndexFieldsPreprocessedForConditionGeneration() {
    HashMap<String, Integer> m1 = new HashMap<String, Integer>(); // specialized processing for array properties
    HashMap<String, Integer> m2 = new HashMap<String, Integer>(); // ordinary processing for non array properties
    // Drops the leading '.': ".a[]" becomes "a[]".
    String commonPrefix = indexedArrayFieldPathCommonArrayPrefix_ == null ? null :
        indexedArrayFieldPathCommonArrayPrefix_.substring(1); // common prefix: this as string (not parsed)
    Object r[] = {commonPrefix, m1, m2};

    int i = 0;
    if (indexedArrayFieldPathCommonArrayPrefix_ == null) { // no common array prefix
      for (String indexField : indexFieldPaths_) {
        m2.put(indexField.substring(1), i++); // remove initial ''.''
      }
    }
    else if (commonPrefixIsAnIndexPath()) { // the common prefix is an index path
      for (String indexField : indexFieldPaths_) {
        // Array paths other than the prefix get no map entry but still use up a position, so the
        // positions stay aligned with getIndexKeyComponentValuesCombination.
        if (isArrayPath(indexField)) { // skip array paths other than commonPrefix
          if (indexField.equals(indexedArrayFieldPathCommonArrayPrefix_)) { // keep commonPrefix in processing
            m2.put(indexField.substring(1), i);
          }
          i++;
        }
        else {
          m2.put(indexField.substring(1), i++);
        }
      }
    }
    else { // commonPrefix is not an existing path
      for (String indexField : indexFieldPaths_) {
        if (indexField.length() > indexedArrayFieldPathCommonArrayPrefix_.length() &&
            indexField.substring(0, indexedArrayFieldPathCommonArrayPrefix_.length())
                .equals(indexedArrayFieldPathCommonArrayPrefix_)) {
          // The +1 skips the '.' after the prefix. ".a[].b" under ".a[]" gives key "b".
          int commonPrefixLength = indexedArrayFieldPathCommonArrayPrefix_.length() + 1;//add space for ''.'' char
          String key = indexField.substring(commonPrefixLength);
          m1.put(key, i++);
        }
        else {
          m2.put(indexField.substring(1), i++);
        }
      }
    }
    return r;
  }


  /*
  public void getIndexKeyComponentValuesCombination(Object[] output, int idx) { ... }

  Populates output[], and associates the value of each indexField (indexFieldPaths_), [regardless from being array or not]
  to its corresponding output's entry.
  Also does the same for the included fields, by associating the list of values to its corresponding output's entry.
  */
  public void getIndexKeyComponentValuesCombination(Object[] output, int idx) {
    // output needs room for all index fields followed by all included fields, in list order. Index
    // entries get one value for idx; included entries get their whole list.
    int i = 0;
    for (String indexField : indexFieldPaths_) {
      output[i++] = indexFieldPathAttrs_.get(indexField).getValue(idx);
    }
    for (String includedField : includedFieldPaths_) {
      output[i++] = includedFieldPathAttrs_.get(includedField).getValues();
    }
  }


  /*
  private void makeAllMissingValuesIdentical() { ... }

  Replaces every UniqueMissingValue with the shared MissingValue instance, for every FieldPathAttr in
  indexFieldPathAttrs_ and includedFieldPathAttrs_.
  */
  private void makeAllMissingValuesIdentical() {
    for (String indexField : indexFieldPaths_) {
      indexFieldPathAttrs_.get(indexField).makeAllMissingValuesIdentical();
    }
    for (String includedField : includedFieldPaths_) {
      includedFieldPathAttrs_.get(includedField).makeAllMissingValuesIdentical();
    }
  }


  /*
  private void groupValues() { ... }

  Moves the entries from values_ to groupedValues_.

  FROM
  values_
  0: 10
  1: 20

  TO
  groupedValues_
  0: 10, 20
  */
  private void groupValues() {
    FieldPathAttr fpa = indexFieldPathAttrs_.get(indexedArrayFieldPath_);
    // The current list object becomes one group, and a fresh list takes its place.
    fpa.groupedValues_.add(fpa.values_);
    fpa.values_ = new ArrayList<Object>();
  }


  /*
  private boolean areEqual(FieldSegment a, FieldSegment b) { ... }

  Returns ''true'' if the given FieldSegments 'a' and 'b' are equal, ''false'' otherwise.
  */
  private boolean areEqual(FieldSegment a, FieldSegment b) {
    // Named segments match by name. Two indexed segments always match, whatever their index, and
    // named never matches indexed.
    return
        a.isNamed()&&b.isNamed() ? a.getNameSegment().getName().equals(b.getNameSegment().getName()):
            a.isIndexed()&&b.isIndexed();
  }


  /*
  private boolean isArrayPath(String fp) { ... }

  Returns ''true'' if fp has ''[]'', ''false'' otherwise.
  */
  private boolean isArrayPath(String fp) {
    // True when the path contains any '['.
    return fp.replaceAll("[^\\[]", "").length() > 0;
  }


  /*
  private int calcFieldPathHierarchySize(String fp) { ... }

  Returns the hierarchy size of the given FieldPath 'fp'.
  */
  private int calcFieldPathHierarchySize(String fp) {
    return fp.replaceAll("[^.\\[]", "").length();
  }


  /*
  private int getFieldPathHierarchySize(FieldPath fp) { ... }

  Returns the hierarchy size of the given FieldPath 'fp'.
  */
  private int getFieldPathHierarchySize(FieldPath fp) {
    // Keys carry a leading '.', but the FieldPath string does not.
    return indexFieldPathAttrs_.get("."+fp.toString()).hierarchySize_;
  }


  /*
  private int calculateLongestCommonPrefixSize(FieldPath fp0, FieldPath fp1, int upperBound) { ... }

  Returns the lenght of the longest common prefix of the given FieldPaths 'fp0' and 'fp1', bounded by 'upperBound'.
  */
  private int calculateLongestCommonPrefixSize(FieldPath fp0, FieldPath fp1, int upperBound) {
    Iterator<FieldSegment> itr0 = fp0.iterator();
    Iterator<FieldSegment> itr1 = fp1.iterator();
    int l = 0;
    while (itr0.hasNext() && itr1.hasNext()) {
      // Counting stops at upperBound even when more segments agree.
      if (!areEqual(itr0.next(), itr1.next()) || (l >= upperBound)) {
        break;
      }
      l++;
    }
    return l;
  }


  /*
  private int calculateLongestCommonPrefixSize(List<FieldPath> fpList) { ... }

  Returns the length of the longest common prefix for the given FieldPath's array 'fpList', bounded by the
  hierarchy size of its first element.
  */
  private int calculateLongestCommonPrefixSize(List<FieldPath> fpList) {
    if (fpList.size() == 0) {
      return 0;
    }
    FieldPath fp0 = fpList.get(0);
    int l = getFieldPathHierarchySize(fp0);
    for (int i = 1; i < fpList.size(); i++) {
      l = calculateLongestCommonPrefixSize(fp0, fpList.get(i), l);
    }
    return l;
  }


  /*
  private void buildIndexFieldPaths(List<String> indexFieldPaths) { ... }

  Adds the String representation of each FieldPath's path (including the initial dot ''.'') from 'indexFieldPaths' array to 'indexFieldPaths_' array.
  */
  private void buildIndexFieldPaths(List<String> indexFieldPaths) {
    for (String fp:indexFieldPaths) {
      indexFieldPaths_.add("."+fp.replaceAll("\"",""));
    }
  }


  /*
  private void buildIndexFieldPathAttrs() { ... }

  Populates the datastructure ''indexFieldPathAttrs_'' with {fp, FieldPathAttr(...)} pairs,
  using indexFieldPaths_ strings (in which these serve as key, and fp as the element of the array field).
 */
  private void buildIndexFieldPathAttrs() {
    int l;
    int i;
    ArrayList<FieldPath> arrayFPList = new ArrayList<FieldPath>();

    i = 0;
    for (String fp : indexFieldPaths_) {
      // Counts '.' and '['. For ".a.b[].c" that is 4, the same as the segments a, b, [], c of the
      // parsed path, so it can bound the common-prefix count.
      int hs = calcFieldPathHierarchySize(fp);
      indexFieldPathAttrs_.put(fp, new FieldPathAttr(i++, hs));
      if (isArrayPath(fp)) { // all array paths, common array prefix
        // replaceFirst takes a regex, so "." matches any first character. That character is always
        // the leading '.' added in buildIndexFieldPaths.
        arrayFPList.add(FieldPath.parseFrom(fp.replaceFirst(".","")));
      }
    }

    // Counted in segments shared by all array paths. For ".a[].b" and ".a[].c" this gives 2 (a and
    // []); names b and c differ.
    l = calculateLongestCommonPrefixSize(arrayFPList);
    if (l > 0) { // there exist a common array prefix
      if (arrayFPList.size() > 1) {

        // main array prefix
        FieldPath fp = arrayFPList.get(0); // always should exist
        Iterator<FieldSegment> itr = fp.iterator();
        String aux = "";

        // The prefix is recorded only at an indexed segment, so it ends at the last "[]" in the
        // common part. For ".a.b[]" and ".a.c[]", l is 1 and the prefix stays null.
        for (int j = 0; j < l; j++) { // retrieve the common array prefix
          FieldSegment fs = itr.next();
          if (fs.isIndexed()) {
            aux += "[]";
            indexedArrayFieldPathCommonArrayPrefix_ = aux;
          }
          else {
            aux += "." + fs.asJsonString();
          }
        }
        if (indexedArrayFieldPathCommonArrayPrefix_ != null) {
          // asJsonString may quote names; quotes are dropped so the string matches the keys built
          // from the input paths.
          indexedArrayFieldPathCommonArrayPrefix_ = indexedArrayFieldPathCommonArrayPrefix_.replaceAll("\"", "");
        }
      }
      else {
        // With one array path, l is reset to 0, so the loop below takes that path's first "[]".
        l = 0;
      }

      i = 0;
      // Paths are tried in indexFieldPaths_ order. The first one with a "[]" beyond segment l
      // becomes indexedArrayFieldPath_, and the method returns. For ".a[].b" and ".a[].c[].d" with
      // l=2, the result is ".a[].c[].d" with main prefix ".a[].c[]".
      for (FieldPath fp : arrayFPList) {
        int k=0;
        String aux = "";
        for (FieldSegment fs : fp) {
          k++; // for each segment, unstop condition
          if (!fs.isIndexed()) {
            aux += "." + fs.asJsonString();
          }
          else {
            aux += "[]";
            indexedArrayFieldPathMainArrayPrefix_ = aux;
            if (k > l) { // obtain only the last array of the path starting from the end of commonArrayPrefix
              indexedArrayFieldPath_ = "." + fp.toString().replaceAll("\"", "");
              break;
            }
          }
        }

        if (indexedArrayFieldPathMainArrayPrefix_ != null) {
          indexedArrayFieldPathMainArrayPrefix_ = indexedArrayFieldPathMainArrayPrefix_.replaceAll("\"", "");
        }

        if (indexedArrayFieldPath_ != null) {
          int j0 = 0;
          for (String fieldPath : indexFieldPaths_) {
            if (indexedArrayFieldPath_.equals(fieldPath)) {
              // Position of the chosen array path in indexFieldPaths_; it stays -1 if none is
              // chosen.
              arrayIndex_ = j0;
              return;
            }
            j0++;
          }
          return;
        }
      }
    }
  }


  /*
  private void buildIncludedFieldPaths(List<String> includedFieldPaths) { ... }

  Adds the String representation of each FieldPath's path (including the initial dot ''.'') from 'includedFieldPaths' array to 'includedFieldPaths_' array.
  */
  private void buildIncludedFieldPaths(List<String> includedFieldPaths) {
    for (String fp:includedFieldPaths) {
      includedFieldPaths_.add("."+fp.replaceAll("\"",""));
    }
  }


  /*
  private void buildIncludedFieldPathAttrs() { ... }

  Populates the datastructure ''includedFieldPathAttrs_'' with for the {fp, FieldPathAttr(...)} pairs,
  using includedFieldPaths_ strings (that serve as key for the pairs) and zero as hierarchy size.
  */
  private void buildIncludedFieldPathAttrs() {
    int i;
    i = 0;
    for (String fp : includedFieldPaths_) {
      includedFieldPathAttrs_.put(fp, new FieldPathAttr(i++,0)); // hierarchy size not applicable here
    }
  }


  /*
  private String concat(List<String> list) { ... }

  Returns the merging of all the String components of 'list' in a single String.
  */
  private String concat(List<String> list) {
    // [".a", "[]", ".b"] becomes ".a[].b".
    String result = "";
    for (String s:list) {
      result = result + s;
    }
    return result;
  }


  /*
  private int comparePaths(String currentPath, String indexField, boolean array) { ... }

  Compares, case by case, the string representation of the given arguments: 'currentPath' and 'indexField'  by comparing their respective FieldSegments.
  */
  private int comparePaths(String currentPath, String indexField, boolean array) {
    /*
    -1 currentPath is a prefix of indexField
    0 currentPath equals indexField
    +1 indexField and currentPath have a common prefix
       of currentPath.length() or indexField.length()
    */
    int collapsedSqBrCount = 0;
    int i = 0, j = 0;
    for (; i < currentPath.length() && j < indexField.length();) {
      if (currentPath.charAt(i) != indexField.charAt(j)) {
        if (collapsedSqBrCount != 0) {
          return 1;
        }
        else if (indexField.charAt(j) == '[' && indexField.charAt(j+1) == ']') {
          collapsedSqBrCount = 1;
          j += 2;
          continue;
        }
        return 1;
      }
      collapsedSqBrCount = 0;
      i++;
      j++;
    }
    // With array false, a "[]" left right where currentPath ends is consumed, so ".a" fully
    // matches ".a[]" (0). With array true it stays, so ".a" is only a prefix of ".a[]" (-1).
    if (!array) {
      if (j < indexField.length() && indexField.charAt(j) == '[' && indexField.charAt(j+1) == ']') {
        j += 2;
      }
    }
    if (j == indexField.length() && i == currentPath.length()) {
      return 0;
    }
    else if (j < indexField.length()) {
      return -1;
    }
    else { // indexField is exhausted before currentPath
      return 1;
    }
  }


  /*
  private List<ArrayList<String>> getMatchingPath(List<String> currPath, boolean array, HashMap<String,
      ArrayList<ArrayList<String>>> matchingPath, List<String> fieldPaths) { ... }

  Returns the list of matched fieldPaths for a given FieldSegment.
  */
  private List<ArrayList<String>> getMatchingPath(
      List<String> currPath, boolean array,
      HashMap<String, ArrayList<ArrayList<String>>> matchingPath,
      List<String> fieldPaths) {

    // precondition: either currPath (non-array), or currPath and currPath[..] (array) (it might be an array occurrance "[]", or an array existence "[...]")
    String currentPath = concat(currPath);
    // Cached per concatenated path. Callers only read the returned lists, since the same lists are
    // returned again.
    ArrayList<ArrayList<String>> result = matchingPath.get(currentPath);

    if (result != null) {
      return result;
    }
    result = new ArrayList<ArrayList<String>>();
    // comparePaths result -1 or 0 goes to element 0; only 0 also goes to element 1.
    result.add(new ArrayList<String>()); // element 0: matching path
    result.add(new ArrayList<String>()); // element 1: complete match

    for (String fp :fieldPaths) {
      int c = comparePaths(currentPath, fp, array);
      if (c <= 0) {
        result.get(0).add(fp);
      }
      if (c == 0) {
        result.get(1).add(fp); // complete match
      }
    }
    matchingPath.put(currentPath, result);
    return result;
  }


  /*
  private void addMissingValue(List<String> currPath, String indexField, HashMap<String, FieldPathAttr> fieldPathAttrs) { ... }

  Replaces the value recorded for the parent of the current path with a new UniqueMissingValue stored
  under the current path, in the FieldPathAttr referenced by 'indexField'.
  */
  private void addMissingValue(List<String> currPath, String indexField, HashMap<String,
      FieldPathAttr> fieldPathAttrs) {
    // temporarily remove the last element
    String last = currPath.remove(currPath.size()-1);
    // currPath is shortened only for this call and restored at the end; the caller keeps using it.
    String key = concat(currPath);
    String currentPath = key + last;
    FieldPathAttr fpa = fieldPathAttrs.get(indexField);
    // The placeholder moves down one level: whatever was stored under the parent path goes, and a
    // new one is stored under the full path. values_.remove uses equals, and UniqueMissingValue
    // keeps identity equality, so only this entry's own placeholder is removed.
    Object oldValue = fpa.keyValues_.remove(key);
    fpa.values_.remove(oldValue);
    Object newValue = new UniqueMissingValue();
    fpa.keyValues_.put(currentPath, newValue);
    fpa.values_.add(newValue);
    currPath.add(last); // restore the last element
  }


  /*
  private void addValue(List<String> currPath, String indexPath, Object value, HashMap<String,
  FieldPathAttr> fieldPathAttrs) {

  Mutates the FieldPathAttr object referenced by 'indexPath', removing the oldValue for currentPath and replacing this entry and value with
  the new 'value' object.
  */
  private void addValue(List<String> currPath, String indexPath, Object value, HashMap<String,
      FieldPathAttr> fieldPathAttrs) {

    FieldPathAttr fpa = fieldPathAttrs.get(indexPath);
    String currentPath = concat(currPath);
    // Removes the placeholder that addMissingValue just stored under this same path, so each
    // matched path contributes one entry to values_.
    Object oldValue = fpa.keyValues_.remove(currentPath);
    fpa.values_.remove(oldValue);
    fpa.keyValues_.put(currentPath, value);
    fpa.values_.add(value);
  }


  /*
  public int calcMaxValueListSize() { ... }

  Returns the maximum size in which a value list can rise (depending on document reading).
  */
  public int calcMaxValueListSize() {
    // With an array field this counts its groups; otherwise it takes the longest flat list. Lists
    // of 1, 3 and 1 values give 3. The minimum of 1 lets a document with no values still produce
    // one combination.
    int maxSize = 0;
    if (indexedArrayFieldPath_ != null) {
      maxSize = indexFieldPathAttrs_.get(indexedArrayFieldPath_).groupedValues_.size();
    }
    else {
      for (String indexedField : indexFieldPathAttrs_.keySet()) {
        FieldPathAttr fpa = indexFieldPathAttrs_.get(indexedField);
        if (maxSize < fpa.values_.size()) {
          maxSize = fpa.values_.size();
        }
      }
    }
    return maxSize > 0 ? maxSize : 1;
  }


  /*
  private class ArrayRecord { ... }

  ArrayRecord: represents an array.
  */
  private class ArrayRecord {
    public int lastIdx_;
    public List<Object> array_;
    public ArrayRecord(List<Object> array) {
      lastIdx_ = -1;
      array_ = array;
    }
    public void addToArrayList(int idx, Object o) {
      // Pads skipped positions with null. With lastIdx_ -1 and idx 2, it adds null, null, then o
      // at position 2.
      for (int i = lastIdx_+1; i < idx; i++) {
        array_.add(null);
      }
      array_.add(o);
      lastIdx_ = idx;
    }
  }


  /*
  mapStack: nested maps datastructure, for incremental map processing usages.
  arrayStack: nested arrays datastructure, for incremental arrays processing usages.
  */
  private List<Map<String, Object>> mapStack = new ArrayList<Map<String, Object>>(); // nested maps datastructure
  private List<ArrayRecord> arrayStack = new ArrayList<ArrayRecord>();


  /*
  private boolean objectNeedsToBeAttached() { ... }

  Returns ''true'' if any map or array is on the stacks, ''false'' otherwise.
  */
  private boolean objectNeedsToBeAttached() {
    return mapStack.size() + arrayStack.size() > 0;
  }


  /*
  private Object newMapObject() { ... }

  Creates a new, linked HashMap, insert it to 'mapStack', and return it.
  */
  private Object newMapObject() {
    Map<String, Object> map = new LinkedHashMap<String, Object>();
    mapStack.add(map);
    return map;
  }


  /*
  private Object finishMapEncoding() { ... }

  Removes the last map (ordered) in 'mapStack', and returns it.
  */
  private Object finishMapEncoding() {
    // Returns null on an empty stack instead of throwing.
    return mapStack.size()> 0 ? mapStack.remove(mapStack.size()-1) : null;
  }


  /*
  private Map<String, Object> getParentMap() { ... }

  Returns the last map (ordered) in ''mapStack''.
  */
  private Map<String, Object> getParentMap() {
    // Requires a non-empty mapStack.
    return mapStack.get(mapStack.size()-1);
  }


  /*
  private Object newArrayObject() { ... }

  Creates a new 'ArrayRecord' (from a new array object), inserts it to 'arrayStack', and returns the corresponding array object.
  */
  private Object newArrayObject() {
    ArrayList<Object> array = new ArrayList<Object>();
    arrayStack.add(new ArrayRecord(array));
    return array;
  }


  /*
  private Object finishArrayEncoding() { ... }

  Removes the last array in 'arrayStack', and returns it.
  */
  private Object finishArrayEncoding() {
    return arrayStack.size() > 0 ? arrayStack.remove(arrayStack.size()-1).array_ : null;
  }


  /*
  private ArrayRecord getParentArrayRecord() { ... }

  Returns the last ''ArrayRecord'' in ''arrayStack''.
  */
  private ArrayRecord getParentArrayRecord() {
    // Requires a non-empty arrayStack.
    return arrayStack.get(arrayStack.size()-1);
  }


  /*
  private void attachObjectToParent(Object o, DocumentReader dr) { ... }

  If the DocumentReader 'dr' is in a Map, gets the parent map and insert the document 'o' at 'key' position, otherwise, adds 'o' in parent array entry at dr.getArrayIndex() index.
  */
  private void attachObjectToParent(Object o, DocumentReader dr) {
    if (dr.inMap()) {
      Map<String, Object> parent = getParentMap();
      parent.put(dr.getFieldName(), o);
    }
    else {
      ArrayRecord prntRcrd = getParentArrayRecord();
      prntRcrd.addToArrayList(dr.getArrayIndex(), o);
    }
  }


  /*
  private Object getObject(DocumentReader dr, EventType et) { ... }

  Encodes the value of the current node of 'dr' DocumentReader, if EventType 'et' is associated with a MAP/ARRAY, encodes the map/array, respectively. Finally, add the new object to the corresponding push list.
  */
  private Object getObject(DocumentReader dr, DocumentReader.EventType et) {
    // A map or array is encoded whole and pushed, so later nodes can be attached to it.
    switch (et) {
      case START_MAP:
        Map<String, Object> childMap = DocumentReaders.encodeMap(dr);
        mapStack.add(childMap);
        return childMap;
      case START_ARRAY:
        List<Object> childList = DocumentReaders.encodeArray(dr);
        arrayStack.add(new ArrayRecord(childList));
        return childList;
      default:
        return DocumentReaders.encodeValue(dr);
    }
  }


  /*
  private void updateValues(DocumentReader dr, EventType et, List<String> currPath, boolean array) { ... }

  This method receives a document reader and a data structure 'currPath' to keep track of the path where
  extraction is being made. Values extracted from the document are kept in indexFieldPathAttrs_.
  */
  private void updateValues(DocumentReader dr, DocumentReader.EventType et, List<String> currPath, boolean array) {
    // array is information about the ending element of currPath
    Object o = null;
    List<ArrayList<String>> indexPaths;
    List<ArrayList<String>> includedPaths;

    // A map field adds ".name" and an array element adds "[]". This is the same format as
    // indexFieldPaths_, e.g. ".a[].b".
    currPath.add(dr.inMap() ? "." + dr.getFieldName() : "[]");
    if (objectNeedsToBeAttached()) {
      //
      // an enclosing map or array is being built: encode the current node and attach it to its parent
      //
      o = getObject(dr, et);
      attachObjectToParent(o, dr);
    }

    // compute missing and single occurrence values
    indexPaths = getMatchingPath(currPath, array, array ? matchingIndexPathArr_ : matchingIndexPath_,
        indexFieldPaths_);
    // Element 0 also holds the complete matches, so each of them first gets a placeholder here and
    // then has it replaced by addValue below. Keep this order.
    for (String indexPath :indexPaths.get(0)) {
      addMissingValue(currPath, indexPath, indexFieldPathAttrs_); // add missingValue elements per all matchingIndexPaths
    }

    if (indexPaths.get(1).size() > 0) {
      // Encoded at most once per node; the same object is stored for every matching path.
      if (o == null) {
        o = getObject(dr, et); // get the object
      }
      for (String indexPath :indexPaths.get(1)) {
        addValue(currPath, indexPath, o, indexFieldPathAttrs_);
      }
    }

    includedPaths = getMatchingPath(currPath, array, array ? matchingIncludedPathArr_ : matchingIncludedPath_,
        includedFieldPaths_);
    for (String includedPath :includedPaths.get(0)) {
      addMissingValue(currPath, includedPath, includedFieldPathAttrs_); // add missingValue elements per all matchingIncludedPaths
    }

    if (includedPaths.get(1).size() > 0) {
      if (o == null) {
        o = getObject(dr, et);
      }
      for (String includedPath : includedPaths.get(1)) {
        addValue(currPath, includedPath, o, includedFieldPathAttrs_);
      }
    }

    switch (et) {
      case START_MAP:
      case START_ARRAY:
        // Children are skipped when the node was already encoded whole (o set), or when no index
        // or included path lies at or below it.
        if (o != null || (o == null && indexPaths.get(0).size()+includedPaths.get(0).size() == 0)) {
          currPath.remove(currPath.size()-1); // the children are skipped, so currPath must not keep this element
          dr.skipChildren(); // drain the stream
        }
      default:
    }
  } // end updateValues(...)


  /*
  public void extractValues(Document doc) { ... }

  Extracts document's values.
  */
  public void extractValues(Document doc) {
    // doc_ is only ever set to null, so this returns early just for a null document, keeping the
    // previous results.
    if (doc == doc_) {
      return;
    }
    // Per-document lists are cleared; paths, caches and array metadata are kept.
    reset();

    //
    // extract values without a json reader, dealing with multiple occurrences
    //
    DBDocumentImpl priDoc = null;
    if (doc instanceof DBDocumentImpl) {
      priDoc = (DBDocumentImpl)doc;
    }
    else {
      // we have an implementation of the Document interface we didn't create
      // convert it to the one of this implementation
      String docString = doc.asJsonString(JsonOptions.WITH_TAGS);
      // getUniqueValues is used on this implementation, so other Document types are converted
      // through their JSON text with type tags, keeping value types.
      priDoc = (DBDocumentImpl)MapRDBImpl.newDocument(docString);
    }

    //
    // index related values
    //
    for (Map.Entry<String, FieldPathAttr> fpEntry : indexFieldPathAttrs_.entrySet()) {

      // first, check if there are values for this index field
      String idxFieldStr = fpEntry.getKey(); // idxFieldStr starts with '.'
      FieldPath idxField = FieldPath.parseFrom(idxFieldStr.substring(1)); // remove starting '.' before parsing
      // A null set means the field is absent; its attr stays empty until
      // makeAllMissingValuesIdentical. Being a set, repeated values across array occurrences
      // appear once.
      Set<Value> idxValues = priDoc.getUniqueValues(idxField); // array single and multiple occurrences are dealt with

      if (idxValues != null) { // if there are values
        boolean isArrIdxField =  idxFieldStr.equals(indexedArrayFieldPath_); // array index field
        FieldPathAttr fpAttr = fpEntry.getValue();

        // Only the chosen array field stores its values as one group; all others stay flat.
        if (isArrIdxField) { // mark this list using groupedValues_
          List<Object>valList = new ArrayList<Object>(idxValues);
          fpAttr.groupedValues_.add(valList);
        }
        else {
          for (Value val : idxValues) {
            fpAttr.values_.add(val);
          }
        }
      }
    }

    //
    // included field values
    //
    for (Map.Entry<String, FieldPathAttr> fpEntry : includedFieldPathAttrs_.entrySet()) {

      // first, check if there are values for this included field
      FieldPath inclField = FieldPath.parseFrom(fpEntry.getKey().substring(1)); // remove starting '.' before parsing
      Set<Value> inclValues = priDoc.getUniqueValues(inclField); // collect all values
      if (inclValues != null) {
        FieldPathAttr fpAttr = fpEntry.getValue();
        // arrays do not matter for included fields
        for (Value val : inclValues) {
          fpAttr.values_.add(val);
        }
      }
    }

    // Must run last: absent fields become a single MissingValue and placeholders become equal to
    // each other.
    makeAllMissingValuesIdentical();
  }



} // end class
