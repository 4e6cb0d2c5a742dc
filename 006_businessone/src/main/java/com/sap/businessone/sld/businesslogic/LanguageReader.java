package com.sap.businessone.sld.businesslogic;

import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.model.B1InstallationPackageRepository;
import com.sap.businessone.sld.sharedFolder.SharedFolderDestination;
import com.sap.businessone.sld.sharedFolder.SharedFolderHandler;
import com.sap.businessone.sld.sharedFolder.SharedFolderHandlerBuilder;
import com.sap.businessone.sld.utils.LogUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the language names and codes from the .lrf files in an Upgrade Wizard GUI directory.
 */
public class LanguageReader {
		  
	private static final Logger logger = LoggerFactory.getLogger(LanguageReader.class);
	
	/**
	 * Get the languages from the Upgrade Wizard's GUI directory
	 * @param softwareRepostitory
	 * @return Map of languages with key= language name, value= language code
	 * @throws ODataServiceException
	 */
	public static Map<String, Integer> getLanguages(B1InstallationPackageRepository softwareRepostitory) throws ODataServiceException {
		// A null repository or a missing or empty wizard URI gives 3334. A failure to open the
		// folder gives 3335.
		if(softwareRepostitory == null || softwareRepostitory.getUpgradeWizardURI() == null || softwareRepostitory.getUpgradeWizardURI().isEmpty()){
			throw new ODataServiceException(3334);
		}
		
		logger.info("languages loaded for B1InstallationPackageRepository " + softwareRepostitory);
		
		String path = softwareRepostitory.getUpgradeWizardURI();
		
		//to be able to acccess the given path, use the SharedFolderHandler
		SharedFolderDestination folder = new SharedFolderDestination();
		folder.setURI(path);
		SharedFolderHandler folderHandler  = SharedFolderHandlerBuilder.createSharedFolderHandler(folder);
		
		try {
			folderHandler.open();
			//get the locally reachable path for the opened location
			path = folderHandler.getReachablePathBySLDOS();
		} catch (IOException e) {
			logger.error(LogUtils.getCurMethod() + "error when open filehandler", e);
			throw new ODataServiceException(3335,e);
		}
	
		// Reads through the locally reachable path that the open handler resolved, not through the
		// stored URI.
		Map<String, Integer> result;
		try {
			result = getLanguages(path);
		} finally {
			folderHandler.close();
		}
		
		return result;
	}
	
	/**
	 * Get the languages from the Upgrade Wizard's GUI directory
	 * @param dirName
	 * @return Map of languages with key= language name, value= language code
	 * @throws ODataServiceException
	 */
	public static Map<String, Integer> getLanguages(String dirName) throws ODataServiceException {
        
		// Only files in the GUI subfolder ending in ".lrf" are read, in any letter case. A missing
		// folder gives 3332, and no languages found gives 3333. When two files have the same name,
		// the later one overwrites the code of the earlier.
		Map<String, Integer> languages = new HashMap<String, Integer>();
        File dir = new File(dirName + "/GUI");
        if(!dir.exists()){
        	throw new ODataServiceException(3332, new Object[]{dir.toString()});        	
        }
		File[] files = dir.listFiles(new FilenameFilter() { 
		         public boolean accept(File dir, String filename)
		              { return filename.toLowerCase().endsWith(".lrf"); }
		} );
		
		for(File file : files) {
			DataInputStream dis = null;
			try {
				dis = new DataInputStream( 
					new BufferedInputStream( new FileInputStream( file ) 
				));
				
				// Layout: two big-endian ints, then the language code as one signed byte (values
				// over 127 come out negative), three unused bytes, and 100 bytes of UTF-16LE name.
				// That is at most 50 characters, starting at byte 12.
				dis.readInt();//version
				dis.readInt();//HeaderSize
				Integer langCode =(int) dis.readByte();
				//discard the next 3 bytes:
				dis.readByte();
				dis.readByte();
				dis.readByte();
				
				byte[] b = new byte[100];
				dis.read(b);
				String s = new String(b,"utf-16le");
				// trim() also removes the zero padding left in the buffer after a short name.
				languages.put(s.trim(), langCode);
			} catch (IOException e) {
                // Any read error, including a file shorter than 12 bytes, gives 3335 with that
                // file's name.
                throw new ODataServiceException(3335, new Object[]{file.toString()});
			} finally {
				if (dis != null) {
					try {dis.close();} catch (IOException ioe2) {}
				}
			}		            
          }
          if(languages.isEmpty()){
     	       throw new ODataServiceException(3333, new Object[]{dir.toString()});        	             
          }
         return languages;
     }
}
