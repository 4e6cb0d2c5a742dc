/*
 * Holds the settings kept in the configuration file: connection details in SLDInfo and archiving
 * options in MonitoryLog, all stored as strings. getSLDInfo creates an empty SLDInfo on first
 * access, so callers can set its fields without a null check, while getMonitoryLog can return
 * null.
 */
package com.sap.businessone.config.system.model;

import java.io.Serializable;

public class SystemConfigInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private SLDInfo SLDInfo;

	private MonitoryLog monitoryLog;

	/**
	 * Creates the holder lazily; because SLDInfo is an inner class, the new object is tied to this
	 * instance.
	 */
	public SLDInfo getSLDInfo() {
		if(this.SLDInfo==null) {
			this.SLDInfo = new SLDInfo();
		}
		return SLDInfo;
	}

	public void setSLDInfo(SLDInfo sLDInfo) {
		SLDInfo = sLDInfo;
	}

	public MonitoryLog getMonitoryLog() {
		return monitoryLog;
	}

	public void setMonitoryLog(MonitoryLog monitoryLog) {
		this.monitoryLog = monitoryLog;
	}

	@Override
	public String toString() {
		// Prints only the SLDInfo part; monitoryLog is not included.
		return "SystemConfigInfo [SLDInfo=" + SLDInfo + "]";
	}
	
	/**
	 * Port and the other values stay strings, so nothing here parses or range-checks them.
	 */
	public class SLDInfo {
		private String protocol;
		private String address;
		private String port;

		public String getProtocol() {
			return protocol;
		}

		public void setProtocol(String protocol) {
			this.protocol = protocol;
		}

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public String getPort() {
			return port;
		}

		public void setPort(String port) {
			this.port = port;
		}

		@Override
		public String toString() {
			return "SLDInfo [protocol=" + protocol + ", address=" + address + ", port=" + port + "]";
		}
	}

	public class MonitoryLog {
		private String autoArchive;
		private String intervalInDay;
		private String reserveDays;

		public String getAutoArchive() {
			return autoArchive;
		}
		public void setAutoArchive(String autoArchive) {
			this.autoArchive = autoArchive;
		}
		public String getIntervalInDay() {
			return intervalInDay;
		}
		public void setIntervalInDay(String intervalInDay) {
			this.intervalInDay = intervalInDay;
		}
		public String getReserveDays() {
			return reserveDays;
		}
		public void setReserveDays(String retentDays) {
			this.reserveDays = retentDays;
		}
	}
}
