/*
 * Two POST OData methods let a component report exported configuration data and import results for
 * a task. Each call stores one TaskProperty row, linked to the Task whose ID is the TransactionID,
 * through the current JPA entity manager.
 */
package com.sap.businessone.sld.function;

import com.sap.businessone.odata4j.annotation.WebInvoke;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.producer.jpa.IdGenerator;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;

@Service("ComponentConfigService")
public class ComponentConfigService {
    private static final Logger logger = LoggerFactory.getLogger(TenantService.class);

    @WebInvoke(method = HttpMethod.POST)
    @WebMethod(name = "SendExportConfigurationData", parameters = {"TransactionID", "Component", "ID", "Data"})
    public Boolean sendConfigurationData(Integer transactionID, String component, Integer id, String data) {
        logger.info(component + id);
        TaskProperty tp = new TaskProperty();
        // IDs come from the shared IdGenerator, so the row has its key before persist.
        tp.setId(IdGenerator.getIdGenerator().getNextId(TaskProperty.class));
        tp.setName(component + id);
        tp.setValue(data);
        // find returns null for an unknown TransactionID, and the property's task is then null.
        tp.setTask(JPASession.currentEntityManager().find(Task.class, transactionID));
        JPASession.currentEntityManager().persist(tp);
        return true;
    }

    @WebInvoke(method = HttpMethod.POST)
    @WebMethod(name = "SendImportConfigurationResult", parameters = {"TransactionID", "Component", "ID", "Result"})
    public Boolean sendImportConfigurationResult(Integer transactionID, String component, Integer id, String result) {
        logger.info(component + id + "__DONE");
        TaskProperty tp = new TaskProperty();
        tp.setId(IdGenerator.getIdGenerator().getNextId(TaskProperty.class));
        tp.setName(component + id + "__DONE");
        tp.setValue(result);
        tp.setTask(JPASession.currentEntityManager().find(Task.class, transactionID));
        JPASession.currentEntityManager().persist(tp);
        return true;
    }
}
