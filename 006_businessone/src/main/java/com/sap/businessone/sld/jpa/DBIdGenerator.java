/*
 * Hands out integer ids from the database, either by inserting rows into an identity table on SQL
 * Server or by reading the next value of a sequence on HANA. Every single-id and entity-class
 * overload funnels into getNextIds(String, Integer). That method opens a connection through
 * DBConnectionManager, using the JNDI context built once in the constructor, and always returns
 * the connection in a finally block. All public methods are synchronized, so calls on one instance
 * run one at a time.
 */
package com.sap.businessone.sld.jpa;

import com.sap.businessone.dbconnection.DBMServerType;
import com.sap.businessone.odata4j.producer.jpa.IdGenerator;
import com.sap.businessone.sld.system.DBConnectionManager;
import com.sap.businessone.sld.utils.JDBCUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBIdGenerator extends IdGenerator {
  private static final Logger logger = LoggerFactory.getLogger(DBIdGenerator.class);

  /**
   * Created once per generator and handed to DBConnectionManager before every id lookup.
   */
  private Context ctx = null;

  public DBIdGenerator() {
    try {
      // A failure to build the JNDI context is rethrown unchecked, so no generator exists without
      // one.
      ctx = new InitialContext();
    } catch (NamingException e) {
      logger.error("Error on initializing JDNI Context");
      throw new RuntimeException(e);
    }
  }

  @Deprecated
  public synchronized Integer getCurrentMaxId(String name) {
    throw new UnsupportedOperationException("Deprecated method");
  }

  @Override
  public synchronized Integer getNextId(Class<?> entityClass) {
    // Asks for a batch of one and unwraps its single element.
    return this.getNextIds(entityClass, null)[0];
  }

  public synchronized Integer getNextId(String name) {
    return this.getNextIds(name, null)[0];
  }

  @Override
  public synchronized Integer[] getNextIds(Class<?> entityClass, Integer num) {
    // Entities are keyed by their simple class name; within getNextIds the name is used only in
    // log messages.
    return this.getNextIds(entityClass.getSimpleName(), num);
  }

  @Override
  public synchronized Integer[] getNextIds(String name, Integer num) {
    // between 1 and 10 ids may be retrieved per call
    if (num == null) {
      // A null count means one id. Anything outside 1 to 10, such as 0 or 11, is rejected before
      // any connection is opened.
      num = 1;
    }
    if (num > 10 || num < 1) {
      logger.error("Invaild Num :" + num);
      throw new IllegalArgumentException("Invaild parameter");
    }
    Integer[] ids = new Integer[num];

    Connection conn = null;
    PreparedStatement pstmt = null;
    DBMServerType dbType = DBMServerType.HANA;
    // The shared context is set again before every connection request.
    DBConnectionManager.setInitialContext(ctx);
    try {
      conn = DBConnectionManager.getConnection();
      dbType = JDBCUtils.getDBMServerType(conn);
      if (dbType == DBMServerType.MSSQL) {
        // Each execution adds a row with default values, and the identity value read back becomes
        // the id. Asking for 3 ids therefore inserts 3 rows.
        pstmt = conn.prepareStatement("INSERT IDTable DEFAULT VALUES", PreparedStatement.RETURN_GENERATED_KEYS);

        // getGeneratedKeys returns only one key per execution, so insert one row per id
        for (int i = 0; i < num; i++) {
          pstmt.executeUpdate();
          ResultSet rs = pstmt.getGeneratedKeys();
          if (rs.next()) {
            ids[i] = rs.getInt(1);
          }
        }
      } else if (dbType == DBMServerType.HANA) {
        // Prepared once and executed once per id, with each run advancing the sequence by one
        // fetch.
        pstmt = conn.prepareStatement("select SEQ_ID_GENERATOR.NEXTVAL from dummy");
        for (int i = 0; i < num; i++) {
          ResultSet rs = pstmt.executeQuery();
          if (rs.next()) {
            ids[i] = rs.getInt(1);
          }
        }
      } else {
        // For any other database type nothing is fetched, and the array comes back with null
        // entries.
        logger.error("Unsupport DbType: " + dbType.getServerType());
      }
    } catch (SQLException e) {
      logger.error("Error on retrieve NextIds for: " + name + "retrieve num: " + num);
      logger.error(e.getMessage());
      // SQL failures are logged with the name and count, then rethrown unchecked; the finally
      // block still releases the connection.
      throw new RuntimeException("Error on get nextIds from DB", e);
    } finally {
      returnConnection(conn, pstmt, null);
    }
    if (logger.isDebugEnabled()) {
      logger.debug("Retrieve NextIds for: " + name + "retrieve num: " + num);
      logger.debug("Retrieve NextIds : " + Arrays.toString(ids));
    }
    return ids;
  }

  /**
   * Closes in reverse order of acquisition and logs any close error instead of throwing it.
   */
  private void returnConnection(Connection conn, PreparedStatement pstmt, ResultSet rs) {
    try {
      if (rs != null) {
        rs.close();
      }
      if (pstmt != null) {
        pstmt.close();
      }
      if (conn != null) {
        conn.close();
      }
    } catch (Exception ex) {
      logger.error("Error on closing DB connection", ex);
    }
  }

  private void returnConnection(Connection conn) {
    returnConnection(conn, null, null);
  }
}
