/*
 * Checks that getType of UserGroup reports RESELLER exactly when one of the roles given to
 * setGroupType carries the reseller role's id, whatever other roles sit beside it.
 */
package com.sap.businessone.base;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.businessone.sld.model.Role;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The customer and reseller jobs treat a group as a reseller's group when one of its roles is the
 * reseller role.
 */
class UserGroupTest {

	/**
	 * Only the id is set, so the check under test cannot depend on anything else about the role.
	 */
	private static Role role(int id) {
		Role role = new Role();
		role.setId(id);
		return role;
	}

	@Test
	void groupWithTheResellerRoleIsAResellerGroup() {
		UserGroup group = new UserGroup(7, "Reseller_7_Group");
		// The ids come from the constants class Role, while the objects are the model Role
		// imported above. The two classes share a simple name, so the constants one is written out
		// in full.
		group.setGroupType(Arrays.asList(role(2), role(com.sap.businessone.sld.constants.Role.RESELLER)));

		assertTrue(group.getType().contains(UserGroup.GroupType.RESELLER));
	}

	@Test
	void groupWithOtherRolesIsNoResellerGroup() {
		UserGroup group = new UserGroup(1, "Cloud Operator");
		group.setGroupType(Arrays.asList(role(com.sap.businessone.sld.constants.Role.ONDEMAND_OPERATOR)));

		assertFalse(group.getType().contains(UserGroup.GroupType.RESELLER));
	}
}
