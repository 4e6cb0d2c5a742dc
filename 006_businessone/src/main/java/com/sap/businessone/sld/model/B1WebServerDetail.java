/*
 * Subclass of ComponentDetail stored under the discriminator value B1WebServer, adding a required
 * one-to-one link to a B1WebServer through the SpID column. The link is eagerly loaded, so it is
 * kept in a plain field behind a fetch check and a change event. The name-based
 * _persistence_get/_persistence_set handle webServer and pass every other name to ComponentDetail.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Transient;

import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;

@Entity
@DiscriminatorValue("B1WebServer")
@DataService(entitySetName = "B1WebServerDetails", entityName = "B1WebServerDetail")
public class B1WebServerDetail extends ComponentDetail implements PersistenceWeaved, PersistenceObject,
		PersistenceWeavedFetchGroups, PersistenceWeavedChangeTracking {
	private static final long serialVersionUID = 4761245299234744492L;
	/**
	 * Every instance has the same value, so in hashCode and equals it adds only a constant and a
	 * fixed match.
	 */
	@Transient
	private final String typeKey = "B1WebServer";

	@OneToOne(optional = false)
	@JoinColumn(name = "SpID")
	@DataServiceColumn(name = "SpInfo")
	private B1WebServer webServer;

	public B1WebServer getWebServer() {
		return _persistence_get_webServer();
	}

	public void setWebServer(B1WebServer webServer) {
		_persistence_set_webServer(webServer);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Extends the inherited hash with the constant typeKey; webServer takes no part in it.
		int result = super.hashCode();
		result = prime * result + typeKey.hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class equality is required before the inherited comparison is reused.
		if (getClass() != obj.getClass())
			return false;
		B1WebServerDetail other = (B1WebServerDetail) obj;
		if (!typeKey.equals(other.typeKey))
			return false;
		return super.equals(obj);
	}

	@Override
	public Object _persistence_post_clone() {
		// Runs the inherited reset first, then clears the inherited tracking fields again so the
		// copy starts untracked.
		super._persistence_post_clone();
		_persistence_listener = null;
		_persistence_fetchGroup = null;
		_persistence_session = null;
		_persistence_primaryKey = null;
		return this;
	}

	@Override
	public Object _persistence_new(PersistenceObject object) {
		return new B1WebServerDetail();
	}

	@Override
	public Object _persistence_get(String s) {
		// Reference comparison on the name; anything else is looked up by ComponentDetail.
		if (s == "webServer") {
			return webServer;
		}
		return super._persistence_get(s);
	}

	@Override
	public void _persistence_set(String s, Object o) {
		if (s == "webServer") {
			webServer = (B1WebServer) o;
			return;
		}
		super._persistence_set(s, o);
	}

	public B1WebServer _persistence_get_webServer() {
		_persistence_checkFetched("webServer");
		return webServer;
	}

	public void _persistence_set_webServer(B1WebServer webServer) {
		_persistence_checkFetchedForSet("webServer");
		// The event needs the previous value, so it is raised before the field is overwritten.
		_persistence_propertyChange("webServer", this.webServer, webServer);
		this.webServer = webServer;
	}

}
