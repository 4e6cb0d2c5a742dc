/*
 * Stand-in for the integration framework's interface of a callable processing step
 * (com.sap.b1i.bizprocessor.Callable); the framework cannot be had. Holds the members that the
 * project's steps implement; the host that calls them is whoever drives the step (in this project,
 * the example test of 013_util).
 */
package com.sap.b1i.bizprocessor;

import java.sql.Connection;
import java.util.Properties;

public interface Callable {

    /** @return whether one instance may serve several calls at once */
    boolean isThreadSafe();

    /** @return whether the step wants the host's JDBC connection handed in */
    boolean usesJDBC();

    /**
     * Runs the step: inProps holds its parameters, outMsg receives its result.
     *
     * @return true when the step succeeded
     */
    boolean call(Properties inProps, BizProcMessage inMsg, Properties outProps, BizProcMessage outMsg,
            Connection iConn, String jobID) throws Exception;

    /** Releases what the step holds; the host calls it before dropping the instance. */
    void mustDestroy();
}
