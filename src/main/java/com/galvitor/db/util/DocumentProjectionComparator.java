/*
 * Compares documents by the value combinations an IndexKeyCompValueCombinationsGenerator yields
 * for fixed index and included field paths. One generator, built in the constructor, serves match
 * and the two delegating getters. matchIncluded builds a separate generator over the included
 * paths alone.
 */
package com.galvitor.db.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.ojai.Document;

public final class DocumentProjectionComparator {
    /**
     * Shared empty list given to the generator in matchIncluded so that no index field paths take
     * part.
     */
    private static List<String> emptyIndexFieldPaths_ = new ArrayList<String>();

    private List<String> indexFieldPaths_;
    private List<String> includedFieldPaths_;
    private IndexKeyCompValueCombinationsGenerator ikcvcg_;

    public DocumentProjectionComparator (List<String> indexFieldPaths, List<String> includedFieldPaths) {
        indexFieldPaths_ = indexFieldPaths;
        includedFieldPaths_ = includedFieldPaths;
        ikcvcg_ = new IndexKeyCompValueCombinationsGenerator(indexFieldPaths, includedFieldPaths);
    }

    public IndexKeyCompValueCombinationsGenerator.IndexKeyComponentValueCombinations getIndexKeyComponentValueCombinations (Document doc) {
        return ikcvcg_.getIndexKeyComponentValueCombinations(doc);
    }

    /**
     * Pools copies of every combination from the documents in l, then removes one equal pool entry
     * for each combination of d. It returns -1 if any combination has no partner, else the count
     * left over. Example: pool {A,B,B} and d giving {A,B} yields 1, while d giving {A,C} yields
     * -1.
     */
    public int match(Document d, List<Document> l) {
        List<Object[]> vcl = new ArrayList<Object[]>();
        for (Document doc : l) {
            for (Object[] vc : ikcvcg_.getIndexKeyComponentValueCombinations(doc)) {
                vcl.add((Object[])vc.clone());
            }
        }
        for (Object[] vc : ikcvcg_.getIndexKeyComponentValueCombinations(d)) {
            if (!removeElement(vcl, vc)) {
                return -1;
            }
        }
        return vcl.size();
    }

    private boolean removeElement(List<Object[]> l, Object[] e) {
        int i = 0;
        for (Object[] ol: l) {
            if (Arrays.equals(ol, e)) {
                // Returning right after the removal keeps the for-each loop from advancing over
                // the modified list.
                l.remove(i);
                return true;
            }
            ++i;
        }
        return false;
    }

    /**
     * Compares only the last combination each document yields. Two documents with no combinations
     * match, while a pair where only one has them does not.
     */
    public boolean matchIncluded(Document d, Document iDoc) {
        IndexKeyCompValueCombinationsGenerator tmp =
                    new IndexKeyCompValueCombinationsGenerator(emptyIndexFieldPaths_, includedFieldPaths_);
        // compare the last included-field value combination of each document
        Object[] priValues = null;
        Object[] iValues = null;
        for (Object[] vc : tmp.getIndexKeyComponentValueCombinations(d)) {
            priValues = vc;
        }
        for (Object[] vc : tmp.getIndexKeyComponentValueCombinations(iDoc)) {
            iValues = vc;
        }
        return (priValues!=null && iValues!=null) ?
                Arrays.equals(priValues, iValues) : priValues==null && iValues==null;
    }

    public Object[] getIndexFieldsPreprocessedForConditionGeneration() {
        return ikcvcg_.getIndexFieldsPreprocessedForConditionGeneration();
    }
}
