/*
 * Holds one permission entry: a company, module and view together with a permission type and a
 * user. It turns the type into a GRANT or REVOKE statement template for the view's full name,
 * which ContentPackageUtil builds from the three names.
 */
package com.sap.businessone.model.renew.permission;

import com.sap.businessone.model.renew.util.ContentPackageUtil;

import lombok.Getter;
import lombok.Setter;

/**
 * The permission of one user on one model view of a company.
 */
@Getter
@Setter
public class ModelPermission {
	private String companyName;
	private String moduleName;
	private String viewName;
	private PermissionType permission;
	private ModelUserInfo userInfo;

	/**
	 * The statement that gives the permission on the view's runtime object; "%s" stands for the
	 * database user. Full and read-only permission allow selecting, no permission revokes it.
	 */
	public String generatePermScript() {
		// The result is later filled in through String.format. Doubling every percent sign keeps
		// any "%" in the view name literal, so "%%" prints back as one "%".
		String view = ContentPackageUtil.getViewFullName(companyName, moduleName, viewName).replace("%", "%%");
		if (permission == PermissionType.FULL || permission == PermissionType.READ_ONLY) {
			return "GRANT SELECT ON " + view + " TO \"%s\"";
		}
		// Any other type, including a null permission, ends up here and gives REVOKE.
		return "REVOKE SELECT ON " + view + " FROM \"%s\"";
	}
}
