package com.sap.businessone.installer.utils;

import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The holder for shared folder
 */
@SuppressWarnings("WeakerAccess")
public final class SharedFolder {
	/**
	 * The domain is up to 62 letters, digits, '-' or '.', followed by one or more slashes or
	 * backslashes, then the name. For example, "CORP\admin" gives domain "CORP" and name "admin".
	 * "\admin" gives an empty domain.
	 */
	private static final Pattern DOMAIN_USER_PATTERN = Pattern.compile("(?<domain>^[a-zA-Z\\d\\-\\.]{0,62})[\\\\/]+(?<name>.+)");
	/**
	 * Order matters. The first pattern takes the doubled-backslash form "\\\\host\\share". The
	 * second would also find a match in that form, with an empty host and share.
	 */
	private static final Pattern[] SHARED_FOLDER_PATTERNS = {
			Pattern.compile("\\\\{4}(?<host>[^\\\\]*)\\\\{2}(?<share>[^\\\\]*)\\\\*(?<subfolders>.*)"),
			Pattern.compile("\\\\{2}(?<host>[^\\\\]*)\\\\{1}(?<share>[^\\\\]*)\\\\*(?<subfolders>.*)")
	};
	private final RepositoryManager.ShareType shareType;
	private String path;
	private String pathHost;
	private String pathShare;
	private String pathSubfolders;
	private String userName;
	private String userDomain;
	private String password;

	private static Optional<Matcher> parsePath(final String value) {
		// Uses find, not matches, so any text before the leading backslashes is skipped.
		return Stream.of(SHARED_FOLDER_PATTERNS).map(pattern -> pattern.matcher(value)).filter(Matcher::find).findFirst();
	}

	/**
	 * Creates the instance of shared folder
	 *
	 * @param shareType The type of the shared folder
	 */
	public SharedFolder(final RepositoryManager.ShareType shareType) {
		this.shareType = Objects.requireNonNull(shareType, "No type was provided");
	}

	/**
	 * Creates the instance of shared folder
	 *
	 * @param shareType The type of the shared folder
	 * @param path      The path to shared folder
	 * @param user      The user name with access to the shared folder
	 * @param pass      The password to access the shared folder
	 */
	public SharedFolder(final RepositoryManager.ShareType shareType, final String path, final String user, final String pass) {
		this(shareType);
		setPath(path);
		setUser(user);
		setPassword(pass);
	}

	/**
	 * Copies the share from other share
	 *
	 * @param in The another shared folder
	 */
	public SharedFolder(final SharedFolder in) {
		// Copies fields directly, so the path is not parsed again.
		this(in.shareType);
		this.path = in.path;
		this.pathHost = in.pathHost;
		this.pathShare = in.pathShare;
		this.pathSubfolders = in.pathSubfolders;
		this.userName = in.userName;
		this.userDomain = in.userDomain;
		this.password = in.password;
	}

	/**
	 * Gets the full path to the shared folder
	 *
	 * @return The full path
	 */
	@SuppressWarnings("unused")
	public String getPath() {
		return this.path;
	}

	/**
	 * Gets the full path to shared folder with subpath
	 *
	 * @return The full path
	 */
	public String getFullPath() {
		// For example, path "\\srv\share" with subfolders "a\b" gives "\\srv\share\a\b".
		return getSubfolders().isEmpty() ? getPath() : (getPath() + "\\" + getSubfolders());
	}

	private void setPath(final String path) {
		// An empty path leaves host, share and subfolders null, and mount then reports the share
		// as not defined.
		if (path.isEmpty()) {
			return;
		}
		Matcher matcher = parsePath(path).orElseThrow(() -> new IllegalArgumentException("Wrong format of share name: " + path));
		this.pathHost = matcher.group("host");
		this.pathShare = matcher.group("share");
		// Splits on either slash kind, drops empty segments and rejoins with backslashes, e.g.
		// "/a//b\" gives "a\b".
		this.pathSubfolders = Stream.of(matcher.group("subfolders").split("[\\\\/]")).filter(e -> !e.isEmpty()).collect(Collectors.joining("\\"));
		// Rebuilt in single-backslash form whichever input form matched.
		this.path = "\\\\" + pathHost + "\\" + pathShare;
	}

	/**
	 * Gets the host for the shared folder
	 *
	 * @return The host name
	 */
	@SuppressWarnings("unused")
	public String getHost() {
		return this.pathHost;
	}

	/**
	 * Gets the CNAME`d host
	 *
	 * @return The CNAME`d host
	 */
	public String getHostAlias() {
		// Only B1_SHR uses its real host; every other type uses the alias from its type.
		switch (shareType) {
			case B1_SHR:
				return getHost();
			default:
				return shareType.getAlias();
		}
	}

	/**
	 * Gets the share name
	 *
	 * @return The share name
	 */
	@SuppressWarnings("unused")
	public String getShareName() {
		return this.pathShare;
	}

	/**
	 * Gets the subfolder for the shared folder.<br/> The shared folder may include path
	 * to the shared folder.
	 *
	 * @return The subfolder
	 */
	public String getSubfolders() {
		return this.pathSubfolders;
	}

	private void setUser(final String value) {
		Matcher matcher = DOMAIN_USER_PATTERN.matcher(value);
		// The whole value must match. A value without a separator gets domain "local".
		if (matcher.matches()) {
			this.userDomain = matcher.group("domain");
			this.userName = matcher.group("name");
		} else {
			this.userDomain = "local";
			this.userName = value;
		}
	}

	/**
	 * Gets the user name
	 *
	 * @return The user name
	 */
	public String getUserName() {
		return this.userName;
	}

	/**
	 * Gets the user domain
	 *
	 * @return The domain name
	 */
	@SuppressWarnings("WeakerAccess")
	public String getUserDomain() {
		return this.userDomain;
	}

	/**
	 * Gets the password for the user name
	 *
	 * @return The password
	 */
	@SuppressWarnings("unused")
	public String getPassword() {
		return this.password;
	}

	private void setPassword(final String pass) {
		this.password = pass;
	}

	/**
	 * Gets the type of shared folder
	 *
	 * @return The type of shared folder
	 */
	@SuppressWarnings("WeakerAccess")
	public RepositoryManager.ShareType getType() {
		return this.shareType;
	}

	/**
	 * Checks the shared folder has specific type
	 *
	 * @param type The type to check
	 * @return true if the current type is the same with expected; otherwise false
	 */
	@SuppressWarnings("WeakerAccess")
	public boolean hasType(final RepositoryManager.ShareType type) {
		return this.shareType.equals(type);
	}

	@Override
	public String toString() {
		return String.format("SharedFolder [%s](%s, %s, %s)", this.shareType, this.path, this.userName, "******");
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof SharedFolder)) {
			return false;
		}
		SharedFolder candidate = (SharedFolder) obj;
		// Path, subfolders and domain are not compared, so folders that differ only in subfolders
		// are equal. hashCode uses the same fields.
		return Objects.equals(this.shareType, candidate.shareType) &&
				Objects.equals(this.pathHost, candidate.pathHost) &&
				Objects.equals(this.pathShare, candidate.pathShare) &&
				Objects.equals(this.userName, candidate.userName) &&
				Objects.equals(this.password, candidate.password);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.shareType, this.pathHost, this.pathShare, this.userName, this.password);
	}

}
