package com.sap.businessone.sld.dao;

import com.sap.businessone.sld.model.GlobalSetting;
import com.sap.businessone.sld.uiadapter.GlobalSettingParam;

import java.util.List;

/**
 * Contract for reading and writing global settings. A name may match several settings, while a key
 * identifies one setting. Updates are applied as a batch of key and value pairs.
 */
public interface SettingsDao 
{
  /**
   * Returns all global settings.
   * @return List of global settings.
   */  
  public List<GlobalSetting> getGlobalSettings();
  
  /**
   * Returns a list of matching global settings.
   * @param name Name used to match the settings.
   * @return List of global settings.
   */
  public List<GlobalSetting> getGlobalSettings(String name);
  
  /**
   * Returns matching global setting.
   * @param key Key of the global setting to find.
   * @return Matching setting.
   */
  public GlobalSetting getGlobalSetting(String key);
  
  /**
   * Returns global setting value.
   * @param key Key of the global setting to find.
   * @return Matching setting value.
   */
  public String getGlobalSettingValue(String key);  
  
  /**
   * Sets multiple global settings.
   * @param settings List of settings to update including keys and respective values.
   */
  public void setGlobalSettings(List<GlobalSettingParam> settings);
}
