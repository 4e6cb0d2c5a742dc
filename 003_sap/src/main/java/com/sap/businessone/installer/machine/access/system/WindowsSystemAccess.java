/*
 * Implements system access for Windows by running shell commands (hostname, ipconfig, ping,
 * netstat, net, cmd and PowerShell) through the injected ShellAccess and parsing their text
 * output. Most shell-backed queries check for exit code 0 and fall back to an empty string, empty
 * list, empty Optional or false instead of throwing. User creation and deletion throw
 * IllegalStateException on failure. ping and getTTL both go through pingImpl. The temp directory
 * is memoized in a per-instance cache. Installed-state checks read the wizard's feature
 * configuration held by the Machine rather than the shell.
 */
package com.sap.businessone.installer.machine.access.system;

import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.components.component.MsiFeature;
import com.sap.businessone.installer.machine.Machine;
import com.sap.businessone.installer.machine.access.shell.ReturnValue;
import com.sap.businessone.installer.machine.access.shell.ShellAccess;
import com.sap.businessone.installer.machine.access.shell.ShellCommand;
import com.sap.businessone.installer.utils.Cache;
import com.sap.businessone.installer.utils.SharedFolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class WindowsSystemAccess extends AbstractSystemAccess {
	private static final Pattern REGEX_IP_OUTPUT = Pattern.compile("\\s*IPv4 Address[ .:]*(\\d+\\.\\d+\\.\\d+\\.\\d+).*");
	private static final Pattern REGEX_PING_OUTPUT = Pattern.compile(".* (\\d+\\.\\d+\\.\\d+\\.\\d+):.*");
	/**
	 * Accepts only drive-letter paths like "d:\data", with the named group drive holding the
	 * single letter; UNC and relative paths do not match.
	 */
	private static final Pattern REGEX_ABSOLUTE_PATH = Pattern.compile("^(?<drive>[a-zA-Z]):\\\\(.*)");

	/**
	 * Per-instance memo used only for the temp directory, under the key TEMP_DIR.
	 */
	private final Cache<String, String> cache = new Cache<>();
	private final ShellAccess shell;
	private final Machine machine;

	public WindowsSystemAccess(Machine machine, ShellAccess shell) {
		super(SystemAccess.OS.Windows);
		this.machine = machine;
		this.shell = shell;
	}

	/**
	 * Escapes a value for use inside a single-quoted PowerShell string.
	 */
	private static String escapeSingleQuoted(String value) {
		// Doubles each single quote, so O'Neil becomes O''Neil; a null value becomes the text
		// "null" through String.valueOf rather than throwing.
		return String.valueOf(value).replace("'", "''");
	}

	/************************************************* Network *************************************************/

	@Override
	public String getHostName() {
		// Returns the trimmed command output, or an empty string when hostname exits with a
		// non-zero code.
		ReturnValue result = shell.execute("hostname");
		return result.hasCode(0) ? result.getOutput().trim() : "";
	}

	@Override
	public List<String> getIpAddresses() {
		ReturnValue result = shell.execute("powershell", "ipconfig /all | select-string 'IPv4 Address'");
		if (!result.hasCode(0)) {
			return Collections.emptyList();
		}
		// Lines that do not match the pattern are dropped, so a machine with two IPv4 adapters
		// yields two addresses in ipconfig order.
		return result.getOutputLines().stream()
			.map(REGEX_IP_OUTPUT::matcher)
			.filter(Matcher::find)
			.map(matcher -> matcher.group(1))
			.collect(Collectors.toList());
	}

	/**
	 * Sends a single IPv4 echo request. Any output containing one of the listed failure phrases is
	 * turned into a bare ReturnValue with code -1, so callers that test for code 0 treat it as
	 * failed whatever ping's own exit code was.
	 */
	private ReturnValue pingImpl(String address) {
		ShellCommand command = new ShellCommand()
			.setDescription("Ping(%s)", address)
			.addArgument("ping").addArgument("-4")
			.addArgument("-n", "1")
			.addArgument(address);
		ReturnValue result = shell.execute(command);
		// Upper-casing makes the phrase check independent of the letter case ping prints.
		String output = result.getOutput().toUpperCase();
		if (Stream.of("HOST UNREACHABLE", "COULD NOT FIND HOST", "TIMED OUT").anyMatch(output::contains)) {
			return new ReturnValue(-1);
		}
		return result;
	}

	@Override
	public Optional<String> ping(String address) {
		ReturnValue result = pingImpl(address);
		// The hasCode(0) filter empties the stream on failure, so an unreachable host gives
		// Optional.empty(); otherwise the first reply line carrying an address wins.
		return result.getOutputLines().stream()
			.filter(line -> result.hasCode(0))
			.map(REGEX_PING_OUTPUT::matcher)
			.filter(Matcher::find)
			.map(matcher -> matcher.group(1))
			.findFirst();
	}

	@Override
	protected Optional<Integer> getTTL(String address) {
		ReturnValue result = pingImpl(address);
		// Reads the TTL from the first line containing it, e.g. "TTL=128" gives 128. Failure is
		// handled the same way as in ping, and a new Pattern is compiled on each call.
		return result.getOutputLines().stream()
			.filter(line -> result.hasCode(0))
			.map(Pattern.compile("TTL=(\\d+)")::matcher)
			.filter(Matcher::find)
			.map(matcher -> matcher.group(1))
			.map(Integer::parseInt)
			.findFirst();
	}

	@Override
	public boolean isAddressReachable(String address, String port) {
		// Only a port made of digits, optionally padded with whitespace, is accepted. Null or
		// anything else returns false without running a command, which keeps the unquoted port in
		// the script below numeric.
		if (port == null || !port.matches("\\s*\\d+\\s*")) {
			return false;
		}
		// The address is embedded in a single-quoted PowerShell literal after escaping;
		// reachability is read solely from the exit code of the Connect attempt.
		ReturnValue result = shell.execute("powershell", "$CLIENT = (New-Object System.Net.Sockets.TcpClient); $CLIENT.Connect('" + escapeSingleQuoted(address) + "', " + port.trim() + ")");
		return result.hasCode(0);
	}

	/************************************************* Ports & Services *************************************************/

	@Override
	public boolean isPortAvailable(String port) {
		// The Java filter requires ":port " with a trailing space, so port 80 does not match :8080
		// or :800. The port counts as available when no matching line says LISTENING, which also
		// holds when the output is empty.
		ReturnValue result = shell.execute("powershell", "netstat -aon | select-string ':" + escapeSingleQuoted(port) + "'");
		return result.getOutputLines().stream()
			.filter(line -> line.contains(":" + port + " "))
			.noneMatch(line -> line.contains("LISTENING"));
	}

	@Override
	public boolean isInstalled(String pckgName) {
		// Names that FeatureKey cannot parse are reported as not installed.
		Optional<FeatureKey> key = FeatureKey.parse(pckgName);
		if (!key.isPresent()) {
			return false;
		}
		Optional<Feature> feature = machine.getWizard().configuration().features().find(key.get());
		// A feature missing from the wizard configuration yields false; a found feature is cast to
		// MsiFeature and asked for its current installed state.
		return feature.map(MsiFeature.class::cast).map(MsiFeature::isCurrentlyInstalled).orElse(false);
	}

	@Override
	public String readRegistryString(String platform, String path, String key) {
		// setup-console.exe is run from the directory named by the shell's INSTALL_SCRIPT_TEMP_DIR
		// environment value.
		ShellCommand command = new ShellCommand()
			.setDescription("ReadRegistry[String] -path %s -key %s", path, key)
			.addArgument(shell.getEnv("INSTALL_SCRIPT_TEMP_DIR") + "\\setup-console.exe")
			.addArgument("-read-registry-string")
			.addArgument("-platform", platform)
			.addArgument("-path", path)
			.addArgument("-key", key);
		ReturnValue result = shell.execute(command);
		// A non-zero exit gives an empty string; otherwise the trimmed output is the value.
		return result.hasCode(0) ? result.getOutput().trim() : "";
	}

	/************************************************* File & Folders *************************************************/

	@Override
	public String getTempDir() {
		// An empty value cached by an earlier failed read is evicted first, so the next call runs
		// the shell again; a non-empty value is reused for the lifetime of this instance.
		cache.removeIf("TEMP_DIR", dir -> dir == null || dir.isEmpty());
		return cache.getOrUpdate("TEMP_DIR", () -> readTempDir(shell));
	}

	private static String readTempDir(ShellAccess shell) {
		// Lets cmd expand %TEMP%. The first trimmed output line that starts with a drive letter,
		// colon and backslash is taken, and an empty string is returned if none does or the
		// command failed.
		ShellCommand command = new ShellCommand().addArgument("cmd", "/C").addArgument("echo %TEMP%");
		ReturnValue result = shell.execute(command);
		return result.getOutputLines().stream()
			.filter(line -> result.hasCode(0))
			.map(String::trim)
			.filter(line -> line.matches("^[a-zA-Z]:\\\\.*"))
			.findFirst()
			.orElse("");
	}

	/**
	 * 1. try anonymous login
	 * 2. try login /user:'' ''
	 * 3. try login /user:username password
	 */
	@Override
	public boolean mount(SharedFolder share, String mountPoint) {
		List<ShellCommand> commands = new ArrayList<>();
		// With no user name, a guest login is tried first, then an explicit empty user and
		// password.
		if (share.getUserName().isEmpty()) { // anonymous login
			commands.add(ShellCommand.create("net", "use", mountPoint, "/user:guest"));
			commands.add(ShellCommand.create("net", "use", mountPoint, "/user:''", "''"));
		}
		else {
			// Builds the account as domain, backslash, name, e.g. domain CORP and user bob give
			// /user:CORP\bob; an empty domain leaves a leading backslash.
			final String user = share.getUserDomain() + "\\" + share.getUserName();
			final String password = share.getPassword();
			ShellCommand command = new ShellCommand()
				.addArgument("net").addArgument("use", mountPoint)
				.addArgument("/user:" + user, true)
				.addArgument(password, true);
			commands.add(command);
		}
		// anyMatch is lazy, so the commands run in order only until the first exits with code 0,
		// and any later attempts are skipped.
		return commands.stream().map(shell::execute).anyMatch(result -> result.hasCode(0));
	}

	/************************************************* Users *************************************************/

	@Override
	public void createUser(String name, String password) {
		ShellCommand command = new ShellCommand()
			.addArgument("net")
			.addArgument("user", name, true).addArgument(password, true)
			.addArgument("/add");
		// Creation must succeed, or an IllegalStateException stops the method before any group
		// change.
		ReturnValue resultCreate = shell.execute(command);
		resultCreate.hasCodeOrElseThrow(0, () -> new IllegalStateException("Failed to create user [" + name + "]"));

		// The result of leaving the Users group is ignored, so the method goes on even if the user
		// was not a member.
		removeUserFromGroup(name, "Users");

		// Administrators membership must succeed; otherwise the method throws, with the user
		// already created.
		addUserToGroup(name, "Administrators").hasCodeOrElseThrow(0, () -> new IllegalStateException("Failed to add user [" + name + "] to group [Administrators]"));
	}

	/**
	 * Returns the raw result so each caller decides whether a failure matters.
	 */
	private ReturnValue addUserToGroup(String userName, String groupName) {
		ShellCommand command = new ShellCommand()
			.addArgument("net")
			.addArgument("localgroup", groupName)
			.addArgument(userName)
			.addArgument("/add");
		return shell.execute(command);
	}

	private ReturnValue removeUserFromGroup(String userName, String groupName) {
		ShellCommand command = new ShellCommand()
			.addArgument("net")
			.addArgument("localgroup", groupName)
			.addArgument(userName)
			.addArgument("/delete");
		return shell.execute(command);
	}

	@Override
	public void deleteUser(String name) {
		ShellCommand command = new ShellCommand()
			.addArgument("net")
			.addArgument("user", name, true)
			.addArgument("/delete");
		ReturnValue result = shell.execute(command);
		// Exit codes 0 and 2 both return normally; any other code throws IllegalStateException.
		switch (result.getCode()) {
			case 0: // deleted
			case 2:
				return;
			default:
				throw new IllegalStateException("Failed to delete user [" + name + "]");
		}
	}

	/************************************************* OS Resources *************************************************/

	@Override
	public long getTotalMemory() {
		return Long.MAX_VALUE;
	}

	@Override
	public long getFreeMemory() {
		return Long.MAX_VALUE;
	}

	@Override
	public String getDeviceId(String absolutePath) {
		Matcher matcher = REGEX_ABSOLUTE_PATH.matcher(absolutePath);
		if (!matcher.matches()) {
			throw new IllegalArgumentException("Invalid path format: " + absolutePath);
		}
		// Upper-cases the drive letter, so c:\temp and C:\temp both give "C:".
		return matcher.group("drive").toUpperCase() + ":";
	}

	@Override
	public Map<String, Long> getFreeDiskSpace() {
		// PowerShell prints one line per logical disk as DeviceID#FreeSpace, e.g.
		// "C:#53687091200".
		ShellCommand command = new ShellCommand()
			.addArgument("powershell").addArgument("-Command").addArgument("Get-WmiObject Win32_LogicalDisk | Foreach-Object { '{0}#{1}' -f $_.DeviceID, $_.FreeSpace }");
		ReturnValue result = shell.execute(command);

		Function<Matcher, String> extractDrive = matcher -> matcher.group(1).toUpperCase();
		Function<Matcher, Long> extractSize = matcher -> Long.parseLong(matcher.group(2));
		BinaryOperator<Long> merge = (v1, v2) -> v1;

		// matches requires the whole line to fit, so a disk printed without a free-space value, as
		// "D:#", is skipped. If a drive appears twice, merge keeps the first value, and a failed
		// command yields an empty map.
		return result.getOutputLines().stream()
			.filter(line -> result.hasCode(0))
			.map(Pattern.compile("(.:)#(\\d+)")::matcher)
			.filter(Matcher::matches)
			.collect(Collectors.toMap(extractDrive, extractSize, merge));
	}

}
