/*
 * Lombok generates the accessors, while equals, hashCode and toString are written by hand. User
 * code, user name and the super-user flag play no part in identity, so two rows that differ only
 * in those count as the same user in sets and maps.
 */
package com.sap.businessone.model.renew.permission;

import lombok.Getter;
import lombok.Setter;

/**
 * A B1 user (OUSR row) of a company as far as model permissions need it. Users are equal when
 * company and user ID are.
 */
@Getter
@Setter
public class ModelUserInfo {
	private String companyName;
	private int userId;
	private String userCode;
	private String userName;
	private boolean superUser;

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ModelUserInfo)) {
			return false;
		}
		ModelUserInfo other = (ModelUserInfo) obj;
		// String.valueOf turns a null company into the text "null". The comparison therefore never
		// throws, and two users with null companies and the same ID are equal.
		return userId == other.userId && String.valueOf(companyName).equals(String.valueOf(other.companyName));
	}

	@Override
	public int hashCode() {
		// Built from the same two fields as equals, so equal users always get equal hashes. For
		// example, company "A" (hash 65) and ID 3 give 31 * 65 + 3 = 2018.
		return 31 * String.valueOf(companyName).hashCode() + userId;
	}

	@Override
	public String toString() {
		return "ModelUserInfo [companyName=" + companyName + ", userId=" + userId + ", userCode=" + userCode + "]";
	}
}
