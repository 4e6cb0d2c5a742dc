/*
 * Exposes, through getters only, the state a command reads while running. This covers the entity
 * manager and its transaction, the parsed query and JPQL text, and the metadata and response. It
 * also covers results and inline count, any captured throwable, the resource name, the result
 * limits, the running time and whether the context belongs to a batch.
 */
package com.sap.odataframework.core.command.context;

import com.sap.businessone.odata4j.edm.EdmDataServices;
import com.sap.businessone.odata4j.producer.BaseResponse;
import com.sap.businessone.odata4j.producer.QueryInfo;
import com.sap.odataframework.core.command.enums.CommandType;
import com.sap.odataframework.dao.GenericDAO;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;

public interface CommandContext {

    public int getMaxResults() ;
    public int getQueryMaxResults();
    public EntityManager getEntityManager();
    public CommandType getCommandType();
    public EdmDataServices getMetadata();
    public QueryInfo getQueryInfo();
    public String getJPQLQuery();
    public BaseResponse getResponse();
    public GenericDAO getOperator();
    public Throwable getThrowable();
    public EntityTransaction getEntityTransaction();
    public String getReturnType();
    public Integer getInlineCount();
    public Object getResults();
    public String getResourceName();
    public int getCommandRuningTime();
    public boolean isBatchContext();

}
