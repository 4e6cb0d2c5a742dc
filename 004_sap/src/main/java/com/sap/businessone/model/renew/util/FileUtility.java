/*
 * Deletes file trees and extracts zip archives onto disk. deleteRecursive works depth-first, so
 * each directory is emptied before its own delete is tried. unzip reads entries one at a time from
 * a ZipInputStream and sends each entry name through resolveEntry before it creates directories or
 * copies bytes. resolveEntry turns the name into a canonical File and rejects any name that would
 * land outside the output directory.
 */
package com.sap.businessone.model.renew.util;

import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtility {
	private static final Log logger=LogFactory.getLogger(FileUtility.class);
	private static final int BUFFER = 2048;
	
	/**
	 * Keeps going after a failed delete and returns false if any delete in the tree failed. A
	 * missing path counts as success. With deleteSelf false, the directory's contents are removed
	 * but the directory itself stays.
	 */
	public static boolean deleteRecursive(File file, boolean deleteSelf){
		if (!file.exists())
			return true;
		boolean allSuccess = true;
		if (file.isDirectory()){
			// Children always get deleteSelf true, so a directory is only deleted after its
			// contents are gone; File.delete fails on a non-empty directory.
			for (File subFile : file.listFiles()){
				allSuccess &= deleteRecursive(subFile,true);
			}
		}
		if (deleteSelf){
			boolean res=file.delete();
			if (!res){
				logger.error("Failed to delete the file "+file.getAbsolutePath());
			}
			allSuccess &=res;
		}
		return allSuccess;
	}
	
	public static void unzip(File zipFile, String outputDir) throws IOException{
		// The trailing separator lets resolveEntry build paths by plain concatenation, so "out"
		// plus "a/b.txt" becomes "out/a/b.txt".
		if (!outputDir.endsWith(File.separator)){
			outputDir+=File.separator;
		}
		logger.info("Unzip '"+zipFile.getAbsolutePath()+"' to '"+outputDir+"'");
		FileInputStream fis=null;
		try{
			BufferedOutputStream dest = null;
			fis = new FileInputStream(zipFile);
			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
			ZipEntry entry;
			byte data[] = new byte[BUFFER];
			while ((entry = zis.getNextEntry()) != null) {
				File entryFile = resolveEntry(outputDir, entry.getName());
				if (entry.isDirectory()){
					entryFile.mkdirs();
				}
				else{
					File parentDir=entryFile.getParentFile();
					// Parents are created for file entries because an archive need not hold a
					// separate entry for each directory.
					parentDir.mkdirs();
					FileOutputStream fos = null;
					try{
						fos=new FileOutputStream(entryFile); 
						dest=new BufferedOutputStream(fos, BUFFER);
						int count;
						// read returns -1 at the end of the current entry, not of the archive, so
						// this loop copies exactly one entry and overwrites any existing file.
						while ((count = zis.read(data, 0, BUFFER)) != -1){
							dest.write(data, 0, count);
						}
						dest.flush();
						dest.close();
					}
					finally{
						if (fos!=null){
							try{
								fos.close();
							}
							catch(IOException e){
								//ignore
							}
						}
					}
				}
			}
			zis.close();
		}
		finally{
			if (fis!=null){
				try{
					fis.close();
				}
				catch(IOException e){
					//ignore
				}
			}
		}
	}

	/**
	 * Canonical paths resolve "." and ".." segments. With outputDir "/out/", the entry
	 * "a/../b.txt" becomes "/out/b.txt" and is accepted, while "../etc/x" becomes "/etc/x" and
	 * throws.
	 */
	private static File resolveEntry(String outputDir, String entryName) throws IOException{
		File base = new File(outputDir).getCanonicalFile();
		File target = new File(outputDir + entryName).getCanonicalFile();
		String basePath = base.getPath();
		// The appended separator makes the prefix test exact, so "/out2/x" is rejected even though
		// it starts with "/out".
		if (!basePath.endsWith(File.separator)){
			basePath += File.separator;
		}
		if (!target.equals(base) && !target.getPath().startsWith(basePath)){
			throw new IOException("Zip entry '"+entryName+"' is outside of the target directory '"+outputDir+"'");
		}
		return target;
	}
}
