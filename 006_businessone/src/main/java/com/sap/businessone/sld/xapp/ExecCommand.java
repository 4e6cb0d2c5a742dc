/*
 * Runs an external command and gathers its exit code, standard output and standard error into a
 * CommandResult. executeCommand merges extra environment variables and a working directory into a
 * ProcessBuilder, starts the process, drains both output streams through loadStream, then waits
 * for the exit code. Output is echoed to standard output, and so is the error text when the exit
 * code is nonzero.
 */
package com.sap.businessone.sld.xapp;

import com.sap.businessone.sld.utils.LogUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecCommand {
	
	private static final Logger logger = LoggerFactory.getLogger(ExecCommand.class);
	
	public static CommandResult executeCommand(Map<String, String> envMap, File exeDir, String... command) {
		int exitCode = 0;
		String output = null;
		String errorMsg = null;
		ProcessBuilder pb = new ProcessBuilder(command);
		Map<String, String> env = pb.environment();
		// Entries are added over the inherited environment, so a key already present is replaced.
		// A null or empty map leaves the inherited environment as it is.
		if(envMap != null && !envMap.isEmpty()) {
			Set<String> keys = envMap.keySet();
			for(String key : keys) {
				env.put(key, envMap.get(key));
			}
		}
		if(exeDir != null)
			pb.directory(exeDir);
		Process p = null;
		try {
			p = pb.start();
			// Standard error is read on its own thread while standard output is read here.
			final InputStream errStream = p.getErrorStream();
			FutureTask<String> errTask = new FutureTask<String>(new Callable<String>() {
				public String call() throws Exception {
					return loadStream(errStream);
				}
			});
			// Reading the two pipes on separate threads stops the child from stalling on a full
			// pipe that nobody reads while this thread blocks on the other one.
			new Thread(errTask).start();
			output = loadStream(p.getInputStream());
			errorMsg = errTask.get();
			exitCode = p.waitFor();
		} catch (Exception e) {
			// A failure before waitFor returns leaves exitCode at 0, so it is forced to 1. output
			// and errorMsg keep whatever was read before the failure, which may be null.
			if(exitCode == 0)
				exitCode = 1;
			logger.error(LogUtils.getCurMethod() + "process loading stream failed::", e);
		}
		if(output != null && !"".equals(output))
			System.out.println(output);
		if(exitCode != 0)
			System.out.println(errorMsg);
		return new CommandResult(exitCode, output, errorMsg);
	}
	
	/**
	 * Reads the stream to its end with the platform default charset and ends every line, the last
	 * one included, with "\n", so "a\nb" yields "a\nb\n". The stream is closed afterwards, even
	 * when reading fails.
	 */
	private static String loadStream(InputStream s) throws Exception {
	    BufferedReader br = null;
	    InputStreamReader isr = null;
		try {
		    br = new BufferedReader(new InputStreamReader(s));
		    StringBuilder sb = new StringBuilder();
		    String line;
		    while ((line = br.readLine()) != null) {
		      sb.append(line).append("\n");
		    }
		    return sb.toString();
		} finally {
		    try {
		        if(br != null)
		            br.close();
		    } catch(Exception e) {
				logger.error(LogUtils.getCurMethod() + "buffered reader closing failed::", e);
		    }
		    try {
		        if(isr != null)
		            isr.close();
		    } catch(Exception e) {
				logger.error(LogUtils.getCurMethod() + "input stream reader closing failed::", e);
		    }
		    try {
		        if(s != null)
		            s.close();
		    } catch(Exception e) {
				logger.error(LogUtils.getCurMethod() + "input stream closing failed::", e);
		    }
		}
	}
	
	public static class CommandResult {
		
		private int exitCode;
		private String output;
		private String errorMsg;
		
		public CommandResult(int exitCode, String output, String errorMsg) {
			this.exitCode = exitCode;
			this.output = output;
			this.errorMsg = errorMsg;
		}
		
		public int getExitCode() {
			return this.exitCode;
		}
		
		public void setExitCode(int exitCode) {
			this.exitCode = exitCode;
		}
		
		public String getOutput() {
			return this.output;
		}
		
		public void setOutput(String output) {
			this.output = output;
		}
		
		public String getErrorMsg() {
			return this.errorMsg;
		}
		
		public void setErrorMsg(String errorMsg) {
			this.errorMsg = errorMsg;
		}
		
	}

}
