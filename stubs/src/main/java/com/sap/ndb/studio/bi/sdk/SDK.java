/* Stand-in for the database modelling SDK (model renew only): plain, in-memory, written from its callers in 004_sap. */
package com.sap.ndb.studio.bi.sdk;

import com.sap.ndb.studio.bi.sdk.exception.SDKResourceNotFoundException;
import com.sap.ndb.studio.bi.sdk.resource.ISDKObject;
import com.sap.ndb.studio.bi.sdk.resource.ISDKPackage;
import com.sap.ndb.studio.bi.sdk.resource.ISDKResource;
import com.sap.ndb.studio.modeler.sdk.resource.SDKResourceType;
import com.sap.ndb.studio.sdk.base.IStatusMessage;
import com.sap.ndb.studio.sdk.base.StatusMessage;
import com.sap.ndb.studio.sdk.repository.IRepository;
import com.sap.ndb.studio.sdk.repository.IRepositoryInput;
import com.sap.ndb.studio.sdk.repository.RepositoryFactory;
import com.sap.ndb.studio.sdk.repository.RepositoryStore;
import com.sap.ndb.studio.sdk.repository.exception.AuthorizationException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/** Modeler access to the packages and model objects of one system's repository. */
public class SDK {
	private final ISDKInput input;
	private final RepositoryStore store;

	SDK(ISDKInput input) {
		this.input = input;
		this.store = RepositoryFactory.getStore(input.getSystemURI());
	}

	public IRepository getRepository() throws AuthorizationException {
		return RepositoryFactory.getRepository(new IRepositoryInput() {
			@Override
			public URI getSystemUri() {
				return input.getSystemURI();
			}
		});
	}

	public ISDKPackage getModelerPackage(String packageName, boolean create) throws SDKResourceNotFoundException {
		if (!create && !store.hasPackage(packageName)) {
			throw new SDKResourceNotFoundException("Package " + packageName + " not found");
		}
		return new SDKPackage(packageName);
	}

	public ISDKObject getModelerObject(SDKResourceType type, String name, String packageName, boolean create)
			throws SDKResourceNotFoundException {
		SDKObject object = new SDKObject(type, name, packageName);
		if (!create && !store.hasFile(object.key())) {
			throw new SDKResourceNotFoundException("Object " + object.key() + " not found");
		}
		return object;
	}

	/** Packages named like or below the given name, when packages are asked for. */
	public List<ISDKResource> find(List<SDKResourceType> types, String name) {
		List<ISDKResource> result = new ArrayList<ISDKResource>();
		if (types.contains(SDKResourceType.Package)) {
			for (String pkg : store.packagesUnder(name)) {
				result.add(new SDKPackage(pkg));
			}
		}
		return result;
	}

	public void dispose() {
		// nothing is held per session
	}

	private class SDKPackage implements ISDKPackage {
		private final String name;
		private String description;

		SDKPackage(String name) {
			this.name = name;
		}

		@Override
		public String getName() {
			return name;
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
		public void setDescription(String description) {
			this.description = description;
		}

		@Override
		public List<ISDKObject> getChildObjects() {
			List<ISDKObject> result = new ArrayList<ISDKObject>();
			for (String key : store.filesOf(name, false)) {
				String file = key.substring(key.lastIndexOf('/') + 1);
				int dot = file.lastIndexOf('.');
				result.add(new SDKObject(SDKResourceType.fromResourceType(file.substring(dot + 1)), file.substring(0, dot), name));
			}
			return result;
		}
	}

	private class SDKObject implements ISDKObject {
		private final SDKResourceType type;
		private final String name;
		private final String packageName;
		private String xml;

		SDKObject(SDKResourceType type, String name, String packageName) {
			this.type = type;
			this.name = name;
			this.packageName = packageName;
		}

		String key() {
			return packageName + "/" + name + "." + type.getResourceType();
		}

		@Override
		public IStatusMessage loadFromXML(InputStream in) {
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
				xml = new String(out.toByteArray(), "UTF-8");
				return StatusMessage.ok();
			} catch (IOException e) {
				return StatusMessage.error(e.getMessage());
			}
		}

		@Override
		public IStatusMessage create() {
			if (xml == null) {
				return StatusMessage.error("No model content loaded for " + key());
			}
			return store.writeFile(key(), xml);
		}

		@Override
		public IStatusMessage activate() {
			return store.activate(key());
		}

		@Override
		public IStatusMessage delete() {
			return store.deleteFile(key());
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getPackage() {
			return packageName;
		}

		@Override
		public SDKResourceType getResourceType() {
			return type;
		}
	}
}
