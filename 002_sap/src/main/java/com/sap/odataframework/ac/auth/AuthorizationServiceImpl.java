/*
 * Chooses the super and OData authorization services from configuration. When the
 * odata4j.rac.enable flag is set, class names read from the properties are loaded and the matching
 * beans fetched from the Spring bean factory; otherwise the do-nothing Disabled implementations
 * are created. setProps and setBeanFactory must run before getInstance, and both getters return
 * null until getInstance has run.
 */
package com.sap.odataframework.ac.auth;

import com.sap.sbo.common.config.PropertiesResources;
import com.sap.sbo.common.exception.SystemException;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;

public class AuthorizationServiceImpl implements AuthorizationService, BeanFactoryAware{
    private static final String ENABLE_ROW_ACCESS_CONTROL = "odata4j.rac.enable";
    private static final String SUPER_AUTHORIZATION_SERVICE_CLASS = "odata4j.rac.su.impl";
    private static final String ODATA_FILTER_SERVICE_CLASS = "odata4j.rac.of.impl";
    
    public PropertiesResources props;
    
    private BeanFactory beanFactory;
    
    private ISuperAuthorizationService sas;
    private IOdataAuthorizationService ofs;
    
    /**
     * Any failure in a lookup, whether a class that cannot be loaded, a missing bean or a bean of
     * the wrong type, is rethrown as SystemException, so neither service is silently left null.
     */
    public void getInstance(){
        if(this.isEnabled()){
            try {
                String classname = props.getString(SUPER_AUTHORIZATION_SERVICE_CLASS);
                Class<?> clazz = Class.forName(classname);
                sas = (ISuperAuthorizationService) this.beanFactory.getBean(clazz);
            } catch (Exception e) {
                throw new SystemException(e);
            } 
            
            try {
                String classname = props.getString(ODATA_FILTER_SERVICE_CLASS);
                Class<?> clazz = Class.forName(classname);
                ofs = (IOdataAuthorizationService) this.beanFactory.getBean(clazz);
            } catch (Exception e) {
                throw new SystemException(e);
            } 
        }else{
            sas = new DisabledSuperAuthorizationService();
            ofs = new DisabledODataAuthorizationService();
        }
    }
    
    @Override
    public ISuperAuthorizationService getSuperAuthorizationService() {
        return sas;
    }
    
    @Override
    public IOdataAuthorizationService getOdataAuthorizationService() {
        return ofs;
    }
    
    
    /**
     * Reads the flag anew on each call instead of using the state getInstance saw.
     */
    public boolean isEnabled(){
        return props.getBoolean(ENABLE_ROW_ACCESS_CONTROL);
    }


    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        this.beanFactory = beanFactory;        
    }


    public void setProps(PropertiesResources props) {
        this.props = props;
    }
}
