package com.sap.businessone.model.renew.config;

/**
 * enum for origin media of a deployment. Can be either B1_DB or ZIP_PACKAGE.
 */
public enum OriginMedia {
  B1_DB,
  /**
   * With this value, DeployConfig treats the package argument as an absolute path.
   */
  ZIP_PACKAGE
}
