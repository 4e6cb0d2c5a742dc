package com.sap.businessone.sld.ac.meta.model;

/*
 * This enum defines how two entities in the Join condition will be linked.
 */
public enum JoinType {
	/*
	 * Join column added in the source entity table.
	 */
	SOURCE,

	/*
	 * Join column added in the target entity table.
	 */
	TARGET,

	/*
	 * Both source and target entity table added to one join table.
	 */
	TABLE;
}
