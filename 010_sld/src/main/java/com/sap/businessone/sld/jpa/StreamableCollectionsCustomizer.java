/*
 * At session setup, walks every entity descriptor and replaces the container policy of each
 * collection mapping whose policy is exactly IndirectListContainerPolicy. The replacement is a
 * nested subclass that overrides every path creating or cloning a container, so lazy lists built
 * fresh, from query results or as clones become StreamableIndirectList.
 */
package com.sap.businessone.sld.jpa;

import java.util.Collection;
import java.util.Vector;

import org.eclipse.persistence.config.SessionCustomizer;
import org.eclipse.persistence.descriptors.ClassDescriptor;
import org.eclipse.persistence.internal.queries.IndirectListContainerPolicy;
import org.eclipse.persistence.internal.sessions.AbstractSession;
import org.eclipse.persistence.mappings.CollectionMapping;
import org.eclipse.persistence.mappings.DatabaseMapping;
import org.eclipse.persistence.sessions.Session;

/**
 * Lazy list relations of all entities hold StreamableIndirectList instead of EclipseLink 2.5's
 * IndirectList, whose stream() is empty (eclipselink.session.customizer of persistence.xml).
 */
public class StreamableCollectionsCustomizer implements SessionCustomizer {

	@Override
	public void customize(Session session) {
		for (ClassDescriptor descriptor : session.getDescriptors().values()) {
			for (DatabaseMapping mapping : descriptor.getMappings()) {
				// The exact class comparison leaves subclasses and other policies, such as sets or
				// maps, untouched. It also makes a second pass skip policies already replaced.
				if (mapping instanceof CollectionMapping
						&& ((CollectionMapping) mapping).getContainerPolicy().getClass() == IndirectListContainerPolicy.class) {
					((CollectionMapping) mapping).setContainerPolicy(new StreamableListContainerPolicy());
				}
			}
		}
	}

	/** IndirectListContainerPolicy that makes StreamableIndirectLists. */
	@SuppressWarnings("rawtypes")
	static class StreamableListContainerPolicy extends IndirectListContainerPolicy {

		private static final long serialVersionUID = 1L;

		StreamableListContainerPolicy() {
			// Passing the class to the parent keeps the policy's declared container class in step
			// with the instances the overrides below create.
			super(StreamableIndirectList.class);
		}

		@Override
		public Object containerInstance() {
			return new StreamableIndirectList();
		}

		@Override
		public Object containerInstance(int initialCapacity) {
			return new StreamableIndirectList(initialCapacity);
		}

		@Override
		public Object buildContainerFromVector(Vector vector, AbstractSession session) {
			// Rows read from the database arrive as a Vector and are wrapped in the streamable
			// list.
			return new StreamableIndirectList(vector);
		}

		@Override
		public Object cloneFor(Object container) {
			// A null container stays null. A Vector, which IndirectList is, is cloned by its own
			// clone(). Any other collection fails the cast, and its elements are copied into a new
			// StreamableIndirectList.
			if (container == null) {
				return null;
			}
			try {
				return ((Vector) container).clone();
			} catch (Exception notAVector) {
				return new StreamableIndirectList((Collection) container);
			}
		}
	}
}
