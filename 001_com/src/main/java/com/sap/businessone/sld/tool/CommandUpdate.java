/*
 * Command-line entry that takes a SQL Server username and password and passes them to
 * ParseXML.encrypt, which writes them encrypted into the sld data source of server.xml. main scans
 * the arguments for flags and calls the public updateAccount only when both values are non-empty.
 * The private no-argument updateAccount is an interactive console variant. It first checks the
 * credentials with DBConnection.isConnectDB against the URL from ParseXML.getJDBCURL.
 */
package com.sap.businessone.sld.tool;

import com.sap.businessone.sld.util.DBConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class CommandUpdate {

	public static void main(String[] args){

		final String usage = "Usage: updateSQLServerAccount [args...]\nWhere [args...] are:\n"
				+ "-u, --username  <value>        SQLServer username\n"
				+ "-p, --password  <value>        SQLServer password\n"
				+ "Where [option...] are:\n"
				+ "-help                          help information\n"
				+ "-f, --force                    force update the account\n";

		// Any exception in parsing or updating ends in the same invalid-credentials message. This
		// includes the ArrayIndexOutOfBoundsException raised when -u or -p is the last argument
		// with no value after it.
		try{
			String username = "";
			String password = "";
			Boolean normal = true;
			// Flags are matched case-insensitively and in any order; a repeated flag keeps the
			// later value, e.g. -u a -u b leaves username as b. Help prints the usage but does not
			// stop the scan.
			for(int i=0;i<args.length;i++){
				if(args[i].equalsIgnoreCase("-u"))
					username=args[i+1];
				if(args[i].equalsIgnoreCase("--username"))
					username=args[i+1];
				if(args[i].equalsIgnoreCase("-p"))
					password=args[i+1];
				if(args[i].equalsIgnoreCase("--password"))
					password=args[i+1];
				if(args[i].equalsIgnoreCase("-f"))
					normal=false;
				if(args[i].equalsIgnoreCase("--force"))
					normal=false;

				if(args[i].equalsIgnoreCase("-h"))
					System.out.println(usage);
				if(args[i].equalsIgnoreCase("--help"))
					System.out.println(usage);
			}
			// Because both values default to the empty string, a missing -u or -p lands in the
			// else branch, so a help-only run prints the usage and then this message.
			if(!username.equals("") && !password.equals("")){
				new CommandUpdate().updateAccount(username, password, normal);
			} else {
				System.out.println("invaild username and password. -h,--help to see help information");
			}
		}catch(Exception e){
			System.out.println("invaild username and password. -h,--help to see help information");
		}
	}



	/**
	 * Reads the username and password from standard input. After a failed connection or any answer
	 * other than Y it calls itself to prompt again, so each retry adds a stack frame. After a
	 * successful update it waits for one more line, then exits the JVM with status 0.
	 */
	@SuppressWarnings("resource")
	private void updateAccount(){
		BufferedReader reader=new BufferedReader(new InputStreamReader(System.in));
		try {
			System.out.println("Please input username");
			String username=reader.readLine();

			System.out.println("Please input password");
			String password=reader.readLine();

			String jdbcurl = ParseXML.getJDBCURL();
			try {
				if(DBConnection.isConnectDB(jdbcurl, username, password)){
					System.out.println("Do you really want to update your SQL server account?Y/N");
					if(reader.readLine().equalsIgnoreCase("Y")){
						ParseXML.encrypt(username,password);
						System.out.println("update successful,please restart SLD service");
						System.out.println("press anykey to exit!");
						if(reader.readLine()!=null)
							System.exit(0);
					}else{
						updateAccount();
					}
				}else{
					System.out.println("invaild username and password,can not connect to database");
					updateAccount();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both branches call ParseXML.encrypt with the same arguments; normal selects only the printed
	 * message. Exceptions from encrypt propagate to main's catch.
	 */
	public void updateAccount(String username,String password, Boolean normal) throws Exception{
		if(normal){
			ParseXML.encrypt(username, password);
			System.out.println("Update account successfully, please restart SLD service.");
		} else {
			ParseXML.encrypt(username, password);
			System.out.println("Force update account successfully, please restart SLD service.");
		}
	}

}
