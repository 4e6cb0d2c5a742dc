/*
 * Deploys or undeploys one model package on a company schema by running a chain of handlers loaded
 * for the B1AH_DEPLOY or B1AH_UNDEPLOY profile against a single DeployContext built in the
 * constructor. Each public call takes the per-schema lock from the shared CompanyLockProvider and
 * records the package status through the context's B1ModelMetaDao before and after the chain runs.
 * Any failure marks the package ERROR. The lock is released and the context disposed in finally,
 * whichever way the call ends.
 */
package com.sap.businessone.model.renew.instance;

import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;
import com.sap.businessone.model.renew.config.DeployConfig;
import com.sap.businessone.model.renew.config.HanaSrvInfoProvider;
import com.sap.businessone.model.renew.connection.ConnectionProvider;
import com.sap.businessone.model.renew.context.DeployContext;
import com.sap.businessone.model.renew.exception.ModelException;
import com.sap.businessone.model.renew.handler.DeployProfile;
import com.sap.businessone.model.renew.handler.HandlerChainResponser;
import com.sap.businessone.model.renew.handler.HandlerProvider;
import com.sap.businessone.model.renew.handler.IHandler;
import com.sap.businessone.model.renew.resource.B1ModelMetaDao;
import com.sap.businessone.model.renew.resource.CompanyResourceDao;
import com.sap.ndb.studio.sdk.repository.exception.AuthorizationException;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.locks.Lock;

/**
 * This class is responsible for deploying model to a B1AH system.
 */
public class B1AHModelDeployer implements IModelDeployer {

    private HandlerProvider handlerProvider;
    private DeployConfig config;
    private DeployContext context;
    /**
     * Handlers are added to this chain inside deploy and unDeploy rather than in the constructor.
     */
    private HandlerChainResponser chainResponser;
    /**
     * A process-wide singleton, so two deployer instances for the same schema name get the same
     * ReentrantLock and cannot run at once.
     */
    private CompanyLockProvider lockProvider;
    private static final Log logger = LogFactory.getLogger(B1AHModelDeployer.class);

    /**
     * Initialize a model deployer.
     * @param handlerProvider Used to load all handlers for deploying
     * @param cp Connection provider
     * @param config Configuration information of the B1ACompany
     */
    public B1AHModelDeployer(HandlerProvider handlerProvider, ConnectionProvider cp, DeployConfig config) {
        this.handlerProvider = handlerProvider;
        this.config = config;
        try {
            // The context is created eagerly, so an AuthorizationException from building it is
            // raised at construction time as an unchecked ModelException and no deployer is
            // returned.
            this.context = new DeployContext(cp, config, new HanaSrvInfoProvider(cp));
        } catch (AuthorizationException e) {
            throw new ModelException(e, e.getMessage());
        }
        this.chainResponser = new HandlerChainResponser();
        this.lockProvider = CompanyLockProvider.getInstance();
    }

    @Override
    public void deploy() {

        // acquire lock, serialize deploy behavior on same company
        Lock lock = lockProvider.getCompanyLock(config.getSchemaName());
        // The lock is taken before the try, so the finally block's unlock only runs once the lock
        // is actually held. A thread blocks here until any other deploy or undeploy on the same
        // schema name finishes.
        lock.lock();

        logger.info(String.format("Thread [%s] acquired lock of schema [%s], start to deploy...", Thread.currentThread().getName(), config.getSchemaName()));

        try {

            // get handlers
            List<HandlerProvider.HandlerDefinition> definitions =
                    handlerProvider.getHandlerDefinitions(DeployProfile.B1AH_DEPLOY);
            for (HandlerProvider.HandlerDefinition definition : definitions) {
                // Each handler class is instantiated reflectively through newInstance, so it needs
                // an accessible no-argument constructor. A failure here is caught below and sets
                // the package status to ERROR. Handlers are added in the order of the definitions
                // list.
                chainResponser.addHandler((IHandler) definition.getHandlerClass().newInstance());
            }

            // set deploy status in B1A
            context.getB1ModelMetaDao().setDeployStatus(config.getPackageId(), B1ModelMetaDao.PackageStatus.DEPLOYING);
            // 设置部署package的语言环境
            context.getB1ModelMetaDao().setModelLanguage(config.getPackageId(), config.getLanguage());

            // start handling
            chainResponser.process(context);

            // set deploy status in B1A
            context.getB1ModelMetaDao().setDeployStatus(config.getPackageId(), B1ModelMetaDao.PackageStatus.DEPLOYED);
            // Reached only when the chain completes without throwing, so a failing handler never
            // leaves the package marked DEPLOYED or with a new deploy time.
            context.getB1ModelMetaDao().updateDeployTime(config.getPackageId());

        } catch (Throwable e) {
            // Throwable is caught, so errors as well as exceptions mark the package ERROR. If
            // writing ERROR itself fails with SQLException, that exception is what propagates,
            // wrapped in ModelException, instead of the original cause.
            try {
                // set error status in B1A
                context.getB1ModelMetaDao().setDeployStatus(config.getPackageId(), B1ModelMetaDao.PackageStatus.ERROR);
            } catch (SQLException e1) {
                throw new ModelException(e1);
            }
            throw new ModelException(e);
        } finally {
            // release the lock
            lock.unlock();

            // dispose all the resources
            try {
                // Disposal runs after the lock is released. An AuthorizationException here is
                // thrown from finally, so its ModelException replaces any exception already
                // leaving the catch block, and the closing log line is skipped.
                this.context.dispose();
            } catch (AuthorizationException e) {
                throw new ModelException(e.getMessage(), e);
            }

            logger.info(
                    String.format(
                            "Thread [%s] finished deploying, release the lock of company [%s]",
                            Thread.currentThread().getName(),
                            config.getSchemaName()));
        }
    }

    @Override
    public void unDeploy() {

        // acquire lock, serialize undeploy behavior on same company
        Lock lock = lockProvider.getCompanyLock(config.getSchemaName());
        // This is the same per-schema lock as deploy, so deploys and undeploys on one schema name
        // never overlap across threads. It is a ReentrantLock, so the holding thread may take it
        // again.
        lock.lock();

        logger.info(String.format("Thread [%s] acquired lock of schema [%s], start to undeploy...", Thread.currentThread().getName(), config.getSchemaName()));

        CompanyResourceDao resourceDao = null;

        try {

            // The DAO is created inside the try, so a failure building it is also recorded as
            // ERROR. It shares this.context, which finally disposes.
            resourceDao = new CompanyResourceDao(this.context);

            // get handlers
            List<HandlerProvider.HandlerDefinition> definitions =
                    handlerProvider.getHandlerDefinitions(DeployProfile.B1AH_UNDEPLOY);
            for (HandlerProvider.HandlerDefinition definition : definitions) {
                // Undeploy handlers come from the B1AH_UNDEPLOY profile. The chain runs before
                // cleanResourceInB1, and REMOVED is written last, so the package only reads
                // REMOVED after both steps succeed.
                chainResponser.addHandler((IHandler) definition.getHandlerClass().newInstance());
            }

            // set undeploy status in B1A
            context.getB1ModelMetaDao().setDeployStatus(config.getPackageId(), B1ModelMetaDao.PackageStatus.UNDEPLOYING);

            // start handling
            chainResponser.process(context);

            // clean resources work

            // clean records in B1A
            resourceDao.cleanResourceInB1();

            // set removed status in B1A
            context.getB1ModelMetaDao().setDeployStatus(config.getPackageId(), B1ModelMetaDao.PackageStatus.REMOVED);

        } catch (Throwable e) {
            // As in deploy, a failure at any step, including the B1 record cleanup, sets ERROR,
            // and an SQLException while doing so is rethrown in place of the original cause.
            try {
                // set error status in B1A
                context.getB1ModelMetaDao().setDeployStatus(config.getPackageId(), B1ModelMetaDao.PackageStatus.ERROR);
            } catch (SQLException e1) {
                throw new ModelException(e1);
            }
            throw new ModelException(e);
        } finally {
            // release the lock
            lock.unlock();

            // dispose all the resources
            try {
                this.context.dispose();
            } catch (AuthorizationException e) {
                throw new ModelException(e.getMessage(), e);
            }

            logger.info(
                    String.format(
                            "Thread [%s] finished undeploying, release the lock of company [%s]",
                            Thread.currentThread().getName(),
                            config.getSchemaName()));
        }
    }
}
