/*
 * Contract for deleting, activating and importing lists of Model objects; each operation may throw
 * any Throwable.
 */
package com.sap.businessone.model.renew.sdk;

import java.util.List;

public interface IModelManager {
    
    public void delete(List<Model> models) throws Throwable;
    
    public void activate(List<Model> models) throws Throwable;
    
    public void importAll(final List<Model> views) throws Throwable;
    
}
