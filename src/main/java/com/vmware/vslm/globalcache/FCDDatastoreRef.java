/*
 * Wraps a vSphere datastore managed object reference together with the numeric id taken from its
 * value and a datastore URL. Two constructors take a reference and parse the number after the
 * "datastore-" prefix, and the third builds the reference from a number instead. Equality and
 * hashing use the id and the reference value, and ordering uses the id alone. The URL never takes
 * part in any of these.
 */
package com.vmware.vslm.globalcache;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.io.Serializable;
import java.util.Objects;

public class FCDDatastoreRef implements Comparable<FCDDatastoreRef>, Serializable {

    private static final long serialVersionUID = 4816620309958846853L;
    public static final String DATASTORE_MOREF_PREFIX = "datastore-";
    public static final String DATASTORE_MOREF_TYPE = "Datastore";

    private final ManagedObjectReference datastoreMoRef;
    private final int datastoreId;
    private final String datastoreURL;
    private final String moRefValue;


    public FCDDatastoreRef(ManagedObjectReference datastoreMoRef, String datastoreURL) {
        this.datastoreMoRef = datastoreMoRef;
        this.moRefValue = datastoreMoRef.getValue();
        // The value must start with "datastore-". For "datastore-42" the id is 42. Without the
        // prefix this throws IllegalArgumentException, and a non-numeric tail such as
        // "datastore-x" makes parseInt throw NumberFormatException.
        if (!moRefValue.startsWith(DATASTORE_MOREF_PREFIX)) {
            throw new IllegalArgumentException("Bad moRef " + moRefValue);
        }
        String moRefIDStr = moRefValue.substring(DATASTORE_MOREF_PREFIX.length());
        this.datastoreId = Integer.parseInt(moRefIDStr);
        this.datastoreURL = datastoreURL;
    }


    public FCDDatastoreRef(ManagedObjectReference datastoreMoRef) {
        this.datastoreMoRef = datastoreMoRef;
        this.moRefValue = datastoreMoRef.getValue();
        if (!moRefValue.startsWith(DATASTORE_MOREF_PREFIX)) {
            throw new IllegalArgumentException("Bad moRef " + moRefValue);
        }
        String moRefIDStr = moRefValue.substring(DATASTORE_MOREF_PREFIX.length());
        this.datastoreId = Integer.parseInt(moRefIDStr);
        // Without a URL the field is set to the empty string rather than null.
        this.datastoreURL = "";
    }


    public FCDDatastoreRef(int datastoreId, String datastoreURL) {
        this.datastoreId = datastoreId;
        this.datastoreURL = datastoreURL;
        // For id 7 the value becomes "datastore-7", wrapped in a reference of type "Datastore", so
        // it matches what the parsing constructors would yield for that reference.
        this.moRefValue = DATASTORE_MOREF_PREFIX + datastoreId;
        this.datastoreMoRef = new ManagedObjectReference(DATASTORE_MOREF_TYPE, this.moRefValue);
    }


    public String getDatastoreURL() {
        return datastoreURL;
    }


    public ManagedObjectReference getMoRef() {
        return datastoreMoRef;
    }


    public int getDatastoreId() {
        return datastoreId;
    }


    public String getMoRefValue() {
        return moRefValue;
    }


    @Override
    public String toString() {
        return "FCDDatastoreRef [moRefValue= " + moRefValue + ", storageURL= " + datastoreURL + " ]";
    }


    @Override
    public int hashCode() {
        // The URL is left out so that hashing stays consistent with equals, which also ignores it.
        int result = datastoreId;
        result = 31 * result + (moRefValue != null ? moRefValue.hashCode() : 0);
        return result;
    }


    @Override
    public int compareTo(FCDDatastoreRef o) {
        // Sorts ascending by numeric id, so "datastore-3" comes before "datastore-10", unlike a
        // string comparison.
        return this.datastoreId - o.datastoreId;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        FCDDatastoreRef that = (FCDDatastoreRef) o;
        // The cheap int check on the id runs first, and the value string is compared only when the
        // ids match.
        if (this.datastoreId != that.datastoreId) {
            return false;
        }
        return Objects.equals(moRefValue, that.moRefValue);
    }
}
