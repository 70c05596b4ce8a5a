package com.galvitor.streams.impl;

import com.galvitor.db.TableSplitInternal;
import com.galvitor.db.TabletInfo;
import com.galvitor.db.impl.ConditionImpl;
import com.galvitor.db.impl.ConditionNode;
import com.galvitor.db.impl.IdCodec;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.impl.TabletInfoImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.ojai.DocumentConstants;
import org.ojai.Value;
import org.ojai.store.QueryCondition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MarlinSplitterCore {
    static final Logger LOG = LoggerFactory.getLogger(MarlinSplitterCore.class);
    private static final String SEMICOLON = ";";
    private static final char COLON = ':';

    /*
     * Returns null for a null or empty key, or a key without COLON.
     * Otherwise concatenates the topic name (the part before COLON) with
     * SEMICOLON. SEMICOLON sorts right after COLON, so this key is one
     * greater than anything in the topic, thus this is one past
     * the end of any messages in this topic and thus,
     * this will be the stop key of the topic.
     * Topic ends in a tablet if that topicEndKey is contained in the
     * tablet.
     */
    private static String GetTopicEndKey(String key) {
        if (key == null || key.length() == 0) {
            return null;
        }
        int topicEndIndex = key.indexOf(COLON);
        if (topicEndIndex < 0) {
            return null;
        }
        // For example, "t1:5" gives "t1;".
        return key.substring(0, topicEndIndex) + SEMICOLON;
    }

    /*
     * Builds splits over the given tablets. A split that ends inside a
     * topic is extended up to the end key of that topic.
     */
    public static List<TableSplitInternal> getMarlinSplits(String tablename,
                                                           TabletInfo[] tablets) throws IOException {
        String nextStartKey = null;
        List<TableSplitInternal> tableSplitInts = new ArrayList<>();

        // Each tablet's condition must be a ConditionImpl with at least one rowkey range.
        for (int i = 0; i < tablets.length; i++) {
            TabletInfo tab = tablets[i];
            TabletInfoImpl tabInfoImpl = (TabletInfoImpl) tab;
            ConditionImpl cond = (ConditionImpl) tab.getCondition();
            List<ConditionNode.RowkeyRange> rowKeys = cond.getRowkeyRanges();

            // When no start key is carried over, use the tablet's start row;
            // a non-string start row means blank.
            if (nextStartKey == null) {
                Value nextTmpStartKey = IdCodec.decode(rowKeys.get(0).getStartRow());
                if (nextTmpStartKey.getType() == Value.Type.STRING) {
                    nextStartKey = nextTmpStartKey.getString();
                } else {
                    nextStartKey = "";
                }
            }

            // The end key of the tablet.
            Value tempEndKey = IdCodec.decode(rowKeys.get(rowKeys.size() - 1).getStopRow());
            String curEndKey = null;
            if (tempEndKey.getType() == Value.Type.STRING) {
                curEndKey = tempEndKey.getString();
            } else {
                curEndKey = "";
            }

            /* Find topic end key which is one past the end of any messages in
             * this topic. That is, it is lexicographically larger than
             * anything in this topic.
             */
            String topicEndKey = GetTopicEndKey(curEndKey);
            // An end key without a colon does not cut into a topic, so the split ends exactly at
            // the tablet boundary.
            if (topicEndKey != null) {
                // What makes this case more complicated is that topic can extend across
                // tablets. In that case, topic would end in a following tablet, so scan
                // forward to the first tablet whose end key is not below the topic end key.
                int j = i + 1;
                while (j < tablets.length) {
                    TabletInfo nextTab = tablets[j]; // next tablet
                    ConditionImpl nextCond = (ConditionImpl) nextTab.getCondition();
                    List<ConditionNode.RowkeyRange> nextRowKeys = nextCond.getRowkeyRanges();

                    // The end key of the tablet.
                    String nextEndKey = null;
                    Value tempNextEndKey = IdCodec.decode(nextRowKeys.get(nextRowKeys.size() - 1).getStopRow());
                    if (tempNextEndKey.getType() == Value.Type.STRING) {
                        nextEndKey = tempNextEndKey.getString();
                    } else {
                        nextEndKey = "";
                    }
                    // A positive result means the topic end key lies beyond this tablet's end, so
                    // the topic continues into a later tablet. A blank end key ("") is the end of
                    // the table, so the topic ends in that tablet.
                    if (!nextEndKey.isEmpty() && topicEndKey.compareTo(nextEndKey) > 0) {
                        j++;  //Topic extends beyond 'next' tablet, go to the tablet after 'next', keep going
                        continue;
                    }
                    QueryCondition splitCond =
		                MapRDBImpl.newCondition()
			                .and()
			                .is(DocumentConstants.ID_FIELD, QueryCondition.Op.GREATER_OR_EQUAL, nextStartKey)
			                .is(DocumentConstants.ID_FIELD, QueryCondition.Op.LESS, topicEndKey)
			                .close()
			                .build();
                    // The merged split covers tablets i through j but takes only tablet i's
                    // locations and estimated size.
                    TableSplitInternal split = new TableSplitInternal(tablename, splitCond,
		                tab.getLocations(), tabInfoImpl.getInternalEstimatedSize());
                    tableSplitInts.add(split);
                    LOG.trace("Adding MarlinSplits with topicEndKey [" + nextStartKey + ", " + topicEndKey + ")");
                    // Bounds are half-open [start, end), so carrying the end key over as the next
                    // start leaves no gap or overlap between splits.
                    nextStartKey = topicEndKey; // the next start key is the end key of topic.
                    // The outer loop's i++ makes tablet j the next one processed. Because
                    // nextStartKey is now set, that tablet's split starts at the topic end key
                    // instead of its own start row.
                    i = j-1;   // j's tablet has the topic end key, skip to that tablet.
                    break;
                }
                // With assertions disabled, a topic whose end is never reached adds no split. The
                // loop then moves on to tablet i+1, still carrying the same start key.
                assert(j < tablets.length);  // if it ends up at the end, something went wrong
            } else {
                QueryCondition splitCond =
                        MapRDBImpl.newCondition()
                                .and()
                                .is(DocumentConstants.ID_FIELD, QueryCondition.Op.GREATER_OR_EQUAL, nextStartKey);
                // The last tablet's blank end key leaves the split open at the end.
                if (!curEndKey.isEmpty()) {
                    splitCond.is(DocumentConstants.ID_FIELD, QueryCondition.Op.LESS, curEndKey);
                }
                splitCond.close().build();
                TableSplitInternal split = new TableSplitInternal(tablename, splitCond,
		                tab.getLocations(), tabInfoImpl.getInternalEstimatedSize());
                tableSplitInts.add(split);
                LOG.trace("Adding MarlinSplits with endKey [" + nextStartKey + ", " + curEndKey + ")");
                // Clear the carried key so the next tablet starts at its own start row.
                nextStartKey = null;
            }
        }
        return tableSplitInts;
    }
}
