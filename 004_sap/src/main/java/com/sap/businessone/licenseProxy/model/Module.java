/*
 * Mutable bean for one license key entry: key type, description, database type, installation
 * number, a bitmask of licensed modules and a count. equals and hashCode both use all six fields
 * with null-safe string comparison. An instance therefore stays findable in a hash collection only
 * while none of these fields change after insertion. toString omits the bitmask and the count.
 */
package com.sap.businessone.licenseProxy.model;

public class Module {
	private String keyType;
	private String keyDesc;
	private String dbType;
	private int bitmaskOfLicensedModules;
	private int referingCount;
	private String installNo;

	public String getKeyType() {
		return keyType;
	}

	public void setKeyType(String keyType) {
		this.keyType = keyType;
	}

	public String getKeyDesc() {
		return keyDesc;
	}

	public void setKeyDesc(String keyDesc) {
		this.keyDesc = keyDesc;
	}

	public String getDbType() {
		return dbType;
	}

	public void setDbType(String dbType) {
		this.dbType = dbType;
	}

	public int getBitmaskOfLicensedModules() {
		return bitmaskOfLicensedModules;
	}

	public void setBitmaskOfLicensedModules(int bitmaskOfLicensedModules) {
		this.bitmaskOfLicensedModules = bitmaskOfLicensedModules;
	}

	public int getReferingCount() {
		return referingCount;
	}

	public void setReferingCount(int referingCount) {
		this.referingCount = referingCount;
	}

	public String getInstallNo() {
		return installNo;
	}

	public void setInstallNo(String installNo) {
		this.installNo = installNo;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + this.bitmaskOfLicensedModules;
		result = prime * result + ((this.dbType == null) ? 0 : this.dbType.hashCode());
		result = prime * result + ((this.installNo == null) ? 0 : this.installNo.hashCode());
		result = prime * result + ((this.keyDesc == null) ? 0 : this.keyDesc.hashCode());
		result = prime * result + ((this.keyType == null) ? 0 : this.keyType.hashCode());
		result = prime * result + this.referingCount;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		Module other = (Module) obj;
		if (this.bitmaskOfLicensedModules != other.bitmaskOfLicensedModules) {
			return false;
		}
		if (this.dbType == null) {
			if (other.dbType != null) {
				return false;
			}
		} else if (!this.dbType.equals(other.dbType)) {
			return false;
		}
		if (this.installNo == null) {
			if (other.installNo != null) {
				return false;
			}
		} else if (!this.installNo.equals(other.installNo)) {
			return false;
		}
		if (this.keyDesc == null) {
			if (other.keyDesc != null) {
				return false;
			}
		} else if (!this.keyDesc.equals(other.keyDesc)) {
			return false;
		}
		if (this.keyType == null) {
			if (other.keyType != null) {
				return false;
			}
		} else if (!this.keyType.equals(other.keyType)) {
			return false;
		}
		if (this.referingCount != other.referingCount) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "Module [keyType=" + this.keyType + ", keyDesc=" + this.keyDesc + ", dbType=" + this.dbType + ", installNo=" + this.installNo + "]";
	}

}
