/*
 * Runs a content package's SQL scripts against the tenant schema during a FULL deploy; DELTA
 * deploys skip the handler entirely. handle loads script.sql, then the HANA 2 or HANA 1 variant
 * depending on the database major version, and then init.sql when the deploy scope is COMPANY.
 * Each loaded script map is run in phases: drops, column tables, views, stored procedures and
 * other statements. The view statements run one at a time on the calling thread. The other phases
 * submit every statement as a ScriptTask to the context's ConcurrentProcessor and wait for all of
 * them before the next phase starts.
 */
package com.sap.businessone.model.renew.handler;

import com.sap.b1.common.utils.JdbcUtils;
import com.sap.businessone.jdbc.JDBCUtil;
import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;
import com.sap.businessone.model.renew.config.DeployMode;
import com.sap.businessone.model.renew.config.DeployScope;
import com.sap.businessone.model.renew.config.ETLConfig;
import com.sap.businessone.model.renew.context.ConcurrentProcessor;
import com.sap.businessone.model.renew.context.DeployContext;
import com.sap.businessone.model.renew.exception.ModelException;
import com.sap.businessone.model.renew.util.SQLScriptUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ETLScriptHandler implements IHandler {

    private static final String SCRIPT_FILE = "script.sql";
    private static final String SCRIPT_FILE_HANA1 = "script.hana1.sql";
    private static final String SCRIPT_FILE_HANA2 = "script.hana2.sql";
    private static final String INIT_FILE = "init.sql";

    private static final Log logger = LogFactory.getLogger(ETLScriptHandler.class);
    /**
     * handle creates this object, and executorScripts reads its wait limit, so handle must set it
     * before any script runs.
     */
    private ETLConfig etlCof = null;

    @Override
    public boolean handle(DeployContext context) throws Throwable {

        if (context.getConfig().getDeployMode() == DeployMode.DELTA) {
            logger.info(String.format("Current DeployMode is [%s] for company [%s], skip ETLScriptHandler...",
                    DeployMode.DELTA, context.getSchemaName()));
            return true;
        }

        String contentPath = context.getContextParam("MODLE_PACKAGE_PATH", String.class);

        etlCof = new ETLConfig();

        // execute scripts for all hana major versions
        executeScripts(SQLScriptUtil.getScriptString(SCRIPT_FILE, contentPath, context.getSchemaName()), context);

        // execute scripts for either HANA 1 or HANA 2
        if (isHANA2(context)) {
            executeScripts(SQLScriptUtil.getScriptString(SCRIPT_FILE_HANA2, contentPath, context.getSchemaName()),
                    context);
        } else {
            executeScripts(SQLScriptUtil.getScriptString(SCRIPT_FILE_HANA1, contentPath, context.getSchemaName()),
                    context);
        }

        if (context.getConfig().getDeployScope() == DeployScope.COMPANY) {
            executeScripts(SQLScriptUtil.getScriptString(INIT_FILE, contentPath, context.getSchemaName()), context);

        }
        return true;
    }

    @Override
    public boolean precheck(DeployContext context) {
        String contentPath = context.getContextParam("MODLE_PACKAGE_PATH", String.class);
        // The precheck fails, which stops the chain, when no package path was stored or the stored
        // path is empty.
        if (contentPath == null || "".equals(contentPath)) {
            return false;
        }
        return true;
    }

    /**
     * Phases run in this fixed order, and each one completes before the next starts, so the drops
     * finish before any creates begin. A key missing from the map yields null, which the runners
     * treat as nothing to do.
     */
    private void executeScripts(Map<String, List<String>> scripts, DeployContext context)
            throws SQLException, InterruptedException, ExecutionException, TimeoutException {

        List<String> dropScripts = scripts.get("DROP_SCRIPT");
        List<String> createColumnTblScripts = scripts.get("CREATE_COLUMN_TBL_SCRIPT");
        List<String> createViewScripts = scripts.get("CREATE_VIEW_SCRIPT");
        List<String> createSPScripts = scripts.get("CREATE_SP_SCRIPT");
        List<String> otherScripts = scripts.get("OTHER_SCRIPT");

        executorScripts(dropScripts, context);
        executorScripts(createColumnTblScripts, context);
        // Views run sequentially on one connection instead of through the processor.
        runSqlScripts(createViewScripts, context);
        executorScripts(createSPScripts, context);
        executorScripts(otherScripts, context);
    }

    private void executorScripts(List<String> scripts, DeployContext context)
            throws InterruptedException, ExecutionException, SQLException, TimeoutException {
        if (scripts == null || scripts.size() == 0) {
            return;
        }
        ConcurrentProcessor processor = context.getConcurrentProcessor();
        List<Future<?>> rets = new ArrayList<>();
        Connection conn = context.getTenantConnection();
        for (String script : scripts) {
            rets.add(processor.submit(new ScriptTask(conn, script)));
        }
        // Futures are awaited in submission order, and the minute limit applies to each get
        // separately rather than to the whole phase.
        for (Future<?> ret : rets) {
            ret.get(etlCof.getMinutesToInterruptInitETL(), TimeUnit.MINUTES);
        }
    }

    private void runSqlScripts(List<String> scripts, DeployContext context) throws SQLException {
        if (scripts == null || scripts.size() == 0) {
            return;
        }
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = context.getTenantConnection();
            for (String script : scripts) {
                logger.debug(script);
                stmt = conn.prepareStatement(script);
                stmt.execute();
            }
        } finally {
            JDBCUtil.close(conn, stmt);
        }
    }

    /**
     * A major version of 2 or higher counts as HANA 2; try-with-resources closes the connection
     * after the check.
     */
    private boolean isHANA2(DeployContext context) {
        try (Connection conn = context.getTenantConnection()) {
            int version = conn.getMetaData().getDatabaseMajorVersion();
            return version >= 2;
        } catch (SQLException e) {
            logger.error("Failed to get database version from connection", e);
            // In case an exception arises, return true to force HANA 2.x file to
            // be executed
            return true;
        }
    }

    class ScriptTask implements Runnable {
        private String script;
        private Connection conn;

        public ScriptTask(Connection conn, String script) {
            this.conn = conn;
            this.script = script;
        }

        @Override
        public void run() {
            PreparedStatement stmt = null;
            logger.debug(script);
            try {
                stmt = conn.prepareStatement(script);
                stmt.execute();
            } catch (SQLException e) {
                // A failing statement whose lowercased text contains "drop" anywhere is ignored
                // and the task just returns.
                boolean isDropFailed = (script.toLowerCase().contains("drop")) ? true : false;
                if (isDropFailed) {
                    return;
                }
                logger.error("Failure on running SQL is: " + e.getMessage(), e);

                StringBuilder errMsgBuilder = new StringBuilder();
                errMsgBuilder.append(
                        String.format("Failed to execute sql statement: %s, root cause: %s", script, e.getMessage()));
                // Any other failure is logged and rethrown as a ModelException carrying the
                // statement and the SQL error message, which ends this task.
                throw new ModelException(errMsgBuilder.toString());
            } finally {
                JdbcUtils.close(stmt);
            }
        }
    }

}
