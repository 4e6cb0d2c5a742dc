package com.sap.businessone.installer.utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Class for the common static methods for OS Windows
 */
public final class WindowsSystemUtils {
	/**
	 * Picks the path from net share output, e.g. "Path   C:\Data" gives "C:\Data". The first
	 * matching line wins.
	 */
	private static final Pattern REGEX_PATH = Pattern.compile("Path\\s+(.*)");

	private WindowsSystemUtils() {
	}

	/**
	 * Executes the command line script
	 *
	 * @param command The command line script
	 * @return The output of the command
	 */
	public static ProcessResult execute(final String command) {
		return SystemUtils.execute("cmd", "/c", command);
	}

	/**
	 * Tries to search the path for shared folder
	 *
	 * @param shareName The name for the shared folder
	 * @return The path to the shared folder
	 * @throws IOException If there are any errors
	 */
	public static String findLocalShare(final String shareName) throws IOException {
		if (shareName == null) {
			throw new IOException("Share is not defined ");
		}
		ProcessResult result = SystemUtils.execute("net", "share", shareName);
		// Exit code 2 is reported as access denied; any other nonzero code as share not found.
		switch (result.getCode()) {
			case 0:
				return result.getOutput().stream()
						.map(REGEX_PATH::matcher)
						.filter(Matcher::find)
						.map(matcher -> matcher.group(1).trim())
						.findFirst()
						.orElseThrow(() -> new IOException("Can not find the share in command output " + result.getOutput()));
			case 2:
				throw new IOException("Can not access shares; access is denied");
			default:
				throw new IOException("Can not find share " + shareName);
		}
	}

	/**
	 * Gets the user name
	 *
	 * @return The user name
	 */
	public static String getUserName() {
		String computername = getHostname();
		String name = System.getProperty("user.name", "");
		// A user name containing the host name is replaced by "SYSTEM". If the host name cannot be
		// found it is "", which every name contains, so the result is always "SYSTEM".
		return name.contains(computername) ? "SYSTEM" : name;
	}

	/**
	 * Gets the host name
	 *
	 * @return The host name
	 */
	public static String getHostname() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return "";
		}
	}

	/**
	 * Checks the user has required permissions on the path
	 *
	 * @param user The user to check permissions
	 * @param path The path where to check permissions for the user
	 * @return true if the user has required permissions on the path; otherwise false
	 */
	public static boolean checkUserPermissions(final String user, final String path) {
		// The user needs a full control entry on the path and no deny entry.
		ProcessResult result = SystemUtils.execute("icacls", path);
		if (!result.hasCode(0)) {
			return false;
		}
		Pattern entry = Pattern.compile("(?:^|[\\s\\\\])" + Pattern.quote(user) + ":(\\S*)", Pattern.CASE_INSENSITIVE);
		List<String> rights = result.getOutput().stream()
				.map(entry::matcher)
				.filter(Matcher::find)
				.map(matcher -> matcher.group(1))
				.collect(Collectors.toList());
		return rights.stream().noneMatch(right -> right.contains("(DENY)"))
				&& rights.stream().anyMatch(right -> right.contains("(F)"));
	}

	/**
	 * Grants the user the required permissions on the path
	 *
	 * @param user The user to grant permissions
	 * @param path The path where to grant permissions for the user
	 * @return true if the user has granted required permissions on the path; otherwise false
	 */
	public static boolean grantUserPermissions(final String user, final String path) {
		// (OI)(CI)F grants full control inherited by files and subfolders, and /T applies it to
		// the existing tree.
		ProcessResult result = SystemUtils.execute("icacls", path, "/grant", user + ":(OI)(CI)F", "/T");
		return result.hasCode(0);
	}

	/**
	 * Mounts shared folder
	 *
	 * @param share  The shared folder from another host
	 * @param folder The shared folder
	 * @return true if the action has succeeded; otherwise false
	 */
	public static boolean mount(final String share, final SharedFolder folder) {
		List<List<String>> commands = new ArrayList<>();
		// Without a user name, guest is tried first. anyMatch stops at the first success, so empty
		// credentials are tried only if guest fails.
		if (folder.getUserName().isEmpty()) {
			commands.add(Arrays.asList("net", "use", share, "/user:guest"));
			commands.add(Arrays.asList("net", "use", share, "/user:''", "''"));
		} else {
			// The domain is "local" when the user was given without one.
			String user = folder.getUserDomain() + "\\" + folder.getUserName();
			String password = folder.getPassword();
			commands.add(Arrays.asList("net", "use", share, "/user:" + user, password));
		}
		return commands.stream().map(SystemUtils::execute).anyMatch(result -> result.hasCode(0));
	}

	/**
	 * Umounts shared folder
	 *
	 * @param share The shared folder from another host
	 * @return true if the action has succeeded; otherwise false
	 */
	@SuppressWarnings("SpellCheckingInspection")
	public static boolean umount(final String share) {
		// /yes answers any prompt so the command does not wait for input.
		ProcessResult result = SystemUtils.execute("net", "use", share, "/delete", "/yes");
		return result.hasCode(0);
	}

}
