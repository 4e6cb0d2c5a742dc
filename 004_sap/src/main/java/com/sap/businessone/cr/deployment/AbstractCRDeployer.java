/*
 * Base for CR deployers bound to one target schema. install calls useB1APackage to see whether the
 * company version calls for the new package and only then runs materializeB1Table, while unInstall
 * always runs clearB1Table; subclasses supply both table methods.
 */
package com.sap.businessone.cr.deployment;

import com.sap.businessone.content.ContentCategory;
import com.sap.businessone.content.ContentDeployer;
import com.sap.businessone.content.ContentException;
import com.sap.businessone.dataconnection.DataSourceManager;
import com.sap.businessone.jdbc.DataReceivedCallback;
import com.sap.businessone.jdbc.JDBCTemplate;
import com.sap.businessone.jdbc.JDBCUtil;
import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * CR deployer
 *
 */
public abstract class AbstractCRDeployer implements ContentDeployer {
	private static final Log logger = LogFactory.getLogger("AbstractCRDeployer");

	protected String targetSchema;

	/**
	 * @param targetSchema
	 *            targetSchema
	 */
	AbstractCRDeployer(String targetSchema) {
		this.targetSchema = targetSchema;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.sap.businessone.content.ContentDeployer#install()
	 */
	@Override
	public void install() throws ContentException {
		// When the version is too low, nothing is materialized and install returns normally.
		if (useB1APackage()) {
			materializeB1Table();
		}

	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.sap.businessone.content.ContentDeployer#unInstall()
	 */
	@Override
	public void unInstall() throws ContentException {
		// Clears the tables without the version check that install makes.
		clearB1Table();
	}

	/**
	 * @return boolean useB1A
	 * @throws ContentException
	 */
	@Override
	public boolean useB1APackage() throws ContentException {

		Connection conn = null;
		String sql = "SELECT T0.[Version] FROM CINF T0";
		// Stays null if CINF returns no row; Integer.parseInt then throws an unchecked
		// NumberFormatException rather than a ContentException, as it also does for text that is
		// not a number.
		String compVer = null;

		try {
			// The connection serves only this one query and is closed in finally before the
			// version is compared.
			conn = DataSourceManager.getSrcDBConnection(targetSchema);
			JDBCTemplate template = new JDBCTemplate(conn);
			compVer = template.executeQuery(sql, new DataReceivedCallback<String>() {
				@Override
				public String received(ResultSet rs) throws SQLException {
					String ver = null;
					if (rs.next()) {
						ver = rs.getString(1);
					}
					return ver;
				}
			});
		} catch (SQLException e) {
			String errMsg = "Failed to retrieve the connection to source database";
			logger.error(errMsg);
			// The SQL error is rethrown as a ContentException tagged CR; the logged message leaves
			// out the cause.
			throw new ContentException(ContentCategory.CR, e);
		} finally {
			JDBCUtil.close(conn);
		}

		// companies below this version keep their existing CR package
		if (Integer.parseInt(compVer) < 882073) {
			// Versions compare as numbers. For example, 882072 keeps the package, while 882073 and
			// 1000190 replace it.
			logger.info(String.format("Company version is %s, CR Package will not be replaced", compVer));
			return false;
		} else {
			logger.info(String.format("Company version is %s, CR Package will be replaced", compVer));
			return true;
		}

	}

	/**
	 * @param targetSchema
	 *            targetSchema
	 * @return Connection
	 * @throws SQLException
	 */
	public static Connection getSrcDBConnection(String targetSchema) throws SQLException {

		// Thin static wrapper over DataSourceManager; the caller owns the returned connection and
		// must close it.
		Connection conn = null;
		conn = DataSourceManager.getSrcDBConnection(targetSchema);
		return conn;
	}

}
