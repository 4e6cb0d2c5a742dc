/*
 * Holds ETL settings; for now that is only the number of minutes after which the initial ETL is
 * interrupted, with a default of 1. The constructor stores the default, then reads etl-config.xml
 * from the configuration directory if the file exists. It registers that file with the shared
 * ConfigurationMgr and replaces the default with the integer from the ETL section. A missing file,
 * a parse failure, or a missing or unreadable key leaves the default in place and is logged, not
 * thrown.
 */
package com.sap.businessone.model.renew.config;

import com.sap.b1.common.configuration.ConfigurationException;
import com.sap.b1.common.configuration.ConfigurationMgr;
import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;
import com.sap.businessone.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class ETLConfig {

  private static final Log LOG = LogFactory.getLogger(ETLConfig.class);

  private static final String DEFAULT_CONFIG_RESOURCE_NAME = "etl-config.xml";

  private static final String MINUTES_TO_INTERRUPT_INIT_ETL =
      "minutesToInterruptInitETL";

  private Map<String, Object> cfg = new HashMap<String, Object>();

  private final static String sectionName = "ETL";

  public ETLConfig() {
    super();
    // The default has to be in the map before loadConfig runs, because a failed override keeps it
    // and the getter unboxes whatever the map holds.
    this.cfg.put(MINUTES_TO_INTERRUPT_INIT_ETL, 1);// default value
    loadConfig();
  }

  public int getMinutesToInterruptInitETL() {
    return (Integer) cfg.get(MINUTES_TO_INTERRUPT_INIT_ETL);
  }

  private void loadConfig() {
    String etlCfgFilePath =
        FileUtil.getAbsolutePath4ConfigurationFiles() + DEFAULT_CONFIG_RESOURCE_NAME;
    File etlCfgFile = new File(etlCfgFilePath);
    if (etlCfgFile.exists()) {
      try {
        this.parse(new FileInputStream(etlCfgFile));
      } catch (ConfigurationException | FileNotFoundException ex) {
        LOG.error("Failed to lead ETL configuration", ex);
      }
    }
  }

  private void parse(InputStream in) throws ConfigurationException {
      ConfigurationMgr.getInstance().addConfiguration(in);
      overrideIntDefaultConfiguration(MINUTES_TO_INTERRUPT_INIT_ETL);
  }
  
  private void overrideIntDefaultConfiguration(String fieldName) {
    try {
      int intValue =
          ConfigurationMgr.getInstance().getInt(sectionName, fieldName);
      cfg.put(fieldName, intValue);
    } catch (Throwable ex) {
      LOG.debug("Error to get " + fieldName + " configuration:", ex);
    }
  }

}
