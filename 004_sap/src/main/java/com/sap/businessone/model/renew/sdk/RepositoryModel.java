/*
 * Writes one Model's XML into the HANA repository as a file addressed by the tenant system URI,
 * the package and the model name. create makes a new file; on an error status it clears inactive
 * versions through the model resource DAO and tries once more. save writes to an existing file and
 * falls back to create when that file is missing. The last file used is kept for
 * getRepositoryFile, which returns null before either call.
 */
package com.sap.businessone.model.renew.sdk;

import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;
import com.sap.businessone.model.renew.context.DeployContext;
import com.sap.businessone.model.renew.exception.ModelException;
import com.sap.ndb.studio.sdk.base.IStatusMessage;
import com.sap.ndb.studio.sdk.base.URIToolKit;
import com.sap.ndb.studio.sdk.base.exceptions.InvalidInputException;
import com.sap.ndb.studio.sdk.repository.IRepository;
import com.sap.ndb.studio.sdk.repository.exception.AuthorizationException;
import com.sap.ndb.studio.sdk.repository.exception.FileDoesNotExistException;
import com.sap.ndb.studio.sdk.repository.model.IRepositoryFile;

import java.io.IOException;
import java.net.URI;
import java.sql.SQLException;

public class RepositoryModel {

    private static final Log logger = LogFactory.getLogger(RepositoryModel.class);

    private Model model;

    private DeployContext context;

    private IRepository repository;
    
    private IRepositoryFile repositoryFile;

    public RepositoryModel(DeployContext context, IRepository repository,
                           Model model) throws AuthorizationException {
        this.context = context;
        this.model = model;
        this.repository = repository;
    }

    public void create() throws InvalidInputException, IOException, SQLException {
            this.repositoryFile = repository.getNewFile(getObjectURI());
            // Failure is reported through the returned status rather than an exception, and only
            // an ERROR status triggers the retry path.
            IStatusMessage message = repositoryFile.create(model.getXmlStr());
            if (message.getStatus() == IStatusMessage.StatusType.ERROR) {
                //try to delete the inactive version and create again
                logger.warn(String.format("Create mode [%s] failure with error [%s], remove inactive version and retry...", repositoryFile.getPackageName()+ "/" + repositoryFile.getName(), message.getMessage()));
                // Removes inactive versions for this package and file name so the second create
                // can succeed. A second ERROR throws ModelException with the SDK message.
                context.getModelResourceDao().deleteInActiveModels(repositoryFile.getPackageName(), repositoryFile.getName());
                message = repositoryFile.create(model.getXmlStr());
                if (message.getStatus() == IStatusMessage.StatusType.ERROR) {
                    logger.error(String.format("Failed to create model [%s] in package [%s]",
                            model.getModelName(),
                            model.getPackageName()));
                    throw new ModelException(message.getMessage());
                }else{
                    logger.info(String.format("[%s] has been created successfully", model.getFullName()));
                }
            }
            logger.info(String.format("[%s] has been created successfully", model.getFullName()));
    }
    
    public void save() throws InvalidInputException, IOException, SQLException {
        try {
            // getFile throws FileDoesNotExistException for a missing object, and the catch below
            // turns that into a create call.
            this.repositoryFile = repository.getFile(getObjectURI());
            IStatusMessage message = repositoryFile.create(model.getXmlStr());
            if (message.getStatus() == IStatusMessage.StatusType.ERROR) {
                logger.error(String.format("Failed to update model [%s] in package [%s]",
                                            model.getModelName(),
                                            model.getPackageName()));
                throw new ModelException(message.getMessage());
            } else {
                logger.info(String.format("[%s] has been created successfully", model.getFullName()));
            }
        } catch (FileDoesNotExistException e) {
            logger.info(String.format("[%s] does not exist, try to create.", model.getFullName()));
            create();
        }
    }

    private URI getObjectURI() throws InvalidInputException {
        // The package URI always comes from the tenant repository input. The object URI then adds
        // the type's SDK resource type string and the model name.
        URI packageURI = URIToolKit.createPackageURI(
                context.getTenantRepositoryInput().getSystemUri(),
                model.getPackageName());
        return URIToolKit.getObjectURI(packageURI, model
                .getModelType().getSDKResourceType().getResourceType(),
                model.getModelName());
    }

    public IRepositoryFile getRepositoryFile() {
        return this.repositoryFile;
    }
}
