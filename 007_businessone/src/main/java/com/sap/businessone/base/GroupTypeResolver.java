/*
 * Commons-collections predicate that accepts only Role objects whose id equals the role id of the
 * configured group type.
 */
package com.sap.businessone.base;

import com.sap.businessone.sld.model.Role;

import org.apache.commons.collections.Predicate;

class GroupTypeResolver implements Predicate {
	private UserGroup.GroupType type;

	public GroupTypeResolver(UserGroup.GroupType type) {
		this.type = type;
	}

	@Override
	public boolean evaluate(Object obj) {
		if (!(obj instanceof Role)) {
			return false;
		}
		Role role = (Role) obj;
		UserGroup.GroupType roleType = null;
		// With no matching role id, roleType stays null and the role is rejected. If several group
		// types share an id, the last one in the loop wins.
		for (UserGroup.GroupType t : UserGroup.GroupType.values()) {
			if (t.getRoleId() == role.getId().intValue()) {
				roleType = t;
			}
		}
		if (type.equals(roleType)) {
			return true;
		} else {
			return false;
		}
	}

}
