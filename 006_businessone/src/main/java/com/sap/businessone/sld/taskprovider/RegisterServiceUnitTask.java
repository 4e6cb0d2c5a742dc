/*
 * Builds the task tree that creates a service unit: a CreateServiceUnit parent with two
 * RegisterEntityTaskProvider children. The first registers the unit's group (Grp) and the second
 * the unit itself (SUnit). The group child is added first. Each child receives a map of string
 * properties built from the ServiceUnitParam; the unit's optional references are included only
 * when present and valid. The inherited newExecutorTask returns null, so the static create is the
 * only way in.
 */
package com.sap.businessone.sld.taskprovider;

import com.sap.businessone.sld.model.Grp;
import com.sap.businessone.sld.model.SUnit;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.core.CompositeExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;
import com.sap.businessone.sld.uiadapter.binding.ServiceUnitParam;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;

import org.apache.commons.lang.StringUtils;

public class RegisterServiceUnitTask extends ExecutorTaskProvider {

  public static ExecutorTask create(ServiceUnitParam serviceUnit, Integer grpId, Integer userId) {

    EntityManager em = new RegisterServiceUnitTask().getEntityManager();
    // The parent task is keyed to the service unit's own id through resourceID.
    Task task1 = new TaskEntityBuilder(em, "CreateServiceUnit", new HashMap<String, String>(), userId)
      .description("Create Service Unit").resourceType("ServiceUnit").resourceID(serviceUnit.getId()).build();

    CompositeExecutorTask executorTask = new CompositeExecutorTask(task1.getId());

    // Both names are derived from the whole parameter object and are passed only to the group
    // child.
    String groupName = SUnit.generateGroupName(serviceUnit);
    String domainGroup = SUnit.generateDomainGroupName(serviceUnit);
    // The group is registered before the service unit whose Group property points at it.
    executorTask.addExecutorTask(registerSUGroupEntityTask(serviceUnit, grpId, userId, groupName, domainGroup));
    executorTask.addExecutorTask(registerServiceUnitEntityTask(serviceUnit, grpId, userId));

    return executorTask;
  }

  @Override
  public ExecutorTask newExecutorTask(Map<String, String> taskProperties, Integer userId) {

    return null;
  }

  /**
   * grpId is auto-unboxed into this int parameter, so a null group id throws NullPointerException
   * at the call in create.
   */
  private static ExecutorTask registerServiceUnitEntityTask(ServiceUnitParam serviceUnit, int groupId,
                                                            Integer userId) {
    Map<String, String> su = new HashMap<String, String>();

    // Id, name, version, license server, common database and mode are always put. A null service
    // unit id, license server or common database throws here.
    su.put("ID", serviceUnit.getId().toString());
    su.put("Group", Integer.toString(groupId));
    su.put("Name", serviceUnit.getName());
    su.put("Version", serviceUnit.getVersion());

    // Blank text fields (purpose, status, description) are left out instead of being stored empty.
    if (StringUtils.isNotBlank(serviceUnit.getPurpose()))
      su.put("Purpose", serviceUnit.getPurpose());

    su.put("LicenseServer", serviceUnit.getLicenseServer().getId().toString());
    su.put("CommonDatabase", serviceUnit.getCommonDatabase().getId().toString());

    if (StringUtils.isNotBlank(serviceUnit.getStatus()))
      su.put("Status", serviceUnit.getStatus());

    su.put("Mode", serviceUnit.getMode());

    // References are added only when the object exists and isValidID accepts its id. For example a
    // shared folder with id 0 or null is omitted, while id 7 gives "SharedFolder" = "7".
    if (serviceUnit.getSharedFolder() != null && isValidID(serviceUnit.getSharedFolder().getId()))
      su.put("SharedFolder", serviceUnit.getSharedFolder().getId().toString());

    if (serviceUnit.getTenantsStorage() != null && isValidID(serviceUnit.getTenantsStorage().getId()))
      su.put("TenantsStorage", serviceUnit.getTenantsStorage().getId().toString());

    if (StringUtils.isNotBlank(serviceUnit.getDescription()))
      su.put("Description", serviceUnit.getDescription());

    if (serviceUnit.getSoftwareRepository() != null && isValidID(serviceUnit.getSoftwareRepository().getId()))
      su.put("SoftwareRepository", serviceUnit.getSoftwareRepository().getId().toString());

    if (serviceUnit.getMailer() != null && isValidID(serviceUnit.getMailer().getId()))
      su.put("Mailer", serviceUnit.getMailer().getId().toString());

    if (serviceUnit.getIntegrationComponent() != null && isValidID(serviceUnit.getIntegrationComponent().getId()))
      su.put("IntegrationComponent", serviceUnit.getIntegrationComponent().getId().toString());

    if (serviceUnit.getCompanyTemplateRepository() != null &&
        isValidID(serviceUnit.getCompanyTemplateRepository().getId())) {
      su.put("CompanyTemplateRepository", serviceUnit.getCompanyTemplateRepository().getId().toString());
    }

    if (serviceUnit.getImplementationRepository() != null &&
        isValidID(serviceUnit.getImplementationRepository().getId())) {
      su.put("ImplementationRepository", serviceUnit.getImplementationRepository().getId().toString());
    }

    // Unlike the other references, the reference service unit id is only null-checked, so 0 or a
    // negative id is still passed.
    if (serviceUnit.getReferenceServiceUnitID() != null) {
      su.put("ReferenceServiceUnit", serviceUnit.getReferenceServiceUnitID().toString());
    }

    if (serviceUnit.getAnalyticsService() != null && isValidID(serviceUnit.getAnalyticsService().getId())) {
      su.put("AnalyticsService", serviceUnit.getAnalyticsService().getId().toString());
    }

    if (serviceUnit.getXappService() != null && isValidID(serviceUnit.getXappService().getId())) {
      su.put("XAppService", serviceUnit.getXappService().getId().toString());
    }

    if (serviceUnit.getServiceLayer() != null && isValidID(serviceUnit.getServiceLayer().getId())) {
      // The property keys do not always match the getter names; the service layer goes under
      // "B1ServiceLayers" and the mobile service under "MobileServices".
      su.put("B1ServiceLayers", serviceUnit.getServiceLayer().getId().toString());
    }

    if (serviceUnit.getMobileService() != null && isValidID(serviceUnit.getMobileService().getId())) {
      su.put("MobileServices", serviceUnit.getMobileService().getId().toString());
    }

    return RegisterEntityTaskProvider.create(SUnit.class, su, userId);
  }

  private static ExecutorTask registerSUGroupEntityTask(ServiceUnitParam serviceUnit,
                                                        Integer grpId, Integer userId, String groupName, String domainGroupName) {
    Map<String, String> properties = new HashMap<String, String>();
    properties.put("ID", Integer.toString(grpId));
    properties.put("Name", groupName);
    properties.put("DomainGroup", domainGroupName);
    return RegisterEntityTaskProvider.create(Grp.class, properties, userId);
  }

  /**
   * True only for a non-null positive id, for example 1; false for null, 0 and -3.
   */
  private static boolean isValidID(Integer id) {
    return (id != null) && (id > 0);
  }
}
