/*
 * Lists the four deployable model kinds, each tied to an SDK resource type, a one-letter
 * abbreviation and a lowercase view type name. Three static lookups map each of those values back
 * to a constant and return null for anything unmatched. The built-in name lookup is separate and
 * matches constant names such as AttributeView.
 */
package com.sap.businessone.model.renew.sdk;

import com.sap.ndb.studio.modeler.sdk.resource.SDKResourceType;

public enum ModelType  implements Comparable<ModelType>{
    AttributeView(SDKResourceType.AttributeView, "A", "attributeview"),
    AnalyticView(SDKResourceType.AnalyticView, "Y", "analyticview"),
    CalculationView(SDKResourceType.CalculationView, "C", "calculationview"),
    Procedure(SDKResourceType.Procedures, "P", "procedure");

    private SDKResourceType sdkResourceType;

    private String abbrName;
    
    private String viewType;

    ModelType(SDKResourceType resourceType, String abbrName, String viewType) {
        this.sdkResourceType = resourceType;
        this.abbrName = abbrName;
        this.viewType = viewType;
    }

    public SDKResourceType getSDKResourceType() {
        return sdkResourceType;
    }
    
    public String getAbbrName() {
        return abbrName;
    }
    
    public String getViewType() {
    		return viewType;
    }

    /**
     * A null resourceType throws NullPointerException from the switch. The plural Procedures
     * resource type maps to Procedure.
     */
    public static ModelType valueOf(SDKResourceType resourceType) {
        switch (resourceType) {
        case AttributeView : {
            return AttributeView;
        }
        case AnalyticView : {
            return AnalyticView;
        }
        case CalculationView : {
            return CalculationView;
        }
        case Procedures : {
            return Procedure;
        }
        default:
            return null;
        }
    }

    /**
     * Matches exactly and case-sensitively; a null abbreviation throws NullPointerException.
     */
    public static ModelType valueOfAbbr(String abbrName) {
        switch (abbrName) {
        case "A" : {
            return AttributeView;
        }
        case "Y" : {
            return AnalyticView;
        }
        case "C" : {
            return CalculationView;
        }
        case "P" : {
            return Procedure;
        }
        default:
            return null;
        }
    }    
	
	/**
	 * Matches lowercase names only, so AttributeView returns null here, unlike the built-in
	 * valueOf.
	 */
	public static ModelType valueOfViewType(String viewType) {
		switch (viewType) {
		case "attributeview": {
			return AttributeView;
		}
		case "analyticview": {
			return AnalyticView;
		}
		case "calculationview": {
			return CalculationView;
		}
		case "procedure": {
			return Procedure;
		}
		default:
			return null;
		}
	}
}
