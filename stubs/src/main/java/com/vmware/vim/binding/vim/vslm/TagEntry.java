// Stand-in for the managing server's VMODL tag (category and name) attached to a disk.
package com.vmware.vim.binding.vim.vslm;

public class TagEntry {

   private String tagName;
   private String parentCategoryName;

   public TagEntry() {
   }

   public String getTagName() {
      return tagName;
   }

   public void setTagName(String tagName) {
      this.tagName = tagName;
   }

   public String getParentCategoryName() {
      return parentCategoryName;
   }

   public void setParentCategoryName(String parentCategoryName) {
      this.parentCategoryName = parentCategoryName;
   }

   @Override
   public String toString() {
      return "TagEntry{" + "tagName=" + tagName + ", " + "parentCategoryName=" + parentCategoryName + "}";
   }
}
