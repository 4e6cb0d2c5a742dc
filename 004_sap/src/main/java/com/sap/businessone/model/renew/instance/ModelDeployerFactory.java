package com.sap.businessone.model.renew.instance;

import com.sap.businessone.model.renew.config.DeployConfig;
import com.sap.businessone.model.renew.connection.B1AConnectionProvider;
import com.sap.businessone.model.renew.connection.ConnectionProvider;
import com.sap.businessone.model.renew.handler.HandlerProvider;
import com.sap.businessone.model.renew.handler.XmlHandlerProvider;
import com.sap.businessone.model.renew.resource.B1ModelMetaDao;

/**
 * This class is used to provide the factory function to the backend service.
 */
public class ModelDeployerFactory {

    /**
     * Create B1A model deployer.
     * @param config Configuration information of B1ACompany
     * @param cp Connection provider
     * @param handlerProvider Used to load all handlers for deploying
     * @return B1A model deployer
     */
    public static synchronized IModelDeployer getB1AModelDeployer(DeployConfig config, ConnectionProvider cp, HandlerProvider handlerProvider){
        // All factory methods are synchronized on the class, so creating deployers, including
        // building each DeployContext, is serialized across callers. Every call returns a new
        // instance.
        return new B1AModelDeployer(handlerProvider, cp, config);
    }

    /**
     * Create B1A model deployer.
     * @param config Configuration information of B1ACompany
     * @param cp Connection provider
     * @return B1A model deployer
     */
    public static synchronized IModelDeployer getB1AModelDeployer(DeployConfig config, ConnectionProvider cp) {
        // Handlers default to an XmlHandlerProvider.
        return new B1AModelDeployer(new XmlHandlerProvider(), cp, config);
    }
    
    public static synchronized IModelDeployer getB1AModelDeployer(DeployConfig config) {
        // Connections default to a new B1AConnectionProvider. Every overload builds a
        // B1AModelDeployer.
        return new B1AModelDeployer(new XmlHandlerProvider(), new B1AConnectionProvider(), config);
    }
    
    /**
     * Create B1A model meta information provider.
     * @param schemaName Company name
     * @return B1A model meta information provider
     */
    public static synchronized B1ModelMetaDao getB1AModelMetaDao(String schemaName) {
    	// A new DAO and connection provider are made on each call. Nothing is cached.
    	return new B1ModelMetaDao(schemaName, new B1AConnectionProvider());
    }
}
