// Stand-in for the storage lifecycle service's VMODL disk query spec (field, operator, values).
package com.vmware.vim.binding.vslm.vso;

public class VStorageObjectQuerySpec {

   private String queryField;
   private String queryOperator;
   private String[] queryValue;

   public VStorageObjectQuerySpec() {
   }

   public String getQueryField() {
      return queryField;
   }

   public void setQueryField(String queryField) {
      this.queryField = queryField;
   }

   public String getQueryOperator() {
      return queryOperator;
   }

   public void setQueryOperator(String queryOperator) {
      this.queryOperator = queryOperator;
   }

   public String[] getQueryValue() {
      return queryValue;
   }

   public void setQueryValue(String[] queryValue) {
      this.queryValue = queryValue;
   }

   @Override
   public String toString() {
      return "VStorageObjectQuerySpec{" + "queryField=" + queryField + ", " + "queryOperator=" + queryOperator + ", " + "queryValue=" + java.util.Arrays.toString(queryValue) + "}";
   }

   /** Names of the disk properties a query can test. */
   public enum QueryFieldEnum {
      id, name, capacity, createTime, backingObjectId, datastoreMoId, metadataKey, metadataValue
   }

   /** Comparisons a query can apply. */
   public enum QueryOperatorEnum {
      equals, notEquals, lessThan, greaterThan, lessThanOrEqual, greaterThanOrEqual, contains, startsWith, endsWith
   }
}
