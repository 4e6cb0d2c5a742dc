/*
 * Stores common databases after settling their name and reading their version from the database
 * itself. persist resolves a blank or default name through the B1CommonDB environment setting or a
 * default based on server type. It then connects through DBConnectionFactory to read the version
 * before the entity is persisted. Lookups find a common database by server instance name and
 * database name through the autowired DBServerInstanceDaoImpl, or list them all.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.dbconnection.DBConnectionFactory;
import com.sap.businessone.dbconnection.DBMServerType;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sbo.dag.LightDAG;
import com.sap.businessone.sbo.enums.Column;
import com.sap.businessone.sbo.enums.Table;
import com.sap.businessone.sld.model.CommonDB;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.utils.SystemEnv;
import com.sap.odataframework.dao.GenericDAOImpl;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("CommonDBBaseDAO")
public class CommonDBBaseDaoImpl extends GenericDAOImpl<CommonDB> {

    public static final String DEFAULT_COMMON_NAME = "SBO-COMMON";
    public static final String DEFAULT_COMMON_NAME_FOR_HANA = "SBOCOMMON";

    @Autowired
    private DBServerInstanceDaoImpl dbInstDaoImpl;

    @Override
    public void persist(CommonDB cdb) {
        String name = cdb.getName();
        // Only a blank name or either default name, in any case, is replaced; other names are
        // kept. For example, name "sbo-common" with B1CommonDB unset gives SBOCOMMON on a HANA
        // instance and SBO-COMMON on a non-HANA or missing instance, while a set B1CommonDB value
        // wins over both.
        if (name == null || name.length() == 0 || DEFAULT_COMMON_NAME.equalsIgnoreCase(name) || DEFAULT_COMMON_NAME_FOR_HANA.equalsIgnoreCase(name)) {
            name = SystemEnv.getenv("B1CommonDB");
            if (name == null || name.length() == 0) {
            	name = DEFAULT_COMMON_NAME;
            	DBServerInstance db = cdb.getDbSvrInstance();
            	if( db != null && DBMServerType.HANA.getServerType().equalsIgnoreCase(db.getServerType()) ){
            		name = DEFAULT_COMMON_NAME_FOR_HANA;
            	}
            }
        }
        cdb.setName(name);

        //-- set version
        retrieveCommonDBVersion(cdb);


        // Reached only if the version read succeeded, since that read throws ODataServiceException
        // 806 otherwise.
        em.persist(cdb);
    }

    public String retrieveCommonDBVersion(final CommonDB common){

        String version = null;
        Connection conn = null;
        Statement stmt = null;
        try {
            // Reads the version column from the first row of the SINF table; an empty result makes
            // get(0) throw, which is wrapped as error 806 like any other failure.
            conn = DBConnectionFactory.createConnection(common.getDbSvrInstance(), common.getName(), DBConnectionFactory.DEFAULT_TIMEOUT);

            LightDAG dag = new LightDAG(conn);
            List<Column> fields = new ArrayList<Column>();
            fields.add(Column.SINF_VERSION);
            List<HashMap<Column, String>> result = dag.select(fields, Table.SINF, null);
            version = result.get(0).get(Column.SINF_VERSION);
        } catch (Exception e) {
            throw new ODataServiceException(806, e);
        }finally{
            // The connection is closed even after a failure; an error while closing raises 806
            // without the cause.
            try {
                if (stmt != null)stmt.close();
                if (conn != null)conn.close();
            } catch (SQLException e) {
                throw new ODataServiceException(806);
            }
        }

        common.setVersion(version);

        return common.getVersion();
    }

    public CommonDB get(String dbInstName, String commonDBName) {

        // The instance name must resolve first, or error 801 is thrown; then the first CommonDB
        // with that name on the instance is returned, or error 7102 if there is none.
        DBServerInstance dbInst = dbInstDaoImpl.get(dbInstName);

        if (dbInst == null) {
            throw new ODataServiceException(801, "Database instance does not exist", new Object[]{dbInstName});
        }

        List<CommonDB> resultList = em.createQuery("select c from CommonDB c where c.name = :name and c.dbSvrInstance.id = :dbInstId", CommonDB.class)
                .setParameter("name", commonDBName).setParameter("dbInstId", dbInst.getId()).getResultList();

        if (CollectionUtils.isNotEmpty(resultList)) {
            return resultList.get(0);
        }

        throw new ODataServiceException(7102,
                "Common database does not exist", new Object[]{commonDBName, dbInstName});
    }

    public List<CommonDB> getAll() {
        List<CommonDB> resultList = em.createQuery("select c from CommonDB c", CommonDB.class)
                .getResultList();
        return resultList;
    }
}
