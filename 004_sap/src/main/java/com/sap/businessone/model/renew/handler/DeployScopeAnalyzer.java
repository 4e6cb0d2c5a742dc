/*
 * Computes four model lists for later handlers: package models to import into HANA, deployed
 * models to remove, and B1 metadata entries to add or delete. It compares the package contents
 * with the models already deployed in HANA and with those registered in B1 for the package id. The
 * results are filtered by the config's deploy mode (FULL or DELTA) and compatible mode (ON or
 * OFF). Every membership test uses List.contains, so the results depend on how Model defines
 * equals.
 */
package com.sap.businessone.model.renew.handler;

import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;
import com.sap.businessone.model.renew.config.CompatibleMode;
import com.sap.businessone.model.renew.config.DeployConfig;
import com.sap.businessone.model.renew.config.DeployMode;
import com.sap.businessone.model.renew.context.DeployContext;
import com.sap.businessone.model.renew.exception.ModelException;
import com.sap.businessone.model.renew.resource.B1ModelMetaDao;
import com.sap.businessone.model.renew.resource.HANAModelResourceDao;
import com.sap.businessone.model.renew.sdk.Model;
import com.sap.businessone.model.renew.util.ContentPackageUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Analyze the deploy scope and put it into the context
 *	1.get the models' meta information registered in B1.
 *	2.get the models already deployed in the database.
 *	3.get the models in the content package.
 *	4.compare the lists and find the models to delete and import.
 *	5.according to the compatible and deploy mode to analyze how to operate the model meta include add and delete.
 *  6.put all these scopes into the context.
 * 
 */
public class DeployScopeAnalyzer implements IHandler {

    private static final Log logger = LogFactory.getLogger(DeployScopeAnalyzer.class);

    @Override
    public boolean handle(DeployContext context) throws Throwable {

        // The package path must already be in the context; without it the handler stops with a
        // ModelException.
        String contentPath = context.getContextParam("MODLE_PACKAGE_PATH", String.class);

        if (contentPath == null) {
            throw new ModelException("Content Path is not set before DeployScopeAnalyzer step");
        }

        B1ModelMetaDao b1ResourceDao = context.getB1ModelMetaDao();
        HANAModelResourceDao hanaResourceDao = context.getModelResourceDao();

        // These are the three source lists: B1 metadata for the configured package id, the models
        // HANA reports as deployed, and the models read from the package at contentPath for this
        // schema and language.
        List<Model> modelsInB1Meta = b1ResourceDao.getModelsInB1(context.getConfig().getPackageId());
        List<Model> deployedModelsInHana = hanaResourceDao.getDeployedModels();
        List<Model> modelsInPackage = ContentPackageUtil.getModelInPackage(contentPath, context.getSchemaName(),
                context.getConfig().getLanguage());

        List<Model> importDeployScope = analyzeImportScope(context, modelsInPackage, deployedModelsInHana);

        List<Model> removeDeployScope = analyzeRemoveScope(context, modelsInPackage, deployedModelsInHana);

        List<Model> metadataAddScope = analyzeMetaAddScope(context, modelsInPackage, modelsInB1Meta);

        List<Model> metadataRemoveScope = analyzeMetaRemoveScope(context, modelsInPackage, modelsInB1Meta);

        // B1ResourceHandler reads the two metadata lists under these exact key names.
        context.setContextParam("IMPORT_MODEL_SCOPE", importDeployScope);
        context.setContextParam("UNDEPLOY_MODEL_SCOPE", removeDeployScope);
        context.setContextParam("B1_METADATA_ADD_SCOPE", metadataAddScope);
        context.setContextParam("B1_METADATA_DELETE_SCOPE", metadataRemoveScope);

        return true;
    }

    @Override
    public boolean precheck(DeployContext context) throws Throwable {
        return true;
    }

    /**
     * FULL mode imports every package model, or only the non-compatible ones when compatible mode
     * is OFF. DELTA mode applies the same filter, but only to models not yet deployed in HANA. Any
     * other deploy mode returns an empty list. Example with package {A compatible, B not} and HANA
     * {B}: FULL/OFF gives {B}, DELTA/ON gives {A}, and DELTA/OFF gives {}.
     */
    private List<Model> analyzeImportScope(DeployContext deployContext, List<Model> modelsInPackage,
            List<Model> deployedModelsInHana) {

        DeployConfig config = deployContext.getConfig();

        List<Model> importScope = new ArrayList<>();

        if (config.getDeployMode() == DeployMode.FULL) { // FULL MODE

            if (config.getCompatibleMode() == CompatibleMode.ON) {
                // The result is the package list object itself rather than a copy.
                importScope = modelsInPackage;
            } else {
                for (Model model : modelsInPackage) {
                    if (!model.isCompatible()) {
                        importScope.add(model);
                    }
                }
            }
            logger.info(String.format("Current deploy mode is [%s] in compatible [%s] mode, analyzed import scope : %s",
                    DeployMode.FULL.name(), config.getCompatibleMode().name(), ContentPackageUtil.format(importScope)));
        } else if (config.getDeployMode() == DeployMode.DELTA) { // DELTA MODE
            logger.info(String.format("Current deploy mode is [%s], scan delta models to deploy...",
                    DeployMode.DELTA.name()));
            if (config.getCompatibleMode() == CompatibleMode.ON) {

                for (Model m : modelsInPackage) {
                    if (!deployedModelsInHana.contains(m)) {
                        importScope.add(m);
                    }
                }

            } else {
                for (Model m : modelsInPackage) {
                    if (!deployedModelsInHana.contains(m)) {
                        if (!m.isCompatible()) {
                            importScope.add(m);
                        }
                    }
                }
            }
            logger.info("Scanned delta import scope is :" + ContentPackageUtil.format(importScope));
        }

        return importScope;
    }

    /**
     * FULL mode removes every package model that is already deployed in HANA, whatever the
     * compatible mode. DELTA removes only compatible deployed models, and only when compatible
     * mode is OFF. Models deployed in HANA but absent from the package are never listed. Example
     * with package {A compatible, B not} and HANA {A, B}: FULL gives {A, B}, DELTA/OFF gives {A},
     * and DELTA/ON gives {}.
     */
    private List<Model> analyzeRemoveScope(DeployContext deployContext, List<Model> modelsInPackage,
            List<Model> deployedModelsInHana) {

        DeployConfig config = deployContext.getConfig();

        List<Model> deleteScope = new ArrayList<>();

        if (config.getDeployMode() == DeployMode.FULL) {

            for (Model model : modelsInPackage) {
                if (deployedModelsInHana.contains(model)) {
                    deleteScope.add(model);
                }
            }
            logger.info(String.format("Current deploy mode is [%s] , analyzed remove scope : %s",
                    DeployMode.FULL.name(), ContentPackageUtil.format(deleteScope)));
        } else if (config.getDeployMode() == DeployMode.DELTA) {

            if (config.getCompatibleMode() == CompatibleMode.OFF) {

                for (Model model : modelsInPackage) {
                    if (model.isCompatible() && deployedModelsInHana.contains(model)) {
                        deleteScope.add(model);
                    }
                }
            }
            logger.info(String.format("Current deploy mode is [%s] , analyzed remove scope : %s",
                    DeployMode.DELTA.name(), ContentPackageUtil.format(deleteScope)));
        }

        return deleteScope;
    }

    /**
     * Adds B1 metadata for package models not yet registered in B1; with compatible mode OFF,
     * compatible models are left out. Example with package {A compatible, B not} and an empty B1
     * list: ON gives {A, B} and OFF gives {B}.
     */
    private List<Model> analyzeMetaAddScope(DeployContext deployContext, List<Model> modelsInPackage,
            List<Model> modelsInB1) {

        List<Model> addScope = new ArrayList<>();

        DeployConfig config = deployContext.getConfig();

        if (config.getCompatibleMode() == CompatibleMode.ON) {
            for (Model model : modelsInPackage) {
                if (!modelsInB1.contains(model)) {
                    addScope.add(model);
                }
            }
            logger.info(String.format("Current Compatible mode is [%s] , analyzed b1 metadata add scope is : %s",
                    CompatibleMode.ON.name(), ContentPackageUtil.format(addScope)));
        } else {
            for (Model model : modelsInPackage) {
                if (!modelsInB1.contains(model)) {
                    if (!model.isCompatible()) {
                        addScope.add(model);
                    }
                }
            }
            logger.info(String.format("Current Compatible mode is [%s] , analyzed b1 metadata add scope is : %s",
                    CompatibleMode.OFF.name(), ContentPackageUtil.format(addScope)));
        }

        return addScope;
    }

    /**
     * With compatible mode ON, this deletes the B1 entries whose model is no longer in the
     * package. Example with package {A compatible, B not} and B1 {A, C}: ON gives {C}, and OFF
     * gives {A, C} because A is compatible.
     */
    private List<Model> analyzeMetaRemoveScope(DeployContext deployContext, List<Model> modelsInPackage,
            List<Model> modelsInB1) {

        List<Model> removeScope = new ArrayList<>();

        DeployConfig config = deployContext.getConfig();

        if (config.getCompatibleMode() == CompatibleMode.ON) {

            for (Model mb1 : modelsInB1) {
                if (!modelsInPackage.contains(mb1)) {
                    removeScope.add(mb1);
                }
            }
            logger.info(String.format("Current Compatible mode is [%s] , analyzed b1 metadata eliminate scope is : %s",
                    CompatibleMode.ON.name(), ContentPackageUtil.format(removeScope)));
        } else {
            // delete B1 meta whose model isn't among the non-compatible models in package
            List<Model> tempModel = new ArrayList<>();
            for (Model model : modelsInPackage) {
                if (!model.isCompatible()) {
                    tempModel.add(model);
                }
            }

            for (Model mb1 : modelsInB1) {
                if (!tempModel.contains(mb1)) {
                    removeScope.add(mb1);
                }
            }
            logger.info(String.format("Current Compatible mode is [%s] , analyzed b1 metadata eliminate scope is : %s",
                    CompatibleMode.OFF.name(), ContentPackageUtil.format(removeScope)));
        }
        return removeScope;
    }

}
