/*
 * Wraps the disk id text as an ordered, hashable key and converts it to and from the API's ID type
 * where it crosses that boundary.
 */
package com.vmware.vslm.globalcache;

import com.vmware.vim.binding.impl.vim.vslm.IDImpl;
import com.vmware.vim.binding.vim.vslm.ID;

/**
 * Identifies a first class disk (FCD) by its id text. It keys the in-memory catalog (a TreeMap,
 * so it is ordered by the id text) and hash maps, and its toString is the id text itself, which
 * is what the persistent catalog stores in its ID column and reads back through
 * {@link #FCDID(String)}.
 * <p>
 * The only rule enforced here is that the id is not null; the API-facing checks (for example the
 * 36-character length) are made by the callers that validate client input.
 */
public class FCDID implements Comparable<FCDID> {
   private final String id;

   /**
    * @param id the FCD id text, stored as given
    * @throws IllegalArgumentException if id is null
    */
   public FCDID(String id) {
      // Null is the only value refused here, so every FCDID has id text, and compareTo, equals and
      // hashCode can never meet a null.
      if (id == null) {
         throw new IllegalArgumentException("FCD id must not be null");
      }
      this.id = id;
   }

   /**
    * @param id the FCD id as the API carries it
    * @throws IllegalArgumentException if id or its text is null
    */
   public FCDID(ID id) {
      // A null ID is mapped to null text, so the check in the other constructor throws the same
      // IllegalArgumentException.
      this(id == null ? null : id.getId());
   }

   /**
    * @return a new API ID object carrying this id text
    */
   public ID getID() {
      // Each call builds a new ID, so a caller may change the returned object without touching
      // this key.
      return new IDImpl(id);
   }

   @Override
   public int compareTo(FCDID other) {
      // Plain String order by UTF-16 code units, so case matters: an id starting with 'A' sorts
      // before one starting with 'a'.
      return id.compareTo(other.id);
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      return id.equals(((FCDID) o).id);
   }

   @Override
   public int hashCode() {
      return id.hashCode();
   }

   /**
    * @return the raw id text
    */
   @Override
   public String toString() {
      return id;
   }
}
