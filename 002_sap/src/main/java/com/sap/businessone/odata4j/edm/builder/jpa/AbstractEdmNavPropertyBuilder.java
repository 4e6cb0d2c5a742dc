/*
 * Gives subclasses one helper that makes an association builder for a link from many entities of
 * one type to entities of another, keeping a running set of names so that no two associations it
 * makes share a name. The set belongs to the instance, so names are unique only among those made
 * by the same instance.
 */
package com.sap.businessone.odata4j.edm.builder.jpa;

import com.sap.businessone.odata4j.edm.EdmAssociation;
import com.sap.businessone.odata4j.edm.EdmAssociationEnd;
import com.sap.businessone.odata4j.edm.EdmEntitySet;
import com.sap.businessone.odata4j.edm.EdmEntityType;
import com.sap.businessone.odata4j.edm.EdmMultiplicity;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.persistence.metamodel.EntityType;

/**
 * Defines the associations behind navigation properties. Association names are unique within
 * the names this builder has seen (associationNames), so two navigation properties between the
 * same types get "FK_A_B" and "FK_A_B1".
 */
public abstract class AbstractEdmNavPropertyBuilder {

	/**
	 * Shared by every defineManyTo call on this instance; since it is protected, a subclass can
	 * add names to it to keep them from being used.
	 */
	protected Set<String> associationNames = new HashSet<String>();

	/**
	 * An association from the entity type eet1 (end 1, multiplicity many) to eet2 (end 2, with
	 * the given multiplicity); the ends' roles are the entity type names, the second one with a
	 * "1" appended when both ends are the same type.
	 */
	protected EdmAssociation.Builder defineManyTo(EdmMultiplicity toMultiplicity, EdmEntityType.Builder eet1,
			EntityType<?> et1, EdmEntityType.Builder eet2, EntityType<?> et2, String namespace,
			Map<String, EdmEntitySet.Builder> eesByName) {
		String role1 = eet1.getName();
		// A type that links to itself, such as Employee to Employee, gets the roles "Employee" and
		// "Employee1", so the two ends have different role names.
		String role2 = eet2.getName().equals(role1) ? role1 + "1" : eet2.getName();

		String name = "FK_" + eet1.getName() + "_" + eet2.getName();
		String uniqueName = name;
		// Tries the plain name first and then appends 1, 2 and so on: with "FK_A_B" and "FK_A_B1"
		// already taken, the next association gets "FK_A_B2".
		for (int i = 1; associationNames.contains(uniqueName); i++) {
			uniqueName = name + i;
		}
		associationNames.add(uniqueName);

		EdmAssociationEnd.Builder end1 = EdmAssociationEnd.newBuilder().setRole(role1).setType(eet1)
				.setMultiplicity(EdmMultiplicity.MANY);
		EdmAssociationEnd.Builder end2 = EdmAssociationEnd.newBuilder().setRole(role2).setType(eet2)
				.setMultiplicity(toMultiplicity);
		return EdmAssociation.newBuilder().setNamespace(namespace).setName(uniqueName).setEnds(end1, end2);
	}
}
