/*
 * Reads every KEY/VALUE row of M_HOST_INFORMATION once, through the provider's super connection,
 * while the object is being built, and afterwards serves lookups from memory. The constants name
 * keys to look up, and getValueByKey returns null for a key that is absent. A SQL failure during
 * loading is logged and rethrown as ModelException, so construction fails. The connection,
 * statement and result set are closed in both cases.
 */
package com.sap.businessone.model.renew.config;

import com.sap.b1.common.utils.JdbcUtils;
import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;
import com.sap.businessone.model.renew.connection.ConnectionProvider;
import com.sap.businessone.model.renew.exception.ModelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HanaSrvInfoProvider {
  public static final String SID = "sid";

  public static final String NET_IP = "net_publicname";

  public static final String INSTANCE_NUM = "sapsystem";

  private ConnectionProvider cp;

  private Map<String, String> cache = new ConcurrentHashMap<>();

  private final static Log logger = LogFactory
      .getLogger(HanaSrvInfoProvider.class);

  public HanaSrvInfoProvider(ConnectionProvider cp) {
    super();
    this.cp = cp;
    init();
  }

  public String getValueByKey(String key) {
    return cache.get(key);
  }

  private void init() {
    Connection conn = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    String query = "SELECT KEY,VALUE FROM M_HOST_INFORMATION";
    try {
      conn = cp.getSuperConnection();
      ps = conn.prepareStatement(query);
      rs = ps.executeQuery();
      while (rs.next()) {
        String key = rs.getString("KEY");
        String val = rs.getString("VALUE");
        // If a key appears more than once, the value from the last row read wins.
        cache.put(key, val);
      }
    } catch (SQLException e) {
      logger.error(e.getMessage(), e);
      throw new ModelException(e.getCause());
    } finally {
      JdbcUtils.close(conn, ps, rs);
    }
  }
}
