/*
 * Acts as a JPA listener that checks an entity before it is inserted or updated. It uses
 * per-entity lists of allowed values from SldConfigs, keyed by the entity's simple class name. For
 * each configured property that holds a non-empty string, a value outside the allowed set aborts
 * the write with ODataServiceException 509.
 */
package com.sap.businessone.sld.jpa;

import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.config.SldConfigs;
import com.sap.businessone.sld.utils.LogUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.Set;

import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;

import org.apache.commons.beanutils.PropertyUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntityListener {
  private static final Logger logger = LoggerFactory.getLogger(EntityListener.class);

  @PrePersist
  public void prePersistent(Object emp) {
    vaildate(emp);
  }

  @PreUpdate
  public void preUpdate(Object emp) {
    vaildate(emp);
  }

  /**
   * Entities without configured values pass unchecked, and null or empty property values are
   * always accepted. A configured property the entity lacks, or whose getter fails, is logged and
   * skipped instead of rejected.
   */
  public void vaildate(Object emp) {
    String simpleName = emp.getClass().getSimpleName();
    SldConfigs.getInstance();
    Map<String, Set<String>> propvalues = SldConfigs.getInstance().getValidValues(simpleName);
    if (propvalues != null) {
      for (String key : propvalues.keySet()) {
        try {

          String value = (String) PropertyUtils.getProperty(emp, key);
          if (value != null && !value.equals("")) {

            if (propvalues.containsKey(key)) {
              Set<String> values = propvalues.get(key);
              if (!values.contains(value)) {
                throw new ODataServiceException(509);
              }
            }
          }
        } catch (IllegalAccessException e) {
          logger.error(LogUtils.getCurMethod() + "::", e);
        } catch (InvocationTargetException e) {
          logger.error(LogUtils.getCurMethod() + "::", e);
        } catch (NoSuchMethodException e) {
          logger.error(LogUtils.getCurMethod() + "property doesn't exist: " + simpleName + "::", e);
        }
      }
    }
  }
}
