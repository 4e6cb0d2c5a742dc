/*
 * Applies the metadata scopes computed earlier in the handler chain to B1 and then refreshes
 * company resources through CompanyResourceDao. It reads the lists stored in the shared
 * DeployContext under B1_METADATA_DELETE_SCOPE and B1_METADATA_ADD_SCOPE, so a scope analysis step
 * must have put them there first. A missing or empty list only skips that part. The precheck
 * always passes.
 */
package com.sap.businessone.model.renew.handler;

import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;
import com.sap.businessone.model.renew.context.DeployContext;
import com.sap.businessone.model.renew.resource.B1ModelMetaDao;
import com.sap.businessone.model.renew.resource.CompanyResourceDao;
import com.sap.businessone.model.renew.sdk.Model;
import com.sap.businessone.model.renew.util.ContentPackageUtil;

import java.sql.SQLException;
import java.util.List;

public class B1ResourceHandler implements IHandler {

    private static final Log logger = LogFactory.getLogger(B1ResourceHandler.class);

    @Override
    public boolean handle(DeployContext context) throws Throwable {
        // Metadata is updated before company resources, and both steps run on every call; handle
        // returns true unless an exception escapes.
        this.updateB1ModelMeta(context);
        this.updateB1Resources(context);
        return true;
    }

    /**
     * update b1 model metadata (HMM1)
     * 
     * @param deployContext
     * @throws SQLException
     */
    private void updateB1ModelMeta(DeployContext deployContext) throws SQLException {

        B1ModelMetaDao b1ModelMetaDao = deployContext.getB1ModelMetaDao();

        List<Model> modelsToAdd = deployContext.getContextParam("B1_METADATA_ADD_SCOPE",
                List.class);
        List<Model> modelsToDelete = deployContext.getContextParam("B1_METADATA_DELETE_SCOPE",
                List.class);

        // Deletions run before additions, and both are keyed by the package id from the deploy
        // config.
        if ((null != modelsToDelete) && (modelsToDelete.size() > 0)) {
            logger.info(String.format("Remove model definition from HMM1 : %s",
                    ContentPackageUtil.format(modelsToDelete)));
            b1ModelMetaDao.deleteMetaFromB1(deployContext.getConfig().getPackageId(), modelsToDelete);
        }
        if (modelsToAdd != null && modelsToAdd.size() > 0) {
            logger.info(
                    String.format("Create model definition in HMM1 : %s", ContentPackageUtil.format(modelsToAdd)));
            b1ModelMetaDao.createMetaInB1(deployContext.getConfig().getPackageId(), modelsToAdd);
        }
    }

    private void updateB1Resources(DeployContext context) {
        // A new DAO is built from the context on each call.
        CompanyResourceDao cmpResource = new CompanyResourceDao(context);
        cmpResource.updateResourceInB1();
    }

    @Override
    public boolean precheck(DeployContext context) throws Throwable {
        return true;
    }

}
