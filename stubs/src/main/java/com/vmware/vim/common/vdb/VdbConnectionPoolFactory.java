// Stand-in for the framework's database (vdb) connection pool factory: a commons-dbcp pool.
package com.vmware.vim.common.vdb;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;

public class VdbConnectionPoolFactory {
   private VdbConnectionPoolFactory() {
   }

   /**
    * Builds a pool for the config's URL, user and password. The JDBC driver class is picked from
    * the URL prefix; an unknown prefix is an error.
    */
   public static DataSource createDataSource(VdbConfig config) throws VdbException {
      String url = config.getDbUrl();
      if (url == null || url.isEmpty()) {
         throw new VdbException("No database URL configured");
      }
      BasicDataSource ds = new BasicDataSource();
      ds.setDriverClassName(driverFor(url));
      ds.setUrl(url);
      ds.setUsername(config.getUsername());
      ds.setPassword(config.getPassword());
      return ds;
   }

   private static String driverFor(String url) throws VdbException {
      if (url.startsWith("jdbc:h2:")) {
         return "org.h2.Driver";
      } else if (url.startsWith("jdbc:postgresql:")) {
         return "org.postgresql.Driver";
      } else if (url.startsWith("jdbc:oracle:")) {
         return "oracle.jdbc.OracleDriver";
      } else if (url.startsWith("jdbc:sqlserver:")) {
         return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
      }
      throw new VdbException("Unsupported database URL: " + url);
   }
}
