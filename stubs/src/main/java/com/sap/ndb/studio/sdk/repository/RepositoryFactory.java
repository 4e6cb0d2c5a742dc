/* Stand-in for the database modelling SDK (model renew only): plain, in-memory, written from its callers in 004_sap. */
package com.sap.ndb.studio.sdk.repository;

import com.sap.ndb.studio.sdk.base.IStatusMessage;
import com.sap.ndb.studio.sdk.base.StatusMessage;
import com.sap.ndb.studio.sdk.base.URIToolKit;
import com.sap.ndb.studio.sdk.repository.capability.IActivable;
import com.sap.ndb.studio.sdk.repository.exception.AuthorizationException;
import com.sap.ndb.studio.sdk.repository.exception.FileDoesNotExistException;
import com.sap.ndb.studio.sdk.repository.exception.FolderDoesNotExistException;
import com.sap.ndb.studio.sdk.repository.model.IRepositoryFile;
import com.sap.ndb.studio.sdk.repository.model.IRepositoryPackage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out the repository of the system a repository input points to; all inputs of one system
 * share one in-memory store.
 */
public class RepositoryFactory {
	private static final Map<String, RepositoryStore> STORES = new ConcurrentHashMap<String, RepositoryStore>();

	private RepositoryFactory() {
	}

	public static IRepository getRepository(IRepositoryInput input) throws AuthorizationException {
		URI systemUri = input.getSystemUri();
		if (systemUri == null) {
			throw new AuthorizationException("No system to connect to");
		}
		return new Repository(input, getStore(systemUri));
	}

	/** The store of the system an URI belongs to. */
	public static RepositoryStore getStore(URI uri) {
		String key = URIToolKit.getSystemKey(uri);
		RepositoryStore store = STORES.get(key);
		if (store == null) {
			STORES.putIfAbsent(key, new RepositoryStore());
			store = STORES.get(key);
		}
		return store;
	}

	private static String fileKey(URI objectUri) {
		return URIToolKit.getPackageName(objectUri) + "/" + URIToolKit.getObjectFileName(objectUri);
	}

	private static class Repository implements IRepository {
		private final IRepositoryInput input;
		private final RepositoryStore store;

		Repository(IRepositoryInput input, RepositoryStore store) {
			this.input = input;
			this.store = store;
		}

		@Override
		public IRepositoryPackage getRootFolder() {
			return new RepositoryPackage(store, input.getSystemUri(), "");
		}

		@Override
		public IRepositoryPackage getPackage(URI packageUri) throws FolderDoesNotExistException {
			String name = URIToolKit.getPackageName(packageUri);
			if (!store.hasPackage(name)) {
				throw new FolderDoesNotExistException("Package " + name + " does not exist");
			}
			return new RepositoryPackage(store, packageUri, name);
		}

		@Override
		public IRepositoryPackage getNewPackage(URI packageUri) {
			return new RepositoryPackage(store, packageUri, URIToolKit.getPackageName(packageUri));
		}

		@Override
		public IRepositoryFile getFile(URI objectUri) throws FileDoesNotExistException {
			if (!store.hasFile(fileKey(objectUri))) {
				throw new FileDoesNotExistException("Object " + objectUri.getPath() + " does not exist");
			}
			return new RepositoryFile(store, objectUri);
		}

		@Override
		public IRepositoryFile getNewFile(URI objectUri) {
			return new RepositoryFile(store, objectUri);
		}

		@Override
		public IRepositoryInput getRepositoryInput() {
			return input;
		}

		@Override
		public void dispose() {
			// nothing is held per connection
		}
	}

	private static class RepositoryPackage implements IRepositoryPackage {
		private final RepositoryStore store;
		private final URI uri;
		private final String name;
		private String description;

		RepositoryPackage(RepositoryStore store, URI uri, String name) {
			this.store = store;
			this.uri = uri;
			this.name = name;
		}

		@Override
		public IStatusMessage create() {
			return store.createPackage(name, description);
		}

		@Override
		public IStatusMessage update() {
			return store.updatePackage(name, description);
		}

		@Override
		public IStatusMessage delete() {
			return store.deletePackage(name);
		}

		@Override
		public void refresh(boolean deep) {
			// the store is always current
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public void setDescription(String description) {
			this.description = description;
		}

		@Override
		public List<IRepositoryFile> getChildFiles(boolean deep) {
			List<IRepositoryFile> result = new ArrayList<IRepositoryFile>();
			for (String key : store.filesOf(name, deep)) {
				int slash = key.lastIndexOf('/');
				result.add(new RepositoryFile(store, child(key.substring(0, slash), key.substring(slash + 1))));
			}
			return result;
		}

		@Override
		public List<IRepositoryPackage> getChildPackages(boolean deep) {
			List<IRepositoryPackage> result = new ArrayList<IRepositoryPackage>();
			for (String pkg : store.subPackagesOf(name)) {
				if (deep || pkg.indexOf('.', name.length() + 1) < 0) {
					result.add(new RepositoryPackage(store, child(pkg, null), pkg));
				}
			}
			return result;
		}

		private URI child(String pkg, String file) {
			String path = uri.getPath().split("/").length > 1 ? "/" + uri.getPath().split("/")[1] : "";
			path += "/" + pkg + (file == null ? "" : "/" + file);
			try {
				return new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(), path, uri.getQuery(), null);
			} catch (java.net.URISyntaxException e) {
				throw new IllegalArgumentException(e);
			}
		}
	}

	private static class RepositoryFile implements IRepositoryFile, IActivable {
		private final RepositoryStore store;
		private final URI uri;

		RepositoryFile(RepositoryStore store, URI uri) {
			this.store = store;
			this.uri = uri;
		}

		@Override
		public IStatusMessage create(String content) {
			if (content == null) {
				return StatusMessage.error("No content");
			}
			return store.writeFile(fileKey(uri), content);
		}

		@Override
		public IStatusMessage delete() {
			return store.deleteFile(fileKey(uri));
		}

		@Override
		public IStatusMessage activate() {
			return store.activate(fileKey(uri));
		}

		@Override
		public String getName() {
			String file = URIToolKit.getObjectFileName(uri);
			return file.substring(0, file.lastIndexOf('.'));
		}

		@Override
		public String getPackageName() {
			return URIToolKit.getPackageName(uri);
		}

		@Override
		public URI getUri() {
			return uri;
		}
	}
}
