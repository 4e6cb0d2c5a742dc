/*
 * Finds the xApp file that an extension package points to and returns its path. When running on
 * demand with no package bytes, the extension is read from its shared-folder location. Otherwise
 * the package bytes are unzipped into a new folder under the given root. In both cases the .ard
 * descriptor is parsed with ExtensionParser, and the xApp location is built from the descriptor's
 * path and file name, relative to the extension directory. The second method does the same lookup
 * through a handler the caller has already opened, and it requires exactly one .ard file.
 */
package com.sap.businessone.sld.xapp;

import com.sap.businessone.extension.ExtensionParser;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.model.Extension;
import com.sap.businessone.sld.sharedFolder.SharedFolderDestination;
import com.sap.businessone.sld.sharedFolder.SharedFolderHandler;
import com.sap.businessone.sld.sharedFolder.SharedFolderHandlerBuilder;
import com.sap.businessone.sld.system.SystemGlobalSetting;
import com.sap.businessone.sld.utils.FileUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public final class XAppUtils {

	private XAppUtils() {
		
	}
	
	/**
	 * Returns the xApp file's path, or an empty string when the resolved location is not an
	 * existing regular file. extDir holds the directory that the descriptor's relative xApp path
	 * is resolved against.
	 */
	public static String ExtractXAppFromExtension(Extension ext,String rootFolder) throws FileNotFoundException, IOException, ParserConfigurationException, SAXException, URISyntaxException {
		Extension extension = null;
		File extDir = null;
	    byte[] extZip = ext.getInstallationPackageStream();
		// The shared-folder branch is taken only when both conditions hold. Every other case
		// unpacks extZip.
		if (SystemGlobalSetting.isOnDemand() && (null == extZip)) 
		{
   		    String path = ext.getPath();
			SharedFolderHandler extensionHandler = null;;
			SharedFolderDestination extensionDest = null;
			extensionDest = new SharedFolderDestination();
			extensionDest.setURI(path);	
			extensionHandler = SharedFolderHandlerBuilder.createSharedFolderHandler(extensionDest);
			extensionHandler.open();
			String realPath = extensionHandler.getReachablePathBySLDOS();
			extDir = new File(realPath);
			// Only the first entry ending in .ard, in the order listFiles returns them, is parsed,
			// and then the loop stops.
			for (File f : extDir.listFiles()) {
				if (f.getName().endsWith(".ard")) {
					extension = ExtensionParser.parse(new File(f.getAbsolutePath()));
					break;
                }
			}
			extensionHandler.close();
		}
		else 
		{
			// The folder is named after the current time in epoch milliseconds, so each call gets
			// its own folder unless two calls fall in the same millisecond. mkdir creates only
			// this last level.
			String currentDate = String.valueOf((new Date()).getTime());
			File tmpfolder = new File(rootFolder);
			File targetfolder = new File(tmpfolder,currentDate);
			targetfolder.mkdir();
			ByteArrayInputStream bais =	new ByteArrayInputStream(extZip);
			ZipInputStream zis = new ZipInputStream(bais);
			// If the archive holds several .ard entries, the last one read wins.
			String ardfilepath = "";
			ZipEntry ze = zis.getNextEntry();
			while (null != ze)
			{
				String zen = ze.getName(); 
				// reject entries that would be extracted outside the target folder
				File entryFile = new File(targetfolder, zen);
				if (!entryFile.getCanonicalPath().startsWith(targetfolder.getCanonicalPath() + File.separator))
				{
					zis.close();
					throw new IOException("Invalid entry in extension package: " + zen);
				}
				if (zen.endsWith(".ard"))
				{
					ardfilepath = zen;
				}
   				// A directory entry, or an entry with no or stored method and no or zero size, is
   				// created as a directory rather than written as a file.
   				if (ze.isDirectory() || (0 >= ze.getMethod() && 0 >= ze.getSize()))
   				{
   					File tmp = new File(targetfolder,zen);
   					tmp.mkdirs();
   				}
   				else
   				{
					{
						// Parent folders are created here because an archive may list a file
						// without first listing a directory entry for its folder.
						File tarFile = new File(String.format("%s/%s", targetfolder.getPath(), zen));
						if (!tarFile.exists()) {
							File tarFolder = tarFile.getParentFile();
							if (!tarFolder.exists()) {
								tarFolder.mkdirs();
							}
						}
					}	
   					int bufferSize = 2048;
					FileOutputStream fo = new FileOutputStream(String.format("%s/%s", targetfolder.getPath() , zen));
					BufferedOutputStream bos = new BufferedOutputStream(fo,bufferSize);
					int readCount = -1;
					byte[] data = new byte[bufferSize];
					// ZipInputStream.read returns -1 at the end of the current entry, so this loop
					// copies exactly one entry.
					while (-1 != (readCount = zis.read(data, 0, bufferSize)))
					{
						bos.write(data, 0, readCount);
					}
					bos.flush();
					bos.close();
					fo.flush();
					fo.close();
				}
   				ze = zis.getNextEntry();
			}
			zis.close();
		    extension = ExtensionParser.parse(new File(targetfolder,ardfilepath));
		    extDir = targetfolder;
		}
		File file = null;
		// The descriptor's path is used as a subfolder unless it is empty or a bare separator. For
		// example, path "bin" with name "x.exe" gives extDir/bin/x.exe, while path "/" gives
		// extDir/x.exe.
		if (0 < extension.getXappFilePath().length() && !extension.getXappFilePath().equals("\\") && (!extension.getXappFilePath().equals("/")))
		{
			file = new File(extDir,String.format("%s/%s",extension.getXappFilePath(),extension.getXappFileName()));
		}
		else
		{
			file = new File(extDir,extension.getXappFileName());
		}
		String xappPath = "";
		if (file.exists() && file.isFile())
		{
			xappPath = file.getPath();
		}
		return xappPath;
	}
	
	
	/**
	 * The caller opens and closes the handler. The extension argument is replaced by the parsed
	 * descriptor, so the value passed in is not read. More than one .ard file raises error 9047,
	 * and none raises 9050.
	 */
	public static String ExtractXAppFromExtensionOD(Extension extension, SharedFolderHandler extensionHandler) throws ParserConfigurationException,
			SAXException, IOException {
		String realPath = extensionHandler.getReachablePathBySLDOS();
		File extDirectory = new File(realPath);
		File[] ardFiles = FileUtil.getArdFiles(extDirectory);
		if (1 < ardFiles.length) {
			throw new ODataServiceException(9047);
		} else if (ardFiles.length <= 0) {
			throw new ODataServiceException(9050);
		}
		extension = ExtensionParser.parse(ardFiles[0]);

		File file = null;
		if (0 < extension.getXappFilePath().length() && !extension.getXappFilePath().equals("\\")
				&& (!extension.getXappFilePath().equals("/"))) {
			file = new File(realPath, String.format("%s/%s", extension.getXappFilePath(), extension.getXappFileName()));
		} else {
			file = new File(realPath, extension.getXappFileName());
		}
		String xappPath = "";
		if (file.exists() && file.isFile()) {
			xappPath = file.getPath();
		}
		return xappPath;
	}
	
}
