/*
 * Holds a fixed description of one secondary index: its key and included fields, hashing and
 * partition count, uniqueness, external and disabled flags, naming and location strings, and the
 * server-side index info with its version. Callers fill the nested Builder through chained setters
 * and call build(), which passes every value to the private constructor. The constructor also
 * derives the missing-and-null ordering from the server info when one is given. Getters expose the
 * stored values, equals and hashCode compare the same subset of fields, and the JSON methods
 * render the object as a document through MapRDBImpl.
 */
package com.galvitor.db.impl.index;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.ImmutableList;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.index.IndexDesc;
import com.galvitor.db.index.IndexFieldDesc;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.utils.JsonUtils;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.apache.hadoop.fs.Path;
import org.ojai.json.JsonOptions;

public final class IndexDescImpl implements IndexDesc {
  /**
   * Key fields in declared order; when built through the Builder this is an ImmutableList whose
   * order is the order of addIndexedField calls.
   */
  private final List<IndexFieldDesc> indexedFields;
  /**
   * Non-key fields carried with the index; when built through the Builder this is an
   * ImmutableList, so equality on it is order-sensitive.
   */
  private final Collection<IndexFieldDesc> includedFields;
  private final boolean hashed;
  private final boolean fullIndex;
  private final boolean arrayIndex;
  /**
   * Zero whenever the builder was told the index is not hashed; see setHashed.
   */
  private final int numHashPartitions;
  private final boolean unique;
  private final boolean external;
  private final boolean disabled;
  private final Path primaryTablePath;
  private final String indexFid;
  private final String indexName;
  private final String system; // DB system name
  private final String cluster;
  private final String connectionString;
  /**
   * Derived in the constructor from siInfo rather than set directly; null when no server info was
   * supplied.
   */
  private final MissingAndNullOrdering missingAndNullOrdering;
  /**
   * Set only through setIndexVersion, apart from siInfo; nothing here checks it against siInfo.
   */
  private final Dbserver.SIndexInfo.Version indexVersion;

  private final Dbserver.SIndexInfo siInfo;

  /**
   * Collects values through chained setters; until set, booleans stay false, the partition count
   * stays 0 and object fields stay null.
   */
  public static final class Builder {
    private ImmutableList.Builder<IndexFieldDesc> indexedFieldsBuilder;
    private ImmutableList.Builder<IndexFieldDesc> includedFieldsBuilder;
    private boolean isHashed;
    private boolean isFullIndex;
    private boolean isArrayIndex;
    private int numHashPartitions;
    private boolean isUnique;
    private boolean isExternal;
    private boolean isDisabled;
    private Path primaryTablePath;
    private String indexFid;
    private String indexName;
    private String systemName;
    private String clusterName;
    private String connectionString;
    private Dbserver.SIndexInfo.Version indexVersion;
    private Dbserver.SIndexInfo siInfo;

    /**
     * Each Builder starts with empty list builders, so an index with no added fields builds with
     * empty lists, not null ones.
     */
    public Builder() {
      this.indexedFieldsBuilder = ImmutableList.builder();
      this.includedFieldsBuilder = ImmutableList.builder();
    }

    /**
     * Each call snapshots the list builders, so a Builder can be reused: fields added after one
     * build appear in later builds together with the earlier ones.
     */
    public IndexDescImpl build() {
      return new IndexDescImpl(indexedFieldsBuilder.build(), includedFieldsBuilder.build(),
              isHashed, isFullIndex, isArrayIndex, numHashPartitions, isUnique, isExternal, isDisabled,
              primaryTablePath, indexFid, indexName, systemName, clusterName, connectionString, siInfo, indexVersion);
    }

    /**
     * Appends to the key list; Guava's ImmutableList.Builder rejects null elements, so a null desc
     * fails here with a NullPointerException.
     */
    public Builder addIndexedField(IndexFieldDesc desc) {
      indexedFieldsBuilder.add(desc);
      return this;
    }

    /**
     * Appends one field to the included list; null is rejected as in addIndexedField.
     */
    public Builder addIncludedFields(IndexFieldDesc desc) {
      includedFieldsBuilder.add(desc);
      return this;
    }

    public Builder setUnique(boolean isUnique) {
      this.isUnique = isUnique;
      return this;
    }

    public Builder setExternal(boolean isExternal) {
      this.isExternal = isExternal;
      return this;
    }

    public Builder setDisabled(boolean isDisabled) {
      this.isDisabled = isDisabled;
      return this;
    }

    public Builder setPrimaryTablePath(Path primaryTablePath) {
      this.primaryTablePath = primaryTablePath;
      return this;
    }

    public Builder setIndexFid(String indexFid) {
      this.indexFid = indexFid;
      return this;
    }

    public Builder setIndexName(String indexName) {
      this.indexName = indexName;
      return this;
    }

    public Builder setSystemName(String systemName) {
      this.systemName = systemName;
      return this;
    }

    public Builder setClusterName(String clusterName) {
      this.clusterName = clusterName;
      return this;
    }

    public Builder setConnectionString(String connectionString) {
      this.connectionString = connectionString;
      return this;
    }

    /**
     * The count is kept only when hashing is on: setHashed(true, 8) stores 8, while
     * setHashed(false, 8) stores 0, so an unhashed index reports zero partitions.
     */
    public Builder setHashed(boolean isHashed, int numHashPartitions) {
      this.isHashed = isHashed;
      if (isHashed) {
        this.numHashPartitions = numHashPartitions;
      } else {
        this.numHashPartitions = 0;
      }
      return this;
    }

    /**
     * This info is the only source of the derived missing-and-null ordering; an info whose
     * ordering is neither of the two mapped values makes build() fail with AssertionError.
     */
    public Builder setSIndexInfo(Dbserver.SIndexInfo info) {
      this.siInfo = info;
      return this;
    }

    public Builder setIndexVersion(Dbserver.SIndexInfo.Version indexVersion) {
      this.indexVersion = indexVersion;
      return this;
    }

    public Builder setFullIndex(boolean isFullIndex) {
      this.isFullIndex = isFullIndex;
      return this;
    }

    public Builder setArrayIndex(boolean isArrayIndex) {
        this.isArrayIndex = isArrayIndex;
        return this;
    }
  }

  /**
   * Stores every value as given without copying; the ordering is computed last from siInfo, and a
   * null siInfo leaves it null and skips the lookup.
   */
  private IndexDescImpl(List<IndexFieldDesc> indexedFields,
                        Collection<IndexFieldDesc> includedFields,
                        boolean isHashed, boolean isFullIndex, boolean isArrayIndex,
                        int numHashPartitions, boolean isUnique, boolean isExternal, boolean isDisabled,
                        Path primaryTablePath, String indexFid, String indexName,
                        String systemName, String clusterName, String connectionString,
                        Dbserver.SIndexInfo siInfo, Dbserver.SIndexInfo.Version indexVersion) {
    this.indexedFields = indexedFields;
    this.includedFields = includedFields;
    this.hashed = isHashed;
    this.fullIndex = isFullIndex;
    this.arrayIndex = isArrayIndex;
    this.numHashPartitions = numHashPartitions;
    this.unique = isUnique;
    this.external = isExternal;
    this.disabled = isDisabled;
    this.primaryTablePath = primaryTablePath;
    this.indexFid = indexFid;
    this.indexName = indexName;
    this.system = systemName;
    this.cluster = clusterName;
    this.connectionString = connectionString;
    this.siInfo = siInfo;
    this.indexVersion = indexVersion;
    this.missingAndNullOrdering = siInfo == null ? null : missingAndNullOrderingFromProto(siInfo);
  }

  /**
   * Maps the proto ordering one to one onto the interface's enum; any other proto value throws
   * AssertionError, which aborts construction.
   */
  private MissingAndNullOrdering missingAndNullOrderingFromProto(Dbserver.SIndexInfo siInfo) {
    switch (siInfo.getMissingAndNullOrdering()) {
      case MissingAndNullFirst:
        return MissingAndNullOrdering.MissingAndNullFirst;
      case MissingAndNullLast:
        return MissingAndNullOrdering.MissingAndNullLast;
      default:
        throw new AssertionError("Invalid null-ordering: " + siInfo.getMissingAndNullOrdering());
    }
  }

  @Override
  public List<IndexFieldDesc> getIndexedFields() {
    return indexedFields;
  }

  @Override
  public Collection<IndexFieldDesc> getIncludedFields() {
    return includedFields;
  }

  @Override
  public boolean isHashed() {
    return hashed;
  }

  @Override
  public int getNumHashPartitions() {
    return numHashPartitions;
  }

  @Override
  public boolean isUnique() {
    return unique;
  }

  @Override
  public boolean isExternal() {
    return external;
  }

  @Override
  public boolean isDisabled() {
    return disabled;
  }

  /**
   * Converts the stored Hadoop Path to its string form on each call, so it needs a non-null path.
   */
  @Override
  public String getPrimaryTablePath() {
    return primaryTablePath.toString();
  }

  @Override
  public String getIndexFid() {
    return indexFid;
  }

  @Override
  public String getIndexName() {
    return indexName;
  }

  /**
   * Excluded from Jackson serialization of this bean.
   */
  @JsonIgnore
  @Override
  public Dbserver.SIndexInfo getIndexInfo() {
    return siInfo;
  }

  @Override
  public Dbserver.SIndexInfo.Version getIndexVersion() {
    return indexVersion;
  }

  @Override
  public boolean isFullIndex() {
    return fullIndex;
  }

  @Override
  public boolean isArrayIndex() {
    return arrayIndex;
  }

  @Override
  public String getSystem() {
    return system;
  }

  @Override
  public String getCluster() {
    return cluster;
  }

  @Override
  public String getConnectionString() {
    return connectionString;
  }

  @Override
  public MissingAndNullOrdering getMissingAndNullOrdering() {
    return missingAndNullOrdering;
  }

  /**
   * Builds JSON-style text by hand: strings go through JsonUtils.toJsonValue, the field
   * collections rely on each element's own toString, and the hashing, partition, fid, version,
   * full and array values are left out.
   */
  @Override
  public String toString() {
    return "{\"indexedFields\":" + indexedFields + ", \"includedFields\":" + includedFields +
            ", \"isUnique\":" + unique + ", \"isExternal\":" + external +
            ", \"isDisabled\":" + disabled +
            ", \"missingAndNullOrdering\":"+JsonUtils.toJsonValue(missingAndNullOrdering) +
            ", \"primaryTablePath\":" + primaryTablePath +
            ", \"indexName\":" + JsonUtils.toJsonValue(indexName) +
            ", \"systemName\":" + JsonUtils.toJsonValue(system) +
            ", \"clusterName\":" + JsonUtils.toJsonValue(cluster) +
            ", \"connectionString\":" + JsonUtils.toJsonValue(connectionString) + "}";
  }

  /**
   * Turns this object into a document with MapRDBImpl.newDocument and renders it with default JSON
   * options; the overload below passes caller-chosen options instead.
   */
  public String asJsonString() {
    return MapRDBImpl.newDocument(this).asJsonString();
  }

  public String asJsonString(JsonOptions options) {
    return MapRDBImpl.newDocument(this).asJsonString(options);
  }

  /**
   * Compares thirteen fields, using null-safe equals for strings, path and collections and direct
   * comparison for flags and the count. fullIndex, arrayIndex, siInfo, indexVersion and the
   * derived ordering play no part, so two descriptions that differ only in those compare equal.
   */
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
    IndexDescImpl other = (IndexDescImpl) obj;
    if (cluster == null) {
      if (other.cluster != null) {
        return false;
      }
    } else if (!cluster.equals(other.cluster)) {
      return false;
    }
    if (connectionString == null) {
      if (other.connectionString != null) {
        return false;
      }
    } else if (!connectionString.equals(other.connectionString)) {
      return false;
    }
    if (includedFields == null) {
      if (other.includedFields != null) {
        return false;
      }
    } else if (!includedFields.equals(other.includedFields)) {
      return false;
    }
    if (disabled != other.disabled) {
      return false;
    }
    if (external != other.external) {
      return false;
    }
    if (hashed != other.hashed) {
      return false;
    }
    if (indexFid == null) {
      if (other.indexFid != null) {
        return false;
      }
    } else if (!indexFid.equals(other.indexFid)) {
      return false;
    }
    if (indexName == null) {
      if (other.indexName != null) {
        return false;
      }
    } else if (!indexName.equals(other.indexName)) {
      return false;
    }
    if (indexedFields == null) {
      if (other.indexedFields != null) {
        return false;
      }
    } else if (!indexedFields.equals(other.indexedFields)) {
      return false;
    }
    if (numHashPartitions != other.numHashPartitions) {
      return false;
    }
    if (primaryTablePath == null) {
      if (other.primaryTablePath != null) {
        return false;
      }
    } else if (!primaryTablePath.equals(other.primaryTablePath)) {
      return false;
    }
    if (system == null) {
      if (other.system != null) {
        return false;
      }
    } else if (!system.equals(other.system)) {
      return false;
    }
    if (unique != other.unique) {
      return false;
    }
    return true;
  }

  /**
   * Hashes exactly the thirteen fields that equals compares, so equal objects get equal hash
   * codes.
   */
  @Override
  public int hashCode() {
    return Objects.hash(cluster, connectionString, includedFields, disabled, external, hashed,
            indexFid, indexName, indexedFields, numHashPartitions, primaryTablePath, system, unique);
  }

  // No-arg constructor
  public IndexDescImpl() {
    // Every boolean flag comes out true, the partition count 0 and every reference null, including
    // both field collections and siInfo, so the derived ordering is null too.
    this(null, null, true, true, true, 0, true, true, true, null,
            null, null, null, null, null, null, null);
  }
}
