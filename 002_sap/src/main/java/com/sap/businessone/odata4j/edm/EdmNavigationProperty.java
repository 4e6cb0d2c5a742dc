/*
 * Describes a navigation property built from an association builder and its two end builders;
 * build() turns all three into built objects and passes the name and dstName to EdmPropertyBase.
 * Besides the builders, the Builder keeps the relationship and role names as plain strings through
 * setRelationshipName and setFromToName, which build() does not read. Rebuilding a builder from a
 * built property works out which association end is the from end by comparing role names.
 */
package com.sap.businessone.odata4j.edm;

import com.sap.businessone.odata4j.core.ImmutableList;

/**
 * A navigation property of an entity type: the association it follows and the association ends
 * it goes from and to. Its builder also keeps the association builder (getRelationship), so the
 * metadata generator can collect the associations from the navigation properties it makes.
 */
public class EdmNavigationProperty extends EdmPropertyBase {

	private final EdmAssociation relationship;
	private final EdmAssociationEnd fromRole;
	private final EdmAssociationEnd toRole;

	private EdmNavigationProperty(Builder builder, EdmAssociation relationship, EdmAssociationEnd fromRole,
			EdmAssociationEnd toRole) {
		super(builder.getDocumentation(), ImmutableList.copyOf(builder.getAnnotations()), builder.getName(),
				builder.getDstName());
		this.relationship = relationship;
		this.fromRole = fromRole;
		this.toRole = toRole;
	}

	public EdmAssociation getRelationship() {
		return relationship;
	}

	public EdmAssociationEnd getFromRole() {
		return fromRole;
	}

	public EdmAssociationEnd getToRole() {
		return toRole;
	}

	@Override
	public String toString() {
		// The association and ends appear through their own toString.
		return "EdmNavigationProperty[" + getName() + ",rel=" + relationship + ",from=" + fromRole + ",to=" + toRole + "]";
	}

	public static Builder newBuilder(String name) {
		// Leaves dstName null.
		return new Builder(name, null);
	}

	/**
	 * name is the service name; dstName the name of what it maps to (the Java property).
	 */
	public static Builder newBuilder(String name, String dstName) {
		return new Builder(name, dstName);
	}

	static Builder newBuilder(EdmNavigationProperty navigationProperty, BuilderContext context) {
		return context.newBuilder(navigationProperty, new Builder(navigationProperty.getName(),
				navigationProperty.getDstName()));
	}

	public static class Builder extends EdmPropertyBase.Builder<EdmNavigationProperty, Builder> {

		private EdmAssociation.Builder relationship;
		private String relationshipName;
		private EdmAssociationEnd.Builder fromRole;
		private String fromRoleName;
		private EdmAssociationEnd.Builder toRole;
		private String toRoleName;

		private Builder(String name, String dstName) {
			super(name, dstName);
		}

		@Override
		Builder newBuilder(EdmNavigationProperty navigationProperty, BuilderContext context) {
			// The association is turned back into a builder first, and the from end is then
			// matched against end 1 by role name; if it is not end 1 it is taken as end 2, and the
			// to end is always the other. For example, with ends "Order" and "Order1" and from
			// role "Order1", end 1 does not match, so from is end 2 and to is end 1.
			EdmAssociation.Builder association = EdmAssociation.newBuilder(navigationProperty.relationship, context);
			// Roles are compared with equals on end 1's role, so a null role there throws
			// NullPointerException.
			boolean fromIsEnd1 = association.getEnd1().getRole().equals(navigationProperty.fromRole.getRole());
			return new Builder(navigationProperty.getName(), navigationProperty.getDstName()).setRelationship(association)
					.setFromTo(fromIsEnd1 ? association.getEnd1() : association.getEnd2(),
							fromIsEnd1 ? association.getEnd2() : association.getEnd1())
					.setDocumentation(navigationProperty.getDocumentation());
		}

		public Builder setRelationship(EdmAssociation.Builder relationship) {
			this.relationship = relationship;
			return this;
		}

		public EdmAssociation.Builder getRelationship() {
			return relationship;
		}

		/**
		 * Sets both ends in one call; build() needs both.
		 */
		public Builder setFromTo(EdmAssociationEnd.Builder fromRole, EdmAssociationEnd.Builder toRole) {
			this.fromRole = fromRole;
			this.toRole = toRole;
			return this;
		}

		public EdmNavigationProperty build() {
			// All three builders must be set, or this throws NullPointerException.
			return new EdmNavigationProperty(this, relationship.build(), fromRole.build(), toRole.build());
		}

		public String getRelationshipName() {
			return relationshipName;
		}

		public Builder setRelationshipName(String relationshipName) {
			this.relationshipName = relationshipName;
			return this;
		}

		public String getFromRoleName() {
			return fromRoleName;
		}

		public String getToRoleName() {
			return toRoleName;
		}

		/**
		 * Only stores the role names; build() uses the ends given to setFromTo.
		 */
		public Builder setFromToName(String fromRoleName, String toRoleName) {
			this.fromRoleName = fromRoleName;
			this.toRoleName = toRoleName;
			return this;
		}
	}
}
