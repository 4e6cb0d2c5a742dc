/*
 * Implements SystemAccess for Linux by running standard commands through ShellAccess and parsing
 * their text with the patterns below. These commands include hostname, ip, ping, netstat, rpm,
 * mount, useradd and df, plus a read of /proc/meminfo. Most queries turn a non-zero exit into an
 * empty or neutral result; only createUser and deleteUser throw. The memory figures are kept in a
 * cache that getTotalMemory and getFreeMemory share.
 */
package com.sap.businessone.installer.machine.access.system;

import com.sap.businessone.installer.machine.access.shell.ReturnValue;
import com.sap.businessone.installer.machine.access.shell.ShellAccess;
import com.sap.businessone.installer.machine.access.shell.ShellCommand;
import com.sap.businessone.installer.utils.Cache;
import com.sap.businessone.installer.utils.Properties;
import com.sap.businessone.installer.utils.RpmUtils;
import com.sap.businessone.installer.utils.SharedFolder;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class LinuxSystemAccess extends AbstractSystemAccess {
    private static final Pattern REGEX_IP_OUTPUT = Pattern.compile("\\s*inet (\\d+\\.\\d+\\.\\d+\\.\\d+)/\\d+");
    private static final Pattern REGEX_PING = Pattern.compile("PING .* [(](\\d+[.]\\d+[.]\\d+[.]\\d+)[)] .*");
    /**
     * Matches /proc/meminfo lines such as "MemTotal: 16318452 kB", giving the key MemTotal and the
     * value 16318452.
     */
    private static final Pattern REGEX_MEMINFO_ENTRY = Pattern.compile("(?<key>[\\S]+):\\s+(?<value>\\d+) kB");
    /**
     * Matches a df data row, e.g. "/dev/sda1 1000 400 600 40% /". The header row has no numbers
     * and is skipped.
     */
    private static final Pattern REGEX_DF_ENTRY = Pattern.compile("(?<filesystem>\\S+)\\s+(?<blocks>\\d+)\\s+(?<used>\\d+)\\s+(?<available>\\d+)\\s+.*");
    private static final String TEMP_DIR = "/tmp";

    private final ShellAccess shell;
    /**
     * Holds the raw meminfo result under the single key "meminfo", so memory queries made close
     * together read the same figures.
     */
    private final Cache<String, ReturnValue> cacheMemoryStatistics = new Cache<>(10 * 1000L);

    public LinuxSystemAccess(ShellAccess shell)
    {
        super(OS.Linux);
        this.shell = Objects.requireNonNull(shell);
    }

    @Override
    public String getHostName() {
        ReturnValue result = shell.execute("hostname");
        return result.hasCode(0) ? result.getOutput().trim() : "";
    }

    @Override
    public List<String> getIpAddresses() {

        // Global scope leaves out loopback addresses. A failing ip call gives an empty list, and
        // getIpAddress then returns "".
        ReturnValue result = shell.execute("/bin/bash", "-c", "ip -family inet address show scope global");
        if (!result.hasCode(0)) return Collections.emptyList();

        return result.getOutputLines().stream()
                .map(REGEX_IP_OUTPUT::matcher)
                .filter(Matcher::find)
                .map(m -> m.group(1))
                .collect(Collectors.toList());
    }

    private ReturnValue pingImpl(String address) {
        ShellCommand command = new ShellCommand()
                .setDescription("Ping(%s)", address)
                .addArgument("ping")
                .addArgument("-c", "1")
                .addArgument(address);

        return shell.execute(command);
    }

    @Override
    public Optional<String> ping(String address) {
        // Sends one echo request. The address is taken only from a successful run, so a host that
        // does not answer gives an empty result even if its name resolved.
        ReturnValue result = pingImpl(address);

        return result.getOutputLines().stream()
                .filter(str -> result.hasCode(0))
                .map(REGEX_PING::matcher)
                .filter(Matcher::find)
                .map(matcher -> matcher.group(1))
                .findFirst();
    }

    @Override
    protected Optional<Integer> getTTL(String address) {
        // Runs a ping of its own, separate from ping(), and takes the first "ttl=N" value, e.g.
        // ttl=64 gives 64.
        ReturnValue result = pingImpl(address);

        return result.getOutputLines().stream()
                .filter(str -> result.hasCode(0))
                .map(Pattern.compile("ttl=(\\d+)")::matcher)
                .filter(Matcher::find)
                .map(matcher -> matcher.group(1))
                .map(Integer::parseInt)
                .findFirst();
    }

    @Override
    public boolean isAddressReachable(String address, String port) {

        // Exit 0 is taken as reachable. The whole /dev/tcp path is single-quoted, so the address
        // and port stay one word.
        ReturnValue result = shell.execute("/bin/sh", "-c", "exec 3> " + quoteForShell("/dev/tcp/" + address + "/" + port));
        return result.hasCode(0);
    }

    @Override
    public boolean isPortAvailable(String port) {
        // grep exits 0 when a listening socket shows ":<port>" followed by whitespace, which means
        // the port is taken. For example, port 80 matches ":80 " but not ":8080 ".
        ReturnValue result = shell.execute("/bin/sh", "-c", "/bin/netstat -aon | grep LISTEN | grep " + quoteForShell(":" + port + "[[:space:]]"));
        return !result.hasCode(0);
    }

    @Override
    public boolean isInstalled(String pckgName) {
        ReturnValue result = RpmUtils.info(shell, pckgName);
        return result.hasCode(0);
    }

    @Override
    public String readRegistryString(String platform, String path, String key) {
        // Every registry lookup yields an empty string on Linux.
        return "";
    }

    @Override
    public String getTempDir() {
        return TEMP_DIR;
    }

    @Override
    public boolean mount(SharedFolder share, String mountPoint) {

        // E.g. host fs01 and share data give //fs01/data.
        String sharePath = "//" + share.getHost() + "/" + share.getShareName();

        Properties options = new Properties()
                .set("username", share.getUserName())
                .set("domain", share.getUserDomain().replaceAll("^local$", "localhost"))
                .set("password", share.getPassword());

        // Without a user name the mount falls back to guest with an empty password.
        if (options.isNullOrEmpty("username"))
            options.set("username", "guest").set("password", "");

        // Options become one comma-separated list of key=value pairs, such as
        // username=guest,password=, in the order that Properties keeps.
        String strOptions = options.joinToString((k, v) -> String.format("%s=%s", k, v), ",");

        ShellCommand command = new ShellCommand()
                .addArgument("mount")
                .addArgument("--types", "cifs")
                .addArgument("--options", strOptions, true)
                .addArgument(sharePath)
                .addArgument(mountPoint);

        ReturnValue result = shell.execute(command);
        return result.hasCode(0);
    }

    @Override
    public void createUser(String name, String password) {

        // Creates a system account with uid 0, group root, home /tmp and bash as its shell.
        // --non-unique is what lets it share the existing uid 0.
        ShellCommand command = new ShellCommand()
                .addArgument("/usr/sbin/useradd", name)
                .addArgument("--system")
                .addArgument("--non-unique")
                .addArgument("--uid", "0")
                .addArgument("--gid", "root")
                .addArgument("-d", "/tmp")
                .addArgument("--shell", "/bin/bash");

        ReturnValue resultCreate = shell.execute(command);

        // A failure here throws before the password step. If the password step fails, the account
        // created above remains.
        resultCreate.hasCodeOrElseThrow(0, () -> new IllegalStateException("Failed to create user [" + name + "]"));

        ReturnValue resultSetPassword = setUserPassword(name, password);

        resultSetPassword.hasCodeOrElseThrow(0, () -> new IllegalStateException("Failed to set password for user [" + name + "]"));
    }

    private ReturnValue setUserPassword(String name, String password) {

        // Pipes name:password to chpasswd. The quoting keeps characters such as $ or spaces
        // literal.
        ShellCommand command = new ShellCommand()
                .addArgument("/bin/bash")
                .addArgument("-c")
                .addArgument("echo " + quoteForShell(name + ":" + password) + " | chpasswd", true);

        return shell.execute(command);
    }

    // Wraps the value in single quotes so the shell passes it on literally
    private static String quoteForShell(String value) {
        // E.g. it's becomes 'it'\''s': the first quoted part closes, an escaped quote follows, and
        // a new quoted part opens.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    @Override
    public void deleteUser(String name) {

        ShellCommand command = new ShellCommand()
                .addArgument("/usr/sbin/userdel")
                .addArgument("--force")
                .addArgument(name);

        ReturnValue result = shell.execute(command);

        // These exit codes are accepted, any other one is a failure
        switch (result.getCode()) {
            case 0: // Success
            case 6:
            case 22:
                return;
            default:
                throw new IllegalStateException("Failed to delete user [" + name + "]");
        }
    }

    private Map<String, Long> getMemoryStatistics() {
        // Selects only the meminfo lines whose text contains Mem or Cached.
        ShellCommand command = new ShellCommand()
                .addArgument("grep")
                .addArgument("--extended-regexp")
                .addArgument("--regexp", "Mem|Cached")
                .addArgument("/proc/meminfo");

        ReturnValue result = cacheMemoryStatistics.getOrUpdate("meminfo", () -> shell.execute(command));

        Function<Matcher, String> extractkey = matcher -> matcher.group("key");
        // The kB values are multiplied by 1024, so 16318452 kB becomes 16710094848 bytes.
        Function<Matcher, Long> extractValue = matcher -> Long.parseLong(matcher.group("value")) * 1024L;

        // Collectors.toMap has no merge function here, so a repeated key would throw
        // IllegalStateException. A failed grep gives an empty map.
        return result.getOutputLines().stream()
                .filter(x -> result.hasCode(0))
                .map(REGEX_MEMINFO_ENTRY::matcher)
                .filter(Matcher::matches)
                .collect(Collectors.toMap(extractkey, extractValue));
    }

    @Override
    public long getTotalMemory() {
        Map<String, Long> statistics = getMemoryStatistics();
        // Returns 0 when meminfo could not be read.
        return statistics.getOrDefault("MemTotal", 0L);
    }

    @Override
    public long getFreeMemory() {
        Map<String, Long> statistics = getMemoryStatistics();

        // Uses MemAvailable when present, otherwise MemFree plus Cached; e.g. 2 GiB plus 1 GiB
        // gives 3 GiB. The map is built on each call, so adding the key does not touch the cache.
        return statistics.computeIfAbsent("MemAvailable",
                key -> statistics.getOrDefault("MemFree", 0L) + statistics.getOrDefault("Cached", 0L));
    }

    @Override
    public String getDeviceId(String absolutePath) {
        // Only absolute paths are accepted; e.g. "opt/x" throws IllegalArgumentException.
        if (!absolutePath.matches("/.*"))
            throw new IllegalArgumentException("Invalid path format: " + absolutePath);

        ShellCommand command = new ShellCommand()
                .addArgument("df")
                .addArgument(absolutePath);

        ReturnValue result = shell.execute(command);

        // When df fails, the parent is tried next: /a/b/c, then /a/b, then /a, then /. If even /
        // fails, the result is empty.
        if (!result.hasCode(0)) {
            int index = absolutePath.lastIndexOf('/');
            String parentPath = index > 0 ? absolutePath.substring(0, index) : "/";
            if (parentPath.equals(absolutePath))
                return "";
            return getDeviceId(parentPath);
        }

        // The first row that matches REGEX_DF_ENTRY gives the filesystem name, e.g. /dev/sda1.
        return result.getOutputLines().stream()
                .filter(line -> result.hasCode(0))
                .map(REGEX_DF_ENTRY::matcher)
                .filter(Matcher::matches)
                .map(matcher -> matcher.group("filesystem"))
                .findFirst()
                .orElse("");
    }

    @Override
    public Map<String,Long> getFreeDiskSpace() {
        ShellCommand command = new ShellCommand()
                .addArgument("df")
                .addArgument("--local")
                .addArgument("--block-size=1");

        ReturnValue result = shell.execute(command);

        Function<Matcher, String> extractDrive = matcher -> matcher.group("filesystem");
        Function<Matcher, Long> extractSize = matcher -> Long.parseLong(matcher.group("available"));

        // Several mounts with the same filesystem name, e.g. tmpfs, share one key, and the
        // smallest free amount is kept.
        BinaryOperator<Long> merge = (v1, v2) -> Math.min(v1, v2);

        return result.getOutputLines().stream()
                .filter(line -> result.hasCode(0))
                .map(REGEX_DF_ENTRY::matcher)
                .filter(Matcher::matches)
                .collect(Collectors.toMap(extractDrive, extractSize, merge));
    }
}
