/*
 * Holds one of a user's groups together with a set of types derived from its roles. setGroupType
 * recomputes that set from a role list. compareTo orders groups by id and puts missing ids last.
 * Being Serializable, an instance carries all its fields, including the EnumSet, when it is
 * serialized.
 */
package com.sap.businessone.base;

import com.sap.businessone.sld.constants.Role;
import com.sap.businessone.sld.model.Grp;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

/**
 * A group a user is in, as the session and the authorization checks see it: its id, its name and
 * the types its roles give it. Groups sort by id.
 */
public class UserGroup implements Comparable<UserGroup>, Serializable {

	private static final long serialVersionUID = 7207127930452366811L;

	/**
	 * The types a group can have, each given by the id of the role that makes a group that type.
	 */
	public static enum GroupType {
		RESELLER(Role.RESELLER);

		private final int roleId;

		private GroupType(int roleId) {
			this.roleId = roleId;
		}

		public int getRoleId() {
			return roleId;
		}
	}

	private Integer id;

	private String name;

	/**
	 * Starts empty, never null; setGroupType replaces the whole set.
	 */
	private Set<GroupType> type = EnumSet.noneOf(GroupType.class);

	public UserGroup() {
	}

	public UserGroup(Integer id) {
		this.id = id;
	}

	public UserGroup(Integer id, String name) {
		this.id = id;
		this.name = name;
	}

	public UserGroup(Grp grp) {
		this(grp.getId(), grp.getName());
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public Set<GroupType> getType() {
		return type;
	}

	/**
	 * The group is of each type that one of its roles maps to.
	 */
	public void setGroupType(List<com.sap.businessone.sld.model.Role> roles) {
		// A new set is made instead of clearing the old one, so a set handed out earlier by
		// getType is not changed afterwards.
		type = EnumSet.noneOf(GroupType.class);
		for (GroupType t : GroupType.values()) {
			// CollectionUtils.exists is true when any role satisfies the resolver for type t; a
			// null or empty list adds no type.
			if (CollectionUtils.exists(roles, new GroupTypeResolver(t))) {
				type.add(t);
			}
		}
	}

	@Override
	public int compareTo(UserGroup other) {
		// Groups without an id sort after those with one. For example, ids 3, null and 1 sort as
		// 1, 3, null.
		if (id == null) {
			return other.id == null ? 0 : 1;
		}
		return other.id == null ? -1 : id.compareTo(other.id);
	}

	@Override
	public String toString() {
		return "UserGroup [id=" + id + ", name=" + name + ", type=" + type + "]";
	}
}
