/*
 * Wraps a JDBC Connection as a dynamic-proxy handler that adapts null-replacement SQL to the
 * database vendor. The constructor reads the product name from metadata and accepts only Oracle or
 * SQL Server, failing otherwise. Each prepareStatement call has its SQL rewritten between ISNULL(
 * and NVL( before the call is forwarded. Every call goes to the wrapped connection, and any
 * Statement returned has its row limit cleared.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Statement;

class ConnectionProxy implements InvocationHandler {

   private Connection delegateConn;
   private String dbVendor;
   
   public ConnectionProxy(Connection delegateConn){
      try {
         this.delegateConn = delegateConn;
         
         DatabaseMetaData md = delegateConn.getMetaData();
   
         // Matching is by substring on the uppercased name, so "Microsoft SQL Server" becomes "SQL
         // SERVER". The unsupported-vendor exception is caught below and rethrown as
         // IllegalStateException PES_E01135 with the same message.
         this.dbVendor = md.getDatabaseProductName().toUpperCase();
         
         if (this.dbVendor.indexOf("ORACLE") > -1){
            this.dbVendor = "ORACLE";
         }else if (this.dbVendor.indexOf("SQL SERVER") > -1){
            this.dbVendor = "SQL SERVER";
         }else{
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR
                    , "PES_E01136", new IllegalArgumentException("Banco de dados não suportado: "+ md.getDatabaseProductName()));
         }
      } catch (Exception e) {
         throw (IllegalStateException) SKError.registry(TSLevel.ERROR
        	 , "PES_E01135", new IllegalStateException(e.getMessage()));
      }
   }
   
   public Object invoke(Object proxy
                    , Method method
                    , Object[] args) throws Throwable {
      // Applies to every prepareStatement overload, each of which takes the SQL text as its first
      // argument. Only all-upper or all-lower spellings are rewritten, so a mixed-case form like
      // "Nvl(" passes through unchanged.
      if (method.getName().equals("prepareStatement")){
         StringBuffer sqlBuf = new StringBuffer(
            (String) args[0]
         );

         if (dbVendor.equals("ORACLE")){
            StringUtils.replaceString("ISNULL(", "NVL(", sqlBuf, true );
            StringUtils.replaceString("isnull(", "nvl(", sqlBuf, true );
         }else{
            StringUtils.replaceString("NVL(", "ISNULL(", sqlBuf, true );
            StringUtils.replaceString("nvl(", "isnull(", sqlBuf, true );
         }
         args[0] = sqlBuf.toString();
      }
      Object result;
      try {
         result = method.invoke(delegateConn, args);
      } catch (InvocationTargetException e) {
         // Unwrapping the reflection exception lets callers catch the connection's own exception,
         // such as SQLException, directly.
         throw e.getCause();
      }
      // A max-rows value of 0 means no limit under JDBC.
      if (result instanceof Statement){
         ((Statement) result).setMaxRows(0);
      }
      return result;
   }
}
