/*
 * Mapped superclass for setting entities. It adds no columns of its own, only the SettingType
 * enum, whose single constant is Global.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.base.BaseObject;

import javax.persistence.MappedSuperclass;

/**
 * What the settings of the server have in common: the kind of setting a row is.
 */
@MappedSuperclass
public abstract class AbstractSetting extends BaseObject {

	private static final long serialVersionUID = 624934226576022189L;

	public static enum SettingType {
		Global
	}
}
