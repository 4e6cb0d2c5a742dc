package com.sap.businessone.model.renew.config;

/**
 * Enum for deploy operation type. Can only stand for initialize or upgrade.
 */
public enum OperationType {
  /**
   * DeployConfig constructors never set this; it stays null until setOperationType is called.
   */
  INITIALIZE,
  UPGRADE
}
