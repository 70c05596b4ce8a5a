/*
 * Keeps a table's settings as mutable protobuf builders for table attributes and access entries,
 * together with a path and a list of family descriptors, and exposes fluent setters that write
 * straight into those builders. Stream settings live in a nested marlin attribute message: each
 * setter rebuilds that message from its current value with one field changed and stores it back,
 * and each getter falls back to a fixed default when the message is absent. Family getters and the
 * attribute getters hand out clones. equals and hashCode compare the path, the families and a
 * subset of attributes, and count stream fields only when the stream flag is set.
 */
package com.galvitor.db.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.galvitor.db.FamilyDescriptor;
import com.galvitor.db.TableDescriptor;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.fs.proto.Marlincommon;
import com.galvitor.fs.tables.TableProperties;

import java.util.List;

import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableDescriptorImpl implements TableDescriptor {
  private static Logger logger = LoggerFactory.getLogger(TableDescriptorImpl.class);

  /**
   * Not final, so setPath can replace it; the constructors without a path argument leave it null,
   * which equals and hashCode handle explicitly.
   */
  private Path path_;
  /**
   * Setters mutate this builder in place, so every change is visible to later getters, and
   * getTableAttr exposes only a clone.
   */
  private final Dbserver.TableAttr.Builder tableAttr_;
  private final Dbserver.TableAces.Builder tableAces_;
  /**
   * Not final, because setFamilies swaps in a new list; the copy constructor fills it with clones
   * taken through getFamilies.
   */
  private List<FamilyDescriptor> families_;

  /**
   * Passes a null path and a null family list, so the table starts with no families and default
   * attributes and access entries, and the JSON flag is then set by the main constructor.
   */
  public TableDescriptorImpl() {
    this(null, null, new TableProperties(Dbserver.TableAttr.getDefaultInstance(),
        Dbserver.TableAces.getDefaultInstance(), null, false));
  }

  public TableDescriptorImpl(final Path tablePath) {
    this(tablePath, null, new TableProperties(Dbserver.TableAttr.getDefaultInstance(),
        Dbserver.TableAces.getDefaultInstance(), null, false));
  }

  /**
   * Both builders are cloned so setters on the copy leave the original untouched, and the families
   * are cloned one by one through getFamilies, while the path reference is shared.
   */
  TableDescriptorImpl(TableDescriptorImpl other) {
    this.path_ = other.path_;
    this.tableAttr_ = other.tableAttr_.clone();
    this.tableAces_ = other.tableAces_.clone();
    this.families_ = other.getFamilies();
  }

  /**
   * Each column family attribute in cfList becomes a FamilyDescriptorImpl in list order; a null
   * cfList leaves the family list empty.
   */
  TableDescriptorImpl(final Path tablePath, final List<Dbserver.ColumnFamilyAttr> cfList,
                             final TableProperties tableProps) {
    this.path_ = tablePath;
    this.tableAttr_ = tableProps.getAttr().toBuilder();
    this.tableAces_ = tableProps.getAces().toBuilder();
    this.families_ = Lists.newArrayList();

    if (cfList != null) {
      for (Dbserver.ColumnFamilyAttr cfAttr : cfList) {
        this.families_.add(new FamilyDescriptorImpl(cfAttr));
      }
    }
    // Runs after the attributes are copied, so the JSON flag ends up true whatever tableProps
    // carried.
    this.tableAttr_.setJson(true);
  }

  //Table path methods
  @Override
  public Path getPath() {
    return path_;
  }

  @Override
  public TableDescriptorImpl setPath(String tablePath) {
    return setPath(new Path(tablePath));
  }

  @Override
  public TableDescriptorImpl setPath(Path tablePath) {
    path_ = tablePath;
    return this;
  }

  @Override
  public boolean isBulkLoad() {
    // The has-check makes an unset field read as false instead of depending on the message
    // default.
    return tableAttr_.hasBulkLoad() && tableAttr_.getBulkLoad();
  }

  @Override
  public TableDescriptorImpl setBulkLoad(boolean bulkLoad) {
    tableAttr_.setBulkLoad(bulkLoad);
    return this;
  }

  @Override
  public boolean isAutoSplit() {
    return tableAttr_.hasAutoSplit() && tableAttr_.getAutoSplit();
  }

  @Override
  public TableDescriptorImpl setAutoSplit(boolean autoSplit) {
    tableAttr_.setAutoSplit(autoSplit);
    return this;
  }

  @Override
  public long getSplitSize() {
    // The split size is stored in the region size field in megabytes.
    return tableAttr_.getRegionSizeMB();
  }

  @Override
  public TableDescriptorImpl setSplitSize(long splitSizeMB) {
    tableAttr_.setRegionSizeMB(splitSizeMB);
    return this;
  }

  @Override
  public FamilyDescriptor getFamily(final String familyName) {
    // Linear search by exact, case-sensitive name; the match is returned as a clone so edits by
    // the caller do not reach the stored descriptor, and null means no family has that name.
    for (FamilyDescriptor family : families_) {
      if (family.getName().equals(familyName)) {
        return family.clone();
      }
    }
    return null;
  }

  @Override
  public int getNumFamilies() {
    return families_.size();
  }

  @Override
  public List<FamilyDescriptor> getFamilies() {
    List<FamilyDescriptor> families = Lists.newArrayList();
    for (FamilyDescriptor family: families_) {
      families.add(family.clone());
    }
    return families;
  }

  @Override
  public TableDescriptorImpl setFamilies(final List<FamilyDescriptor> families) {
    Preconditions.checkNotNull(families, "families can not be null");
    // Copies the list so later changes to the caller's list don't alter this one, but the
    // descriptor objects themselves are shared.
    this.families_ = Lists.newArrayList(families);
    return this;
  }

  @Override
  public TableDescriptorImpl addFamily(final FamilyDescriptor family) {
    if (families_ == null) {
      this.families_ = Lists.newArrayList();
    }
    // Rejects a family that repeats either an existing name or an existing JSON field path; for
    // example adding "cf2" at path "a.b" throws when "cf1" already uses "a.b". The accepted
    // descriptor is stored as given, not cloned.
    for (FamilyDescriptor familyDescriptor: families_) {
      if (family.getName().equals(familyDescriptor.getName()) ||
              family.getJsonFieldPath().equals(familyDescriptor.getJsonFieldPath()) ) {
        throw new IllegalArgumentException("A family with same name or json path already exist.\n" + familyDescriptor);
      }
    }

    families_.add(family);
    return this;
  }

  public long getDeleteTTL() {
    return tableAttr_.getDeleteTTL();
  }

  public TableDescriptor setDeleteTTL(final long ttlSec) {
    tableAttr_.setDeleteTTL(ttlSec);
    return this;
  }

  public int getMaxValueSizeInMemIndex() {
    return tableAttr_.getMaxValueSzInMemIndex();
  }

  public TableDescriptorImpl setMaxValueSizeInMemIndex(final int valueSz) {
    tableAttr_.setMaxValueSzInMemIndex(valueSz);
    return this;
  }

  public boolean getClientCompression() {
    return tableAttr_.getClientCompression();
  }

  public TableDescriptorImpl setClientCompression(boolean val) {
    tableAttr_.setClientCompression(val);
    return this;
  }

  public boolean isStream() {
    // The stream flag is read from the marlin-table attribute and counts only when that field is
    // present and true.
    return tableAttr_.hasIsMarlinTable() && tableAttr_.getIsMarlinTable();
  }

  public TableDescriptorImpl resetHasSecondaryIndex() {
    tableAttr_.setHasSecondaryIndex(false);
    return this;
  }

  public TableDescriptorImpl setStream() {
    tableAttr_.setIsMarlinTable(true);
    return this;
  }

  public boolean isStreamAutoCreate() {
    // Without a marlin attribute this reports false rather than reading the nested message's
    // defaults.
    if (tableAttr_.hasMarlinAttr()) {
      return tableAttr_.getMarlinAttr().getAutoCreateTopics();
    }
    return false;
  }

  public TableDescriptorImpl setStreamAutoCreate(boolean autoCreate) {
    // When no marlin attribute is present, getMarlinAttr yields the default message, so the
    // rebuilt one starts from defaults; after this call the attribute is present and the stream
    // getters read stored fields instead of their fallbacks.
    Marlincommon.MarlinTableAttr mattr = Marlincommon.MarlinTableAttr.newBuilder(tableAttr_.getMarlinAttr()).setAutoCreateTopics(autoCreate).build();
    tableAttr_.setMarlinAttr(mattr);
    return this;
  }

  public boolean isChangelog() {
    if (tableAttr_.hasMarlinAttr()) {
      return tableAttr_.getMarlinAttr().getIsChangelog();
    }
    return false;
  }

  public TableDescriptorImpl setIsChangelog(boolean isChglog) {
    Marlincommon.MarlinTableAttr mattr = Marlincommon.MarlinTableAttr.newBuilder(tableAttr_.getMarlinAttr()).setIsChangelog(isChglog).build();
    tableAttr_.setMarlinAttr(mattr);
    return this;
  }

  public int getStreamDefaultPartitions() {
    if (tableAttr_.hasMarlinAttr()) {
      return tableAttr_.getMarlinAttr().getDefaultNumFeedsPerTopic();
    }
    return 0;
  }

  public TableDescriptorImpl setStreamDefaultPartitions(int numPartitions) {
    Marlincommon.MarlinTableAttr mattr = Marlincommon.MarlinTableAttr.newBuilder(tableAttr_.getMarlinAttr()).setDefaultNumFeedsPerTopic(numPartitions).build();
    tableAttr_.setMarlinAttr(mattr);
    return this;
  }

  public TableDescriptorImpl setStreamTimestampType(Marlincommon.MarlinTimestampType timestampType) {
    Marlincommon.MarlinTableAttr mattr = Marlincommon.MarlinTableAttr.newBuilder(tableAttr_.getMarlinAttr()).setDefaultTimestampType(timestampType).build();
    tableAttr_.setMarlinAttr(mattr);
    return this;
  }

  public Marlincommon.MarlinTimestampType getStreamTimestampType() {
    if (tableAttr_.hasMarlinAttr()) {
      return tableAttr_.getMarlinAttr().getDefaultTimestampType();
    }
    // NoTimestampType is the fallback when the table has no marlin attribute.
    return Marlincommon.MarlinTimestampType.NoTimestampType;
  }

  public boolean getCompact() {
    // Both the enabled and the force-enabled compaction configs count as compacting, so this
    // cannot tell a forced setting from a plain one.
    if (tableAttr_.hasMarlinAttr() &&
       (tableAttr_.getMarlinAttr().getCompactionConfig() ==
            Marlincommon.CompactionConfig.CompactionEnable ||
        tableAttr_.getMarlinAttr().getCompactionConfig() ==
            Marlincommon.CompactionConfig.CompactionForceEnable )) {
        return true;
    }
    return false;
  }

  /**
   * Mapping: compact false gives disabled whatever force is; compact true with force true gives
   * force-enabled; compact true with force false gives enabled.
   */
  public TableDescriptorImpl setCompact(boolean compact, boolean force) {
    Marlincommon.CompactionConfig config = Marlincommon.CompactionConfig.CompactionDisable;
    if (compact) {
      if (force) {
        config = Marlincommon.CompactionConfig.CompactionForceEnable;
      } else {
        config = Marlincommon.CompactionConfig.CompactionEnable;
      }
    }
    Marlincommon.MarlinTableAttr mattr = Marlincommon.MarlinTableAttr.newBuilder(tableAttr_.getMarlinAttr()).setCompactionConfig(config).build();
    tableAttr_.setMarlinAttr(mattr);
    return this;
  }

  public long getStreamMinCompactionLagMS() {
    if (tableAttr_.hasMarlinAttr()) {
      return tableAttr_.getMarlinAttr().getMinCompactionLagMS();
    }
    return 0;
  }

  public TableDescriptorImpl setStreamMinCompactionLagMS(long ts) {
    Marlincommon.MarlinTableAttr mattr = Marlincommon.MarlinTableAttr.newBuilder(tableAttr_.getMarlinAttr()).setMinCompactionLagMS(ts).build();
    tableAttr_.setMarlinAttr(mattr);
    return this;
  }

  public long getStreamCompactionThrottleFactor() {
    if (tableAttr_.hasMarlinAttr()) {
      return tableAttr_.getMarlinAttr().getCompactionThrottleFactor();
    }
    return 0;
  }

  public TableDescriptorImpl setStreamCompactionThrottleFactor(long tf) {
    Marlincommon.MarlinTableAttr mattr = Marlincommon.MarlinTableAttr.newBuilder(tableAttr_.getMarlinAttr()).setCompactionThrottleFactor(tf).build();
    tableAttr_.setMarlinAttr(mattr);
    return this;
  }

  public long getStreamDeleteRetentionMS() {
    if (tableAttr_.hasMarlinAttr()) {
      return tableAttr_.getMarlinAttr().getDeleteRetentionMS();
    }
    return 0;
  }

  public TableDescriptorImpl setStreamDeleteRetentionMS(long ts) {
    Marlincommon.MarlinTableAttr mattr = Marlincommon.MarlinTableAttr.newBuilder(tableAttr_.getMarlinAttr()).setDeleteRetentionMS(ts).build();
    tableAttr_.setMarlinAttr(mattr);
    return this;
  }

  public long getProducerIdExpirySecs() {
    if (tableAttr_.hasMarlinAttr()) {
      return tableAttr_.getMarlinAttr().getProducerIdExpirySecs();
    }
    return 0;
  }

  public boolean isKafkaTopic() {
    if (tableAttr_.hasMarlinAttr()) {
      return tableAttr_.getMarlinAttr().getKafkaTopic();
    }
    return false;
  }

  public TableDescriptorImpl setProducerIdExpirySecs(long producerIdExpirySecs) {
    Marlincommon.MarlinTableAttr mattr = Marlincommon.MarlinTableAttr.newBuilder(tableAttr_.getMarlinAttr()).setProducerIdExpirySecs(producerIdExpirySecs).build();
    tableAttr_.setMarlinAttr(mattr);
    return this;
  }

  /**
   * Returns a clone so a caller editing the builder does not change this descriptor.
   */
  public Dbserver.TableAttr.Builder getTableAttr() {
    return this.tableAttr_.clone();
  }

  public Dbserver.TableAces.Builder getTableAces() {
    return this.tableAces_.clone();
  }

  @Override
  public String toString() {
    // Builds a JSON-like string by concatenation; the path is inserted without escaping, and
    // families are rendered through the list of clones' toString.
    return "{\"Path\": \"" + getPath() +
        "\", \"BulkLoad\": " + isBulkLoad() +
        ", \"AutoSplit\": " + isAutoSplit() +
        ", \"SplitSize\": " + getSplitSize() +
        ", \"Families\": " + getFamilies() +
        "}";
  }

  @Override
  public TableDescriptorImpl clone() {
    return new TableDescriptorImpl(this);
  }

  @Override
  public int hashCode() {
    // Uses the same fields as equals except a few stream-only fields, so equal descriptors still
    // hash alike. Long values are cast to int, keeping the low 32 bits; a split size of 4294967296
    // MB contributes 0.
    final int prime = 31;
    int result = 1;
    result = prime * result + ((families_ == null) ? 0 : families_.hashCode());
    result = prime * result + ((path_ == null) ? 0 : path_.hashCode());
    result = prime * result + (isAutoSplit() ? 1 : 0);
    result = prime * result + (isBulkLoad() ? 1 : 0);
    result = prime * result + getMaxValueSizeInMemIndex();
    result = prime * result + (int)getSplitSize();
    result = prime * result + (int)getDeleteTTL();
    result = prime * result + (getClientCompression() ? 1 : 0);
    result = prime * result + (isStream() ? 1 : 0);
    // Stream fields are mixed in only for stream tables, matching equals, which ignores them
    // otherwise.
    if (isStream()) {
      result = prime * result + (isStreamAutoCreate() ? 1 : 0);
      result = prime * result + (getStreamDefaultPartitions());
      result = prime * result + (isChangelog() ? 1 : 0);
    }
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
    // Requires the exact same runtime class, so a subclass instance never equals a
    // TableDescriptorImpl.
    if (getClass() != obj.getClass()) {
      return false;
    }
    final TableDescriptorImpl other = (TableDescriptorImpl) obj;
    // List equality is order-sensitive and relies on each FamilyDescriptor's equals, so the same
    // families in a different order compare unequal.
    if (families_ == null) {
      if (other.families_ != null) {
        return false;
      }
    } else if (!families_.equals(other.families_)) {
      return false;
    }
    if (path_ == null) {
      if (other.path_ != null) {
        return false;
      }
    } else if (!path_.equals(other.path_)) {
      return false;
    }
    if (isAutoSplit() != other.isAutoSplit()) {
      return false;
    }
    if (isBulkLoad() != other.isBulkLoad()) {
      return false;
    }
    if (getMaxValueSizeInMemIndex() != other.getMaxValueSizeInMemIndex()) {
      return false;
    }
    if (getDeleteTTL() != other.getDeleteTTL()) {
      return false;
    }
    if (getSplitSize() != other.getSplitSize()) {
      return false;
    }
    if (getClientCompression() != other.getClientCompression()) {
      return false;
    }
    if (isStream() != other.isStream()) {
      return false;
    }
    // For non-stream tables any differences in marlin attributes are ignored.
    if (isStream()) {
       if (isStreamAutoCreate() != other.isStreamAutoCreate()) {
         return false;
       }
       if (getStreamDefaultPartitions() != other.getStreamDefaultPartitions()) {
          return false;
       }

       if (isChangelog() != other.isChangelog()) {
         return false;
       }
       if (getStreamTimestampType() != other.getStreamTimestampType()) {
         return false;
       }
       if (getCompact() != other.getCompact()) {
         return false;
       }
       if (getStreamMinCompactionLagMS() !=  other.getStreamMinCompactionLagMS()) {
         return false;
       }
       if (getStreamDeleteRetentionMS() != other.getStreamDeleteRetentionMS()) {
         return false;
       }
    }
    return true;
  }

  // deprecated. This function does nothing but log a warning.
  @Override
  public TableDescriptor setInsertionOrder(boolean insertionOrder) {
    logger.warn("setInsertionOrder is deprecated and has no effect since version 6.0.");
    return this;
  }
}
