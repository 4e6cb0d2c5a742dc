package com.sap.businessone.ext.xapp;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.FutureTask;

/**
 * Runs an external program and returns its exit code, stdout and stderr in one CommandResult.
 */
public class ExecCommand {

	/**
	 * Executes shell command.
	 * 
	 * @param envMap
	 *            environment settings
	 * @param exeDir
	 *            execute directory
	 * @param command
	 *            command string sequence
	 * @return @see CommandResult
	 */
	public static CommandResult executeCommand(Map<String, String> envMap, File exeDir, String... command) {

		int exitCode = 0;
		String output = null;
		String errorMsg = null;

		// command is an argument array, not a shell string, so quotes and wildcards are passed
		// through literally.
		ProcessBuilder pb = new ProcessBuilder(command);

		// envMap entries are laid over the environment inherited from this JVM. Keys that match
		// are replaced, and all others are kept.
		Map<String, String> env = pb.environment();
		if (envMap != null && !envMap.isEmpty()) {
			Set<String> keys = envMap.keySet();
			for (String key : keys) {
				env.put(key, envMap.get(key));
			}
		}

		// With a null exeDir the child runs in this JVM's working directory.
		if (exeDir != null)
			pb.directory(exeDir);

		Process p = null;
		try {
			p = pb.start();
			// stderr is read on its own thread while stdout is read here, and the exit is waited for
			// after both, so a child that fills a pipe is never blocked.
			InputStream errStream = p.getErrorStream();
			FutureTask<String> errTask = new FutureTask<String>(() -> loadStream(errStream));
			new Thread(errTask).start();
			output = loadStream(p.getInputStream());
			errorMsg = errTask.get();
			exitCode = p.waitFor();
		} catch (Exception e) {
			// Any failure to start, read or wait is reported as exit code 1. output and errorMsg
			// stay null if the failure happened before they were read.
			if (exitCode == 0)
				exitCode = 1;
			e.printStackTrace();
		}

		if (output != null && !"".equals(output))
			System.out.println(output);

		// stderr is echoed only when the exit code is nonzero.
		if (exitCode != 0)
			System.out.println(errorMsg);

		return new CommandResult(exitCode, output, errorMsg);
	}

	/**
	 * Loads stream.
	 * 
	 * @param s
	 *            @see InputStream
	 * @return stream's content
	 * @throws Exception
	 */
	private static String loadStream(InputStream s) throws Exception {
		// Decodes with the platform default charset. Every line, including the last, gets a
		// trailing "\n", so callers that need a single value must strip it.
		BufferedReader br = new BufferedReader(new InputStreamReader(s));
		StringBuilder sb = new StringBuilder();
		String line;
		while ((line = br.readLine()) != null)
			sb.append(line).append("\n");
		return sb.toString();
	}

	/**
	 * 
	 * XAPP Shell Commands CommandResult, include exitCode, output, error
	 * message
	 * 
	 */
	public static class CommandResult {

		/**
		 * Command execution exit code.
		 */
		private int exitCode;

		/**
		 * Command execution output.
		 */
		private String output;

		/**
		 * Error message if command exit code is not 0.
		 */
		private String errorMsg;

		public CommandResult(int exitCode, String output, String errorMsg) {
			this.exitCode = exitCode;
			this.output = output;
			this.errorMsg = errorMsg;
		}

		public int getExitCode() {
			return exitCode;
		}

		public void setExitCode(int exitCode) {
			this.exitCode = exitCode;
		}

		public String getOutput() {
			return output;
		}

		public void setOutput(String output) {
			this.output = output;
		}

		public String getErrorMsg() {
			return errorMsg;
		}

		public void setErrorMsg(String errorMsg) {
			this.errorMsg = errorMsg;
		}

	}
}
