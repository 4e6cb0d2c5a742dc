/*
 * The kinds of join a QueryJoin can record in its type field.
 */
package com.sap.businessone.sld.ac.jpa;

public enum QueryJoinType {
	NATRUAL,
	LEFT_OUT,
	RIGHT_OUT,
	FULL
}
