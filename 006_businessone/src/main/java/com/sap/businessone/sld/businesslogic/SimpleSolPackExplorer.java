/*
 * Walks a directory tree depth-first and collects each file whose name ends in ".pak" into a
 * SolutionPackagesParam. It records the absolute path and the name without the extension.
 */
package com.sap.businessone.sld.businesslogic;

import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.businessmodel.SolutionPackageParam;
import com.sap.businessone.sld.businessmodel.SolutionPackagesParam;
import com.sap.businessone.sld.utils.LogUtils;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleSolPackExplorer implements SolutionPackageExplorer<SolutionPackagesParam> {
	private final Logger logger = LoggerFactory.getLogger(SolutionPackagesManager.class);
	
	/**
	 * The same result object is returned and added to on every call, so one instance keeps the
	 * packages from its earlier calls.
	 */
	private SolutionPackagesParam solPacks = new SolutionPackagesParam();

	@Override
	public SolutionPackagesParam getSolutionPackages(String path) {
		File dir = new File(path);
		if(!dir.exists()){
			// Only a path that does not exist throws; an existing file that is not a directory
			// makes listFiles return null.
			throw new ODataServiceException(514);
		}
		
		File[] files = null;
		try {
			files = dir.listFiles();
		} catch (SecurityException e) {
			logger.error(LogUtils.getCurMethod() +"listing files failed for directory: " + path + "::", e);
		}
			
		// When the listing is null, whether from an I/O error or a caught SecurityException,
		// whatever was already collected is returned.
		if(files == null) {
			return solPacks;
		}
		
		for(int i=0; i<files.length; i++){
			if (files[i].isDirectory()){
				refreshFileList(files[i].getAbsolutePath());					
			} else {
				evaluatePakFile(files, i);					
			}
		}
	
		return solPacks;
	}
	
	private void evaluatePakFile(File[] files, int i) {
		String strFilePath = files[i].getAbsolutePath();
		String strFileName = files[i].getName();
		// The match is case-sensitive and needs a name before the suffix, so "Addon.pak" gives
		// "Addon" while ".pak" and "Addon.PAK" are skipped.
		if(strFileName.endsWith(".pak") && strFileName.length() > 4){
			strFileName = strFileName.substring(0, strFileName.length() - 4);
			
			SolutionPackageParam solPack = new SolutionPackageParam();
			solPack.setPath(strFilePath);
			solPack.setFileName(strFileName);
			solPacks.addSolutionPackage(solPack);	
		}
	}
	
	private void refreshFileList(String strPath) {
		File dir = new File(strPath);
		File[] files = dir.listFiles();
	
		if(files == null) {
			return;
		}		
				
		for(int i=0; i<files.length; i++){
			if (files[i].isDirectory()){
				refreshFileList(files[i].getAbsolutePath());					
			} else {
				evaluatePakFile(files, i);					
			}
		}
	}
	
}
