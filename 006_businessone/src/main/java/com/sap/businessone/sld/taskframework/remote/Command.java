/*
 * Wraps one command line sent to an agent, optionally tied to a persisted Task from which it reads
 * type, status, progress, token and result. Each instance takes a new id from a static counter, so
 * ids rise in creation order, and Workstation sorts its commands by that order. The command's own
 * result and cmdStatus are held apart from the task's. refresh rebuilds the object against a
 * freshly loaded Task and carries those two values over.
 */
package com.sap.businessone.sld.taskframework.remote;

import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskProperty;
import com.sap.businessone.sld.taskframework.util.TaskUtil;

import java.util.concurrent.atomic.AtomicInteger;

import javax.persistence.EntityManager;

public class Command {

    /**
     * Shared by all instances and starting at 1, so the first command created gets id 1.
     */
    private static AtomicInteger CommandID = new AtomicInteger(1);
	private int id;
	private Task task;
	private String cmd;
    /**
     * Captured at construction so refresh can reload the task by id through an EntityManager.
     */
    private int taskid;
    private CommandStatus cmdStatus = CommandStatus.Waiting;
    private String result;
    private String cmdData; // Command Data
    private String workstation;
	
	/**
	 * Text is trimmed, so " run.exe " is stored as "run.exe". A null task leaves taskid at 0 and
	 * makes the task-derived getters return null or 0.
	 */
	public Command(Task task, String cmd) {
	    this.id = CommandID.getAndIncrement();
		this.task = task;
		if (this.task != null)
		    this.taskid = this.task.getId();
		if (cmd == null)
		    this.cmd = null;
		else
		    this.cmd = cmd.trim();
	}
	
	/**
	 * Creates a command with no task. The task-derived getters return null or 0,
	 * getAffinityGroupID returns -1, and refresh returns this same instance.
	 */
	public Command(String cmd) {
	    this.id = CommandID.getAndIncrement();
	    if (this.task != null)
            this.taskid = this.task.getId();
        if (cmd == null)
            this.cmd = null;
        else
            this.cmd = cmd.trim();
	}

    public int getId() {
        return id;
    }
    
    /**
	 * @return the cmd
	 */
	public String getCommand() {
		return cmd;
	}

	public String getType() {
	    return task == null ? null : this.task.getTaskType();
    }

    public String getStatus() {
        return task == null ? null : this.task.getStatus();
    }

    public int getPercentage() {
        return task == null ? 0 : this.task.getProgressPercentage().intValue();
    }

	public String getToken() {
	    return task == null ? null : this.task.getToken();
	}

	public String getTaskResult() {
	    return task == null ? null : this.task.getResultDescription();
	}
	
	public String getResult() {
	    return result;
	}
	
	public void setResult(String result) {
	    this.result = result;
	}
	
	/**
	 * Completion is judged only by a non-null result, independent of cmdStatus.
	 */
	public boolean isDone() {
	    return this.result != null;
	}
	
	/**
	 * The copy takes a new id from the counter, so it is not equal to this instance, and cmdData
	 * and workstation are not carried over.
	 */
	public Command refresh(EntityManager em) {
	    if (this.task != null) {
	        Task task = em.find(Task.class, this.taskid);
	        Command cmd = new Command(task, this.getCommand());
	        cmd.setCmdStatus(this.getCmdStatus());
            cmd.setResult(this.getResult());
            return cmd;
	    } else {
	        return this;
	    }
	}

    /**
     * @return the cmdStatus
     */
    public CommandStatus getCmdStatus() {
        return cmdStatus;
    }

    /**
     * @param cmd
     *            the cmd to set
     */
    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    /**
     * @param cmdStatus
     *            the cmdStatus to set
     */
    public void setCmdStatus(CommandStatus cmdStatus) {
        this.cmdStatus = cmdStatus;
    }

    /**
     * @return the cmdData
     */
    public String getCmdData() {
        return cmdData;
    }

    /**
     * @param cmdData
     *            the cmdData to set
     */
    public void setCmdData(String cmdData) {
        this.cmdData = cmdData;
    }
    
    /**
     * To determine if the command is upgrade command
     */
    public boolean isUpgradeCommand() {
        // A plain substring match on the command text, so any text containing either marker
        // counts.
        return cmd.indexOf("Upgrade.exe") >= 0
                || cmd.indexOf("SAP Business One.exe -upgrade") >= 0;
    }
    
    /**
     * Get Affinity Group ID
     */
    public int getAffinityGroupID() {
        // -1 means no affinity group and is returned when there is no task or no AffinityGroupID
        // value. A value of "7" gives 7, while non-numeric text makes parseInt throw
        // NumberFormatException.
        int affinityGroupID = -1;
        if (task == null) {
            return affinityGroupID;
        }
        TaskProperty tp = TaskUtil.findTaskProperty(task, "AffinityGroupID");
        if (tp != null && tp.getValue() != null) {
            affinityGroupID = Integer.parseInt(tp.getValue());
        }
        return affinityGroupID;
    }

	@Override
	public String toString() {
		return "Command [id=" + id + ", task=" + getToken() + ", cmd=" + cmd + "]";
	}

	/**
	 * Uses the same three fields as equals (text, id and task id), which keeps the two methods
	 * consistent.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((cmd == null) ? 0 : cmd.hashCode());
		result = prime * result + id;
		result = prime * result + ((task == null) ? 0 : task.getId().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Command other = (Command) obj;
		if (cmd == null) {
			if (other.cmd != null)
				return false;
		} else if (!cmd.equals(other.cmd))
			return false;
		if (id != other.id)
			return false;
		if (task == null) {
			if (other.task != null)
				return false;
		} else if (other.task == null || !task.getId().equals(other.task.getId()))
			return false;
		return true;
	}

    public String getWorkstation() {
        return workstation;
    }

    public void setWorkstation(String workstation) {
        this.workstation = workstation;
    }
	
}
