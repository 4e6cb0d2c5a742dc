/*
 * Command-line tool that either runs a SQL script against a HANA schema or rewrites a deployed web
 * archive so it targets HANA. main reads flag/value pairs into locals and static fields and, when
 * -drop is set with a schema, drops that schema and does nothing else. Otherwise, when username,
 * password, url, file and schema are all non-empty, the file name picks the path. Names ending in
 * sql go through createConnection and then executeSQLScript. Any other name runs updateSchema,
 * which works only from the static catalinaHome and schemaName. executeSQLScript fills its
 * placeholders from the static c3User, serviceUser and domainName that main set.
 */
package com.sap.businessone.hana.execute;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Matcher;

/**
 * Utility class to update HANA schema.
 */
public class ExecuteHANAScript {
	/**
	 * Placeholder tokens that executeSQLScript hands to String.replaceAll, so they are read as
	 * regular expressions; none of their characters is a regex metacharacter, so each matches its
	 * own text.
	 */
	public static final String TEMPLATE = "<SLDDATA>";
	public static final String FIRSTC3USER = "<FIRST_C3_USER>";
	public static final String SERVICEUSER = "<SERVICE_USER>";
	public static final String DOMAINNAME = "<DOMAIN_NAME>";

	/**
	 * Filled by main from -c3User, -serviceUser and -domainName; while a field still holds its
	 * initial empty literal, its placeholder is left in the script.
	 */
	public static String c3User = "";
	public static String serviceUser = "";
	public static String domainName = "";
	/**
	 * Set by -drop; when true with a schema name, main drops the schema and skips both the script
	 * path and the archive path.
	 */
	private static Boolean isDrop = false;
    /**
     * Read by updateSchema to build the archive and folder paths; schemaName is also written into
     * schema.xml there.
     */
    private static String catalinaHome = "";
    private static String schemaName = "";

    public static void main(String[] args) {
		// Printed by -h or --help, but printing does not end the run, so the other flags are still
		// acted on afterwards.
		String usage = "Usage: init SLD database [args...]\nWhere [args...] are:\n"
				+ "-u, --username  <value>        HANA username\n"
				+ "-p, --password  <value>        HANA password\n"
				+ "-url            <value>        HANA serverInstance\n"
				+ "-f,--file       <value>        HANA SQL file\n"
				+ "-db,            <value>        HANA SCHEMA name\n"
				+ "-drop                          Drop HANA SCHEMA\n"
                + "-catalinaHome   <value>        CATALINA HOME\n"
				+ "Where [option...] are:\n" + "-h,-help"
				+ "                       help information\n";
		String username = "";
		String password = "";
		String serverInstance = "";
		String sqlFileName = "";

        /*
         * get parameter from cmd
         * for example
         * -u system
         * -p ***
         * -url 127.0.0.1
         * -f f:\\\*.sql
         * -db SLD_DATA
         * -drop
         */
		for(int i=0;i<args.length;i++){
			// Each flag takes the next argument as its value and matches case-insensitively; a
			// flag given twice keeps the later value.
			if (args[i].equalsIgnoreCase("-u")) {
				username = args[i + 1];
			}
			if (args[i].equalsIgnoreCase("--username")) {
				username = args[i + 1];
			}
			if (args[i].equalsIgnoreCase("-p")) {
				password = args[i + 1];
			}
			if (args[i].equalsIgnoreCase("--password")) {
				password = args[i + 1];
			}
			if (args[i].equalsIgnoreCase("-f")) {
				sqlFileName = args[i + 1];
			}
			if (args[i].equalsIgnoreCase("--file")) {
				sqlFileName = args[i + 1];
			}
			if (args[i].equalsIgnoreCase("-db")) {
				schemaName = args[i + 1];
			}
			if (args[i].equalsIgnoreCase("-url")) {
				serverInstance = args[i + 1];
			}
			if (args[i].equalsIgnoreCase("-catalinaHome")) {
				catalinaHome = args[i + 1];
			}
			if (args[i].equalsIgnoreCase("-c3User")) {
				c3User = args[i + 1];
			}
			if (args[i].equalsIgnoreCase("-serviceUser")) {
				serviceUser = args[i + 1];
			}
			if (args[i].equalsIgnoreCase("-domainName")) {
				domainName = args[i + 1];
			}
            if (args[i].equalsIgnoreCase("-drop")) {
                isDrop = true;
            }
            if (args[i].equalsIgnoreCase("-h")) {
                System.out.println(usage);
            }
            if (args[i].equalsIgnoreCase("--help")) {
                System.out.println(usage);
            }
		}
		// The drop runs only with a schema name, and doubling any embedded double quote keeps the
		// name one quoted identifier, e.g. a"b becomes "a""b". If createConnection returned null,
		// the resulting exception is caught here and only the failure line prints.
		if(isDrop && !schemaName.equals("")){
			ExecuteHANAScript excutor = new ExecuteHANAScript();
			Connection connection = excutor.createConnection(serverInstance,
					username, password, schemaName, 10);

			try {
				connection.createStatement().execute(
						"DROP SCHEMA \"" + schemaName.replace("\"", "\"\"") + "\" CASCADE");
			} catch (Exception e) {
				System.out.println("DROP SCHEMA Fail");
			}
		}
		// All five values must be non-empty; otherwise main ends silently after the optional drop.
		if (!(username.equals("") || password.equals("") || serverInstance
				.equals("") || sqlFileName.equals("") || schemaName.equals("")))
				{

			if(!isDrop){
				ExecuteHANAScript excutor = new ExecuteHANAScript();
				// The file name alone picks the path, and the check is case-sensitive, e.g.
				// init.sql runs as a script while init.SQL or any other name triggers the archive
				// rewrite, which never reads sqlFileName.
				if (!sqlFileName.endsWith("sql")) {
                    excutor.updateSchema();
                } else {
                    System.out.println("begin execute sql...");
                    // The boolean from executeSQLScript is not looked at, so the finish message
                    // prints whether the script ran or not.
                    excutor.executeSQLScript(excutor.createConnection(serverInstance,
                            username, password, schemaName, 10), sqlFileName,
                            schemaName);
                    System.out.println("execute sql finish...");
                }
			}

		}

	}

	/**
	 * create the connection to HANA db
	 * @param serverInstance
	 * @param username
	 * @param password
	 * @param schemaName
	 * @param eventTimeoutSeconds
	 * @return the connection, or null if it could not be set up
	 */
	public Connection  createConnection(String serverInstance,
			String username, String password, String schemaName,
			int eventTimeoutSeconds) {
		Connection connection = null;
		try {
			// Loading the driver class registers it with DriverManager so the jdbc:sap URL below
			// can be opened.
			Class.forName("com.sap.db.jdbc.Driver");
			// The login timeout is global to DriverManager, so the value passed here applies to
			// every later login in this JVM.
			DriverManager.setLoginTimeout(eventTimeoutSeconds);
			Statement setStatement = null;
			connection = DriverManager.getConnection(
					String.format("jdbc:sap://%s?reconnect=true;",
							serverInstance), username, password);
			//set the schema
			if (!schemaName.equals("")) {
                setStatement = connection.createStatement();
                // A failed SET SCHEMA is only printed; the connection is still returned, without
                // the schema set.
                try {
                    setStatement.execute("SET SCHEMA " + "\""+schemaName.replace("\"", "\"\"")+"\"");
                } catch (Exception e) {
                    System.out.println("SET SCHEMA Fail");
                }
            }
		} catch (Exception e) {
			// Any failure in loading the driver or logging in becomes null. A null makes
			// executeSQLScript return false and makes the drop in main print its failure line.
			connection = null;
		}

		return connection;

	}

	/**
	 * Read the content
	 * @param file
	 * @return the file content, or what was read before an error
	 */
	public static String readFileContent(String file) {
		File sqlFile = new File(file);
		String content = "";
		// The buffer holds 1024*1024 chars, and every read fills it from index 0, so each pass
		// appends only the count just read. A missing file gives an empty string.
		int length = 1024 * 1024;
		char[] chs = new char[length];
		int destPos = 0;

		BufferedReader fr = null;
		try {
			// The file is decoded as UTF-8 whatever the platform default charset is.
			fr = new BufferedReader(new InputStreamReader(new FileInputStream(sqlFile), "UTF-8"));
			int count = 0;
			while ((count = fr.read(chs, destPos, length)) != -1) {
				content += new String(chs, 0, count);
			}

		} catch (Exception e) {
		} finally {
			if (fr != null) {
				try {
					fr.close();
				} catch (IOException e) {
				}
			}
		}
		return content;
	}
    /**
     * Replaces the whole content of fileName with the second argument. FileWriter encodes in the
     * platform default charset, while readFileContent decodes UTF-8. An IOException is printed,
     * not rethrown.
     */
    public static void writeFileContent(String fileName,String outputFile)
    {
        File file =new File(fileName);
        file.setExecutable(true);
        FileWriter fw = null;
        try {
            fw = new FileWriter(file);
            BufferedWriter bw = new BufferedWriter(fw);
            bw.write(outputFile);
            // Closing bw flushes its buffered text into fw; skipping this close could leave the
            // file short.
            bw.close();
            fw.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

	/**
	 * excute the update
	 * @param connection
	 * @param sqlFileName
	 * @param schemaName
	 * @return false if the script could not be run
	 */
	public boolean executeSQLScript(Connection connection,
			String sqlFileName, String schemaName) {
		// Autocommit is turned off so the statements run below are committed together by the
		// single commit after the loop. Failures here are ignored, including the exception from a
		// null connection.
		try {
			connection.setAutoCommit(false);
		} catch (Exception e1) {
		}
		String sql = "";
		Statement statement = null;
		if (sqlFileName == null) {
			return false;
		}
		// A missing file returns false before any statement is created.
		if (!new File(sqlFileName).exists())
		{
			return false;
		}
		try {
            String content=readFileContent(sqlFileName);
            //content is the SQL script
			content = content.replaceAll(TEMPLATE, schemaName);
			if (c3User != "") {
				content = content.replaceAll(FIRSTC3USER, Matcher.quoteReplacement(c3User.toLowerCase()));
			}
			// This runs only when the service user is set and differs from the c3 user, ignoring
			// case. First each --<SERVICE_USER> is deleted, so a line written as --<SERVICE_USER>X
			// becomes X and is no longer skipped as a comment. Then the remaining tokens take the
			// lower-cased name.
			if (serviceUser != "" && !serviceUser.equalsIgnoreCase(c3User)) {
				content = content.replaceAll("--" + SERVICEUSER, "").replaceAll(SERVICEUSER, Matcher.quoteReplacement(serviceUser.toLowerCase()));
			}
			if (domainName != "") {
				content = content.replaceAll(DOMAINNAME, domainName);
			}

			statement = connection.createStatement();
            String proc = "";
            String simple = "";
			// The script is split on CRLF only, so text with bare LF endings is treated as one
			// line. Blank lines, lines exactly GO and lines starting with -- are skipped,
			// including inside procedures.
			String[] sqls = content.split("\r\n");
			for (String s : sqls) {
				if (s != null && !s.equals("") && !s.equals("GO")) {

					if (!s.startsWith("--")) {

                        // A line starting with CREATE PROCEDURE, in any case, opens a procedure
                        // buffer. While that buffer is non-empty, every line is appended until one
                        // closes it.
                        if(s.toUpperCase().startsWith("CREATE PROCEDURE"))
                        {
                            proc+=s+"\r\n";
                        }else
                        {
                            if(!proc.equals(""))
                            {
                                // Only a line beginning with END; closes the procedure, and the
                                // rest of that line is dropped: sql becomes the collected lines
                                // followed by END. An indented END; is appended like any body
                                // line.
                                if(s.toUpperCase().startsWith("END;"))
                                {
                                    sql=proc+"END";
                                    proc="";

                                }else
                                {
                                    proc+=s+"\r\n";
                                    continue;
                                }
                            }else
                            {
                                // Outside a procedure, lines accumulate until one whose trimmed
                                // form ends in a semicolon. The text up to that last semicolon
                                // runs, e.g. SELECT 1 then FROM DUMMY; gives SELECT 1\r\nFROM
                                // DUMMY.
                                if(s.trim().endsWith(";"))
                                {
                                    sql=simple+s.substring(0,s.lastIndexOf(";"));
                                    simple="";
                                }else
                                {
                                    simple+=s+"\r\n";
                                    continue;
                                }
                            }
                            // Each statement runs on its own. A failure prints the statement and
                            // the message between two rows of 80 '!' characters, and the loop goes
                            // on, so the commit below keeps every statement that succeeded.
                            try {
                                statement.execute(sql);
                                System.out.println("SUCCESS: "+sql);
                            } catch (Exception e) {
                                String divider=new String(new char[80]).replace("\0","!");
                                System.out.println("\r\n"+divider+"\r\nFAILED:\r\n\r\n "+sql+"\r\n\r\nERROR:\r\n\r\n "
                                        + e.getMessage()+"\r\n\r\n"+divider+"\r\n");
                            }

						}
					}
				}
			}
			// Text still in either buffer at the end of the file, with no closing END; or
			// semicolon, is never executed.
			connection.commit();

		} catch (Exception e) {

			// Reached when reading, replacing, creating the statement or committing throws; single
			// statement failures never get here.
			return false;
		} finally {
			if (null != statement) {
				try {
					statement.close();
				} catch (SQLException e) {
				}
			}
		}

		return true;
	}

	public void updateSchema()
	{
	    // ZipToFile's static fields are set first because unZipFile takes no arguments. All paths
	    // are built under catalinaHome\webapps with backslashes.
	    ZipToFile.ZIP_FILENAME=catalinaHome+"\\webapps\\sld.war";
	    System.out.println("file location is "+ZipToFile.ZIP_FILENAME);
	    ZipToFile.ZIP_DIR=catalinaHome+"\\webapps\\sld\\";
        System.out.println("file location is "+ZipToFile.ZIP_DIR);
		try {
           ZipToFile.unZipFile();
            System.out.println("unzip file success");
            //delete sld.war
            new File(ZipToFile.ZIP_FILENAME).delete();
            // The war is deleted before the edits. If any later step throws, the catch below only
            // prints, so zipFile and the folder deletion are skipped.
            String schemaContent=readFileContent(ZipToFile.ZIP_DIR+"WEB-INF\\classes\\META-INF\\schema.xml");
            System.out.println("filepath: "+ZipToFile.ZIP_DIR+"WEB-INF\\classes\\META-INF\\schema.xml");
            // Literal replacement turns every [SLDModel.SLDData].dbo into the bare schema name,
            // e.g. [SLDModel.SLDData].dbo.T with schema SLD_DATA gives SLD_DATA.T.
            String output=schemaContent.replace("[SLDModel.SLDData].dbo",schemaName);
            System.out.println("update schema.xml..."+ZipToFile.ZIP_DIR+"WEB-INF\\classes\\META-INF\\schema.xml");
            writeFileContent(ZipToFile.ZIP_DIR+"WEB-INF\\classes\\META-INF\\schema.xml",output);

            String persistenceContent=readFileContent(ZipToFile.ZIP_DIR+"WEB-INF\\classes\\META-INF\\persistence.xml");
            // The commented mapping-file entry is uncommented so schema.xml is used, two property
            // elements are removed and the driver class name is swapped for the HANA one. Text
            // that differs in spacing or quoting from these literals is left unchanged.
            String persistenceOutputFile=persistenceContent.replace("<!--<mapping-file>META-INF/schema.xml</mapping-file>-->","<mapping-file>META-INF/schema.xml</mapping-file>");
            persistenceOutputFile=persistenceOutputFile.replaceAll("<property name=\"eclipselink.target-database\" value=\"SQLServer\"/>","");
            persistenceOutputFile=persistenceOutputFile.replaceAll("<property name=\"eclipselink.persistence-context.flush-mode\" value=\"COMMIT\"/>","");
            persistenceOutputFile=persistenceOutputFile.replaceAll("com.microsoft.sqlserver.jdbc.SQLServerDriver","com.sap.db.jdbc.Driver");
            writeFileContent(ZipToFile.ZIP_DIR+"WEB-INF\\classes\\META-INF\\persistence.xml",persistenceOutputFile);

            //update the sld file
            ZipToFile.zipFile(ZipToFile.ZIP_DIR,ZipToFile.ZIP_FILENAME);
            File f = new File(ZipToFile.ZIP_DIR);
            // delete temp file
            System.out.println("delete temp file...");
            // The unpacked folder is removed recursively once zipFile has been called on it.
            deleteFile(f);

        } catch (Exception e) {
            System.out.println("unzip file fail..."+e.getMessage());
        }

    }


	/**
	 * Deletes depth-first: a directory's children go first so the directory is empty when its own
	 * delete runs. A missing path only prints a message, and delete results are not checked.
	 */
	private void deleteFile(File f) {
		if (f.exists()) { // file exists
			if (f.isFile()) { // f is a file
				f.delete(); // delete this file
			} else if (f.isDirectory()) { // f is a folder
				File[] files = f.listFiles(); // adds all files to a file
				// array
				for (int i = 0; i<files.length; i++) // loop through the
				// array and delete
				// each file
				{
					deleteFile(files[i]); // recursive function to find the
					// bottom of the folder
				}
			}
			f.delete(); // Build from the bottom upwards
		} else {
			System.out.println("file not found\n"); // display error message
		}
	}

}
