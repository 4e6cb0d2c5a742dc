/*
 * Kinds of company resource, each tied to the one-letter code that CompanyResource writes into
 * resource keys and reads back from them.
 */
package com.sap.businessone.model.renew.resource;

enum B1ResourceType {
    ATTR_VIEW("A"), PROCEDURE("P"), CALC_VIEW("C"), ANALYTIC_VIEW("Y"), FOLDER("F");
    private String resourceType;
    private B1ResourceType(String type) {
        this.resourceType = type;
    }

    public String getResourceType() {
        return this.resourceType;
    }
}
