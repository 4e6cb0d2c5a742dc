package com.sap.businessone.installer.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

/**
 * Class for the common static methods for OS Windows and Linux
 */
final class SystemUtils {
	/**
	 * Keyed by host name and kept for the life of the class, so a host is resolved only once.
	 */
	private static final Map<String, Boolean> CACHE_LOCAL_ADDRESS = new HashMap<>();

	private SystemUtils() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Executes the command line command
	 *
	 * @param command The command line command and its arguments
	 * @return The output of the command
	 */
	public static ProcessResult execute(final List<String> command) {
		ProcessBuilder pb = new ProcessBuilder(command);
		StreamGobbler outGobbler = null;
		StreamGobbler errGobbler = null;
		ProcessResult result = new ProcessResult(0);
		try {
			Process process = pb.start();
			// Both streams are drained on their own threads, so the child cannot stall on a full
			// output pipe.
			outGobbler = new StreamGobbler(process.getInputStream());
			errGobbler = new StreamGobbler(process.getErrorStream());
			outGobbler.start();
			errGobbler.start();
			// Closing stdin lets a command that reads input see its end instead of waiting.
			process.getOutputStream().close();
			// Waits up to 10 minutes. The reader threads are joined only when the process finished
			// in time, so the output lists are complete only then.
			if (process.waitFor(10, TimeUnit.MINUTES)) {
				outGobbler.join();
				errGobbler.join();
				result = new ProcessResult(process.exitValue(), outGobbler.getData(), errGobbler.getData());
			} else {
				process.destroyForcibly();
				result = new ProcessResult(-1);
			}
			process.destroy();
			Optional.ofNullable(outGobbler).ifPresent(Thread::interrupt);
			Optional.ofNullable(errGobbler).ifPresent(Thread::interrupt);
		} catch (InterruptedException | IOException e) {
			// -1 covers a failed start, an I/O error and an interrupted wait.
			result = new ProcessResult(-1);
		}
		return result;
	}

	/**
	 * Executes the command line command
	 *
	 * @param command The command line command and its arguments
	 * @return The output of the command
	 */
	public static ProcessResult execute(final String... command) {
		return SystemUtils.execute(Arrays.asList(command));
	}

	/**
	 * Checks the host is local host or not
	 *
	 * @param hostName The host to check
	 * @return true if the host is local; otherwise false
	 */
	public static boolean isLocalShare(final String hostName) {
		return CACHE_LOCAL_ADDRESS.computeIfAbsent(hostName, addr -> isLocalShareImpl(addr));
	}

	/**
	 * Checks the share is local or not
	 *
	 * @param folder The share to check
	 * @return true if the host of share is local; otherwise false
	 */
	public static boolean isLocalShare(final SharedFolder folder) {
		return isLocalShare(folder.getHost());
	}

	private static boolean isLocalShareImpl(final String hostName) {
		try {
			InetAddress address = InetAddress.getByName(hostName);
			// Local means the wildcard address, loopback, or an address bound to a local
			// interface. An unresolvable host counts as remote.
			return address.isAnyLocalAddress() || address.isLoopbackAddress() || Objects.nonNull(NetworkInterface.getByInetAddress(address));
		} catch (UnknownHostException | SocketException e) {
			return false;
		}
	}

	/**
	 * Checks the host is remote host or not
	 *
	 * @param hostName The host to check
	 * @return true if the host is remote; otherwise false
	 */
	@SuppressWarnings("unused")
	public static boolean isRemoteShare(final String hostName) {
		return !isLocalShare(hostName);
	}

	/**
	 * Checks the share is remote or not.
	 *
	 * @param folder The share to check
	 * @return true if the host of share is remote; otherwise false
	 */
	@SuppressWarnings({"unused"})
	public static boolean isRemoteShare(final SharedFolder folder) {
		return !isLocalShare(folder);
	}

	/**
	 * Converts the value into the IP address
	 *
	 * @param value The value to convert into IP address
	 * @return The IP address
	 * @throws IOException In case of any errors
	 */
	public static String convertToIpAddress(final String value) throws IOException {
		try {
			return value.matches("\\d+[.]\\d+[.]\\d+[.]\\d+") ? value : InetAddress.getByName(value).getHostAddress();
		} catch (UnknownHostException e) {
			throw new IOException("Can not resolve host " + value, e);
		}
	}

	/**
	 * Class for reading the executed command line command
	 */
	private static final class StreamGobbler extends Thread {
		private final InputStream is;
		private final List<String> data;

		StreamGobbler(InputStream is) {
			this.is = Objects.requireNonNull(is);
			this.data = new ArrayList<>();
		}

		public List<String> getData() {
			// Returns a copy, so callers never see the list the thread is filling.
			return new ArrayList<>(this.data);
		}

		@Override
		public void run() {
			try (BufferedReader br = new BufferedReader(new InputStreamReader(this.is))) {
				readLines(br);
			} catch (IOException ex) {
				// reading stops silently on stream errors
			}
		}

		private void readLines(final BufferedReader br) throws IOException {
			String line;
			for (; ; ) {
				line = br.readLine();
				if (line == null) {
					return;
				}
				// Blank lines are dropped, so the output holds only non-blank lines.
				if (line.trim().isEmpty()) {
					continue;
				}
				this.data.add(line);
			}
		}

	}

}
