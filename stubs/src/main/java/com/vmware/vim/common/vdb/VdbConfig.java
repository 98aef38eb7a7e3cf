// Stand-in for the framework's database (vdb) settings bean.
package com.vmware.vim.common.vdb;

public class VdbConfig {
   private String dbType;
   private String dbUrl;
   private String username;
   private String password;

   public VdbConfig() {
   }

   public String getDbType() {
      return dbType;
   }

   public void setDbType(String dbType) {
      this.dbType = dbType;
   }

   public String getDbUrl() {
      return dbUrl;
   }

   public void setDbUrl(String dbUrl) {
      this.dbUrl = dbUrl;
   }

   public String getUsername() {
      return username;
   }

   public void setUsername(String username) {
      this.username = username;
   }

   public String getPassword() {
      return password;
   }

   public void setPassword(String password) {
      this.password = password;
   }
}
