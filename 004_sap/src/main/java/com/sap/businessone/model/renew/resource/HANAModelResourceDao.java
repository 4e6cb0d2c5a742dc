/*
 * Reads and deletes repository objects of the company's content packages through JDBC, and follows
 * cross-references between them. Each method opens its own tenant connection from the deploy
 * context, runs one prepared statement and closes connection, statement and result set in finally,
 * so no JDBC resource outlives a call. Result rows become Model objects tagged with the context's
 * schema name and configured language, with their type decoded from the object suffix. Package
 * scoping combines an exact match with an escaped LIKE pattern from subpackagePattern.
 * SQLExceptions reach the caller unchanged.
 */
package com.sap.businessone.model.renew.resource;

import com.sap.businessone.jdbc.JDBCUtil;
import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;
import com.sap.businessone.model.renew.context.DeployContext;
import com.sap.businessone.model.renew.sdk.Model;
import com.sap.businessone.model.renew.sdk.ModelType;
import com.sap.businessone.model.renew.util.ContentPackageUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class HANAModelResourceDao {
    private static final Log logger = LogFactory.getLogger(HANAModelResourceDao.class);
    /**
     * Supplies the tenant connection, schema name and configured language for every query, and is
     * shared by all methods.
     */
    private DeployContext context;

    public HANAModelResourceDao(DeployContext context) {
        this.context = context;
    }

    /**
     * Matches the company's root package and its subpackages, not other packages whose names only
     * start with the same text. Returns an empty list, never null, when nothing matches.
     */
    public List<Model> getDeployedModels() throws SQLException {
        // The doubled backslash in the Java literal becomes a single backslash in SQL, which
        // matches the escape character that subpackagePattern inserts.
        String script = "SELECT PACKAGE_ID,OBJECT_NAME,OBJECT_SUFFIX FROM _SYS_REPO.ACTIVE_OBJECT WHERE PACKAGE_ID = ? OR PACKAGE_ID like ? ESCAPE '\\'";
        logger.debug(script);
        Connection conn = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        List<Model> deployedModels = new ArrayList<Model>();
        try {
            conn = context.getTenantConnection();
            pst = conn.prepareStatement(script);
            // The root package name is derived from the schema name, so the query scope follows
            // the context's company.
            String cmpRootPkg = ContentPackageUtil.getCmpRootPkgName(context.getSchemaName());
            pst.setString(1, cmpRootPkg);
            pst.setString(2, subpackagePattern(cmpRootPkg));
            rs = pst.executeQuery();
            while (rs.next()) {
                String packageId = rs.getString(1);
                String viewName = rs.getString(2);
                String viewType = rs.getString(3);
                // The suffix column, such as "calculationview", is decoded to a ModelType;
                // unrecognized suffixes get whatever valueOfViewType does with them.
                ModelType type = ModelType.valueOfViewType(viewType);
                Model model = new Model(context.getSchemaName(), packageId, viewName, type, context.getConfig()
                        .getLanguage());
                deployedModels.add(model);
            }
        } catch (SQLException e) {
            throw e;
        } finally {
            // Runs on success and on failure alike and closes all three resources.
            JDBCUtil.close(conn, pst, rs);
        }
        return deployedModels;
    }

    /**
     * Uses the same package match as getDeployedModels, but over objects not yet activated.
     */
    public List<Model> getInActiveModels() throws SQLException {
        String script = "SELECT PACKAGE_ID,OBJECT_NAME,OBJECT_SUFFIX FROM _SYS_REPO.INACTIVE_OBJECT WHERE PACKAGE_ID = ? OR PACKAGE_ID like ? ESCAPE '\\'";
        logger.debug(script);
        Connection conn = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        List<Model> inactiveModels = new ArrayList<Model>();

        try {
            conn = context.getTenantConnection();
            pst = conn.prepareStatement(script);
            String cmpRootPkg = ContentPackageUtil.getCmpRootPkgName(context.getSchemaName());
            pst.setString(1, cmpRootPkg);
            pst.setString(2, subpackagePattern(cmpRootPkg));
            rs = pst.executeQuery();

            while (rs.next()) {
                String packageId = rs.getString(1);
                String viewName = rs.getString(2);
                String viewType = rs.getString(3);
                ModelType type = ModelType.valueOfViewType(viewType);
                Model model = new Model(context.getSchemaName(), packageId, viewName, type, context.getConfig()
                        .getLanguage());
                inactiveModels.add(model);
            }

        } catch (SQLException e) {
            throw e;
        } finally {
            JDBCUtil.close(conn, pst, rs);
        }

        return inactiveModels;
    }

    /**
     * Deletes every inactive object of the package and of its subpackages. Wildcards inside
     * packageName are escaped, so they match only themselves.
     */
    public void deleteInActiveModels(String packageName) throws SQLException {
        // The statement runs with execute, and the number of affected rows is not inspected.
        String script = "DELETE FROM _SYS_REPO.INACTIVE_OBJECT WHERE PACKAGE_ID = ? OR PACKAGE_ID like ? ESCAPE '\\'";
        logger.debug(script);
        Connection conn = null;
        PreparedStatement pst = null;

        try {
            conn = context.getTenantConnection();
            pst = conn.prepareStatement(script);
            pst.setString(1, packageName);
            pst.setString(2, subpackagePattern(packageName));
            pst.execute();
        } catch (SQLException e) {
            throw e;
        } finally {
            JDBCUtil.close(conn, pst);
        }
    }

    /**
     * Deletes only the inactive object with exactly this name in exactly this package; subpackages
     * are untouched and no wildcard is applied.
     */
    public void deleteInActiveModels(String packageName, String modelName) throws SQLException {
        String script = "DELETE FROM _SYS_REPO.INACTIVE_OBJECT WHERE PACKAGE_ID = ? AND OBJECT_NAME=?";
        logger.debug(script);
        Connection conn = null;
        PreparedStatement pst = null;

        try {
            conn = context.getTenantConnection();
            pst = conn.prepareStatement(script);
            pst.setString(1, packageName);
            pst.setString(2, modelName);
            pst.execute();
        } catch (SQLException e) {
            throw e;
        } finally {
            JDBCUtil.close(conn, pst);
        }
    }

    /**
     * Finds active objects that reference the given model: rows whose target is the model's
     * package and name, reduced to distinct sources and limited to the four view and procedure
     * suffixes. The result is empty when nothing refers to the model.
     */
    public List<Model> getWhereUsed(Model model) throws SQLException {
        String script = "SELECT DISTINCT FROM_PACKAGE_ID, FROM_OBJECT_NAME, FROM_OBJECT_SUFFIX FROM _SYS_REPO.ACTIVE_OBJECTCROSSREF WHERE TO_PACKAGE_ID = ? AND TO_OBJECT_NAME = ? AND FROM_OBJECT_SUFFIX IN ('calculationview','attributeview','analyticview','procedure')";
        logger.debug(script);
        Connection conn = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        List<Model> referenceModels = new ArrayList<Model>();

        try {
            conn = context.getTenantConnection();
            pst = conn.prepareStatement(script);
            pst.setString(1, model.getPackageName());
            pst.setString(2, model.getModelName());
            rs = pst.executeQuery();

            while (rs.next()) {
                String packageId = rs.getString(1);
                String viewName = rs.getString(2);
                String viewType = rs.getString(3);
                ModelType type = ModelType.valueOfViewType(viewType);

                Model dependedModel = new Model(context.getSchemaName(), packageId, viewName, type, context.getConfig()
                        .getLanguage());
                referenceModels.add(dependedModel);
            }
        } catch (SQLException e) {
            throw e;
        } finally {
            JDBCUtil.close(conn, pst, rs);
        }

        return referenceModels;
    }

    /**
     * Reverses the direction of getWhereUsed and reads the inactive cross-reference table: returns
     * the distinct objects that the given model points to, limited to the same four suffixes.
     */
    public List<Model> getInactiveUsing(Model model) throws SQLException {
        String script = "SELECT DISTINCT TO_PACKAGE_ID, TO_OBJECT_NAME, TO_OBJECT_SUFFIX FROM _SYS_REPO.INACTIVE_OBJECTCROSSREF WHERE FROM_PACKAGE_ID = ? AND FROM_OBJECT_NAME = ? AND TO_OBJECT_SUFFIX IN ('calculationview','attributeview','analyticview','procedure')";
        logger.debug(script);
        Connection conn = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        List<Model> inactiveUsingModels = new ArrayList<Model>();

        try {
            conn = context.getTenantConnection();
            pst = conn.prepareStatement(script);
            pst.setString(1, model.getPackageName());
            pst.setString(2, model.getModelName());
            rs = pst.executeQuery();

            while (rs.next()) {
                String packageId = rs.getString(1);
                String viewName = rs.getString(2);
                String viewType = rs.getString(3);
                ModelType type = ModelType.valueOfViewType(viewType);

                Model usingModel = new Model(context.getSchemaName(), packageId, viewName, type, context.getConfig()
                        .getLanguage());
                inactiveUsingModels.add(usingModel);
            }

        } catch (SQLException e) {
            throw e;
        } finally {
            JDBCUtil.close(conn, pst, rs);
        }

        return inactiveUsingModels;
    }

    /** LIKE pattern for the subpackages of the package; its own '\', '%' and '_' match only themselves. */
    private static String subpackagePattern(String packageName) {
        // The backslash is escaped first, so the backslashes added for '%' and '_' are not
        // doubled. Example: "a_b" becomes "a\_b.%", which matches "a_b.x" but neither "axb.x" nor
        // "a_b" itself.
        return packageName.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + ".%";
    }
}
