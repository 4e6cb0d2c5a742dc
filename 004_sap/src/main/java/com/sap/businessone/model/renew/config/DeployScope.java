package com.sap.businessone.model.renew.config;

/**
 * Enum for deploy scope, including Package and Company scope
 */
public enum DeployScope {
  /**
   * PACKAGE needs a non-empty package id in DeployConfig. COMPANY is the default.
   */
  PACKAGE,
  COMPANY
}
