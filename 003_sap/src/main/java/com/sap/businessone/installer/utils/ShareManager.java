package com.sap.businessone.installer.utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The abstract class for mounting/umounting shares
 */
public abstract class ShareManager {
	private final SharedFolder folder;
	@SuppressWarnings("CanBeFinal")
	private final Map<String, String> properties = new HashMap<>();
	private String accessPath;

	/**
	 * Constructor with mandatory parameters
	 */
	public ShareManager(SharedFolder folder) {
		this.folder = folder;
		this.accessPath = "";
	}

	/**
	 * Copies the folder through its copy constructor and keeps the access path, so a copy of a
	 * mounted manager also reports mounted. The properties cache is not copied, so the copy checks
	 * again whether the share is local.
	 */
	protected ShareManager(ShareManager other) {
		this(new SharedFolder(other.folder));
		this.accessPath = other.accessPath;
	}

	/**
	 * Creates an object based on the current implementation of manager
	 *
	 * @return The copy of ShareManager object
	 */
	public abstract ShareManager copy();

	/**
	 * Gets the shared folder
	 *
	 * @return The shared folder
	 */
	public final SharedFolder getShare() {
		return this.folder;
	}

	/**
	 * Checks the share has been mounted
	 *
	 * @return true if the share has been mounted; otherwise false
	 */
	public final boolean isMounted() {
		return this.accessPath != null && !this.accessPath.isEmpty();
	}

	/**
	 * Gets the access path to the mounted folder
	 *
	 * @return The access path to the mounted folder
	 */
	public final String getAccessPath() {
		// The separator follows the access path: any "/" in it makes all separators "/". For
		// example, "Z:" with subfolders "a\b" gives "Z:\a\b", and "/mnt/x" gives "/mnt/x/a/b".
		if (!this.accessPath.isEmpty() && !this.folder.getSubfolders().isEmpty()) {
			String separator = this.accessPath.contains("/") ? "/" : "\\";
			String path = this.accessPath + "/" + this.folder.getSubfolders();
			return path.replace("\\", separator).replace("/", separator);
		}
		return this.accessPath;
	}

	/**
	 * Sets the access path
	 *
	 * @param accessPath The access path
	 */
	public final void setAccessPath(final String accessPath) {
		// Strips one trailing separator per recursive call, e.g. "Z:\\" becomes "Z:". A lone "/"
		// becomes "", which isMounted treats as not mounted.
		if (accessPath.endsWith("/") || accessPath.endsWith("\\")) {
			setAccessPath(accessPath.substring(0, accessPath.length() - 1));
			return;
		}
		this.accessPath = accessPath;
	}

	private boolean isLocalShare() {
		// Cached per manager as a string, so the host is resolved only on the first call.
		String value = this.properties.computeIfAbsent("is-local-share", key -> String.valueOf(SystemUtils.isLocalShare(this.folder)));
		return Boolean.parseBoolean(value);
	}

	private boolean isRemoteShare() {
		return !isLocalShare();
	}

	/**
	 * Mounts the folder
	 *
	 * @param forced The flag forces mounting as remote share
	 * @throws IOException In case of any errors
	 */
	public final void mount(boolean forced) throws IOException {
		// The share name is null when the folder was created without a path.
		if (this.folder.getShareName() == null) {
			throw new IOException("Share " + this.folder.getType().getDefaultName() + " is not defined");
		}
		// Mounting again is a no-op, and the forced flag is then ignored.
		if (isMounted()) {
			return;
		}
		this.accessPath = (forced || isRemoteShare()) ? mountRemoteShare() : mountLocalShare();
	}

	/**
	 * Umounts the folder
	 *
	 * @param forced The flag forces umounting as remote share
	 */
	public final void umount(boolean forced) {
		// The access path is cleared only when unmounting does not throw. On IOException the
		// manager still reports mounted.
		try {
			if (forced || isRemoteShare()) {
				umountRemoteShare();
			} else {
				umountLocalShare();
			}
			this.accessPath = "";
		} catch (IOException ex) {
			// nothing to do
		}
	}

	/**
	 * Mounts the local shared folder.
	 *
	 * @return The path to shared folder
	 * @throws IOException In case of any errors
	 */
	@SuppressWarnings("SameReturnValue")
	protected abstract String mountLocalShare() throws IOException;

	/**
	 * Mounts the remote shared folder.
	 *
	 * @return The path to shared folder
	 * @throws IOException In case of any errors
	 */
	protected abstract String mountRemoteShare() throws IOException;

	/**
	 * Umounts the local shared folder
	 *
	 * @throws IOException In case of any errors
	 */
	protected abstract void umountLocalShare() throws IOException;

	/**
	 * Umounts the remote shared folder
	 *
	 * @throws IOException In case of any errors
	 */
	protected abstract void umountRemoteShare() throws IOException;

	@Override
	public final boolean equals(final Object obj) {
		if (obj == this) {
			return true;
		}
		// Exact class match, so managers of different subclasses are never equal even for the same
		// folder. hashCode also uses only the folder.
		if (obj == null || !obj.getClass().equals(this.getClass())) {
			return false;
		}
		ShareManager candidate = (ShareManager) obj;
		return this.folder.equals(candidate.folder);
	}

	@Override
	public final int hashCode() {
		return this.folder.hashCode();
	}

}
