/*
 * Keeps an in-memory cache of dashboard sets per package, keyed "companyDB/packageCode", and keeps
 * it in step with content deployed by ContentDeployer from the OWPK and ODAB tables of a company
 * database. One shared instance comes from getInstance. downloadPackages reads every package
 * flagged ISIMDB = 'Y' and, for each, installs its content, resets its cache entry and reloads its
 * dashboards from ODAB. removePackages uninstalls and drops every cached package of a company.
 * Both initDashboards variants call removePackages and then downloadPackages, either for each
 * enabled company's schema or for one named company. The methods that change the cache are
 * synchronized on the instance.
 */
package com.sap.businessone.dashboard;

import com.sap.businessone.config.CompanyConfig;
import com.sap.businessone.config.CompanyStatus;
import com.sap.businessone.config.SystemConfig;
import com.sap.businessone.content.ContentCategory;
import com.sap.businessone.content.ContentDeployer;
import com.sap.businessone.content.ContentDeployerFactory;
import com.sap.businessone.content.ContentException;
import com.sap.businessone.dataconnection.DataSourceManager;
import com.sap.businessone.jdbc.DataReceivedCallback;
import com.sap.businessone.jdbc.JDBCTemplate;
import com.sap.businessone.jdbc.JDBCUtil;
import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DashboardManager {

    private static final Log logger = LogFactory.getLogger(DashboardManager.class);
    private static final String Dashboard_DIR_Prop = "imce.dashboard.dir";
    private static final DashboardManager s_instance = new DashboardManager();
    /**
     * Keys come from formatPackageUri; refreshDashboards replaces a value wholesale instead of
     * changing the existing set.
     */
    private Map<String, Set<Dashboard>> m_packages = new ConcurrentHashMap<String, Set<Dashboard>>();

    public static DashboardManager getInstance() {
        return s_instance;
    }

    public synchronized void updatePackage(String companyDB, String packageCode) throws IOException, SQLException, ContentException {
        // getAbsEntry yields -1 when no row matches or the query fails, and that value is passed
        // on unchanged to the deployer.
        int absEntry = this.getAbsEntry(companyDB, packageCode);
        this.downloadPackage(companyDB, absEntry, packageCode);
    }

    public int getAbsEntry(String companyDB, String packageCode) {
        String sql = null;
        // Hybrid databases take unquoted identifiers here, while the other branch quotes them with
        // double quotes.
        if (SystemConfig.isHybridSolution()) {
            sql = "SELECT AbsEntry FROM OWPK WHERE PackagCode = ?";
        } else {
            sql = "SELECT \"AbsEntry\" FROM OWPK WHERE \"PackagCode\" = ?";
        }

        Connection conn = null;
        int absEntry = -1;
        try {
            conn = DataSourceManager.getSrcDBConnection(companyDB);
            JDBCTemplate template = new JDBCTemplate(conn);
            Object[] parameters = { packageCode };

            absEntry = template.executePreparedQuery(sql, parameters, new DataReceivedCallback<Integer>() {

                @Override
                public Integer received(ResultSet rs) throws SQLException {
                    int retVal = -1;
                    // Only the first matching row is read; with no rows the result stays -1.
                    if (rs.next()) {
                        retVal = rs.getInt(1);
                    }

                    return retVal;
                }
            });
        } catch (SQLException e) {
            logger.error("Failed to establish the connnection to the source database");
        } finally {
            JDBCUtil.close(conn);
        }

        return absEntry;
    }

    public synchronized void removePackage(String companyDB, String packageCode) throws ContentException {
        ContentDeployer deployer = ContentDeployerFactory.getInstance(ContentCategory.DASHBOARD, companyDB,
                getAbsEntry(companyDB, packageCode));
        // The uninstall runs before the cache removal, so if it throws, the cache entry stays in
        // place.
        deployer.unInstall();
        m_packages.remove(formatPackageUri(companyDB, packageCode));
    }

    public synchronized void removePackages(String companyDB) throws ContentException {
        // Iterates over a snapshot because removePackage removes keys from m_packages during the
        // loop.
        Map<String, Set<Dashboard>> copy_packages = new ConcurrentHashMap<String, Set<Dashboard>>(m_packages);

        for (Map.Entry<String, Set<Dashboard>> m_package : copy_packages.entrySet()) {
            String uri = m_package.getKey();
            // The key is split at its first '/', so "DB1/PKG1" gives company "DB1" and package
            // code "PKG1".
            String company = getCompanyFromPackageUri(uri);
            String packageCode = getPackageCodeFromPackageUri(uri);

            // Only packages present in the cache are uninstalled; a package that was never loaded
            // into memory is not touched.
            if (company.equals(companyDB)) {
                removePackage(companyDB, packageCode);
            }
        }
    }

    public synchronized void downloadPackage(String companyDB, int absEntry, String packageCode) throws IOException, SQLException, ContentException {
        // download package zip from company database and deploy it into the
        // content directory
        ContentDeployer deployer = ContentDeployerFactory.getInstance(ContentCategory.DASHBOARD, companyDB, absEntry);
        // Install comes first, so if deployment throws, the cached dashboards for this package are
        // left as they were.
        deployer.install();

        // update the in-memory package content
        this.addPackageInternal(companyDB, packageCode);
    }

    public synchronized void downloadPackages(String companyDB) throws IOException, SQLException, ContentException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sql = null;
        if (SystemConfig.isHybridSolution()) {
            sql = "SELECT AbsEntry, PackagCode FROM OWPK WHERE ISIMDB = 'Y'";
        } else {
            sql = "SELECT \"AbsEntry\", \"PackagCode\" FROM OWPK WHERE ISIMDB = 'Y'";
        }

        try {
            conn = DataSourceManager.getSrcDBConnection(companyDB);
            stmt = conn.prepareStatement(sql);
            rs = stmt.executeQuery();

            // All rows are gathered before any deployment, so the scan is finished before
            // downloadPackage opens its own connections; an exception from one package stops the
            // remaining ones.
            List<Integer> entryList = new ArrayList<Integer>();
            List<String> codeList = new ArrayList<String>();

            while (rs.next()) {
                int absEntry = rs.getInt(1);
                String packageCode = rs.getString(2);
                entryList.add(absEntry);
                codeList.add(packageCode);
            }

            // iterative to download and deploy the package to binded company
            for (int i = 0; i < entryList.size(); i++) {
                this.downloadPackage(companyDB, entryList.get(i), codeList.get(i));
            }
        } finally {
            JDBCUtil.close(conn, stmt, rs);
        }
    }

    public synchronized Collection<Dashboard> getDashboards(String companyDB, String packageCode) {
        // The cached set itself is returned, or an immutable empty set when the package has no
        // cache entry.
        Collection<Dashboard> dashboards = m_packages.get(formatPackageUri(companyDB, packageCode));

        if (dashboards == null) {
            dashboards = Collections.emptySet();
        }

        return dashboards;
    }

    private synchronized void addPackageInternal(String companyDB, String packageCode) throws SQLException {
        // Putting an empty set first means the package has a cache entry even if the following
        // refresh throws.
        m_packages.put(formatPackageUri(companyDB, packageCode), new HashSet<Dashboard>());
        refreshDashboards(companyDB, packageCode);
    }

    private synchronized void refreshDashboards(String companyDB, String packageCode) throws SQLException {
        Set<Dashboard> tmpPack = new HashSet<Dashboard>();

        String query = null;
        // Only dashboards of the given package that is flagged ISIMDB = 'Y' are joined in; columns
        // 1, 4, 5 and 6 are read below.
        query = "SELECT T0.[AbsEntry], T0.[PackEntry], T1.[PackagCode], T0.[DashbdCode], T0.[DashbdName], T0.[DashbdPath], T0.[Status] FROM ODAB T0 INNER JOIN OWPK T1 ON T0.[PackEntry] = T1.[AbsEntry] AND T1.[PackagCode] = ? AND T1.[ISIMDB] = 'Y'";

        // non-hybrid databases quote identifiers with double quotes
        if (!SystemConfig.isHybridSolution()) {
            query = query.replace("[", "\"").replace("]", "\"");
        }

        Connection conn = null;
        try {
            conn = DataSourceManager.getSrcDBConnection(companyDB);
            PreparedStatement stmt = conn.prepareStatement(query);
            stmt.setString(1, packageCode);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                int absEntry = rs.getInt(1);
                String code = rs.getString(4);
                String name = rs.getString(5);
                String uri = rs.getString(6);
                Dashboard d = new Dashboard(companyDB, code);
                d.setAbsEntry(absEntry);
                d.setUri(uri);
                d.setName(name);

                tmpPack.add(d);
            }

            // The complete set is swapped in with a single put, so readers see either the old set
            // or the new one.
            m_packages.put(formatPackageUri(companyDB, packageCode), tmpPack);
        } finally {
            // Only the connection is closed here.
            if (conn != null)
                conn.close();
        }
    }

    private static String formatPackageUri(String companyDB, String packageCode) {
        return companyDB + "/" + packageCode;
    }

    private static String getPackageCodeFromPackageUri(String packageUri) {
        return packageUri.substring(packageUri.indexOf("/") + 1);
    }

    private static String getCompanyFromPackageUri(String packageUri) {
        return packageUri.substring(0, packageUri.indexOf("/"));
    }

    public Set<Integer> getPermmittedDashboards(Connection companyConn, int userSign) throws SQLException {
        Set<Integer> permmittedDashboards = new HashSet<Integer>();
        // Returns the AbsEntry of active ('A') dashboards for which the user, matched through CDPM
        // and USR3 by UserLink, holds permission 'F' for the given object type.
        String sql = "SELECT T0.[AbsEntry] FROM [ODAB] T0 INNER JOIN [CDPM] T1 ON T1.[ObjectType] = N'1210000007' AND T1.[ObjectKey] = CAST(T0.[AbsEntry] AS NVARCHAR) INNER JOIN [USR3] T2 ON T2.[PermId] = CAST(T1.[PermId] AS NVARCHAR) WHERE T2.[UserLink] = ? AND T0.[Status] = 'A' AND T2.[Permission] = 'F'";
        if (!SystemConfig.isHybridSolution()) {
            sql = sql.replace("[", "\"").replace("]", "\"");
        }

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = companyConn.prepareStatement(sql);
            stmt.setInt(1, userSign);
            rs = stmt.executeQuery();

            while (rs.next()) {
                int dashboardEntry = rs.getInt(1);
                permmittedDashboards.add(dashboardEntry);
            }
        } finally {
            JDBCUtil.close(stmt, rs);
        }

        return permmittedDashboards;
    }

    public static String getDashboardDirProp() {
        return Dashboard_DIR_Prop;
    }

    /**
     * this method is for update/reinitialize the dashboards of all enabled
     * companies
     * 
     */
    public void initDashboards() {
        logger.info("Re-initializing dashboard packages");

        try {

            List<CompanyInfo> companys = CompanyInfo.getCompanyList();

            CompanyConfig compConfig = new CompanyConfig();
            for (CompanyInfo company : companys) {
                String companyDB = company.getCompanyDB();
                int sid = company.getServerID();

                // A missing or empty config row leaves the company disabled.
                Map<String, String> compInfo = compConfig.getCompanyInfoByServerAndCompName(sid, companyDB);
                boolean enabled = false;
                if (compInfo != null && compInfo.size() > 0) {
                    String status = compInfo.get(CompanyConfig.COMP_CONFIG_COLUMN.STATUS.name());
                    // A company counts as enabled when its status is ENABLED or SCHEMA_MIGRATED.
                    enabled = status.equals(CompanyStatus.ENABLED.name()) || status.equals(CompanyStatus.SCHEMA_MIGRATED.name());
                } else {
                    enabled = false;
                }

                if (enabled) {
                    try {
                        logger.info(String.format("Deploying packages for company [%s] on server [%d] ", companyDB, sid));
                        DashboardManager dm = DashboardManager.getInstance();
                        // The cache and the deployment are keyed by the configured HANA schema
                        // name, not by the company database name from the license list.
                        String targetHanaSchema = compInfo.get(CompanyConfig.COMP_CONFIG_COLUMN.SCHEMANAME.name());
                        logger.info(String.format("Remove the dashboard for target hana schema [%s]", targetHanaSchema));
                        dm.removePackages(targetHanaSchema);
                        dm.downloadPackages(targetHanaSchema);
                    } catch (Exception e) {
                        logger.warn(String.format("Deploy packages failed for company [%s] on server [%d]", companyDB, sid));
                    }
                }
            }

        } catch (Exception e) {
            logger.error("Re-initializing dashboard packages failed!", e);
        }
    }

    /**
     * this method is for updating the dashboards under the specific
     * company
     * 
     * @param company
     */
    public void initDashboards(String company) {
        logger.info("Initializing dashboard packages for company " + company);
        try {
            DashboardManager dm = DashboardManager.getInstance();
            dm.removePackages(company);
            dm.downloadPackages(company);
        } catch (Exception e) {
            logger.error("Initializing dashboard packages failed for company " + company + "!", e);
        }
    }

    public List<String> getEnabledSchemaList() {
        List<String> list = new ArrayList<String>();
        CompanyConfig compConfig = new CompanyConfig();

        try {
            Map<String, String> schemaList = compConfig.getSchemaAndCompNameByStatus(CompanyStatus.ENABLED);
            // The two status maps are merged, so a schema found under both statuses appears once;
            // if either lookup throws, nothing has been added yet and the list comes back empty.
            schemaList.putAll(compConfig.getSchemaAndCompNameByStatus(CompanyStatus.SCHEMA_MIGRATED));
            list.addAll(schemaList.keySet());
        } catch (SQLException e) {
            logger.warn("Get Company Config records failed: getAllCompanyDisplayNameByStatus()", e);
        }

        return list;
    }

}
