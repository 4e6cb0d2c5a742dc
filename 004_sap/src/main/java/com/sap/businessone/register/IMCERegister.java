/*
 * Registers a component of type "IMCEsrv" in the database and can remove it again.
 * register(Connection, String) first reads a version number from SINF. It then inserts one SLSP
 * row under a fresh random id and adds key/value rows to SLSPP under that same id: host, http,
 * https (for newer versions only) and inst. register(Connection) works out the instance string
 * from the configured server port and delegates. unRegister deletes the parameter rows before the
 * component rows.
 */
package com.sap.businessone.register;

import com.sap.businessone.dataconnection.DataSourceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class IMCERegister {

	private static final String SLSP_TABLE_NAME = "SLSP";
	private static final String SLSPP_TABLE_NAME = "SLSPP";
	private static final String SINF_TABLE_NAME = "SINF";

	private static final String COMPANY_TYPE = "IMCEsrv";

	public static void register(Connection con, String inst) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sql = null;

		// This one id is the link between the SLSP row and every SLSPP parameter row written
		// below; unRegister later finds the parameters through it.
		UUID imceUUID = UUID.randomUUID();

		int rt = 0;
		sql = "select \"Version\" from \"" + SINF_TABLE_NAME + "\"";
		String version_sql = sql;

		sql = "insert into \"" + SLSP_TABLE_NAME + "\" (\"CompID\", \"CompType\", \"TimeStamp\") values (?, ?, ?)";
		// The version is read before anything is inserted, and only the first row counts. With no
		// row, b1version stays 0 and the https row is skipped; a non-numeric value throws
		// NumberFormatException before any insert.
		stmt = con.prepareStatement(version_sql);
		rs = stmt.executeQuery();
		int b1version = 0;
		if (rs.next()) {
			b1version = Integer.valueOf(String.valueOf(rs.getObject("Version")));
		}
		stmt.close();
		rs.close();
		stmt = con.prepareStatement(sql);
		// The timestamp is stored as text in the JVM's default time zone, in the pattern shown.
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date();
		String timeStamp = dateFormat.format(date);

		stmt.setString(1, imceUUID.toString());
		stmt.setString(2, COMPANY_TYPE);
		stmt.setString(3, timeStamp);
		rt = stmt.executeUpdate();

		// The HOSTNAME environment variable is tried first.
		String hostname = System.getenv("HOSTNAME");

		// fall back to the "hostname" command when the environment does not provide it
		if (hostname == null) {
			Runtime run = Runtime.getRuntime();
			Process proc = null;
			BufferedReader br = null;
			try {
				proc = run.exec("hostname");
				br = new BufferedReader(new InputStreamReader(proc.getInputStream()));
				// Only the first output line is taken. If the command cannot start, hostname stays
				// null and null is stored as the host value.
				hostname = br.readLine();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (br != null)
						br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		sql = "insert into \"" + SLSPP_TABLE_NAME + "\" (\"ParamID\", \"CompID\", \"ParamKey\", \"ParamValue\") values (?, ?, ?, ?)";
		stmt = con.prepareStatement(sql);
		// Each parameter row gets its own random ParamID. The statement is reused by rebinding all
		// four parameters before each executeUpdate.
		stmt.setString(1, UUID.randomUUID().toString());
		stmt.setString(2, imceUUID.toString());
		stmt.setString(3, "host");
		stmt.setString(4, hostname);
		rt = stmt.executeUpdate();

		stmt.setString(1, UUID.randomUUID().toString());
		stmt.setString(2, imceUUID.toString());
		stmt.setString(3, "http");
		stmt.setString(4, "8080");
		rt = stmt.executeUpdate();

		// the https port is only registered for B1 versions from 882073 on
		if (b1version >= 882073) {
			stmt = con.prepareStatement(sql);
			stmt.setString(1, UUID.randomUUID().toString());
			stmt.setString(2, imceUUID.toString());
			stmt.setString(3, "https");
			stmt.setString(4, "8443");
			rt = stmt.executeUpdate();
		}

		// inst may be an empty string when the caller is register(Connection) and the port did not
		// match.
		stmt.setString(1, UUID.randomUUID().toString());
		stmt.setString(2, imceUUID.toString());
		stmt.setString(3, "inst");
		stmt.setString(4, inst);
		rt = stmt.executeUpdate();

		stmt.close();
	}

	/**
	 * For example, port "30215" matches five digits and gives inst "02"; port "8080" fails the
	 * match, so inst stays "".
	 */
	public static void register(Connection con) throws SQLException {
		String inst = "";

		String port = DataSourceManager.getIMCEServerInfo().getPort();

		// the instance number is the second and third digit of a five-digit port
		if (port != null && !"".equals(port) && port.matches("\\d{5}")) {
			inst = port.substring(1, 3);
		}
		register(con, inst);

	}

	public static void unRegister(Connection con) throws SQLException {
		PreparedStatement ps = null;
		ResultSet rs = null;

		String sql = null;

		int rt = 0;

		String imceUUID = null;
		// If several IMCEsrv rows exist, only the first returned id is used for the parameter
		// delete below.
		sql = "select CompID from SLSP where CompType='IMCEsrv'";
		ps = con.prepareStatement(sql);
		rs = ps.executeQuery();
		if (rs != null && rs.next()) {
			imceUUID = rs.getString(1);
		}
		// With no IMCEsrv row, imceUUID is null, and under SQL rules "CompID = NULL" matches no
		// rows. Parameters go first because their id is looked up through the SLSP row deleted
		// next.
		sql = "delete from SLSPP where CompID = ?";
		ps = con.prepareStatement(sql);
		ps.setString(1, imceUUID);
		rt = ps.executeUpdate();
		ps.close();
		sql = "delete from SLSP where CompType = 'IMCEsrv'";
		ps = con.prepareStatement(sql);
		rt = ps.executeUpdate();
		ps.close();
	}

}
