/*
 * Runs a periodic task every two seconds, starting at once, on one scheduler thread shared by all
 * instances. Each run prints a counter and cancels its own schedule on the fifth run.
 * startSessionClearupTask schedules only when there is no schedule yet or the last one was
 * cancelled, so a second call while it runs does nothing. main makes two such calls and then loops
 * forever to keep the process alive.
 */
package com.sap.businessone.sso.manager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskManager {
	private static final Logger log = LoggerFactory.getLogger(TaskManager.class);
	public static final long VALIDATE_TOKEN_INTERVAL = 2 * 1000; // in milliseconds
	private static ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	private static ScheduledFuture<?> task = null;
	
	public synchronized void startSessionClearupTask(){
		if(task==null || task.isCancelled()){
			CleanupTask cleanup = new CleanupTask(task);
			task = scheduler.scheduleAtFixedRate(cleanup, 0, VALIDATE_TOKEN_INTERVAL, TimeUnit.MILLISECONDS);
			// The future exists only after scheduling, so it is handed to the task afterwards; the
			// field is volatile so the scheduler thread sees the assignment.
			cleanup.current = task;
		}
	}
	
	class CleanupTask extends Thread{
		private volatile ScheduledFuture<?> current;
		public int count;
		
		public CleanupTask(ScheduledFuture<?> current){
			this.current = current;
		}
		
		@Override
		public void run() {
			count += 1;
			System.out.println(count);
			// Runs happen at 0, 2, 4, 6 and 8 seconds, so the cancel comes on the run at about 8
			// seconds; cancel(false) does not interrupt the run in progress.
			if(count==5 && !current.isCancelled()){
                current.cancel(false);
            }
		}
	}
	
	
	public static void main(String args[]){
		TaskManager tm = new TaskManager();
		tm.startSessionClearupTask();
		tm.startSessionClearupTask();
		while(true){
			
		}
	}
	
}
