package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.dbconnection.DBConnectionFactory;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sbo.dag.LightDAG;
import com.sap.businessone.sbo.enums.Column;
import com.sap.businessone.sbo.enums.Table;
import com.sap.businessone.sld.constants.ErrorConstant;
import com.sap.businessone.sld.model.CommonDB;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.odataframework.dao.GenericDAOImpl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("CommonDBBaseDAO")
public final class CommonDBBaseDaoImpl extends GenericDAOImpl<CommonDB>{
	/*
	 * If user does not specifies any Common DB Name, then system assumes following default 
	 * common database name.
	 * With HANA DB Server type the name has no hyphen.
	 */
	public static final String DEFAULT_COMMON_NAME = "SBO-COMMON";
	public static final String DEFAULT_COMMON_NAME_FOR_HANA = "SBOCOMMON";
	
	@Autowired
	private DBServerInstanceDaoImpl dbInstDaoImpl;
	
	/**
	 * Returns the Default Common DB name based on Dbserver type,
	 * unless the B1CommonDB environment variable is set.
	 * @param dbServer
	 * @return
	 */
	public String GetCommonDBName(DBServerInstance dbServer)
	{
		String name = System.getenv("B1CommonDB");
		// An empty variable counts as unset; a set value overrides both defaults.
		if (StringUtils.isNotEmpty(name))
		{
			return name;
		}
		// A null server falls back to the hyphenated name.
		return (dbServer!=null && dbServer.isHANAServerType()?DEFAULT_COMMON_NAME_FOR_HANA:DEFAULT_COMMON_NAME);		
	}
	
	@Override
	public void persist(CommonDB instance) { 
		String name = instance.getName();
		// A missing name or either default, in any case, is replaced, so "sbocommon" on a non-HANA
		// server becomes SBO-COMMON unless B1CommonDB is set.
		if (name == null 
				|| name.isEmpty() 
				|| DEFAULT_COMMON_NAME.equalsIgnoreCase(name)
				|| DEFAULT_COMMON_NAME_FOR_HANA.equalsIgnoreCase(name))
		{
			name = GetCommonDBName(instance.getDbSvrInstance());
		}
		instance.setName(name);
		// The version is read over a live connection before persisting, so an unreachable database
		// makes persist throw.
		updateCommonDBVersion(instance);
		em.persist(instance); 
	}
	
	public void validateAndpersist(CommonDB instance) {
		String name = instance.getName();
		// Unlike persist, this ignores the server type and the HANA default name, and it does not
		// read the version.
		if(name == null || name.length()==0||DEFAULT_COMMON_NAME.equalsIgnoreCase(name)) {
			name = System.getenv("B1CommonDB");
			if(name == null || name.length()==0) {
				name="SBO-COMMON";
			}
		}
		instance.setName(name);
		em.persist(instance);
	}
	
	public String updateCommonDBVersion(CommonDB common) {
		String version = null;
		try (Connection conn = DBConnectionFactory.createConnection(common.getDbSvrInstance(),
		    common.getName(), 15);) {
			LightDAG dag = new LightDAG(conn);
			List<Column> fields = Arrays.asList(Column.SINF_VERSION);
			List<HashMap<Column, String>> result = dag.select(fields, Table.SINF, null);
			// Only the first SINF row is used.
			version = result.get(0).get(Column.SINF_VERSION);
		} catch (SQLException e) {
			throw new ODataServiceException(806, e);
		}
		common.setVersion(version);
		return common.getVersion();
	}
	
	/**
	 * Returns
	 *  instance of CommonDB.
	 * @param dbInstName
	 *  DbServer Instance Name
	 * @param commonDBName
	 *  Common DB name
	 * @return
	 *  instance of CommonDB.
	 */
	public CommonDB get(String dbInstName, String commonDBName) {
		DBServerInstance dbInst = dbInstDaoImpl.get(dbInstName);
		if (dbInst == null) {
			throw new ODataServiceException(ErrorConstant.DBInstanceNotExists, dbInstName);
		}
		List<CommonDB> resultList = em.createQuery(
				"select c from CommonDB c where c.name = :name and c.dbSvrInstance.id = :dbInstId", CommonDB.class)
				.setParameter("name", commonDBName).setParameter("dbInstId", dbInst.getId()).getResultList();
		// Unlike exists, an unknown instance or name throws instead of returning false.
		if (CollectionUtils.isEmpty(resultList)) {
			throw new ODataServiceException(7102,commonDBName,dbInstName);
		}
		return resultList.get(0);
	}
	
	/**
	 * Returns 
	 * 	true if Common DB with given name exist.
	 * @param dbInstName
	 *  DbServer Instance Name
	 * @param commonDBName
	 *  Common DB name
	 * @return 
	 * 	true if Common DB with given name exist.
	 */
	public boolean exists(String dbInstName, String commonDBName) {
		DBServerInstance dbInst = dbInstDaoImpl.get(dbInstName);
		if (dbInst == null) {
			return false;
		}
		List<CommonDB> resultList = em.createQuery(
				"select c from CommonDB c where c.name = :name and c.dbSvrInstance.id = :dbInstId", CommonDB.class)
				.setParameter("name", commonDBName).setParameter("dbInstId", dbInst.getId()).getResultList();
		return (CollectionUtils.isNotEmpty(resultList));
	}
	
	/**
	 * Returns
	 *  All CommonDB existing in system.
	 * @return
	 *  All CommonDB existing in system.
	 */
	public List<CommonDB> getAll(){
		return em.createQuery(
				"select c from CommonDB c", CommonDB.class).getResultList();
	}
	
	/**
	 * Existence is judged by whether the version can be read; as a side effect the version is
	 * stored on the entity.
	 */
	public boolean existOldCommon(CommonDB commonDB) {
		try {
			updateCommonDBVersion(commonDB);
			return true;
		}
		catch(ODataServiceException e) {
			return false;
		}
	       
	}
}
