/*
 * Grants the _SYS_REPO user SELECT on the company schema, with grant option, before deployment,
 * running the statement over the context's super connection. Any SQLException is rethrown wrapped
 * in a ModelException.
 */
package com.sap.businessone.model.renew.handler.b1a;

import com.sap.businessone.jdbc.JDBCUtil;
import com.sap.businessone.model.renew.context.DeployContext;
import com.sap.businessone.model.renew.exception.ModelException;
import com.sap.businessone.model.renew.handler.EnvironmentHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class B1AEnvironmentHandler extends EnvironmentHandler {

	@Override
	protected void prepare(DeployContext context) throws Throwable {
		String grantScript = String.format("GRANT SELECT ON SCHEMA \"%s\" TO _SYS_REPO WITH GRANT OPTION",
				context.getSchemaName());
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = context.getSuperConnection();
			ps = conn.prepareStatement(grantScript);
			ps.execute();
		} catch (SQLException e) {
			throw new ModelException(e.getMessage(), e);
		} finally {
			// Both the super connection and the statement are closed even when the grant fails.
			JDBCUtil.close(conn, ps);
		}
	}

}
