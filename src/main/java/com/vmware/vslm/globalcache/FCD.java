/*
 * Holds one first class disk: its id, name, capacity, tentative flag, vclock, creation time,
 * metadata, backing object id and snapshot results. After construction only the vclock can change,
 * through setVclockUpdate. The copy constructors build a new FCD with a different tentative flag,
 * vclock or metadata instead. clone makes a shallow copy, so the arrays and the Calendar stay
 * shared with the original.
 */
package com.vmware.vslm.globalcache;

import com.vmware.vim.binding.vim.KeyValue;
import com.vmware.vim.binding.vslm.vso.VStorageObjectSnapshotResult;

import java.util.Calendar;

/**
 * Internal representation of a first class disk.
 *
 */
public class FCD implements Cloneable {
   private final FCDID id;
   private final String name;
   private final long capacity;
   private final boolean tentative;
   /**
    * The only field with a setter. The short constructor sets it to -1 when no vclock is given.
    */
   private long vclockUpdate;
   private Calendar createTime;
   private KeyValue[] metadata;
   private final String backingObjectId;
   private final VStorageObjectSnapshotResult[] snapshotInfos;

   public FCD(FCDID id, String name, long capacityInMB, boolean tentative, Calendar createTime, String backingObjectId,
         VStorageObjectSnapshotResult[] snapshotInfos) {
      // Starts with vclock -1 and an empty metadata array. capacityInMB is stored as capacity
      // without conversion.
      this(id, name, capacityInMB, tentative, -1, createTime, new KeyValue[0], backingObjectId, snapshotInfos);
   }

   public FCD(FCDID id, String name, long capacity, boolean tentative, long vclockUpdate, Calendar createTime,
         KeyValue[] metadata, String backingObjectId, VStorageObjectSnapshotResult[] snapshotInfos) {
      this.id = id;
      this.name = name;
      this.capacity = capacity;
      this.tentative = tentative;
      this.vclockUpdate = vclockUpdate;
      this.createTime = createTime;
      // The arrays and the Calendar are stored by reference with no copy, so later changes by the
      // caller show through the getters.
      this.metadata = metadata;
      this.backingObjectId = backingObjectId;
      this.snapshotInfos = snapshotInfos;
   }

   public FCD(FCD source, boolean tentative, long vclockUpdate) {
      // The source metadata is not carried over: the copy gets an empty array. Every other field
      // except tentative and vclock comes from the source.
      this(source.id, source.name, source.capacity, tentative, vclockUpdate, source.createTime, new KeyValue[0],
            source.backingObjectId, source.snapshotInfos);
   }

   /**
    * This constructor creates a copy of the FCD with updated metadata.
    * @param source
    * @param vclockUpdate
    * @param metadata
    */
   public FCD(FCD source, long vclockUpdate, KeyValue[] metadata) {
      // Unlike the (source, tentative, vclock) constructor, this one keeps the source's tentative
      // flag.
      this(source.id, source.name, source.capacity, source.tentative, vclockUpdate, source.createTime, metadata,
            source.backingObjectId, source.snapshotInfos);
   }

   public FCDID getID() {
      return id;
   }

   public boolean isTentative() {
      return tentative;
   }

   public String getName() {
      return name;
   }

   public long getCapacity() {
      return capacity;
   }

   public long getVclockUpdate() {
      return vclockUpdate;
   }

   public void setVclockUpdate(long updateVclock) {
      this.vclockUpdate = updateVclock;
   }

   public Calendar getCreateTime() {
      return createTime;
   }

   public KeyValue[] getMetadata() {
      return metadata;
   }

   public String getBackingObjectId() {
      return backingObjectId;
   }

   public VStorageObjectSnapshotResult[] getSnapshotInfos() {
      return snapshotInfos;
   }

   @Override
   public Object clone() throws CloneNotSupportedException {
      // The copy shares id, createTime, metadata and snapshotInfos with this FCD, so changing one
      // of those objects affects both.
      return super.clone();
   }

   @Override
   public String toString() {
      // A null snapshotInfos or metadata array is shown as a count of 0, but createTime is
      // dereferenced below and must be non-null.
      int numOfSnapshots = snapshotInfos == null ? 0 : snapshotInfos.length;
      int numOfMetadata = metadata == null ? 0 : metadata.length;
      return "FCD [id=" + id + ", name=" + name + ", capacity=" + capacity + ", tentative=" + tentative
            + ", vclockUpdate=" + vclockUpdate + ", createTime=" + createTime.getTime().toString()
            + ", number of metadata= " + numOfMetadata + ", backingObjectId=" + backingObjectId
            + ", number of snapshots=" + numOfSnapshots + "]";
   }
}
