// Stand-in for the managing server's VirtualMachine managed object.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vim.vslm.ID;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Only attachDisk is declared; the real VirtualMachine has many more methods, including the
 * changed-area query that returns DiskChangeInfo.
 */
public interface VirtualMachine extends ManagedObject {

   ManagedObjectReference attachDisk(ID diskId, ManagedObjectReference datastore, Integer controllerKey, Integer unitNumber);

   /** Areas of a disk changed since a change id, within [startOffset, startOffset + length). */
   public static class DiskChangeInfo {

      private long startOffset;
      private long length;
      private DiskChangeExtent[] changedArea;

      public DiskChangeInfo() {
      }

      public long getStartOffset() {
         return startOffset;
      }

      public void setStartOffset(long startOffset) {
         this.startOffset = startOffset;
      }

      public long getLength() {
         return length;
      }

      public void setLength(long length) {
         this.length = length;
      }

      public DiskChangeExtent[] getChangedArea() {
         return changedArea;
      }

      public void setChangedArea(DiskChangeExtent[] changedArea) {
         this.changedArea = changedArea;
      }

      @Override
      public String toString() {
         return "DiskChangeInfo{" + "startOffset=" + startOffset + ", " + "length=" + length + ", " + "changedArea=" + java.util.Arrays.toString(changedArea) + "}";
      }

      /** One changed area. */
      public static class DiskChangeExtent {

         private long start;
         private long length;

         public DiskChangeExtent() {
         }

         public long getStart() {
            return start;
         }

         public void setStart(long start) {
            this.start = start;
         }

         public long getLength() {
            return length;
         }

         public void setLength(long length) {
            this.length = length;
         }

         @Override
         public String toString() {
            return "DiskChangeExtent{" + "start=" + start + ", " + "length=" + length + "}";
         }
      }
   }
}
