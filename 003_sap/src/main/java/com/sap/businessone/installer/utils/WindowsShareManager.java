/*
 * Carries out the Windows steps that ShareManager.mount and umount dispatch to. A local share is
 * resolved to its directory with "net share", and the current user gets full control through
 * icacls only when it is missing. A remote share first has its alias entries in the hosts file
 * replaced by one line that maps the alias to the host's IP. Then "net use" is tried on the alias
 * path and after that on the plain host path. Unmounting a remote share deletes the first of those
 * connections that succeeds, and unmounting a local share does nothing.
 */
package com.sap.businessone.installer.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The class for mounting/umounting shares on Windows OS
 */
public final class WindowsShareManager extends ShareManager {
	private static final String FILE_HOSTS = "C:\\Windows\\System32\\drivers\\etc\\hosts";

	/**
	 * Constructor for Windows
	 *
	 * @param folder The shared folder
	 */
	public WindowsShareManager(final SharedFolder folder) {
		super(folder);
	}

	/**
	 * Copies the manager&lsquo;s attributes into another manager
	 *
	 * @param other The other manager used to set the attributes
	 */
	public WindowsShareManager(final ShareManager other) {
		super(other);
	}

	@Override
	public ShareManager copy() {
		// Builds the copy through the ShareManager copy constructor, so the folder is copied and
		// the access path kept; it keeps the same class, which ShareManager.equals requires.
		return new WindowsShareManager(this);
	}

	@Override
	protected String mountLocalShare() throws IOException {
		String accessPath = WindowsSystemUtils.findLocalShare(getShare().getShareName());
		String actualUser = WindowsSystemUtils.getUserName();
		if (WindowsSystemUtils.checkUserPermissions(actualUser, accessPath)) {
			return accessPath;
		}
		// Reached only when the user has no (F) entry or has a DENY entry on the directory.
		if (!WindowsSystemUtils.grantUserPermissions(actualUser, accessPath)) {
			throw new IOException("Unable to update rights for directory " + accessPath);
		}
		return accessPath;
	}

	@Override
	protected String mountRemoteShare() throws IOException {
		String shareName = getShare().getShareName();
		String hostname = getShare().getHost();
		String hostnameAlias = getShare().getHostAlias();
		// Every hosts line naming the alias is removed before one new entry is appended.
		// Only whole host names are matched, so lines for other names are kept.
		if (!cleanHostsFile(hostnameAlias)) {
			throw new IOException("Unable to clean host file for entry " + hostnameAlias);
		}
		if (!updateHostsFile(hostnameAlias, hostname)) {
			throw new IOException("Can not update host file with entry for " + hostnameAlias);
		}
		// Example: host "srv", share "B1", alias "b1" tries "\\b1\B1" first, then "\\srv\B1"; for
		// B1_SHR the alias is the host itself, so both paths are equal.
		List<String> accessPaths = Arrays.asList("\\\\" + hostnameAlias + "\\" + shareName, "\\\\" + hostname + "\\" + shareName);
		for (String path : accessPaths) {
			if (WindowsSystemUtils.mount(path, getShare())) {
				return path;
			}
		}
		throw new IOException("Can not mount the share " + accessPaths);
	}

	private boolean cleanHostsFile(final String hostnameAlias) throws IOException {
		Path hosts = Paths.get(FILE_HOSTS);
		try {
			List<String> lines = Files.readAllLines(hosts, StandardCharsets.ISO_8859_1).stream()
					.filter(line -> !namesHost(line, hostnameAlias))
					.collect(Collectors.toList());
			// Rewrites the whole file without the removed lines; ISO-8859-1 maps every byte, so
			// reading never fails on decoding.
			Files.write(hosts, lines, StandardCharsets.ISO_8859_1);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static boolean namesHost(final String line, final String hostnameAlias) {
		int hash = line.indexOf('#');
		String entry = hash >= 0 ? line.substring(0, hash) : line;
		return Arrays.stream(entry.trim().split("\\s+")).skip(1).anyMatch(hostnameAlias::equals);
	}

	private boolean updateHostsFile(final String hostnameAlias, final String hostname) throws IOException {
		// An unresolvable host throws here rather than returning false, so the IOException
		// propagates out of mountRemoteShare.
		String ipAddr = SystemUtils.convertToIpAddress(hostname);
		try {
			Files.write(Paths.get(FILE_HOSTS), Collections.singletonList(ipAddr + " " + hostnameAlias),
					StandardCharsets.ISO_8859_1, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * ShareManager.umount still clears the access path after this call.
	 */
	@Override
	protected void umountLocalShare() {

	}

	@Override
	protected void umountRemoteShare() {
		String shareName = getShare().getShareName();
		String hostname = getShare().getHost();
		String hostnameAlias = getShare().getHostAlias();
		List<String> accessPaths = Arrays.asList("\\\\" + hostnameAlias + "\\" + shareName, "\\\\" + hostname + "\\" + shareName);
		for (String path : accessPaths) {
			// Failures are ignored and nothing is thrown, so the access path is cleared even when
			// neither path could be deleted.
			if (WindowsSystemUtils.umount(path)) {
				break;
			}
		}
	}

}
