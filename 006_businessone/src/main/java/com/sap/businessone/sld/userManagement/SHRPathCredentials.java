/*
 * Holds four text values (user, password, logs-enabled flag and path), each tagged through
 * @DataServiceColumn with the column name it maps to. The plain getters and setters do no checks,
 * so null or any text passes through unchanged.
 */
package com.sap.businessone.sld.userManagement;

import com.sap.businessone.odata4j.annotation.DataServiceColumn;

public class SHRPathCredentials {
	@DataServiceColumn(name = "B1ShrUser")
	private String b1ShrUser;
	
	@DataServiceColumn(name = "B1ShrPwd")
	private String b1ShrPwd;

	@DataServiceColumn(name = "B1ShrLogsEnabled")
	private String b1ShrLogsEnabled;

	@DataServiceColumn(name = "B1ShrPath")
	private String b1ShrPath;
	
	public String getB1ShrUser() {
		return b1ShrUser;
	}
	public void setB1ShrUser(String userName) {
		b1ShrUser = userName;
	}
	public String getB1ShrPwd() {
		return b1ShrPwd;
	}
	public void setB1ShrPwd(String password) {
		b1ShrPwd = password;
	}
	public String getB1ShrLogsEnabled() {
		return b1ShrLogsEnabled;
	}
	public void setB1ShrLogsEnabled(String enable) {
		b1ShrLogsEnabled = enable;
	}
	public String getB1ShrPath() {
		return b1ShrPath;
	}
	public void setB1ShrPath(String path) {
		this.b1ShrPath = path;
	}
}
