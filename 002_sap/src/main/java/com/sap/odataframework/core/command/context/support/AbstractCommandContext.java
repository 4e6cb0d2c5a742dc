/*
 * Holds the mutable state that is handed along a command chain: the JPA EntityManager and
 * transaction, the service metadata, query info, the DAO, the JPQL text, results, any thrown
 * error, the response, the inline count and a batch flag. The fields are protected so that
 * subclass constructors can fill commandType and metadata directly, since this class gives those
 * two only getters. Subclasses supply getResourceName. The fields are plain and have no
 * synchronization, so one context belongs to one command run at a time.
 */
package com.sap.odataframework.core.command.context.support;

import com.sap.businessone.odata4j.edm.EdmDataServices;
import com.sap.businessone.odata4j.producer.BaseResponse;
import com.sap.businessone.odata4j.producer.QueryInfo;
import com.sap.odataframework.core.command.context.CommandContext;
import com.sap.odataframework.core.command.enums.CommandType;
import com.sap.odataframework.dao.GenericDAO;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;

public abstract class AbstractCommandContext implements CommandContext {
	/**
	 * Two separate limits kept as plain ints that default to 0; nothing here ties one to the
	 * other, so callers decide which limit applies.
	 */
	protected int maxResults;
	protected int queryMaxResults;
	protected EntityManager em;
	/**
	 * commandType and metadata have no setters here and are assigned only in subclass
	 * constructors.
	 */
	protected CommandType commandType;
	protected EdmDataServices metadata;
	protected GenericDAO genericDAO;
	protected EntityTransaction tx;
	protected QueryInfo queryInfo;
	protected BaseResponse response;
	protected String jpqlQuery;
	/**
	 * Only recorded and returned here; nothing in this class acts on a stored error.
	 */
	protected Throwable throwable;
	protected Object results;
	protected String returnType;
	/**
	 * Boxed so that null can mean no count was set, which a 0 could not show.
	 */
	protected Integer inlineCount;
	/**
	 * Private, unlike the fields above, so subclasses change it only through setIsBatchContext; it
	 * starts false.
	 */
	private boolean isBatchContext = false;
	/**
	 * Starts at 0 and is only stored and returned; no code here measures it or gives it a unit.
	 */
	private int commandRuningTime = 0;

	public AbstractCommandContext() {

	}

	public String getReturnType() {
		return returnType;
	}

	public void setReturnType(String returnType) {
		this.returnType = returnType;
	}

	public void setEntityTransaction(EntityTransaction tx) {
		this.tx = tx;
	}

	public Object getResults() {
		return results;
	}

	public void setResults(Object obj) {
		this.results = obj;
	}

	public void setJPQLQuery(String jpqlQuery) {
		this.jpqlQuery = jpqlQuery;
	}

	public void setThrowable(Throwable throwable) {
		this.throwable = throwable;
	}

	public void setMaxResults(int maxResults) {
		this.maxResults = maxResults;
	}

	@Override
	public int getMaxResults() {
		return maxResults;
	}

	public void setQueryMaxResults(int queryMaxResults) {
		this.queryMaxResults = queryMaxResults;
	}

	public int getQueryMaxResults() {
		return queryMaxResults;
	}

	public EntityManager getEntityManager() {
		return em;
	}

	public void setEntityManager(EntityManager em) {
		this.em = em;
	}

	public CommandType getCommandType() {
		return commandType;
	}

	public EdmDataServices getMetadata() {
		return metadata;
	}

	public void setQueryInfo(QueryInfo queryInfo) {
		this.queryInfo = queryInfo;
	}

	public QueryInfo getQueryInfo() {
		return queryInfo;
	}

	public String getJPQLQuery() {
		return jpqlQuery;
	}

	public BaseResponse getResponse() {
		return response;
	}

	public void setResponse(BaseResponse response) {
		this.response = response;
	}

	/**
	 * getOperator and SetOperator read and write the genericDAO field under different names.
	 */
	public GenericDAO getOperator() {
		return genericDAO;
	}

	public void SetOperator(GenericDAO genericDAO) {
		this.genericDAO = genericDAO;
	}

	public Throwable getThrowable() {
		return throwable;
	}

	public EntityTransaction getEntityTransaction() {
		return tx;
	}

	public void setInlineCount(Integer inlineCount) {
		this.inlineCount = inlineCount;
	}

	public Integer getInlineCount() {
		return inlineCount;
	}

	public boolean isBatchContext() {
		return isBatchContext;
	}

	public void setIsBatchContext(boolean isBatchContext) {
		this.isBatchContext = isBatchContext;
	}

	public int getCommandRuningTime() {
		return commandRuningTime;
	}

	public void setCommandRuningTime(int commandRuningTime) {
		this.commandRuningTime = commandRuningTime;
	}

	/**
	 * Each concrete context chooses its own name, for example the entity set name or the function
	 * import name.
	 */
	@Override
	public abstract String getResourceName();
}
