package com.sap.businessone.installer.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Manager that registers shared folders for later mounting and umounting. It will automatically use the correct share
 * manager implementation based on the platform it is run on.
 */
public final class RepositoryManager
{

	/** for distinct shares we need to identify them (see {@link ShareType#B1_SHR}) */
	private static final String ID_IRRELEVANT = "irrelevant";
	/** public access to it is provided as this is the mount root that should be used */
	public static final String MOUNT_ROOT = "/mnt/";
	/**
	 * Evaluated once, when the class loads; a missing os.name counts as not Linux.
	 */
	private static final boolean RUNNING_ON_LINUX = System.getProperty("os.name", "").toUpperCase()
		.contains("LINUX");

	/** creates the actual share manager */
	private final Function<SharedFolder, ShareManager> managerCreator;
	/** internal data: shares and their managers that are handled */
	private final Map<String, ShareManager> managers;

	/**
	 * The creator is kept and reused by copies of this manager and by setAccessPath(SharedFolder,
	 * String).
	 */
	public RepositoryManager(final Function<SharedFolder, ShareManager> creator)
	{
		managers = new HashMap<>();
		managerCreator = creator;
	}

	/** Create default instance in which the underlying implementation depends on the OS */
	public RepositoryManager()
	{
		this(share -> RUNNING_ON_LINUX ? new LinuxShareManager(share) : new WindowsShareManager(share));
	}

	/**
	 * Copies each manager through copy() but shares the creator function.
	 */
	public RepositoryManager(final RepositoryManager other)
	{
		this(other.managerCreator);
		for (final Map.Entry<String, ShareManager> entry : other.managers.entrySet())
		{
			managers.put(entry.getKey(), entry.getValue().copy());
		}
	}

	public RepositoryManager copy()
	{
		return new RepositoryManager(this);
	}

	/**
	 * Only B1_SHR keys carry the identifier, e.g. "B1_SHR~abc". Every other type maps to its bare
	 * name, so any identifier passed with it reaches the same single entry.
	 */
	private static String createKey(final ShareType type, final String identifier)
	{
		switch (type)
		{
			case B1_SHR :
				// A B1_SHR share registered through register(folder) or setAccessPath(folder,
				// value) reaches here with "" and throws.
				if ((identifier == null) || identifier.isEmpty())
				{
					throw new IllegalArgumentException("No identifier was provided for B1_SHR");
				}
				return String.format("%s~%s", type, identifier);
			default :
				return String.format("%s", type);
		}
	}

	private static String createKey(final SharedFolder folder, final String identifier)
	{
		return createKey(folder.getType(), identifier);
	}

	// registering

	/**
	 * Register a share with an identifier (which is needed for multiple shares of type {@link ShareType#B1_SHR}).
	 *
	 * @param folder Share
	 * @param identifier Identifier
	 */
	public void register(final SharedFolder folder, final String identifier)
	{
		// An existing entry under the same key is replaced; the replaced manager is not unmounted.
		final String key = createKey(folder, identifier);
		final ShareManager manager = managerCreator.apply(folder);
		managers.put(key, manager);
	}

	/** Register a share */
	public void register(final SharedFolder folder)
	{
		register(folder, "");
	}

	/** Check if a share of a type is registered. For multiple shares of one type the identifier must be passed. */
	public boolean isRegistered(final ShareType type, final String identifier)
	{
		final String key = createKey(type, identifier);
		return managers.containsKey(key);
	}

	/** Check if a share of a type is registered. */
	public boolean isRegistered(final ShareType type)
	{
		// For B1_SHR this looks up "B1_SHR~irrelevant", not every B1_SHR share.
		return isRegistered(type, ID_IRRELEVANT);
	}

	// acquiring managers

	private Optional<ShareManager> find(final ShareType type, final String identifier)
	{
		final String key = createKey(type, identifier);
		return Optional.ofNullable(managers.get(key));
	}

	private Optional<ShareManager> find(final ShareType type)
	{
		return find(type, ID_IRRELEVANT);
	}

	// mounting

	/** Mount all shares without force and abort on error. */
	public void mountAll()
		throws IOException
	{
		mountAll(false, false);
	}

	/**
	 * Mount all shares.
	 *
	 * @param force flag to enable forcing the procedure
	 * @param continueOnError flag to allow continuing even if a share failed to mount
	 *
	 * @throws IOException
	 */
	public void mountAll(final boolean force, final boolean continueOnError)
		throws IOException
	{
		final List<String> sharesWithError = new ArrayList<>();
		// B1_SHR is never mounted here. An unregistered type counts as a failure, because mount
		// throws.
		final List<ShareType> relevantTypes = Arrays.asList(ShareType.WORKING_SHARE, ShareType.SOFTWARE, ShareType.LOGS);
		for (final ShareType type : relevantTypes)
		{
			try
			{
				mount(type, force);
			}
			catch (final IOException ex)
			{
				// Without continueOnError the first failure ends the loop and later types are not
				// tried. With it, every type is tried and a single exception lists all the failed
				// ones.
				if (!continueOnError)
				{
					throw ex;
				}
				sharesWithError.add(type.name());
			}
		}
		if (!sharesWithError.isEmpty())
		{
			throw new IOException("Mounting failed for shares: " + sharesWithError);
		}
	}

	public void mount(final ShareType type, final String identifier, final boolean force)
		throws IOException
	{
		final ShareManager manager = find(type, identifier).orElseThrow(() -> new IOException("Share " + type + " is not registered"));
		manager.mount(force);
	}

	public void mount(final ShareType shareType, final boolean force)
		throws IOException
	{
		mount(shareType, ID_IRRELEVANT, force);
	}

	// umounting

	/** Umount all shares without force */
	public void umount()
	{
		umount(false);
	}

	/**
	 * Umount all shares.
	 *
	 * @param force flag for forcing the procedure
	 */
	public void umount(final boolean force)
	{
		for (final ShareManager manager : managers.values())
		{
			manager.umount(force);
		}
	}

	/**
	 * Unlike mount, an unregistered share is silently ignored.
	 */
	public void umount(final ShareType shareType, final String identifier, final boolean force)
	{
		find(shareType, identifier).ifPresent(manager -> manager.umount(force));
	}

	public void umount(final ShareType shareType, final boolean force)
	{
		umount(shareType, ID_IRRELEVANT, force);
	}

	// specific

	/**
	 * Use this manager to modify the current manager. It will umount shares that are not used anymore and mount shares
	 * that got added.
	 */
	public void remount(final RepositoryManager other)
		throws IOException
	{
		// remove aliases with no other entry - should be umounted
		final List<String> keysToRemove = managers.keySet()
			.stream()
			.filter(key -> !other.managers.containsKey(key))
			.collect(Collectors.toList());
		// Shares missing from the other manager are dropped and unmounted before any mounting
		// starts.
		keysToRemove.forEach(key -> managers.remove(key).umount(false));
		for (final String key : other.managers.keySet())
		{
			// A copy is stored, so this manager never shares manager objects with the other one.
			final ShareManager updated = other.managers.get(key).copy();
			final ShareManager original = managers.put(key, updated);
			if ((original != null) && !original.equals(updated))
			{
				// replaced - umount
				original.umount(false);
			}
			// mount new one
			updated.mount(false);
		}
	}

	/** Check if a share of a type and identifier is mounted. */
	public boolean isMounted(final ShareType type, final String identifier)
	{
		return find(type, identifier).map(ShareManager::isMounted).orElse(false);
	}

	/** Check if a share of a type is mounted. */
	public boolean isMounted(final ShareType type)
	{
		return isMounted(type, ID_IRRELEVANT);
	}

	/** Get the shared folder of a certain type and identifier. */
	public SharedFolder getSharedFolder(final ShareType share, final String identifier)
	{
		return find(share, identifier).map(ShareManager::getShare).orElse(null);
	}

	/** Get the shared folder of a certain type. */
	public SharedFolder getSharedFolder(final ShareType type)
	{
		return getSharedFolder(type, ID_IRRELEVANT);
	}

	/** Get the access path of a share. Only works if the share was registered before. */
	public String getAccessPath(final ShareType type, final String identifier)
	{
		return find(type, identifier).map(ShareManager::getAccessPath).orElse("");
	}

	/** Get the access path of a share type. Only works if the share was registered before. */
	public String getAccessPath(final ShareType type)
	{
		return getAccessPath(type, ID_IRRELEVANT);
	}

	/** Override how the manager should find the share. */
	public void setAccessPath(final ShareType type, final String value)
	{
		// Looks up the identifier-free key, so it works only for types other than B1_SHR.
		final ShareManager manager = find(type).orElseThrow(() -> new IllegalArgumentException("Share for " + type + " isn't registered"));
		manager.setAccessPath(value);
	}

	/** Override how the manager should find the share. Registers the share first if needed. */
	public void setAccessPath(final SharedFolder folder, final String value)
	{
		if (folder == null)
		{
			throw new IllegalArgumentException("No share was provided");
		}
		final String key = createKey(folder, "");
		// An existing manager is kept and only its access path changes.
		managers.computeIfAbsent(key, (k) -> managerCreator.apply(folder));
		managers.get(key).setAccessPath(value);
	}

	public static enum ShareType
	{

		/**
		 * Each type pairs an alias with a default share name.
		 */
		WORKING_SHARE("B1WORKINGSHARE", "SCSW_WORKING_SHARE"),
		SOFTWARE("B1REPOSITORY", "B1_DEFAULT_REPOSITORY"),
		LOGS("B1LOG", "B1_CENTRAL_LOG_REPOSITORY"),
		B1_SHR("B1_SHR", "B1_SHF");

		private final String alias;
		private final String shareName;

		private ShareType(final String alias, final String shareName)
		{
			this.alias = alias;
			this.shareName = shareName;
		}

		public String getAlias()
		{
			return alias;
		}

		public String getDefaultName()
		{
			return shareName;
		}

	}

}
