/*
 * Wraps one repository file and an operation as a Callable that a worker pool can run. It returns
 * true on success and false when the repository reports an error status. call dispatches on the
 * operation; the activate and delete paths log the file URI, time the repository call and log the
 * outcome.
 */
package com.sap.businessone.model.renew.context;

import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;
import com.sap.ndb.studio.sdk.base.IStatusMessage;
import com.sap.ndb.studio.sdk.repository.capability.IActivable;
import com.sap.ndb.studio.sdk.repository.model.IRepositoryFile;

import java.util.concurrent.Callable;

public class DeployTask implements Callable<Boolean> {
    private static final Log logger = LogFactory.getLogger(DeployTask.class);
    private DeployContext context;
    private IRepositoryFile file;
    private Operation operation;

    public DeployTask(DeployContext context, IRepositoryFile file, Operation operation) {
        this.context = context;
        this.file = file;
        this.operation = operation;
    }

    public Boolean call() throws Exception {
        // Only ACTIVATE and DELETE are handled. CREATE and UPDATE reach the default branch and
        // throw, and create and update are not called here.
        switch(this.operation) {
            case ACTIVATE:
                return this.activate();
            case DELETE:
                return this.delete();
            default:
                throw new Exception(String.format("Unsupported operation [%s]", this.operation.name()));
        }
    }

    public boolean delete() {
        logger.debug(String.format("Delete model [%s] begin", this.file.getUri().toString()));
        // Measured in wall-clock milliseconds, so a start of 1000 and an end of 1250 logs 250 ms.
        long start = System.currentTimeMillis();
        IStatusMessage message = this.file.delete();
        // Only an ERROR status counts as failure; any other status is treated as success.
        if (message.getStatus() == IStatusMessage.StatusType.ERROR) {
            logger.error(String.format("Delete model [%s] failed due to [%s]", this.file.getUri().toString(), message.getMessage()));
            return false;
        } else {
            long end = System.currentTimeMillis();
            logger.debug(String.format("Delete model [%s] completed in %d ms", this.file.getUri().toString(), end - start));
            return true;
        }
    }

    public boolean create() {
        return true;
    }

    public boolean update() {
        return true;
    }

    public boolean activate() {
        logger.debug(String.format("Activate model [%s] begin", this.file.getUri().toString()));
        long start = System.currentTimeMillis();
        // The file must implement IActivable, or the cast throws ClassCastException, which call
        // passes on to the future.
        IStatusMessage message = ((IActivable)this.file).activate();
        if (message.getStatus() == IStatusMessage.StatusType.ERROR) {
            logger.error(String.format("Activate model [%s] failed due to [%s]", this.file.getUri().toString(), message.getMessage()));
            return false;
        } else {
            long end = System.currentTimeMillis();
            logger.debug(String.format("Activate model [%s] complete in %d ms", this.file.getUri().toString(), end - start));
            return true;
        }
    }
}
