/*
 * Carries one unit of split work for a table: the table name, the ConditionImpl that bounds the
 * scan, the preferred host locations and a size. write and readFields handle the fields in the
 * same order, as length-prefixed byte blocks followed by a long, so the two methods must change
 * together. The start and stop rows that toString shows come from the condition's first rowkey
 * range.
 */
package com.galvitor.db;

import com.galvitor.db.impl.ConditionImpl;
import com.galvitor.db.impl.ConditionNode;
import com.galvitor.db.util.ByteBufs;
import com.galvitor.org.apache.hadoop.hbase.util.Bytes;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

import org.ojai.store.QueryCondition;

public class TableSplitInternal {
    private String tableName;
    private ConditionImpl cond;
    /**
     * Null means no location preference, and write turns it into an empty string.
     */
    private String[] locations = null;
    private long length; // size of the split

    public TableSplitInternal() {
    }

    /**
     * Copies references only, so the new split shares its condition object and locations array
     * with the source.
     */
    public TableSplitInternal(TableSplitInternal otherSplit) {
        this.tableName = otherSplit.getTableName();
        this.cond = otherSplit.getCondition();
        this.locations = otherSplit.getLocations();
        this.length = otherSplit.getLength();
    }
    /**
     * Constructor
     *
     * @param tabName the name of the table,
     * @param condition the condition for scanner.
     * @param locs list of preferred locations for execution, if
     *          any.
     * @param length size of the split, if known, or 0.
     */
    public TableSplitInternal(final String tabName,
                                      final QueryCondition condition,
                                      final String[] locs,
                                      long length) {
        this.tableName = tabName;
        // The cast throws ClassCastException for any QueryCondition that is not a ConditionImpl.
        this.cond = (ConditionImpl) condition;
        this.locations = locs;
        this.length = length;
    }

    /**
     * List of preferred locations for execution, or null if no
     * preference.
     */
    public String[] getLocations() {
        return locations;
    }

    public void setLocations(String locs[]) {
       this.locations = locs;
    }

    public ConditionImpl getCondition() {
        return cond;
    }

    /**
     * @return size of the split.
     */
    public long getLength() {
        return length;
    }

    /**
     * Equality compares the name, the condition and the locations but not the length, and it needs
     * a non-null table name and condition on this instance.
     */
    @Override
    public boolean equals(Object other) {
        boolean ret = false;
        if (other != null && other instanceof TableSplitInternal) {
            ret = this.getTableName().equals(((TableSplitInternal) other).getTableName()) &&
                  this.getCondition().equals(((TableSplitInternal) other).getCondition()) &&
                  Arrays.equals(this.locations, ((TableSplitInternal) other).locations);
        }
        return ret;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields as equals and handles nulls, so equal splits get equal
        // hashes.
        int result = tableName != null ? tableName.hashCode() : 0;
        result = 31 * result + (cond != null ? cond.hashCode() : 0);
        result = 31 * result + (locations != null ? Arrays.hashCode(locations) : 0);
        return result;
    }

    //read a length-prefixed byte array field
    public byte[] readField(DataInput in) throws IOException {
        // A negative length makes the array allocation throw, and a stream shorter than len bytes
        // makes readFully throw EOFException.
        int len = in.readInt();
        byte[] buff = new byte[len];
        in.readFully(buff);
        return buff;
    }

    //deserialize tablesplits
    //fields : tableName, condition(byte array), locations (concatenated) , datasize
    public void readFields(DataInput in) throws IOException {
        // Reads the fields in the order write produces them; the locations are split on commas, so
        // a location name must contain no comma to round-trip.
        this.tableName = new String(readField(in),"UTF-8");
        this.cond = (ConditionImpl) ConditionImpl.parseFrom(ByteBufs.wrap(readField(in)));
        this.locations = new String(readField(in),"UTF-8").split(",");
        this.length = in.readLong();
    }

    /**
     * Example: name "t1" with locations {"h1","h2"} writes int 2, the bytes of t1, the condition
     * block, int 5, the bytes of h1,h2 and then the 8-byte length. tableName and cond must be set
     * first.
     */
    public void write(DataOutput out) throws IOException {
        //table name
        byte[] tabName = this.tableName.getBytes(Charset.forName("UTF-8"));
        out.writeInt(tabName.length);
        out.write(tabName);

        //condition
        ByteBuffer buff = this.cond.getDescriptor().getSerialized();
        // Copies the bytes from the serialized buffer's position to its limit, and the get
        // advances that buffer's position.
        int condBuffLength = buff.remaining();
        byte[] condBytes = new byte[condBuffLength];
        buff.get(condBytes);
        out.writeInt(condBuffLength);
        out.write(condBytes);

        //locations
        byte[] locationsInBytes = concatLocationString().getBytes(Charset.forName("UTF-8"));
        out.writeInt(locationsInBytes.length);
        out.write(locationsInBytes);

        //data length
        out.writeLong(length);
    }

    //concat location array into a comma separated string
    private String concatLocationString(){
       return locations == null ? "" : String.join(",", locations);
    }

    @Override
    public String toString() {
        // Calls getStartRow and getStopRow, so it needs a condition with at least one rowkey
        // range.
        StringBuffer buf = new StringBuffer();
        buf.append("data-size : " + length + "\n");
        buf.append("startRow : " + Bytes.toStringBinary(getStartRow()) + "\n");
        buf.append("stopRow : " + Bytes.toStringBinary(getStopRow()) + "\n");
        buf.append("condition : " + cond+ "\n");
        buf.append("locations : \n");
        // null locations means no preference, so nothing is listed.
        if (locations != null) {
            for(String loc : locations) {
                buf.append("  " + loc +"\n");
            }
        }
        return buf.toString();
    }

    public String getTableName() {
        return tableName;
    }

    public byte[] getStartRow() {
        // Uses only the first rowkey range, so the condition must hold at least one range, and
        // that range must be a ConditionNode.RowkeyRange.
        return ((ConditionNode.RowkeyRange) cond.getRowkeyRanges().get(0)).getStartRow();
    }

    public byte[] getStopRow() {
        return ((ConditionNode.RowkeyRange) cond.getRowkeyRanges().get(0)).getStopRow();
    }
}
