package com.sap.businessone.model.renew.config;

/**
 * enum type for Deploy mode, including FULL and DELTA mode
 */
public enum DeployMode {
  /**
   * The shorter DeployConfig constructors use FULL.
   */
  FULL,
  DELTA
}
