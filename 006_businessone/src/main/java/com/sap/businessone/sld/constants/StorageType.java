package com.sap.businessone.sld.constants;

/**
 * Type of storage.
 * 
 */
public enum StorageType {

	// Storage type
	SHARED_FOLDER("SharedFolder"),
	USERS_STORAGE("UsersStorage"),
	SOFTWARE_REPOSITORY("SoftwareRepository"),
	COMPANY_TEMPLATE_REPOSITORY("CompanyTemplateRepository"),
	IMPLEMENTATION_REPOSITORY("ImplementationRepository"),
	TENANTS_STORAGE("TenantsStorage"),
	SBO_SHARED_FOLDER("SBOSharedFolder");

    private String name;

    private StorageType(String name) {
	this.name = name;
    }

    /** {@inheritDoc} */
    @Override
	public String toString() {
	return name;
    }

    /**
     * Return StorageType with the given name.
     * 
     * @param name
     *            Name of StorageType
     * @return Found StorageType or <code>null</code>
     */
    public static StorageType getByName(String name) {
		// Null or no match returns null.
		if (name == null) {
			return null;
		}
	StorageType[] values = StorageType.values();
	for (StorageType element : values) {
	    // Trims and ignores case against the display name, so " sharedfolder " finds SHARED_FOLDER
	    // but "SHARED_FOLDER" finds nothing.
	    if (name.trim().equalsIgnoreCase(element.toString())) {
		return element;
	    }
	}
	return null;
    }

}
