/*
 * Tracks one agent machine: its logical machine, its recent commands keyed by id, a running
 * command count and a heartbeat-driven availability flag. addCommand and removeCommand keep the
 * static token index in step, and findWorkstation reads that index to route a task token back to
 * its workstation. The token index and the heartbeat timeout are static and shared by every
 * instance. The command map is changed only inside synchronized methods.
 */
package com.sap.businessone.sld.taskframework.remote;

import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.dao.impl.PresentationServerDaoImpl;
import com.sap.businessone.sld.model.LogicalMachine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.EntityManager;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Workstation represents an SLD Agent and the commands queued for it.
 *
 */
public final class Workstation {

	private static final Logger LOGGER = LoggerFactory.getLogger(Workstation.class);

	private static final Map<String, Workstation> TASKS = new ConcurrentHashMap<>();
	private static final int NUM_LAST_COMMONDS = 50;
	/**
	 * Defaults to 180000 ms; setHeartbeat changes it for every workstation at once.
	 */
	private static long workstationTimeout = 180 * 1000L;

	private final int id;
	private final LogicalMachine lm;
	private String os;
	/**
	 * The comparator b - a sorts keys in descending order, so iteration and retrieveCommands list
	 * the newest ids first.
	 */
	private final Map<Integer, Command> commands = new TreeMap<>((a, b) -> b.intValue() - a.intValue());
	private int tcount;
	private long lastheartbeat;
	private boolean available = true;
	private int type = 1;

	public boolean isAvailable() {
		if (!available){
			return false;
		}

		// lastheartbeat starts at 0, so before the first heartbeat this check trips and marks the
		// workstation unavailable. Once false, the flag stays false until heartbeat() is called.
		if (System.currentTimeMillis() - this.lastheartbeat > workstationTimeout) {
			this.available = false;
			LOGGER.error("SLD Agent doesn't have heart beat.");
		}

		return available;
	}

	public Workstation(int id, LogicalMachine lm, String os) {
		this.id = id;
		this.lm = lm;
		this.os = os;
		// type stays 1 unless presentation servers exist for this logical machine and the
		// deployment is not single-agent, in which case it becomes 0.
		if (CollectionUtils.isNotEmpty(WebContext.getBeanFactory()
				.getBean(PresentationServerDaoImpl.class).getPresentationServers(lm)) && !isSingleAgentDeployment()) {
			type = 0;
		}
	}

	public int getLMId() {
		return lm.getId();
	}

	public String getHostName() {
		return lm.getHostname();
	}

	public int getId() {
		return id;
	}

	public synchronized void addCommand(Command cmd) {
		this.commands.put(cmd.getId(), cmd);
		// Keys are visited from highest to lowest, so the last done command found is the oldest
		// one; with done ids 12 and 40, entry 12 is removed. If no command is done, minkey stays
		// MAX_VALUE, nothing is removed and the map grows past 50.
		if (this.commands.size() > NUM_LAST_COMMONDS) {
			// drop the oldest finished command
			Iterator<Integer> keys = this.commands.keySet().iterator();
			int minkey = Integer.MAX_VALUE;
			while (keys.hasNext()) {
				int temp = keys.next().intValue();
				if (temp < minkey) {
					if (this.commands.get(temp).isDone()) {
						minkey = temp;
					}
				}
			}
			this.commands.remove(minkey);
		}
		// tcount counts adds minus removes rather than the map size, because evicted commands are
		// not subtracted.
		this.tcount++;
		if (cmd.getToken() != null) {
			TASKS.put(cmd.getToken(), this);
		}
	}

	public synchronized boolean removeCommand(Command cmd) {
		// An unknown id returns false without touching tcount or the token index.
		if (this.commands.get(cmd.getId()) == null) {
			return false;
		}
		// SLD Agent disconnect abnormally, and the service is still alive
		if (!cmd.isDone()) {
			this.commands.remove(cmd.getId());
			this.available = false;
			LOGGER.error("SLD Agent is offline, remove command from queue.");
		} 
		
		// A done upgrade command stays in the map, but tcount and its token mapping are still
		// released.
		if (!cmd.isUpgradeCommand()) {
            this.commands.remove(cmd.getId());
        }
		
		this.tcount--;
		if (cmd.getToken() != null) {
			TASKS.remove(cmd.getToken());
		}
		return true;
	}

	public Command findCommand(Integer cmdId) {
		return this.commands.get(cmdId);
	}

	public static Workstation findWorkstation(String token) {
		if (token == null) {
			return null;
		}

		return TASKS.get(token);
	}

	public int getTCount() {
		return this.tcount;
	}

	public void heartbeat() {
		this.lastheartbeat = System.currentTimeMillis();
		if (!available) {
			available = true;
		}
	}

	@Override
	public String toString() {
		return "Workstation [id=" + id + ", lm=" + lm + ", os=" + os + "]";
	}

	/**
	 * Takes a snapshot copy under the lock, newest first, so callers can iterate it without
	 * holding the lock.
	 */
	public synchronized Collection<Command> retrieveCommands() {
		return new ArrayList<>(this.commands.values());
	}

	/**
	 * @return the type
	 */
	public int getType() {
		return type;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Reads the classpath file on every call. A missing or unreadable file or an absent key yields
	 * false; otherwise the trimmed value is parsed, so "TRUE" gives true.
	 */
	public static Boolean isSingleAgentDeployment(){
		Boolean isEnable = false;
		Properties config = new Properties();
		boolean success = false;
		try{
			config.load(Workstation.class.getResourceAsStream("/META-INF/configuration.properties"));
			success = true;
		}catch(Exception e){
			LOGGER.error("loading config failed::", e);
		}

		if(success) {
			String property = config.getProperty("Agent.single.deployment");
			if (null != property) {
				isEnable = Boolean.parseBoolean(property.trim());
			}
		}

		return isEnable;
	}

	public int getAffinityGroupID(){
		// Reloads the logical machine through the current session's EntityManager instead of using
		// lm, and returns -1 when the machine, its group or the group id is missing.
		EntityManager em = JPASession.currentEntityManager();
		LogicalMachine localLM = em.find(LogicalMachine.class, this.getLMId());
		if (localLM != null && localLM.getAffinityGroup() != null && 
            localLM.getAffinityGroup().getId() != null) {
            return localLM.getAffinityGroup().getId();
        } else {
            return -1;
        }
	}

	/**
	 * @return the os
	 */
	public String getOs() {
		return os;
	}

	/**
	 * @param os
	 *            the os to set
	 */
	public void setOs(String os) {
		this.os = os;
	}

	public void setHeartbeat(long minutes) {
		// For example, 3 minutes gives 180000 ms, which equals the default.
		workstationTimeout = minutes * 60 * 1000;
	}
}
