/*
 * One node of a company's permission resource tree, either a folder or a view-like object
 * (attribute, calculation or analytic view, or procedure) within a package entry. Identity rests
 * on package entry, type and name, which feed equals, hashCode and the comma-joined resource key
 * that fromKey parses back. Only folders hold children. The parent folder is not stored but
 * derived from the name, and CompanyResourceUtil relies on that to assemble the tree. Sort order
 * and menu fields are display data and take no part in identity.
 */
package com.sap.businessone.model.renew.resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CompanyResource {
    /**
     * Joins the three key parts; a key looks like "12,C,Sales/Orders" for package entry 12, a
     * calculation view and that name.
     */
    public final static String SEPERATOR = ",";
    /**
     * Name of the synthetic top folder; parent lookups fall back to it when a name has no folder
     * part, and isRootFolder compares against it ignoring case.
     */
    public final static String ROOT_PERM_FOLDER = "DEFAULT_FOLDER";
    public final static String DEFAULT_ROOT_MENU = "44544";
    public final static long DEFAULT_OBJECT_TYPE = 1740000001L;
    public final static String MENU_TABLE = "OCMN";
    public final static String PERM_TABLE = "CDPM";

    private int packageEntry;
    private int lineNum;
    private String resourceName;
    private String menuDesc;
    private B1ResourceType type;
    private boolean canMenuEnable;
    private int sortOrder;
    /**
     * Created lazily and only for folders; it stays null for views.
     */
    private List<CompanyResource> childs;

    /**
     * Folders get the live list, created on first use, so callers can add to it; any other type
     * gets an immutable empty list.
     */
    public List<CompanyResource> getChildren() {
        if (isFolder()) {
            if (childs == null) {
                childs = new ArrayList<CompanyResource>();
            }
            return childs;
        }

        return Collections.emptyList();
    }

    /**
     * Silently ignores children for anything but a folder and does not check for duplicates, so
     * callers such as CompanyResourceUtil.build test contains first.
     */
    public void addChild(CompanyResource resource) {
        if (!isFolder()) {
            return;
        }

        if (childs == null) {
            childs = new ArrayList<CompanyResource>();
        }
        childs.add(resource);
    }

    public int getPackageEntry() {
        return packageEntry;
    }

    public void setPackageEntry(int packageEntry) {
        this.packageEntry = packageEntry;
    }

    public int getLineNum() {
        return lineNum;
    }

    public void setLineNum(int lineNum) {
        this.lineNum = lineNum;
    }

    public B1ResourceType getResourceType() {
        return type;
    }

    public void setResourceType(B1ResourceType resourceType) {
        this.type = resourceType;
    }

    /**
     * Maps the one-letter code back to the enum; an unknown code leaves the current type
     * unchanged, which is null on a fresh object.
     */
    public void setResourceType(String resourceType) {
        switch (resourceType) {
        case "A": {
            this.type = B1ResourceType.ATTR_VIEW;
            break;
        }
        case "P": {
            this.type = B1ResourceType.PROCEDURE;
            break;
        }
        case "C": {
            this.type = B1ResourceType.CALC_VIEW;
            break;
        }
        case "Y": {
            this.type = B1ResourceType.ANALYTIC_VIEW;
            break;
        }
        case "F": {
            this.type = B1ResourceType.FOLDER;
            break;
        }
        default: {
            break;
        }
        }
    }

    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public String getMenuDesc() {
        return menuDesc;
    }

    public void setMenuDesc(String menuDesc) {
        this.menuDesc = menuDesc;
    }

    /**
     * Needs a type to be set, because its code is read directly; produces the same format as
     * generateResourceKey, which fromKey expects.
     */
    public String getResourceKey() {
        StringBuilder sb = new StringBuilder();
        sb.append(packageEntry).append(SEPERATOR).append(type.getResourceType()).append(SEPERATOR).append(resourceName);
        return sb.toString();
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * Restore resource from resource key.
     */
    public static CompanyResource fromKey(String objectKey) {
        // Splits on the comma separator, so a name that itself contains a comma yields more than
        // three tokens and the method returns null. A non-numeric first token makes parseInt throw
        // NumberFormatException.
        String[] tokens = objectKey.split(SEPERATOR);
        if (tokens.length == 3) {
            CompanyResource resource = new CompanyResource();
            resource.setPackageEntry(Integer.parseInt(tokens[0]));
            resource.setResourceType(tokens[1]);
            resource.setResourceName(tokens[2]);
            return resource;
        }
        return null;
    }

    public String getParentFolder() {
        if (resourceName == null) {
            return null;
        }

        // Views take the part before a single slash: "Sales/Orders" gives "Sales"; a name with no
        // slash, or with more than one, gives the root folder.
        if (isView()) {
            String[] tokens = resourceName.split("/");
            if (tokens.length == 2) {
                return tokens[0];
            } else {
                return ROOT_PERM_FOLDER;
            }
        } else {
            // Folders take everything before the last dot: "a.b.c" gives "a.b", and "a" gives the
            // root folder.
            String[] tokens = resourceName.split("\\.");
            if (tokens.length > 1) {
                int lastIndex = resourceName.lastIndexOf(".");
                return resourceName.substring(0, lastIndex);
            } else {
                return ROOT_PERM_FOLDER;
            }
        }
    }

    /**
     * Only "Y", in any case, enables the menu; null or any other value disables it.
     */
    public void setIAEnabled(String menu) {
        if (menu != null) {
            if ("Y".equalsIgnoreCase(menu)) {
                canMenuEnable = true;
            } else {
                canMenuEnable = false;
            }
        } else {
            canMenuEnable = false;
        }
    }

    public boolean canMenuEnabled() {
        // The menu counts as enabled only when the flag is set and a non-empty description exists.
        return canMenuEnable && getMenuDesc() != null && !"".equalsIgnoreCase(getMenuDesc());
    }

    /**
     * Builds the same key format as getResourceKey from separate parts, without needing an
     * instance.
     */
    public static String generateResourceKey(String absEntry, B1ResourceType type, String name) {
        StringBuilder sb = new StringBuilder();
        sb.append(absEntry).append(SEPERATOR).append(type.getResourceType()).append(SEPERATOR).append(name);

        return sb.toString();
    }

    public boolean isFolder() {
        return B1ResourceType.FOLDER == type;
    }

    /**
     * Any type other than folder counts as a view, including a type that was never set.
     */
    public boolean isView() {
        return B1ResourceType.FOLDER != type;
    }

    public boolean isRootFolder() {
        return ROOT_PERM_FOLDER.equalsIgnoreCase(this.getResourceName());
    }

    /**
     * True for views without a folder part and for top-level folders, because both resolve to the
     * root folder name.
     */
    public boolean isSonOfRootFolder() {
        String folder = this.getParentFolder();
        return ROOT_PERM_FOLDER.equalsIgnoreCase(folder);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + packageEntry;
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        result = prime * result + ((resourceName == null) ? 0 : resourceName.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        CompanyResource other = (CompanyResource) obj;
        if (packageEntry != other.packageEntry)
            return false;
        if (type != other.type)
            return false;
        if (resourceName == null) {
            if (other.resourceName != null)
                return false;
        } else if (!resourceName.equals(other.resourceName))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "CompanyResource [packageEntry=" + packageEntry + ", lineNum=" + lineNum + ", resourceName="
                + resourceName + ", menuDesc=" + menuDesc + ", type=" + type + ", canMenuEnable=" + canMenuEnable + "]";
    }
}
