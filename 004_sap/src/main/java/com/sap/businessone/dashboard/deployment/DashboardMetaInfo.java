/*
 * Lombok generates the accessors. queryList starts as an empty list, so it stays non-null unless a
 * setter passes null. toString shows the queries through their own toString, which leaves out the
 * SQL.
 */
package com.sap.businessone.dashboard.deployment;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A dashboard of a package as described by Info.xml, with the queries of its category.
 */
@Getter
@Setter
public class DashboardMetaInfo {
	private String code;
	private String name;
	private String note;
	private DashboardStatus status;
	private List<DashboardQuery> queryList = new ArrayList<DashboardQuery>();

	/**
	 * The internal status is the one-letter value stored in the ODAB Status column.
	 */
	public enum DashboardStatus {
		Active("A"), InActive("I");

		private final String internalStatus;

		DashboardStatus(String internalStatus) {
			this.internalStatus = internalStatus;
		}

		public String getInternalStatus() {
			return internalStatus;
		}
	}

	@Override
	public String toString() {
		return "DashboardMetaInfo [code=" + code + ", name=" + name + ", status=" + status + ", queries=" + queryList + "]";
	}
}
