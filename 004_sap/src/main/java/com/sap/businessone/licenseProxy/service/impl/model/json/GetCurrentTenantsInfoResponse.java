/*
 * Models a tenants reply that nests as d, then results, then each tenant's CompanyDBCredentials
 * with its own results. populateCompanyInfo turns that tree into a list of CompanyInfo objects
 * that carry their database credentials.
 */
package com.sap.businessone.licenseProxy.service.impl.model.json;

import com.sap.businessone.licenseProxy.model.CompanyInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GetCurrentTenantsInfoResponse implements Serializable{
	
	private static final long serialVersionUID = 1L;
	/**
	 * Wrapper object whose results array holds the tenants; populateCompanyInfo reads it without a
	 * null check.
	 */
	private GetCurrentTenantsInfoResult d;
	
	public GetCurrentTenantsInfoResult getD() {
		return d;
	}
	public void setD(GetCurrentTenantsInfoResult d) {
		this.d = d;
	}
	
	/**
	 * For example, tenants [A with credentials, null, B without credentials] yield a one-element
	 * list holding A; a null array yields an immutable empty list, while other results are a
	 * mutable ArrayList.
	 */
	public List<CompanyInfo> populateCompanyInfo(){
		TenantsInfo[] tenants = d.getResults();
		
		if(tenants == null){
			return Collections.emptyList();
		}
		
		List<CompanyInfo> cmpInfoList= new ArrayList<CompanyInfo>();
		for(TenantsInfo tenant: tenants){
			if(tenant == null){
				continue;
			}
			
			CompanyInfo cmpInfo = new CompanyInfo();
			cmpInfo.setDbName(tenant.getCompanyDatabaseName());
			cmpInfo.setName(tenant.getCompanyName());
			cmpInfo.setVersion(tenant.getVersion());
			cmpInfo.setLocalization(tenant.getLocalization());
		
			// Tenants without credentials are skipped
			CompanyDBCredentials dbCredentials =  tenant.getCompanyDBCredentials();
			if(dbCredentials == null){
				continue;
			}
				// Nomen becomes the user name and Tessera the password, and Readonly passes
				// through unchanged as a string.
				for(CompanyDBCredentials.CompanyDBCredential dbCred:dbCredentials.getResults()){
					// Uses cmpInfo.new because CompanyDBCredential is an inner class that must be
					// bound to its enclosing CompanyInfo.
					CompanyInfo.CompanyDBCredential cmpDBCred = cmpInfo.new CompanyDBCredential();
					cmpDBCred.setUserName(dbCred.getNomen());
					cmpDBCred.setUserPassword(dbCred.getTessera());
					cmpDBCred.setReadOnly(dbCred.getReadonly());
					cmpInfo.getDBCredentails().add(cmpDBCred);
				}	

				// A tenant whose credentials object holds an empty results array is still added,
				// just with no credentials.
				cmpInfoList.add(cmpInfo);
			}
		return cmpInfoList;
	}
	
	class GetCurrentTenantsInfoResult{
		
		private TenantsInfo  results[];
		
		public TenantsInfo[] getResults() {
			return results;
		}

		public void setResults(TenantsInfo[] results) {
			this.results = results;
		}
		
	}
	/**
	 * SboUserCode and DatabaseInstanceName are held here but populateCompanyInfo does not copy
	 * them.
	 */
	class TenantsInfo{
		private String SboUserCode;
		private String CompanyDatabaseName;
		private String CompanyName;
		private String Version;
		private String Localization;
		private String DatabaseInstanceName;
	    private CompanyDBCredentials CompanyDBCredentials;
		
		public String getSboUserCode() {
			return SboUserCode;
		}
		

		public String getDatabaseInstanceName() {
			return DatabaseInstanceName;
		}


		public void setDatabaseInstanceName(String databaseInstanceName) {
			DatabaseInstanceName = databaseInstanceName;
		}


		public void setSboUserCode(String sboUserCode) {
			SboUserCode = sboUserCode;
		}
		public String getCompanyDatabaseName() {
			return CompanyDatabaseName;
		}
		public void setCompanyDatabaseName(String companyDatabaseName) {
			CompanyDatabaseName = companyDatabaseName;
		}
		public String getCompanyName() {
			return CompanyName;
		}
		public void setCompanyName(String companyName) {
			CompanyName = companyName;
		}
		public String getVersion() {
			return Version;
		}
		public void setVersion(String version) {
			Version = version;
		}
		public String getLocalization() {
			return Localization;
		}
		public void setLocalization(String localization) {
			Localization = localization;
		}
		public CompanyDBCredentials getCompanyDBCredentials() {
			return CompanyDBCredentials;
		}
		public void setCompanyDBCredentials(
				CompanyDBCredentials companyDBCredentials) {
			CompanyDBCredentials = companyDBCredentials;
		}
		
	}
	class CompanyDBCredentials{
		
		private CompanyDBCredential results[];

		public CompanyDBCredential[] getResults() {
			return results;
		}

		public void setResults(CompanyDBCredential[] results) {
			this.results = results;
		}

		class CompanyDBCredential{
			
			private String Nomen; //UserName
			private String Tessera; //Password
			private String Readonly;
			
			public String getNomen() {
				return Nomen;
			}
			public void setNomen(String nomen) {
				Nomen = nomen;
			}
			public String getTessera() {
				return Tessera;
			}
			public void setTessera(String tessera) {
				Tessera = tessera;
			}
			public String getReadonly() {
				return Readonly;
			}
			public void setReadonly(String readonly) {
				Readonly = readonly;
			}

			
		}

	}


	
}
