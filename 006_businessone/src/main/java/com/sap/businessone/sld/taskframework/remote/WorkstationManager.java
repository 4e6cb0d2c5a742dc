/*
 * Keeps one process-wide pool of agent workstations, keyed by agent id, and hands commands to
 * them. Two limits, read from a properties resource, cap the tasks per station and per database
 * server. Agents register and refresh through checkWorkstation, which reuses or persists a
 * LogicalMachine and, for a newly pooled station, starts a background thread that makes sure a
 * B1Client row exists. Callers get a station from a getWorkstation overload, which may block on
 * this object's monitor until capacity appears. They release it with freeWorkstation or
 * removeWorkstation, whose notifyAll wakes those waiters. The OS type last passed to a
 * getWorkstation overload is shared state and filters every later lookup.
 */
package com.sap.businessone.sld.taskframework.remote;

import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.odata4j.producer.jpa.IdGenerator;
import com.sap.businessone.sld.dao.impl.SettingsDaoImpl;
import com.sap.businessone.sld.model.B1Client;
import com.sap.businessone.sld.model.LogicalMachine;
import com.sap.businessone.sld.utils.LogUtils;
import com.sap.businessone.sld.utils.NetworkUtils;
import com.sap.businessone.sld.utils.UserInfoHelper;
import com.sap.businessone.sld.utils.WebUtil;
import com.sap.odataframework.dao.GenericDAO;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.EntityManager;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkstationManager {

	private static final Logger logger = LoggerFactory
			.getLogger(WorkstationManager.class);

	/** 默认单例 */
	public static final WorkstationManager INSTANCE = new WorkstationManager();

	/**
	 * Filled once by the static block before either limit is parsed; if the resource cannot be
	 * loaded it stays empty and both limits fall back to 1.
	 */
	private static final Properties config = new Properties();
	// wait interval of 10min
	private static final int interaltime = 10 * 60 * 1000;

	/**
	 * Per-station cap: a station whose task count has reached this value is never picked by
	 * getFreeWorkstation or waitWorkstation.
	 */
	private static final int MAX_TASK_COUNT_ON_WORKSTATION;
	/**
	 * Per-server cap for addDatabaseServerLock; the counts it guards live in dbserverTasks, which
	 * is separate from the pool.
	 */
	private static final int MAX_TASK_COUNT_ON_DBSERVER;
	private static final String defaultExecutorOSType = "Windows";

	static {
		loadConfigData();
		MAX_TASK_COUNT_ON_WORKSTATION = parseConfigValue(
				"maxcount.onworkstation", 1);
		MAX_TASK_COUNT_ON_DBSERVER = parseConfigValue("maxcount.ondbserver", 1);
	}
	/**
	 * Shared filter for every OS match in this class. It is written by the osType overloads and
	 * read later by the lookups. Callers that skip those overloads get whatever value was set
	 * last, starting with "Windows".
	 */
	private String currentOsType = defaultExecutorOSType;

	/**
	 * A missing property makes parseInt throw, so the default is returned. A number below 1 is
	 * clamped to 1. For example, "0" gives 1, "4" gives 4 and "abc" gives defaultValue.
	 */
	private static int parseConfigValue(String propertyName, int defaultValue) {
		int count;
		try {
			String str = config.getProperty(propertyName);
			count = Integer.parseInt(str);
			if (count < 1)
				// at least 1
				count = 1;
			return count;
		} catch (Exception e) {
			logger.info("parsing " + propertyName + " failed;return default value " + defaultValue, e);
			return defaultValue;
		}
	}

	private static void loadConfigData() {
		try {
			config.load(WorkstationManager.class
					.getResourceAsStream("/META-INF/workstation.properties"));
		} catch (Exception e) {
			logger.error("loading config failed::", e);
		}
	}

	/**
	 * Keyed by the agent id given to addWorkstation. Lookups iterate it without the lock; changes
	 * to the pool and waits on it go through this object's monitor.
	 */
	private final Map<Integer, Workstation> workstationPool = new ConcurrentHashMap<Integer, Workstation>();

	private WorkstationManager() {
	}

	public Workstation getWorkstation(int logicalMachineId, int agentId,
			Command cmd) {
		// A null command yields null instead of reserving a station.
		if (cmd == null)
			return null;
		return getWorkstationInternal(logicalMachineId, agentId, cmd);
	}

	/**
	 * Holding the monitor while setting currentOsType keeps the type stable through the lookup.
	 * Any wait further down releases the monitor, so other threads can still free stations.
	 */
	public synchronized Workstation getWorkstation(int logicalMachineId, int agentId,
			String osType) {
		currentOsType = osType;
		return getWorkstation(logicalMachineId, agentId);
	}

	public synchronized Workstation getWorkstation(int logicalMachineId, int agentId,
			Command command, String osType) {
		currentOsType = osType;
		return getWorkstation(logicalMachineId, agentId, command);
	}

	private Workstation getWorkstationInternal(int logicalMachineId,
			int agentId, Command cmd) {
		// A logicalMachineId of -1 means any machine, so the least busy matching station is
		// chosen; otherwise the station must be on that machine.
		if (logicalMachineId == -1)
			return getFreeWorkstation(cmd);
		return waitWorkstation(logicalMachineId, agentId, cmd);
	}

	private synchronized Workstation getFreeWorkstation(Command cmd) {
		if (workstationPool.isEmpty())
			return null;
		boolean isUpgradeCmd = cmd.isUpgradeCommand();
		int affinityGroupID = cmd.getAffinityGroupID();
		String osType = currentOsType;
		// Each pass rescans the whole pool. The loop ends only when a station is reserved, or when
		// no station in the affinity group is available with a matching OS.
		while (true) {
			boolean allUnavaliable = true;
			int minCount = MAX_TASK_COUNT_ON_WORKSTATION;
			int minCountTE = MAX_TASK_COUNT_ON_WORKSTATION;
			Workstation leastBusyStation = null;
			Workstation leastBusyTaskExecutor = null;
			Collection<Workstation> workstations = workstationPool.values();
			for (Workstation workstation : workstations) {
				// The OS matches when the names are equal ignoring case or either contains the
				// other (case-sensitive). For example, a station OS of "Windows Server" matches
				// the type "Windows".
				if (workstation.getAffinityGroupID() != affinityGroupID
						|| !workstation.isAvailable()
						|| workstation.getOs() == null
						|| (!workstation.getOs().equalsIgnoreCase(osType)
								&& !workstation.getOs().contains(osType) 
								&& !osType.contains(workstation.getOs())))
					continue;
				allUnavaliable = false;
				int count = workstation.getTCount();
				// Only upgrade commands track type-1 stations separately, and such a station is
				// preferred even if another station has fewer tasks.
				if (isUpgradeCmd && workstation.getType() == 1
						&& count < minCountTE) {
					leastBusyTaskExecutor = workstation;
					minCountTE = count;
				}
				// The strict less-than, starting from the cap, skips full stations. With a cap of
				// 2 and counts 1 and 0, the station with 0 wins; with counts 2 and 2 neither is
				// chosen.
				if (count < minCount) {
					leastBusyStation = workstation;
					minCount = count;
				}
			}

			// assign to task executor preferentially
			if (leastBusyTaskExecutor != null) {
				leastBusyTaskExecutor.addCommand(cmd);
				return leastBusyTaskExecutor;
			} else if (leastBusyStation != null) {
				leastBusyStation.addCommand(cmd);
				return leastBusyStation;
			} else if (allUnavaliable) {
				// return if all unavailable
				return null;
			}

			// Matching stations exist but all are full, so wait until freeWorkstation,
			// addWorkstation, removeWorkstation, setWorkstationsType, checkWorkstation or the
			// timeout ends the wait, then rescan.
			try {
				wait(interaltime);
			} catch (InterruptedException e) {
				logger.error("wait interrupted::", e);
			}
		}
	}

	private synchronized Workstation waitWorkstation(int logicalMachineId,
			int agentId, Command cmd) {
		if (workstationPool.isEmpty())
			return null;
		String osType = currentOsType;
		while (true) {
			Collection<Workstation> workstations = workstationPool.values();
			boolean findws = false;
			// This returns the first station in pool order that has room and matches the OS, not
			// the least busy one. An agentId of -1 accepts any agent on the machine.
			for (Workstation workstation : workstations) {
				if (workstation.isAvailable()
						&& (workstation.getLMId() == logicalMachineId)
						&& (agentId == -1 || (workstation.getId() == agentId))) {
					int count = workstation.getTCount();
					if (count < MAX_TASK_COUNT_ON_WORKSTATION) {
						if(workstation.getOs() == null || !workstation.getOs().equalsIgnoreCase(osType)
								&& !workstation.getOs().contains(osType) 
								&& !osType.contains(workstation.getOs())) {
							// A non-full station with the wrong OS is skipped without setting
							// findws. If the only stations with room are of the wrong OS, the
							// method returns null instead of waiting.
							continue;
						}
						workstation.addCommand(cmd);
						return workstation;
					} else {
						findws = true;
					}
				}
			}

			// null when no available station on this machine exists at all; waiting is only worth
			// it when a matching one is merely full.
			if (!findws)
				return null;

			try {
				wait(interaltime);
			} catch (InterruptedException e) {
				logger.error("wait interrupted::", e);
			}
		}
	}

	public synchronized boolean freeWorkstation(Workstation station, Command cmd) {
		if (station == null)
			return false;
		// Waiters are woken only when a command was actually removed, because only then has
		// capacity changed.
		if (station.removeCommand(cmd)) {
			notifyAll();
			return true;
		} else {
			return false;
		}
	}

	public synchronized void clearOldAgentEntries() {
		// Needs a current request in WebContext. The host comes from the Agent-Host-Name header,
		// or else the remote host. A local address is replaced by the local host name so it equals
		// the name stored at registration.
		HttpServletRequest request = WebContext.getHttpServletRequest();
		String hostname = request.getHeader("Agent-Host-Name");
		if (hostname == null) {
			hostname = request.getRemoteHost();
		}
		if (NetworkUtils.isLocalHost(hostname))
			hostname = NetworkUtils.getLocalHostName();

		Iterator<Map.Entry<Integer, Workstation>> it = workstationPool.entrySet()
				.iterator();
		while (it.hasNext()) {
			Map.Entry<Integer, Workstation> entry = it.next();
			Workstation workstation = entry.getValue();
			// Every pooled station on that host is dropped, compared ignoring case. No waiter is
			// notified here.
			if (hostname.equalsIgnoreCase(workstation.getHostName()))
				it.remove();
		}
	}

	/**
	 * check if a new Workstation is added
	 */
	public boolean checkWorkstation(Integer id) {
		// get agent host name & os type from related http headers
		HttpServletRequest request = WebContext.getHttpServletRequest();
		String hostname = request.getHeader("Agent-Host-Name");
		String osType = request.getHeader("Agent-OS-Name");
		if (hostname == null) {
			hostname = request.getRemoteHost();
		}
		if (NetworkUtils.isLocalHost(hostname))
			hostname = NetworkUtils.getLocalHostName(); // try to use host name

		// The header value is trimmed before matching or registration, so stored host names carry
		// no surrounding spaces.
		return checkWorkstation(id, hostname.trim(), osType);
	}

	/**
	 * Returns true when the id is new, and then registers it, or when the id belongs to the same
	 * host. Returns false when the id is pooled under a different host name.
	 */
	public boolean checkWorkstation(Integer id, String hostName, String osType) {
		Workstation ws = workstationPool.get(id);
		if (ws != null) {
			if (hostName.equalsIgnoreCase(ws.getHostName())) {
				// Waiters are notified only when the station was unavailable before this
				// heartbeat, since only then may a rescan find it.
				if (!ws.isAvailable()) {
					ws.heartbeat();
					synchronized (this) {
						notifyAll();
					}
				} else {
					ws.heartbeat();
				}
				// The reported OS is only applied to a station that has none; an existing OS is
				// never replaced here.
				if (osType != null && !osType.isEmpty() && ws.getOs() == null) {
					ws.setOs(osType);
				}
				return true;
			} else
				return false;
		}
		addWorkstation(id, hostName, osType);
		return true;
	}

	private synchronized void addWorkstation(Integer id, String hostName,
			String osType) {
		if (hostName == null)
			throw new NullPointerException("Host name cannot be null.");

		// Uses the current request's entity manager and OData service, so it must run on a
		// request-serving thread.
		EntityManager entityManager = JPASession.currentEntityManager();
		GenericDAO<LogicalMachine> dao = WebContext.getODataService()
				.getEntityOperator(LogicalMachine.class);
		List<LogicalMachine> lms = entityManager
				.createQuery(
						"select i from LogicalMachine i where i.hostname = :hostname",
						LogicalMachine.class).setParameter("hostname", hostName)
				.getResultList();
		LogicalMachine machine = null;
		if (CollectionUtils.isNotEmpty(lms)) {
			// The first machine with this host name is reused and marked ONLINE and Running. It is
			// merged only when its stored OS type is empty or differs, ignoring case, from the
			// reported one.
			machine = lms.get(0);
			machine.setStatus(LogicalMachine.MachineStatus.ONLINE.toString());
			machine.setLifeCycleStatus("Running");
			if (machine.getOsType() == null || machine.getOsType().isEmpty() || !machine.getOsType().equalsIgnoreCase(osType)) {
				machine.setOsType(osType);
				// A transaction is started only if none is active, but any active transaction is
				// committed afterwards.
				if (!entityManager.getTransaction().isActive()) {
					entityManager.getTransaction().begin();
				}
				dao.merge(machine);
				if (entityManager.getTransaction().isActive()) {
					entityManager.getTransaction().commit();
				}
			}
		}

		boolean needControlTansaction;
		if (machine == null) {
			// For a new machine, the commit in finally happens only when this method began the
			// transaction; an outer transaction is left to its owner.
			needControlTansaction = !entityManager.getTransaction()
					.isActive();
			if (needControlTansaction)
				entityManager.getTransaction().begin();
			try {
				machine = createLogicalMachine(hostName, osType);
				dao.persist(machine);
			} finally {
				if (needControlTansaction) {
					entityManager.getTransaction().commit();
				}
			}
		}

		Workstation station = new Workstation(id, machine, osType);
		station.heartbeat();

		// The heartbeat timeout comes from a global setting. A null value keeps the station's
		// default; a non-numeric value, or a NullPointerException while reading it, is logged and
		// also keeps the default.
		SettingsDaoImpl settingDao = WebContext.getBeanFactory().getBean(SettingsDaoImpl.class);
		try {
			String hearbeatTime = settingDao.getGlobalSettingValue("CentralDeployment.SLDAgentHeartbeatTimeout");
			if (hearbeatTime != null) {
				station.setHeartbeat(Integer.parseInt(hearbeatTime));
			}
		} catch (NumberFormatException e) {
			logger.error("Cannot set hearbeat for workstation " + station.getHostName()
					+ " with Global Setting value.");
		} catch (NullPointerException e) {
			logger.error("Cannot set hearbeat for workstation " + station.getHostName()
					+ " with Global Setting value.");
		}
		// put replaces any station already under this id; notifyAll then lets blocked callers
		// consider the new station.
		workstationPool.put(id, station);
		notifyAll();

		// Runs for every newly pooled station, whether its machine was found or created.
		retrieveSBOClient(machine);
	}

	private LogicalMachine createLogicalMachine(String hostName, String osType) {
		LogicalMachine machine;
		machine = new LogicalMachine();
		// The id comes from IdGenerator rather than the database, so it is set before persist.
		machine.setId(IdGenerator.getIdGenerator().getNextId(LogicalMachine.class));
		machine.setHostname(hostName);
		machine.setStatus(LogicalMachine.MachineStatus.ONLINE.toString());
		machine.setLifeCycleStatus("Running");
		machine.setOsType(osType);
		return machine;
	}

	/**
	 * Besides releasing the command, this marks the station's machine OFFLINE in the database and
	 * drops the station from the pool, then wakes waiters so they rescan without it.
	 */
	public synchronized void removeWorkstation(Workstation station, Command cmd) {
		if (station == null || cmd == null)
			return;

		station.removeCommand(cmd);

		EntityManager entityManager = JPASession.currentEntityManager();
		LogicalMachine lm = entityManager.find(LogicalMachine.class,
				Integer.valueOf(station.getLMId()));
		lm.setStatus(LogicalMachine.MachineStatus.OFFLINE.toString());

		GenericDAO<LogicalMachine> machineDao = WebContext.getODataService()
				.getEntityOperator(LogicalMachine.class);

		if (!entityManager.getTransaction().isActive()) {
			entityManager.getTransaction().begin();
		}
		machineDao.merge(lm);
		if (entityManager.getTransaction().isActive()) {
			entityManager.getTransaction().commit();
		}
		workstationPool.remove(Integer.valueOf(station.getId()));
		notifyAll();
	}

	public Workstation getWorkstation(int logicalMachineId, int agentId, boolean ignoreUnavailable) {
		// without a logical machine, look up by agent id only
		if (logicalMachineId == -1) {
			// With no machine given, this is a direct pool lookup by agent id that ignores
			// availability and OS type.
			return workstationPool.get(agentId);
		}
		Collection<Workstation> workstations = workstationPool.values();
		for (Workstation workstation : workstations) {
			if (ignoreUnavailable && !workstation.isAvailable()) {
				continue;
			}
			boolean matchingMachine = workstation.getLMId() == logicalMachineId;
			boolean matchingAgent = agentId == -1 ||
					workstation.getId() == agentId;
			// The same OS rule as getFreeWorkstation, here read from currentOsType without taking
			// the lock.
			boolean matchingOs = workstation.getOs() != null && (workstation.getOs().equalsIgnoreCase(currentOsType)
					|| workstation.getOs().contains(currentOsType)
					|| currentOsType.contains(workstation.getOs()));
			if (matchingMachine && matchingAgent && matchingOs) {
				return workstation;
			}
		}
		return null;
	}

	public Workstation getWorkstation(int logicalMachineId, int agentId) {
		// This overload never returns an unavailable station.
		return getWorkstation(logicalMachineId, agentId, true);
	}

	public synchronized void setWorkstationsType(int logicalMachineId, int type) {
		boolean has = false;
		Collection<Workstation> workstations = workstationPool.values();
		for (Workstation workstation : workstations) {
			if (workstation.getLMId() == logicalMachineId) {
				workstation.setType(type);
				has = true;
			}
		}
		// Waiters are woken only when some station got a non-zero type; getFreeWorkstation prefers
		// type-1 stations for upgrade commands.
		if (type != 0 && has)
			notifyAll();
	}

	public Workstation retrieveTaskWorkstation(String token) {
		return Workstation.findWorkstation(token);
	}

	public synchronized Collection<Workstation> retrieveWorkstations() {
		// The result is a read-only live view of the pool values, so it reflects later additions
		// and removals rather than a snapshot.
		return Collections.unmodifiableCollection(workstationPool.values());
	}

	/**
	 * Running-task count per database server id, guarded by its own monitor so blocked callers
	 * here do not hold the pool lock.
	 */
	private Map<Integer, Integer> dbserverTasks = new HashMap<Integer, Integer>();

	/**
	 * Acts as a counting semaphore per server, and negative ids are ignored. With a cap of 1, the
	 * first call stores 1 and a second call for the same id blocks until moveDatabaseServerLock
	 * brings the count back to 0.
	 */
	public void addDatabaseServerLock(int dbServerID) {
		if (dbServerID < 0) return;
		synchronized (dbserverTasks) {
			while (true) {
				Integer count = dbserverTasks.get(dbServerID);
				if (count == null) {
					dbserverTasks.put(dbServerID, 1);
					break;
				} else if (count.intValue() < MAX_TASK_COUNT_ON_DBSERVER) {
					dbserverTasks.put(dbServerID, count.intValue() + 1);
					break;
				} else {
					try {
						// An interrupt is only logged; the loop keeps waiting until a slot frees
						// up.
						dbserverTasks.wait(interaltime);
					} catch (InterruptedException e) {
						logger.error(
								"waiting for putting task interrupted for server ID: "
										+ dbServerID + "::",
								e);
					}
				}
			}
		}
	}

	public void moveDatabaseServerLock(int dbServerID) {
		if (dbServerID < 0)
			return;
		synchronized (dbserverTasks) {
			Integer count = dbserverTasks.get(dbServerID);
			// An unknown id or a zero count is left unchanged, so extra releases cannot make the
			// count negative. Entries stay in the map at 0 rather than being removed.
			if (count == null || count.intValue() == 0)
				return;
			dbserverTasks.put(dbServerID, count.intValue() - 1);
			dbserverTasks.notifyAll();
		}
	}

	private void retrieveSBOClient(LogicalMachine machine) {
		// transfer service context to another task.
		final HttpServletRequest request = WebUtil.createServletRequestMock();
		final HttpServletResponse response = WebUtil.createServletResponseMock();
		// The request id, request type and logged-in user are captured on the calling thread, so
		// the background thread can install them as its own service context.
		final String serviceRequestID = WebContext.getRequestID();
		final String serviceRequestOperation = WebContext.getRequestType();
		request.getSession().setAttribute("LOGIN_USER_INFO", UserInfoHelper.getUserInfo());

		final LogicalMachine temp = machine;
		new Thread() {
			@Override
			public void run() {
				try {
					// set service context.
					WebContext.putWebContext(request, response);
					WebContext.setRequestID(serviceRequestID);
					WebContext.setRequestType(serviceRequestOperation);

					EntityManager em = JPASession.currentEntityManager();
					List<B1Client> b1s = em
							.createQuery(
									"select i from B1Client i where i.logicalMachine.id=?1",
									B1Client.class).setParameter(1, temp.getId())
							.getResultList();
					// A machine that already has a B1Client gets no second one; otherwise a
					// Running B1Client is persisted in its own transaction.
					if (CollectionUtils.isNotEmpty(b1s)) {
						return;
					}
					em.getTransaction().begin();
					B1Client client = new B1Client();
					client.setLifeCycleStatus("Running");
					client.setLogicalMachine(temp);
					WebContext.getODataService()
							.getEntityOperator(B1Client.class).persist(client);
					em.getTransaction().commit();
				} catch (Exception e) {
					logger.error(LogUtils.getCurMethod()
							+ "retrieving sbo client failed::", e);
				}
			}
		}.start();
	}
}
