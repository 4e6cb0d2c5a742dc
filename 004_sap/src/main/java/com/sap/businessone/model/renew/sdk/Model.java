/*
 * Value object for one model in a content package. It holds identity fields (company, package,
 * name, type), metadata read from the info XML, and handles attached during deployment. Equality
 * and hashing use only the four identity fields, while sorting uses the separate order number, so
 * sort position and equality are independent. The name helpers join package and model with a slash
 * and strip the company root package to form a relative name. getXmlStr delegates to
 * ContentPackageUtil for the model's XML.
 */
package com.sap.businessone.model.renew.sdk;

import com.sap.businessone.model.renew.config.ModelLanguage;
import com.sap.businessone.model.renew.util.ContentPackageUtil;
import com.sap.ndb.studio.bi.sdk.resource.ISDKObject;
import com.sap.ndb.studio.sdk.repository.model.IRepositoryFile;

import java.io.IOException;

public class Model implements Comparable<Model>{

    private String modelName;

    private ModelType modelType;

    private String companyName;

    private String packageName;

    private String menuName;
    
    private String iaEnable;

    private boolean isCompatible;
    
    private String contentPath;

    private ModelLanguage language;

    /**
     * The SDK object and the repository file are set by callers during deployment and stay null
     * until then.
     */
    private ISDKObject innerObject;

    private IRepositoryFile repositoryFile;
    
    private int order;
    
    public Model(String companyName, String packageName, String modelName,
                 ModelType modelType) {
        // Defaults the language to ModelLanguage.DEFAULT.
        this(companyName, packageName, modelName, modelType, ModelLanguage.DEFAULT);
    }

    public Model(String companyName, String packageName, String modelName,
                 ModelType modelType, ModelLanguage language) {
        this.companyName = companyName;
        this.packageName = packageName;
        this.modelName = modelName;
        this.modelType = modelType;
        this.language = language;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getModelName() {
        return modelName;
    }

    public ModelType getModelType() {
        return modelType;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getContentPath() {
        return contentPath;
    }

    public void setContentPath(String contentPath) {
        this.contentPath = contentPath;
    }

    public ModelLanguage getLanguage() {
        return language;
    }

    public void setLanguage(ModelLanguage language) {
        this.language = language;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public void setModelType(ModelType modelType) {
        this.modelType = modelType;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getXmlStr() throws IOException {
    		return ContentPackageUtil.getModelXML(this);
    }

    public ISDKObject getInnerSDKObject() {
        return innerObject;
    }

    public void setInnerSDKObject(ISDKObject innerObject) {
        this.innerObject = innerObject;
    }

    public IRepositoryFile getRepositoryFile() {
        return repositoryFile;
    }

    public void setRepositoryFile(IRepositoryFile repositoryFile) {
        this.repositoryFile = repositoryFile;
    }

    public String getFullName() {
        // A null or empty package gives the bare model name; package A with model M gives A/M.
        if (packageName != null && !"".equals(packageName))
            return packageName + '/' + modelName;
        
        return modelName;
    }

    /**
     * Drops the company root package name and the slash after it by length alone, without checking
     * that the prefix matches. With root R, R/sub/M yields sub/M. A full name shorter than the
     * root name plus one throws StringIndexOutOfBoundsException.
     */
    public String getRelativeName() {
        String fullName = getFullName();
        String companyRoot = ContentPackageUtil.getCmpRootPkgName(companyName);
        return fullName.substring(companyRoot.length() + 1);
    }

    /**
     * Splits on every slash, so A/B/M gives three parts; a null input returns null.
     */
    public static String[] parseFromFullName(String viewFullName) {
        if (viewFullName != null)
            return viewFullName.split("/");
        else
            return null;
    }

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public String getMenu() {
		return menuName;
	}

	public void setMenu(String menuName) {
		this.menuName = menuName;
	}
	
	public String getIAEnable() {
		return iaEnable;
	}

	public void setIAEnable(String iaEnable) {
		this.iaEnable = iaEnable;
	}

	public boolean isCompatible() {
		return isCompatible;
	}

	public void setCompatible(boolean isCompatible) {
		this.isCompatible = isCompatible;
	}

	@Override
    public int compareTo(Model o) {
        Integer selfOrder = new Integer(getOrder());
        Integer anotherOrder = new Integer(o.getOrder());
        return selfOrder.compareTo(anotherOrder);
    }

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((companyName == null) ? 0 : companyName.hashCode());
		result = prime * result
				+ ((modelName == null) ? 0 : modelName.hashCode());
		result = prime * result
				+ ((modelType == null) ? 0 : modelType.hashCode());
		result = prime * result
				+ ((packageName == null) ? 0 : packageName.hashCode());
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
		Model other = (Model) obj;
		if (companyName == null) {
			if (other.companyName != null)
				return false;
		} else if (!companyName.equals(other.companyName))
			return false;
		if (modelName == null) {
			if (other.modelName != null)
				return false;
		} else if (!modelName.equals(other.modelName))
			return false;
		if (modelType != other.modelType)
			return false;
		if (packageName == null) {
			if (other.packageName != null)
				return false;
		} else if (!packageName.equals(other.packageName))
			return false;
		return true;
	}
	
	@Override
	public String toString() {
		return getFullName();
	}

}
