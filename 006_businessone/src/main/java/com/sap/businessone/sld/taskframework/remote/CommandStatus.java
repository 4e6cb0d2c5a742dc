package com.sap.businessone.sld.taskframework.remote;

/**
 * Command itself only sets Waiting. Other values come through setCmdStatus.
 */
public enum CommandStatus {

    Waiting,    // the initial status of command
    Alive,
    Done
}
