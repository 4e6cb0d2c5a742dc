/*
 * Runnable that on each run asks whether this instance is the admin node and then starts the task
 * manager if so or shuts it down otherwise. Any Throwable, errors included, is logged and not
 * rethrown from run.
 */
package com.sap.businessone.sld.system;

import com.sap.businessone.sld.taskframework.core.TaskManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkingModeController implements Runnable{
	private static final Logger logger =  LoggerFactory.getLogger(WorkingModeController.class);
	private void setWorkingMode(){
		if(SystemGlobalSetting.isAdminMode()){
			toAdminMode();
		}else{
			toSecondaryMode();
		}
	}
	
	private void  toAdminMode(){
		logger.info( "Switch to Admin mode is started");
		TaskManager.getInstance().init();
		logger.info("Switch to Admin mode is completed");		
	}
	private void toSecondaryMode(){
		logger.info("Switch to Secondary mode is started");
		TaskManager.getInstance().shutdown();
		logger.info( "Switch to Worker mode is completed");
	}
	
	@Override
	public void run() {
		try{
			setWorkingMode();
		}catch(Throwable e){
			logger.error("Error on switching SLD working mode", e);			
		}
	}
	
}
