/*
 * Wraps one JPA entity manager so that reads run directly on the caller's thread, while persist,
 * merge, remove and commit are handed as commands to a single worker thread and the caller blocks
 * until each one finishes. newInstance builds a mock web request that carries the user's id, role
 * ids, groups and OS user name, then starts the worker, which registers the entity manager and
 * that web context before it drains the command queue. Results and failures come back through two
 * shared fields, which the caller reads after the worker signals on the object's monitor. close
 * sends a stop command, and the worker then rolls back any active transaction, drops the entity
 * manager and closes the JPA session, after which every delegated call fails.
 */
package com.sap.businessone.sld.taskframework.jpa;

import com.sap.businessone.base.BaseUser;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.function.UserBaseService;
import com.sap.businessone.sld.model.Grp;
import com.sap.businessone.sld.model.OSUserBinding;
import com.sap.businessone.sld.model.Role;
import com.sap.businessone.sld.model.User;
import com.sap.businessone.sld.utils.LogUtils;
import com.sap.businessone.sld.utils.WebUtil;
import com.sap.odataframework.dao.GenericDAO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

import javax.persistence.EntityGraph;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.FlushModeType;
import javax.persistence.LockModeType;
import javax.persistence.Query;
import javax.persistence.StoredProcedureQuery;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaDelete;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.CriteriaUpdate;
import javax.persistence.metamodel.Metamodel;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Entity manager whose persist, merge, remove and commit operations are queued
 * and executed on a dedicated worker thread that holds the JPA and web context.
 */
public class EntityManagerProxy implements EntityManager, EntityTransaction, Runnable {
	
	private final Logger logger = LoggerFactory.getLogger(EntityManagerProxy.class);
	
	/**
	 * The proxy is built with new inside newInstance, so prepareWebContextData fetches this
	 * service from the bean factory whenever it is still null.
	 */
	@Autowired
	private UserBaseService userBaseService;
	
	/**
	 * One queued unit of work: what to do and the entity it applies to, which is null for Commit
	 * and for the stop marker.
	 */
	private static class Command {
		enum CommandType {Persist, Merge, Remove, Commit}
		
		CommandType type;
		Object object;
		
		Command(CommandType type, Object object) {
			this.type = type;
			this.object = object;
		}		
	}
	
	/**
	 * A single thread, so queued commands run one at a time in the order they were put and always
	 * see the same thread-bound JPA and web context.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Its null type tells the worker loop to stop; it is sent only by close.
	 */
	private static final Command NullCommand = new Command(null, null);
	private Future<?> future = null;
	/**
	 * One entity manager for the proxy's whole life; caller-thread reads and worker-thread writes
	 * share it, and clean sets it to null.
	 */
	private EntityManager em = JPASession.getEntityManagerFactory().createEntityManager();
	private BlockingQueue<Command> cmds = new LinkedBlockingQueue<>();
	
	/**
	 * Once true, persist, merge, remove and commit throw 302 and a second close returns at once.
	 */
	private boolean closed = false;
	/**
	 * Set by the worker when a command throws; checkCommandResult rethrows it on the caller's
	 * thread and clears it, so each failure is reported once.
	 */
	private Exception cmdException = null;
	private Object cmdReturn = null;
	
	private Integer userId = null;
	private String serviceRequest = null;
	private String serviceRequestID = null;
	private String serviceRequestOperation = null;
	private HttpServletRequest request = null;
	private HttpServletResponse response = null;
	
	/**
	 * The context data must be prepared before the worker is submitted, because run copies
	 * request, response and the request id and type into the worker's context when it starts. If
	 * the user has no roles, the 4008 exception leaves this method before the worker is started.
	 */
	public static EntityManagerProxy newInstance(Integer userId, String serviceRequest, String serviceRequestID,
			String serviceRequestOperation) {
		EntityManagerProxy emp = new EntityManagerProxy();
		emp.userId = userId;
		emp.serviceRequest = serviceRequest;
		emp.serviceRequestID = serviceRequestID;
		emp.serviceRequestOperation = serviceRequestOperation;
		emp.prepareWebContextData();
		emp.future = emp.executor.submit(emp);
		return emp;
	}
	
	private EntityManagerProxy() {
		logger.info("newInstance");
		logger.info("em: {}", em.toString());
	}
	
	/**
	 * Only overwrites the two fields; the session user info was already built from the userId
	 * given to newInstance and is not rebuilt here.
	 */
	public void setAuditInfo(Integer userId, String serviceRequest) {
		this.userId = userId;
		this.serviceRequest = serviceRequest;
	}
	
	/**
	 * Throws 302 once clean has cleared em, so every plain delegation below fails after close
	 * instead of reaching a closed session.
	 */
	public EntityManager getCheckedEm() {
		if (em == null)
			throw new ODataServiceException(302);		
		return em;
	}	
	
	@Override
	public void clear() {
		logger.info("clear");		
		if (em != null)
			em.clear();
	}

	/**
	 * Blocks until the worker has run clean. Errors are logged, not thrown, and the executor is
	 * shut down even when the wait fails.
	 */
	@Override
	public void close() {		
		try {
			if (closed)
				return;
			closed = true;
			logger.info("close");
			insertCommandAndWaitComplete(NullCommand);
			checkCommandResult();
		} catch (Exception e) {
			logger.error(LogUtils.getCurMethod() + "insert close command error::", e);
		} finally {
			executor.shutdown();
		}
	}

	/**
	 * This and the delegations that follow run on the caller's thread against the shared em,
	 * without the queue.
	 */
	@Override
	public boolean contains(Object entity) {		
		return getCheckedEm().contains(entity);
	}

	@Override
	public Query createNamedQuery(String name) {		
		return getCheckedEm().createNamedQuery(name);
	}

	@Override
	public <T> TypedQuery<T> createNamedQuery(String name, Class<T> resultClass) {		
		return getCheckedEm().createNamedQuery(name, resultClass);
	}

	@Override
	public Query createNativeQuery(String sqlString) {		
		return getCheckedEm().createNativeQuery(sqlString);
	}

	@Override
	public Query createNativeQuery(String sqlString, @SuppressWarnings("rawtypes") Class resultClass) {		
		return getCheckedEm().createNativeQuery(sqlString, resultClass);
	}

	@Override
	public Query createNativeQuery(String sqlString, String resultSetMapping) {		
		return getCheckedEm().createNativeQuery(sqlString, resultSetMapping);
	}

	@Override
	public Query createQuery(String qlString) {		
		return getCheckedEm().createQuery(qlString);
	}

	@Override
	public <T> TypedQuery<T> createQuery(CriteriaQuery<T> criteriaQuery) {		
		return getCheckedEm().createQuery(criteriaQuery);
	}

	@Override
	public <T> TypedQuery<T> createQuery(String qlString, Class<T> resultClass) {		
		return getCheckedEm().createQuery(qlString, resultClass);
	}

	@Override
	public void detach(Object entity) {		
		getCheckedEm().detach(entity);
	}

	@Override
	public <T> T find(Class<T> entityClass, Object primaryKey) {		
		return getCheckedEm().find(entityClass, primaryKey);
	}

	@Override
	public <T> T find(Class<T> entityClass, Object primaryKey, Map<String, Object> properties) {		
		return getCheckedEm().find(entityClass, primaryKey, properties);
	}

	@Override
	public <T> T find(Class<T> entityClass, Object primaryKey, LockModeType lockMode) {		
		return getCheckedEm().find(entityClass, primaryKey, lockMode);
	}

	@Override
	public <T> T find(Class<T> entityClass, Object primaryKey, LockModeType lockMode, Map<String, Object> properties) {
		return getCheckedEm().find(entityClass, primaryKey, lockMode, properties);
	}

	@Override
	public void flush() {		
		getCheckedEm().flush();
	}

	@Override
	public CriteriaBuilder getCriteriaBuilder() {
		return getCheckedEm().getCriteriaBuilder();
	}

	@Override
	public Object getDelegate() {
		return getCheckedEm().getDelegate();
	}

	@Override
	public EntityManagerFactory getEntityManagerFactory() {
		return getCheckedEm().getEntityManagerFactory();
	}

	@Override
	public FlushModeType getFlushMode() {
		return getCheckedEm().getFlushMode();
	}

	@Override
	public LockModeType getLockMode(Object entity) {
		return getCheckedEm().getLockMode(entity);
	}

	@Override
	public Metamodel getMetamodel() {
		return getCheckedEm().getMetamodel();
	}

	@Override
	public Map<String, Object> getProperties() {
		return getCheckedEm().getProperties();
	}

	@Override
	public <T> T getReference(Class<T> entityClass, Object primaryKey) {
		return getCheckedEm().getReference(entityClass, primaryKey);
	}

	/**
	 * Returns the proxy itself, so callers doing getTransaction().commit() still go through the
	 * worker queue.
	 */
	@Override
	public EntityTransaction getTransaction() {		
		if (logger.isDebugEnabled())
			logger.debug("getTransaction");
		return this;
	}

	/**
	 * Reports false after clean rather than throwing, unlike the delegations above.
	 */
	@Override
	public boolean isOpen() {		
		return em != null ? em.isOpen() : false;
	}

	@Override
	public void joinTransaction() {		
		getCheckedEm().joinTransaction();
	}

	@Override
	public void lock(Object entity, LockModeType lockMode) {		
		getCheckedEm().lock(entity, lockMode);
	}

	@Override
	public void lock(Object entity, LockModeType lockMode, Map<String, Object> properties) {		
		getCheckedEm().lock(entity, lockMode, properties);
	}

	/**
	 * The cast is unchecked: cmdReturn holds whatever the entity operator's merge returned for
	 * this entity's runtime class.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T> T merge(T entity) {
		try {
			if (logger.isDebugEnabled())
				logger.debug("add Merge Object Command");
			checkClose();
			insertCommandAndWaitComplete(new Command(Command.CommandType.Merge, entity));
			checkCommandResult();
		} catch (Exception e) {
			logger.error(LogUtils.getCurMethod() + "insert merge command error::", e);
			throw new ODataServiceException(302, e);
		}
		return (T) cmdReturn;
	}
	
	private void checkClose() {
		if (closed)
			throw new ODataServiceException(302);
	}

	/**
	 * Any failure, whether closed, interrupted or a worker-side JPA error, reaches the caller as
	 * ODataServiceException 302 wrapping the cause.
	 */
	@Override
	public void persist(Object entity) {
		try {
			if (logger.isDebugEnabled())
				logger.debug("add Persist Object Command");
			checkClose();		
			insertCommandAndWaitComplete(new Command(Command.CommandType.Persist, entity));
			checkCommandResult();
		} catch (Exception e) {
			logger.error(LogUtils.getCurMethod() + "insert persist command error::", e);
			throw new ODataServiceException(302, e);
		}
	}

	@Override
	public void refresh(Object entity) {		
		getCheckedEm().refresh(entity);
	}

	@Override
	public void refresh(Object entity, Map<String, Object> properties) {		
		getCheckedEm().refresh(entity, properties);
	}

	@Override
	public void refresh(Object entity, LockModeType lockMode) {		
		getCheckedEm().refresh(entity, lockMode);
	}

	@Override
	public void refresh(Object entity, LockModeType lockMode, Map<String, Object> properties) {		
		getCheckedEm().refresh(entity, lockMode, properties);
	}

	@Override
	public void remove(Object entity) {
		try {
			if (logger.isDebugEnabled())
				logger.debug("add remove Object Command");
			checkClose();
			insertCommandAndWaitComplete(new Command(Command.CommandType.Remove, entity));
			checkCommandResult();
		} catch (Exception e) {
			logger.error(LogUtils.getCurMethod() + "insert remove command error::", e);
			throw new ODataServiceException(302, e);
		}
	}

	@Override
	public void setFlushMode(FlushModeType flushMode) {		
		getCheckedEm().setFlushMode(flushMode);
	}

	@Override
	public void setProperty(String propertyName, Object value) {		
		getCheckedEm().setProperty(propertyName, value);
	}

	@Override
	public <T> T unwrap(Class<T> cls) {
		return getCheckedEm().unwrap(cls);
	}

	@Override
	public Query createQuery(CriteriaUpdate updateQuery) {
		return getCheckedEm().createQuery(updateQuery);
	}

	@Override
	public Query createQuery(CriteriaDelete deleteQuery) {
		return getCheckedEm().createQuery(deleteQuery);
	}

	@Override
	public StoredProcedureQuery createNamedStoredProcedureQuery(String name) {
		return getCheckedEm().createNamedStoredProcedureQuery(name);
	}

	@Override
	public StoredProcedureQuery createStoredProcedureQuery(String procedureName) {
		return getCheckedEm().createStoredProcedureQuery(procedureName);
	}

	@Override
	public StoredProcedureQuery createStoredProcedureQuery(String procedureName, @SuppressWarnings("rawtypes") Class... resultClasses) {
		return getCheckedEm().createStoredProcedureQuery(procedureName, resultClasses);
	}

	@Override
	public StoredProcedureQuery createStoredProcedureQuery(String procedureName, String... resultSetMappings) {
		return getCheckedEm().createStoredProcedureQuery(procedureName, resultSetMappings);
	}

	@Override
	public boolean isJoinedToTransaction() {
		return getCheckedEm().isJoinedToTransaction();
	}

	@Override
	public <T> EntityGraph<T> createEntityGraph(Class<T> rootType) {
		return getCheckedEm().createEntityGraph(rootType);
	}

	@Override
	public EntityGraph<?> createEntityGraph(String graphName) {
		return getCheckedEm().createEntityGraph(graphName);
	}

	@Override
	public EntityGraph<?> getEntityGraph(String graphName) {
		return getCheckedEm().getEntityGraph(graphName);
	}

	@Override
	public <T> List<EntityGraph<? super T>> getEntityGraphs(Class<T> entityClass) {
		return getCheckedEm().getEntityGraphs(entityClass);
	}

	/**
	 * Runs on the executor thread until the stop marker arrives or take is interrupted; either way
	 * the finally block cleans up and wakes the waiting caller.
	 */
	@Override
	public void run() {
		try {
			if (logger.isDebugEnabled())
				logger.debug("Thread Started");

			// Puts em and the mock request into the worker's JPASession and WebContext, which
			// getEntityDAO and the entity operators then use.
			prepareContextData();
			
			while (true) {
				Command cmd = cmds.take();
				// This is reset before each command, so only a Merge leaves a value. After a
				// Persist, Remove or Commit, the caller reads null. The reset waits for the next
				// command, so the caller has read the previous value before it is cleared.
				cmdReturn = null;
				try {
					if (cmd.type == null) {
						if (logger.isDebugEnabled())
							logger.debug("cmd.type == null, clean and exit");
						// Returning skips the notify below; the finally block sends the single
						// notify after clean, so close wakes only after rollback and session
						// close.
						return;
					}
					
					if (Command.CommandType.Persist == cmd.type) {
						if (logger.isDebugEnabled())
							logger.debug("Persist Object in thread");
						// The entity operator is looked up per command from the object's runtime
						// class, so one proxy can queue mixed entity types.
						getEntityDAO(cmd).persist(cmd.object);
					} else if (Command.CommandType.Merge == cmd.type) {
						if (logger.isDebugEnabled())
							logger.debug("Merge in thread");
						cmdReturn = getEntityDAO(cmd).merge(cmd.object);
					} else if (Command.CommandType.Remove == cmd.type) {
						if (logger.isDebugEnabled())
							logger.debug("Remove Object in thread");
						getEntityDAO(cmd).delete(cmd.object);
					} else if (Command.CommandType.Commit == cmd.type) {
						if (logger.isDebugEnabled())
							logger.debug("Commit in thread");
						// Uses em's own transaction directly; the transaction was started by begin
						// on the caller's thread against the same em.
						em.getTransaction().commit();
					}
				} catch (Exception e) {
					logger.error(LogUtils.getCurMethod() + "JPA operation error", e);
					// Errors are kept rather than thrown so the loop survives and serves later
					// commands, such as a rollback after a failed persist.
					cmdException = e;
				}
				// Always sent after a command, whether it succeeded or failed, so the waiting
				// caller is woken either way.
				notifyCommandComplete();
			}
		} catch (InterruptedException e) {
			logger.error(LogUtils.getCurMethod() + "cmd take error::", e);
		} finally {
			if (logger.isDebugEnabled())
				logger.debug("Thread terminating");			
			clean();
			// Wakes a caller that is waiting on the stop marker or on a command still queued when
			// take was interrupted.
			notifyCommandComplete();
		}
	}
	
	private void prepareContextData() {		
		JPASession.putEntityManager(em);		
		WebContext.putWebContext(request, response);
		WebContext.setRequestID(serviceRequestID);
		WebContext.setRequestType(serviceRequestOperation);		
	}
	
	/**
	 * Runs on the thread that calls newInstance, before the worker starts, using em directly. It
	 * builds the user info that the mock session exposes under LOGIN_USER_INFO.
	 */
	void prepareWebContextData() {
		request = WebUtil.createServletRequestMock();
		response = WebUtil.createServletResponseMock();
		
		if (userBaseService == null) {
			userBaseService = WebContext.getBeanFactory().getBean(UserBaseService.class);
		}
		
		BaseUser userInfo = new BaseUser();
		userInfo.setId(userId);
		
		User user = em.find(User.class, userId);
		Collection<Role> grp = userBaseService.getRoles(user);		
		// A user without roles cannot get a proxy: the 4008 exception leaves newInstance.
		if (CollectionUtils.isEmpty(grp)) {
			throw new ODataServiceException(4008);
		}
		// Collects role ids in the order getRoles returns them; roles with ids 3 and 7 give the
		// array [3, 7].
		List<Integer> roleId = new ArrayList<Integer>();
		for(Role role : grp) {
			roleId.add(role.getId());
		}
		
		userInfo.setRoleId(roleId.toArray(new Integer[roleId.size()]));
		for (Grp group : user.getGrps()) {
			userInfo.addGroup(group);
		}
		
		// The OS user name is optional: a failed lookup is only logged, and when there are no
		// bindings the name stays unset.
		try {
			TypedQuery<OSUserBinding> query = em.createQuery("select u from OSUserBinding u where u.user.id = :userId", OSUserBinding.class);
			query.setParameter("userId", userId);
			List<OSUserBinding> osUserList = query.getResultList();
			// With several bindings, only the first in query result order supplies the name.
			if (osUserList.size() > 0) {
				userInfo.setName(osUserList.get(0).getOsUser());
			}
		} catch (Exception e) {
			logger.error(LogUtils.getCurMethod() + "find user name failed for userId: " + userId + "::", e);
		}
		
		request.getSession().setAttribute("LOGIN_USER_INFO", userInfo);
	}
	
	@SuppressWarnings("unchecked")
	private GenericDAO<? super Object> getEntityDAO(Command cmd) {			
		return (GenericDAO<Object>) WebContext.getODataService().getEntityOperator(cmd.object.getClass());
	}

	/**
	 * Not queued: the transaction is begun on the caller's thread, while commit later runs on the
	 * worker against the same em.
	 */
	@Override
	public void begin() {
		if (logger.isDebugEnabled())
			logger.debug("beginTransaction");
		getCheckedEm().getTransaction().begin();
	}

	@Override
	public void commit() {
		try {
			if (logger.isDebugEnabled())
				logger.debug("add commit Object Command");
			checkClose();
			insertCommandAndWaitComplete(new Command(Command.CommandType.Commit, null));
			checkCommandResult();
		} catch (Exception e) {
			logger.error(LogUtils.getCurMethod() + "insert commit command error::", e);
			throw new ODataServiceException(302, e);
		}
	}

	/**
	 * Runs directly on the caller's thread and is skipped when em is gone or no transaction is
	 * active, so calling it after close or twice does nothing.
	 */
	@Override
	public void rollback() {
		if (logger.isDebugEnabled())
			logger.debug("rollbackTransaction");
		if (em != null && em.getTransaction().isActive())
			em.getTransaction().rollback();
	}

	@Override
	public void setRollbackOnly() {
		getCheckedEm().getTransaction().setRollbackOnly();
	}

	@Override
	public boolean getRollbackOnly() {
		return getCheckedEm().getTransaction().getRollbackOnly();
	}

	@Override
	public boolean isActive() {
		return em != null ? em.getTransaction().isActive() : false;
	}
	
	/**
	 * Must be called only after the wait returns, so it reads values the worker wrote for this
	 * command; the ExecutionException is caught by each public caller and rewrapped.
	 */
	private Object checkCommandResult() throws ExecutionException {
		if (logger.isDebugEnabled())
			logger.debug("checkCommandResult");		
		if (cmdException != null) {
			ExecutionException e = new ExecutionException(cmdException);
			cmdException = null;
			throw e;
		}
		return cmdReturn;
	}	
	
	/**
	 * The command is put while this monitor is held and wait releases it. The worker's notify
	 * needs the same monitor, so it cannot run before the caller is waiting, and the signal is not
	 * lost.
	 */
	private void insertCommandAndWaitComplete(Command cmd) throws InterruptedException {
		synchronized (this) {
			cmds.put(cmd);
			this.wait();
		}
	}
	
	private void notifyCommandComplete() {
		if (logger.isDebugEnabled())
			logger.debug("notifyCommandComplete");		
		synchronized (this) {
			// Wakes one waiter; with the single-command handshake above, this is the caller that
			// put the command.
			this.notify();
		}
	}
	
	/**
	 * Called only on the worker thread as it exits. The order matters: rollback needs em, and
	 * clearing em makes getCheckedEm throw before the session is closed.
	 */
	private void clean() {
		if (logger.isDebugEnabled())
			logger.debug("clean");
		rollback();
		em = null;
		JPASession.closeSession();
	}
}
