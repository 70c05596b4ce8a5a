/*
 * Holds one column family's settings as a mutable protobuf SchemaFamily builder, plus the JSON
 * field path whose document values go to that family. Name, in-memory and TTL calls pass through
 * to the builder. Compression goes through two static mappers between the public enum and the
 * proto enum. Every constructor ends in the two-argument one, which sends the path through
 * setJsonFieldPath, so a path with an array segment is always rejected. Copies and getSchemaFamily
 * clone the builder, so two descriptors never share one. equals and hashCode compare values
 * derived from the getters, not the raw proto.
 */
package com.galvitor.db.impl;

import com.google.common.base.Preconditions;
import com.galvitor.db.FamilyDescriptor;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Dbserver;

import java.util.Iterator;

import org.ojai.FieldPath;
import org.ojai.FieldSegment;
import org.ojai.annotation.API;

@API.Internal
public class FamilyDescriptorImpl implements FamilyDescriptor {

    /**
     * Owned by this instance and changed in place by the setters; it is never handed out directly.
     */
    private Dbserver.SchemaFamily.Builder schemaFamily_;
    /**
     * Never null after construction, and checked to contain no array segments.
     */
    private FieldPath jsonFamilyPath_;

    /**
     * A ready-made RPC attribute for a family named "default" that uses the default schema
     * settings; it has no JSON family path set.
     */
    public static final Dbserver.ColumnFamilyAttr DEFAULT_COLUMN_FAMILY_ATTR;
    static {
      Dbserver.SchemaFamily.Builder schemaFamily = defaultSchemaFamily().setName("default");
      DEFAULT_COLUMN_FAMILY_ATTR = Dbserver.ColumnFamilyAttr.newBuilder().setSchFamily(schemaFamily).build();
    }

    /*
     * Convenience constructor with no parameters (All default values)
     */
    public FamilyDescriptorImpl() {
        // Uses the default schema with no name and an empty field path.
        this(FamilyDescriptorImpl.defaultSchemaFamily(), FieldPath.EMPTY);
    }

    /*
     * Convenience constructor given family name and json field path
     */
    public FamilyDescriptorImpl(String familyName, String jsonPath) {
        this(FamilyDescriptorImpl.defaultSchemaFamily().setName(familyName), FieldPath.parseFrom(jsonPath));
    }

    /*
     * Convenience constructor given family name and json field path
     */
    public FamilyDescriptorImpl(String familyName, FieldPath jsonPath) {
        this(FamilyDescriptorImpl.defaultSchemaFamily().setName(familyName), jsonPath);
    }

    /**
     * Constructor that takes an RPC object
     */
    FamilyDescriptorImpl(Dbserver.ColumnFamilyAttr cfAttr) {
        // toBuilder gives a separate builder, so later setters do not change the passed-in cfAttr.
        this(cfAttr.getSchFamily().toBuilder(), FieldPath.parseFrom(cfAttr.getJsonFamilyPath()));
    }

    /*
     * Copy constructor
     */
    FamilyDescriptorImpl(FamilyDescriptorImpl other) {
        // Clones the builder so changes to the copy do not reach the source.
        this(other.schemaFamily_.clone(), other.jsonFamilyPath_);
    }

    FamilyDescriptorImpl(Dbserver.SchemaFamily.Builder schemaFamily, FieldPath jsonFamilyPath) {
        Preconditions.checkNotNull(schemaFamily, "SchemaFamily must be initalized to a non-null value");
        Preconditions.checkNotNull(jsonFamilyPath, "FieldPath must be initalized to a non-null value");
        schemaFamily_ = schemaFamily;
        // Goes through the setter so the array-segment check also runs on construction.
        setJsonFieldPath(jsonFamilyPath); // Validation
    }

    /**
     * @return The ID, used internally in the RPC, of this column family.
     */
    public int getId() {
        return this.schemaFamily_.getId();
    }

    /**
     * Get internal schema representation.
     */
    public Dbserver.SchemaFamily.Builder getSchemaFamily() {
        // Returns a clone; changing it does not affect this descriptor.
        return schemaFamily_.clone();
    }

    /**
     * @return True if the inMemory field of this family's proto is set.
     */
    public boolean hasInMemory() {
        return schemaFamily_.hasInMemory();
    }

    /**
     * Clears the inMemory field of this family's proto.
     */
    public void clearInMemory() {
        schemaFamily_.clearInMemory();
    }

    // -- Begin proto pass through functions ---
    @Override
    public boolean hasName() {
        return schemaFamily_.hasName();
    }

    @Override
    public String getName() {
        return schemaFamily_.getName();
    }

    @Override
    public FamilyDescriptor setName(String name) {
        schemaFamily_.setName(name);
        return this;
    }
    // -- End proto pass through functions ---

    @Override
    public FieldPath getJsonFieldPath() {
        return jsonFamilyPath_;
    }

    /**
     * Convenience method to set the field path given a String
     */
    @Override
    public FamilyDescriptor setJsonFieldPath(String fieldPath) {
        return setJsonFieldPath(FieldPath.parseFrom(fieldPath));
    }

    /**
     * Set the field path which values from the document will be assigned to this column family.
     */
    @Override
    public FamilyDescriptor setJsonFieldPath(FieldPath fieldPath) {
        validateFamilyPath(fieldPath);
        jsonFamilyPath_ = fieldPath;
        return this;
    }

    @Override
    public long getTTL() {
        // The proto stores the TTL multiplied by 1000, and the division truncates: a stored 5000
        // or 5999 both read back as 5.
        return schemaFamily_.getTtl() / 1000L;
    }

    // -- Begin proto pass through functions ---
    @Override
    public FamilyDescriptor setTTL(long ttl) {
        // A TTL of 5 is stored as 5000; a large ttl can overflow the long multiplication.
        schemaFamily_.setTtl(ttl * 1000L);
        return this;
    }

    @Override
    public boolean isInMemory() {
        return schemaFamily_.getInMemory();
    }

    @Override
    public FamilyDescriptor setInMemory(boolean inMemory) {
        schemaFamily_.setInMemory(inMemory);
        return this;
    }
    // -- End proto pass through functions ---


    @Override
    public FamilyDescriptor.Compression getCompression() {
        // An unset compression field reads as Inherited rather than as the proto default.
        return schemaFamily_.hasCompression() ? proto2Compression(schemaFamily_.getCompression()) : FamilyDescriptor.Compression.Inherited;
    }

    @Override
    public FamilyDescriptor setCompression(FamilyDescriptor.Compression compression) {
        Common.FileCompressionType proto = compression2Proto(compression);
        // compression2Proto returns null only for Inherited, and clearing the field makes
        // getCompression report Inherited again.
        if (proto != null) {
            schemaFamily_.setCompression(proto);
        } else  {
            schemaFamily_.clearCompression();
        }

        return this;
    }

    public static Common.FileCompressionType compression2Proto(FamilyDescriptor.Compression compression) {
        switch (compression) {
        case Inherited:
            return null;
        case LZ4:
            return Common.FileCompressionType.FCT_LZ4;
        case LZF:
            return Common.FileCompressionType.FCT_LZF;
        case ZLIB:
            return Common.FileCompressionType.FCT_ZLIB;
        default:
            // None, and any other value without its own case, maps to FCT_OFF; FCT_OFF maps back
            // to None.
            return Common.FileCompressionType.FCT_OFF;
        }
    }

    public static FamilyDescriptor.Compression proto2Compression(Common.FileCompressionType compression) {
        switch (compression) {
        case FCT_LZ4:
            return FamilyDescriptor.Compression.LZ4;
        case FCT_LZF:
        // FCT_OLDLZF also reads as LZF, so writing that value back stores FCT_LZF instead.
        case FCT_OLDLZF:
            return FamilyDescriptor.Compression.LZF;
        case FCT_ZLIB:
            return FamilyDescriptor.Compression.ZLIB;
        default:
            return FamilyDescriptor.Compression.None;
        }
    }

    // --- Private Functions ---

    private void validateFamilyPath(FieldPath fieldPath) {
        // Checks every segment; the first array segment throws, and an empty path passes.
        Iterator<FieldSegment> iter = fieldPath.iterator();
        while (iter.hasNext()) {
            FieldSegment seg = iter.next();
            if (seg.isArray()) {
                throw new IllegalArgumentException("A column family FieldPath cannot have array segments.");
            }
        }
    }

    /**
     * @return a schema family with default values for {@code com.galvitor.db.FamilyDescriptor}.
     */
    private static Dbserver.SchemaFamily.Builder defaultSchemaFamily() {
        // The defaults are not in memory, minimum 0 and maximum 1 versions, and LZ4 compression.
        // No id, TTL or name is set here.
        return Dbserver.SchemaFamily.newBuilder().setInMemory(false)
        .setMinVersions(0).setMaxVersions(1).setCompression(Common.FileCompressionType.FCT_LZ4);
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        // Prints InMemory as false when the field is unset, so unset and explicit false look the
        // same here.
        return "{\"Id\": " + getId() + ", \"Name\": \"" + getName()
        + "\", \"JsonFieldPath\": \"" + getJsonFieldPath()
        + "\", \"TTL\": " + getTTL()
        + ", \"InMemory\": " + (hasInMemory() ? isInMemory() : false)
        + ", \"Compression\": \"" + getCompression() + "\"}";
    }

    @Override
    public FamilyDescriptorImpl clone() {
        return new FamilyDescriptorImpl(this);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the same derived values as equals, for example the truncated TTL and the
        // compression enum's ordinal.
        result = prime * result + jsonFamilyPath_.hashCode();
        result = prime * result + (int) getTTL();
        result = prime * result + ((hasInMemory() && isInMemory()) ? 1 : 0);
        result = prime * result + ((getName() == null) ? 0 : getName().hashCode());
        result = prime * result + ((getCompression() == null) ? 0 : getCompression().ordinal());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        FamilyDescriptorImpl other = (FamilyDescriptorImpl) obj;
        if (jsonFamilyPath_ == null) {
            if (other.jsonFamilyPath_ != null) {
                return false;
            }
        } else if (!jsonFamilyPath_.equals(other.jsonFamilyPath_)) {
            return false;
        }

        if (getName() == null) {
            if (other.getName() != null) {
                return false;
            }
        } else if (!getName().equals(other.getName())) {
            return false;
        }
        if (getCompression() == null) {
            if (other.getCompression() != null) {
                return false;
            }
        } else if (!getCompression().equals(other.getCompression())) {
            return false;
        }
        // An unset in-memory field differs from one explicitly set to false.
        if (hasInMemory() != other.hasInMemory()) {
            return false;
        }
        if (hasInMemory() && other.hasInMemory() && (isInMemory() != other.isInMemory())) {
            return false;
        }
        // Compares the truncated TTL, so stored values of 5000 and 5999 count as equal.
        if (getTTL() != other.getTTL()) {
            return false;
        }
        return true;
    }
}
