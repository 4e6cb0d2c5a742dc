/*
 * Base for handlers that prepare the environment: handle first reinstalls the CLEAN_SEMANTIC_LAYER
 * procedure in the COMMON schema, then calls the subclass's prepare. Reinstalling means checking
 * SYS.PROCEDURES, dropping the procedure if it is found, and running each statement of the bundled
 * install.sql on the context's super connection.
 */
package com.sap.businessone.model.renew.handler;

import com.sap.b1.common.utils.JdbcUtils;
import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;
import com.sap.businessone.model.renew.context.DeployContext;
import com.sap.businessone.model.sdk.StringExt;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public abstract class EnvironmentHandler implements IHandler {
    private static final Log LOG = LogFactory.getLogger(EnvironmentHandler.class);

    /**
     * The same name is used for the existence check and for the DROP statement.
     */
    public static final String CLEAN_SL_SP="CLEAN_SEMANTIC_LAYER";
    
    @Override
    public boolean handle(DeployContext context) throws Throwable {
        deployCleanSP(context);
        prepare(context);
        return true;
    }

    @Override
    public boolean precheck(DeployContext context) throws Throwable {
        return true;
    }
    
    private void deployCleanSP(DeployContext context) throws IOException, SQLException{
        //Synchronized so that dropping and re-creating the shared procedure doesn't run concurrently.
        synchronized (EnvironmentHandler.class){
            // The lock is on the class object, so it covers every instance and subclass in this
            // JVM.
            dropIfExists(context);
            // install.sql is loaded from the classpath and split into statements by
            // getScriptString.
            InputStream in=EnvironmentHandler.class.getClassLoader().getResourceAsStream("com/sap/businessone/model/renew/handler/install.sql");
            List<String> scripts=getScriptString(in);
            Connection conn=null;
            PreparedStatement stmt=null;
            try{
                conn=context.getSuperConnection();
                for(String query:scripts) {
                    LOG.info(query);
                    // Statements run in file order; a failure stops the loop, and the finally
                    // block still closes the connection.
                    stmt=conn.prepareCall(query);
                    stmt.execute();
                }
            }finally{
                JdbcUtils.close(conn, stmt);
            }
        }

    }
    
    private void dropIfExists(DeployContext context) throws SQLException {
        Connection conn=null;
        PreparedStatement ps =null;
        ResultSet rs=null;
        boolean exists=false;

        try{
            String checkSql="SELECT COUNT(1) FROM \"SYS\".\"PROCEDURES\" WHERE SCHEMA_NAME = 'COMMON' AND PROCEDURE_NAME=?";
            LOG.info(checkSql);
            conn=context.getSuperConnection();
            ps=conn.prepareStatement(checkSql);
            ps.setString(1, CLEAN_SL_SP);
            rs=ps.executeQuery();
            // COUNT(1) returns a single row, and a positive count marks the procedure as present.
            if(rs.next()) {
                int count=rs.getInt(1);
                if(count>0) {
                    exists=true;
                }
            }
            // The query statement is closed here because ps is then reused for the DROP, and the
            // finally block closes only what ps holds last.
            rs.close();
            ps.close();
            if(exists) {
                String dropSql="DROP PROCEDURE \"COMMON\"."+CLEAN_SL_SP;
                LOG.info(dropSql);
                ps=conn.prepareStatement(dropSql);
                ps.execute();
            }
        }finally {
            JdbcUtils.close(conn, ps, rs);
        }
    }
    
    /**
     * Reads the whole stream as UTF-8, joins the lines with the platform line separator, and
     * returns what StringExt.parseSQLStatements produces from that text.
     */
    private static List<String> getScriptString(InputStream input) throws IOException {
        List<String> retScripts = new ArrayList<>();
        InputStreamReader bin = new InputStreamReader(input, "UTF8");
        BufferedReader bufReader = new BufferedReader(bin);
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = bufReader.readLine()) != null) {
            sb.append(line);
            sb.append(System.getProperty("line.separator"));
        }
        retScripts.addAll(StringExt.parseSQLStatements(sb.toString()));
        return retScripts;
    }

    /**
     * Subclass hook that runs after the procedure is reinstalled; anything it throws propagates
     * out of handle.
     */
    protected abstract void prepare(DeployContext context) throws Throwable;
}
