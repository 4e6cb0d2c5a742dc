/*
 * Records monitoring events for each company schema and reads them back. Each event is a catalog
 * constant that carries a category and a severity, plus a message template looked up by the
 * constant's name in monitor.properties. addOperationLog formats the event twice: a dated line
 * that is appended to a per-schema file, and an undated line that goes to a database appender. The
 * reading methods take the last N lines of that file, can filter them by age, and turn them into a
 * small JSON document. A single static lock keeps file appends and the rename of the log to a
 * backup from overlapping.
 */
package com.sap.businessone.log;

import com.sap.businessone.config.CompanyConfig;
import com.sap.businessone.util.FileUtil;
import com.sap.businessone.util.JSONUtil;
import com.sap.businessone.util.StringUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.Scanner;

public class MonitoryLogger {

	private static final Log logger = LogFactory.getLogger(MonitoryLogger.class);

	/**
	 * Base directory for every per-schema log file. File names are built as this path, then the
	 * schema name, then "_", then operationLogFileName, so the path must end with a separator.
	 */
	public static String operationLogFilePath;
	public static String operationLogFileName = "monitoring.log";

	/**
	 * Maximum number of characters kept in the message field of each JSON entry built by
	 * getOperationLogAsJSON.
	 */
	public static final int DEFAULT_MESSAGE_LENGTH = 180;
	/**
	 * Number of rows read when a caller passes zero or a negative row count to getReplicationLog.
	 */
	public static final int DEFAULT_ROW_COUNT = 100;

	/**
	 * Age limit in seconds for getReplicationLog. It is compared with the age of an entry, which
	 * is also measured in seconds.
	 */
	private long gap = 10;

	/**
	 * Message templates keyed by MONITOR_ERROR constant names. The static block fills this once,
	 * and loadMessage and toLogContent read it afterwards.
	 */
	final static Properties monitorProps = new Properties();
	/**
	 * Shared by deleteOperationLog and saveMonitorLogToFile, so that a file rename and a file
	 * append never run at the same time.
	 */
	private static Object syncLock = new Object();

	public static final String DEFAULT_DATA_FROMAT = "yyyy-MM-dd HH:mm:ss";

	static {
		// When the catalina.home property is set, logs go to its logs folder. Otherwise they go
		// under the user's home directory.
		if (System.getProperty("catalina.home") == null) {
			operationLogFilePath = System.getProperty("user.home")
					+ System.getProperty("file.separator")
					+ System.getProperty("file.separator");
		} else {
			operationLogFilePath = System.getProperty("catalina.home")
					+ System.getProperty("file.separator") + "logs"
					+ System.getProperty("file.separator");
		}
		// The resource name is relative, so monitor.properties is looked up next to this class's
		// package. A failed load leaves monitorProps empty, and every lookup then falls back to
		// UNKOWN_ERROR.
		try (InputStream monitorRes = MonitoryLogger.class.getResourceAsStream("monitor.properties")) {
			monitorProps.load(monitorRes);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public enum Severity {
		ERROR, WARNING, DEBUG, INFO;
	}

	public enum Category {
		ENTERPRISE_SEARCH, MIGRATION, REPLICATION, PRECHECK, MODEL_DEPLOYMENT, DASHBOARD, DATA_COMPARE, GENERAL;
	}

	public enum MONITOR_ERROR {

		CM_DEL_MODELS_FAILED(Category.MODEL_DEPLOYMENT),
		CM_DEPLOY_PACKAGE_FAILED(Category.MODEL_DEPLOYMENT),
		CM_EXECUTE_SQL_FAILED(Category.MODEL_DEPLOYMENT),
		
		// for onboarding
		CM_PAKAGE_ALREADY_EXISTED(Category.MODEL_DEPLOYMENT),
		CM_MODEL_ALREADY_EXISTED(Category.MODEL_DEPLOYMENT),
		CM_IMPORT_MODEL_FAILED(Category.MODEL_DEPLOYMENT),
		CM_MODEL_NOT_EXISTED(Category.MODEL_DEPLOYMENT),
		CM_ACTIVATE_MODEL_FAILED(Category.MODEL_DEPLOYMENT),

		// for compare
		CM_DEL_MODEL_FAILED(Category.MODEL_DEPLOYMENT),
		CM_CREATE_PACKAGE_FAILED(Category.MODEL_DEPLOYMENT),
		CM_DEL_PACKAGE_FAILED(Category.MODEL_DEPLOYMENT),

		ES_BO_INSTALL_FAILED(Category.ENTERPRISE_SEARCH),

		REP_OPTIMIZE_TABLE_ERROR(Category.REPLICATION),
		REP_STAGING_ERROR(Category.REPLICATION),
		REP_COMMIT_ERROR(Category.REPLICATION),
		REP_TABLE_NO_PRMARY_KEY(Category.REPLICATION),
		REP_B1_TABLE_FAILED(Category.REPLICATION),
		REP_NON_B1_TABLE_FAILED(Category.REPLICATION, Severity.INFO),
		REP_INVALID_BRACKET_CHAR(Category.REPLICATION, Severity.WARNING),
		REP_UDO_NAME_NULL_OR_EMPTY(Category.REPLICATION, Severity.WARNING),
		REP_UDO_NAMES_DUPLICATE(Category.REPLICATION, Severity.WARNING),
		REP_UDO_NAME_DUP_WITH_SCHEMA(Category.REPLICATION, Severity.WARNING),
		REP_UDO_NAME_DUP_WITH_HANA_OBJ(Category.REPLICATION, Severity.WARNING),
		REP_INVALID_DASH_CHAR(Category.REPLICATION, Severity.WARNING),
		REP_GAP_FOUND(Category.REPLICATION),
		REP_SRCDB_CONNECTION_LOST(Category.REPLICATION),
		REP_TARGETDB_CONNECTION_LOST(Category.REPLICATION),
		REP_UNEXCPECTED_ERROR(Category.REPLICATION),
		REP_SOURCE_LOGIN_FAILURE(Category.REPLICATION),
		REP_TARGET_LOGIN_FAILURE(Category.REPLICATION),
		REP_RETRY_TIMEOUT(Category.REPLICATION),
		REP_TABLE_FAILURE(Category.REPLICATION),
		REP_SOURCE_AUTHENTICATION_FAILURE(Category.REPLICATION),
		REP_STOP_AS_SRCDB_CONNECTION_LOST(Category.REPLICATION),
		REP_STOP_AS_TARGETDB_CONNECTION_LOST(Category.REPLICATION),
		REP_STOP_AS_UNEXCPECTED_ERROR(Category.REPLICATION),

		MIGRATION_TABLE_NO_PRMARY_KEY(Category.MIGRATION),
		MIGRATION_B1_TABLE_FAILED(Category.MIGRATION),
		MIGRATION_NONE_B1_TABLE_FAILED(Category.MIGRATION, Severity.WARNING),

		// onboarding
		PRECHECK_BRACKET_EXIST(Category.PRECHECK),
		PRECHECK_SAVE_ACCOUNT_NAME(Category.PRECHECK),
		PRECHECK_DASH_EXIST(Category.PRECHECK),
		PRECHECK_NOT_ENOUGH_DISK_SPACE(Category.PRECHECK),
		PRECHECK_FAILED_READ_MODEL_VERSION(Category.PRECHECK),
		PRECHECK_MODEL_VERION_INVALID(Category.PRECHECK),
		PRECHECK_INFO_FILE_NOT_FOUND(Category.PRECHECK),
		PRECHECK_PARSE_INFO_FILE_FAILED(Category.PRECHECK),
		PRECHECK_B1A_MODEL_VERION_EMPTY(Category.PRECHECK),
		PRECHECK_USE_CONTENT_TOOL(Category.PRECHECK),
		PRECHECK_UDO_NAME_IS_EMPTY(Category.PRECHECK),
		PRECHECK_UDO_NAME_IS_DUPLICATE_WITH_SCHEMA(Category.PRECHECK),
		PRECHECK_UDO_NAME_IS_DUPLICATE_WITH_TABLE(Category.PRECHECK),

		DATA_COMPARE_GAP_FOUND(Category.DATA_COMPARE),
		UNKOWN_ERROR(Category.GENERAL);

		Category category;
		Severity severity;

		/**
		 * Constants declared with only a category get Severity.ERROR.
		 */
		MONITOR_ERROR(Category category) {
			this(category, Severity.ERROR);
		}

		MONITOR_ERROR(Category category, Severity severity) {
			this.category = category;
			this.severity = severity;
		}

		public Category getCategory() {
			return this.category;
		}

		public Severity getSeverity() {
			return this.severity;
		}
	}

	/**
	 * Loads the string corresponding to err from monitor.properties.
	 */
	public static String loadMessage(MONITOR_ERROR err) {
		// The constant's name is the property key. A null result means the catalog has no template
		// for it, and toLogContent handles that case.
		return (String) monitorProps.get(err.name());
	}
	/**
	 * Format the return string
	 */
	public static String toLogContent(MONITOR_ERROR err,boolean ignoreDate, Object... ParamValues) {
		String errMsg = loadMessage(err);
		// Unknown template: the UNKOWN_ERROR text is used, filled with only the first parameter,
		// or with "" when no parameters are given.
		if(errMsg == null){
			errMsg = (String)monitorProps.get(MONITOR_ERROR.UNKOWN_ERROR.name());
			errMsg = String.format(errMsg, ParamValues.length > 0 ? ParamValues[0] : "");
		} else {
			try {
				errMsg = String.format(errMsg, ParamValues);
			} catch (Throwable ex) {
				logger.warn("Cannot localize monitoring log.", ex);
			}
		}
		StringBuilder sb = new StringBuilder();
		if(!ignoreDate){
			sb.append(new SimpleDateFormat(DEFAULT_DATA_FROMAT).format(new Date())).append(COMPART);
		}
		// Builds "timestamp|SEVERITY|CATEGORY|message|" plus CRLF. For example, REP_GAP_FOUND
		// gives "<timestamp>|ERROR|REPLICATION|<message>|". With ignoreDate set, the line starts
		// at the severity field.
		sb.append(err.getSeverity()).append(COMPART).append(err.getCategory())
				.append(COMPART).append(errMsg).append(COMPART)
				.append(NEW_LINE);
		return sb.toString();
	}
	private static String NEW_LINE = "\r\n";
	private static final String COMPART = "|";

	private String getFileNameForDeletedLog(String schemaName) {
		// Backup name is the live log name plus ".bak", in the same directory.
		return operationLogFilePath + schemaName + "_" + operationLogFileName + ".bak";
	}
	
	public void deleteOperationLog(String schemaName){
		if(schemaName == null || schemaName.isEmpty()){
			// do not delete anything, if company name is null
			logger.error("Company Name shouldn't be NULL");
			return;
		}
			
		String logFile = operationLogFilePath + schemaName + "_" + operationLogFileName;
		String backupLogFile = null;

		synchronized (syncLock) {
			File file = new File(logFile);
			if (!file.exists()) {
				return;
			}

			backupLogFile = getFileNameForDeletedLog(schemaName);
			// The rename runs under syncLock, so no append can be halfway through the file while
			// it moves. The next write then starts a new file through checkFile.
			file.renameTo(new File(backupLogFile));
		}
		logger.info(logFile + " had been renamed as " + backupLogFile);
	}

	public String addOperationLog(String schemaName, MONITOR_ERROR err, Object... ParamValues) {
		if(schemaName == null || schemaName.isEmpty()){
			// do not save monitoring log, if company name is null
			logger.error("Company Name shouldn't be NULL");
			return null;
		}
		
		// The file copy is dated. The database copy leaves the date out.
		String logContent = toLogContent(err, false, ParamValues);
		String logContentWithoutDate = toLogContent(err, true, ParamValues);
		// Failures from either store are only logged, and the formatted dated line is still
		// returned to the caller.
		try {
			saveMonitorLogToFile(schemaName, err,logContent);
			saveMonitorLogToDB(schemaName, err, logContentWithoutDate);
		} catch (Exception e) {
			logger.error("Failed to save the message to file and db");
		}
		return logContent;
	}

	protected boolean saveMonitorLogToDB(String schemaName, MONITOR_ERROR err, String logContent) {
		return MonitoryLoggerDBAppender.getInstance().saveMonitorLogToDB(schemaName, err, logContent);
	}

	protected boolean saveMonitorLogToFile(String schemaName, MONITOR_ERROR err, String logContent) {

		String logFile = operationLogFilePath + schemaName + "_" + operationLogFileName;

		// The line separator goes before the entry, not after it, so each append starts on a fresh
		// line.
		String content = System.getProperty("line.separator") + StringUtil.replaceLineBreak(logContent);

		Severity level = err.getSeverity();

		// DEBUG events are not echoed to the application logger, but they are still written to the
		// file.
		if (level == Severity.ERROR) {
			logger.error(logContent);
		} else if (level == Severity.WARNING) {
			logger.warn(logContent);
		} else if (level == Severity.INFO) {
			logger.info(logContent);
		}

		// flag an alert for the company
		CompanyConfig alert = new CompanyConfig();
		alert.setAlert(schemaName);
		// write alert content into file
		synchronized (syncLock) {
			BufferedWriter bw = null;
			try {
				checkFile(schemaName);
				// Opens the file in append mode, with UTF-8 encoding.
				bw = new BufferedWriter(new OutputStreamWriter(
						new FileOutputStream(logFile, true), "UTF-8"));
				bw.write(content);
				bw.flush();
			} catch (IOException e) {
				logger.error("Cannot open operation log file.", e);
				return false;
			} finally {
				FileUtil.close(bw);
			}
			return true;
		}
	}

	public String getOperationLogAsJSON(int rows, Locale locale, String schemaName) {
		if(schemaName == null || schemaName.isEmpty()){
			// directly return empty log, if company name is null
			return "{\"log\":[]}";
		}
		
		StringBuilder sb = new StringBuilder("{\"log\":[");
		ArrayList<String> logList = getReplicationLog(rows, locale, schemaName);
		StringBuilder strMessage = new StringBuilder();
		if(logList != null){
			for (int i = 0; i < logList.size(); i++) {
				String replicationLog = logList.get(i);
				// A stored line splits into time at index 0, severity at 1, category at 2, message
				// at 3, and any further field at 4. The JSON message joins the category, the
				// message and that extra field with semicolons.
				String[] repArray = replicationLog.split("\\|");

				// Lines with no "|" separator, such as the empty first line left by the leading
				// separator, produce no JSON object.
				if (repArray.length > 1) {
					sb.append("{\"severity\":\"" + repArray[1] + "\",");
					sb.append("\"time\":\"" + repArray[0] + "\",");
					if (repArray.length > 2)
						strMessage.append(JSONUtil.removeKeyWords(repArray[2]));

					if (repArray.length > 3)
						strMessage.append("; " + JSONUtil.removeKeyWords(repArray[3]));
					if (repArray.length > 4 && repArray[4] != null)
						strMessage.append(";" + JSONUtil.removeKeyWords(repArray[4]));

					sb.append("\"message\":\"" + StringUtil.substring(strMessage.toString(), DEFAULT_MESSAGE_LENGTH) + "\"");

					// The comma is left out only after the list's last element. A skipped last
					// line can therefore leave a trailing comma after the previous object.
					if (i != (logList.size()-1))
						sb.append("},");
					else
						sb.append("}");

					// strMessage is reset so that each entry's message starts empty.
					strMessage = new StringBuilder();
				}
			}
		}
		sb.append("]}");
		return sb.toString();
	}

	/**
	 * Returns the last rows of the company's monitoring log as stored, without i18n.
	 */
	public ArrayList<String> getOperationLog(int rows, String companyName) {
		ArrayList<String> returnString = new ArrayList<String>();
		String logFile = operationLogFilePath + companyName + "_" + operationLogFileName;

		InputStreamReader fileReader = null;
		try {
			long lines = countLines(logFile);
			// Tail window: with 250 lines and rows=100, lines i from 151 through 250 are kept.
			// With 40 lines, lines is raised to 100, the window becomes 1 through 100, and all 40
			// lines are returned.
			if (lines - rows <= 0) {
				lines = rows;
			}
			// A missing file makes countLines throw first, so the method returns an empty list
			// after logging the error.
			fileReader = new InputStreamReader(new FileInputStream(logFile), "UTF-8");
			BufferedReader file = new BufferedReader(fileReader);

			String temp;
			int i = 0;
			while ((temp = file.readLine()) != null) {
				i++;
				if (i > lines - rows && i <= lines) {
					returnString.add(temp);
				}
			}
		} catch (IOException e) {
			logger.error("Cannot read operation log file.", e);
		}finally {
			FileUtil.close(fileReader);
		}
		return returnString;
	}

	public ArrayList<String> getReplicationLog(int rows, Locale locale, String companyName) {
		String logFile = null;
		boolean retrieveLogIgnoreGap = true;
		// A zero or negative row count means DEFAULT_ROW_COUNT rows.
		if (rows <= 0) {
			rows = DEFAULT_ROW_COUNT;
			retrieveLogIgnoreGap = true;
		}

		// A null locale skips the date parsing and the age filter, and returns the raw tail.
		if (locale == null)
			return getOperationLog(rows,companyName);
		else
			logFile = operationLogFilePath + companyName + "_" + operationLogFileName;

		ArrayList<String> returnString = new ArrayList<String>();
		File checkfile = new File(logFile);

		if (checkfile.exists()) {
			InputStreamReader fileReader = null;
			BufferedReader file = null;
			try {
				long lines = countLines(logFile);
				if (lines - rows <= 0) {
					lines = rows;
				}
				fileReader = new InputStreamReader(new FileInputStream(logFile), "UTF-8");
				file = new BufferedReader(fileReader);

				String alertRow;
				int i = 0;
				while ((alertRow = file.readLine()) != null) {
					i++;
					if (i > lines - rows && i <= lines) {
						// The first "|" field must parse with the stored timestamp pattern. Blank
						// fields are skipped without logging, and unparseable ones are logged and
						// skipped.
						String dataString = alertRow.split("\\|")[0];
						if (dataString != null && !dataString.isEmpty()
								&& !dataString.trim().equals("")) {
							DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							try {
								Date date1;
								date1 = df.parse(dataString);
								Date newdate = new Date();
								// Age in seconds. An entry 5 s old gives 5 - 10 < 0 and passes the
								// gap test, while a 30 s old entry passes only through
								// retrieveLogIgnoreGap.
								long timegap = (newdate.getTime() - date1.getTime()) / 1000L;
								// keep only entries younger than the gap, unless the gap is ignored
								if (timegap - gap < 0 || retrieveLogIgnoreGap) {
									returnString.add(getI18nLog(alertRow, locale));
								}
							} catch (ParseException e) {
								logger.error("Error: ", e);
							}
						}
					}

				}
			} catch (IOException e) {
				logger.error("Cannot read operation log file.", e);
			} finally {
				FileUtil.close(file);
				FileUtil.close(fileReader);
			}

			return returnString;
		}
		return returnString;
	}

	/**
	 * Counts lines in a full first pass, so the tail window can be set before the second read. A
	 * missing file throws FileNotFoundException to the caller.
	 */
	private long countLines(String filePath) throws IOException {
		long lines = 0;
		File file = new File(filePath);
		FileInputStream fis = new FileInputStream(file);
		try (Scanner scanner = new Scanner(fis)) {
			while (scanner.hasNextLine()) {
				scanner.nextLine();
				lines++;
			}
		}
		return lines;
	}

	/**
	 * Creates an empty log file if none exists. Errors are logged, and the append that follows
	 * reports its own failure.
	 */
	private void checkFile(String companyName) {
		try {
			File file = new File(operationLogFilePath + companyName + "_" + operationLogFileName);
			if (!file.exists())
				file.createNewFile();
		} catch (Exception e) {
			logger.error("Cannot create operation log file.", e);
		}
	}

	// log entries are returned as stored; no localization is applied
	private String getI18nLog(String replicationLog, Locale locale) {
		return replicationLog;
	}

	public static String getFileNme(){
		return operationLogFileName;
	}

	/**
	 * Returns the base directory chosen by the static initializer, including its trailing
	 * separator.
	 */
	public static String getFilePath(){
		return operationLogFilePath;
	}
}
