/*
 * Resolves the directories for logs, configuration and content, caching each one in a volatile
 * field the first time it is requested. Each path comes from an environment variable or system
 * property when customized paths are enabled; otherwise it is built from a base directory
 * according to the deployment flags in SystemConfig. The class also deletes directory trees,
 * extracts zip archives into a directory while refusing entries that resolve outside it, and
 * closes streams while logging instead of throwing.
 */
package com.sap.businessone.util;

import com.sap.businessone.config.SystemConfig;
import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtil {

	/**
	 * These must be volatile for the double-checked locking below: a thread that sees a non-null
	 * value must also see the finished string. Once set, they are never reset.
	 */
	private static volatile String absolutePath4LogFiles = null;
	private static volatile String absolutePath4ConfigurationFiles = null;
	private static volatile String absolutePath4ContentFiles = null;

	private static final int BUFFER = 2048;

	/**
	 * The order is the catalina.home property, then the canonical current directory, then
	 * user.dir. getCurrentDirectory returns "." rather than null when canonicalisation fails.
	 */
	public static String getBasePath() {
		String basePath = System.getProperty("catalina.home");
		if (basePath == null) {
			basePath = getCurrentDirectory();
		}
		if (basePath == null) {
			basePath = System.getProperty("user.dir");
		}

		return basePath;
	}

	/**
	 * @return Current directory
	 */
	private static String getCurrentDirectory() {
		try {
			return new File(".").getCanonicalPath();
		} catch (Exception e) {
			e.printStackTrace();
			return ".";
		}
	}

	/**
	 * An environment variable takes precedence over a system property of the same name.
	 */
	private static String getCustomizedPath(String pathType) {
		String value = System.getenv(pathType);
		if (value == null) {
			value = System.getProperty(pathType);
		}

		return value;
	}

	/**
	 * A customized path is used only when the flag is on and the variable is set. Otherwise the
	 * base-path rules apply, so a missing variable is not an error for logs. The hybrid and
	 * default cases give the same result. With base /opt/app on Unix, the unified case yields
	 * /opt/app/logs/AnalyticsPlatform/.
	 */
	private static String initAbsolutePath4LogFiles() {
		boolean customizedPath = SystemConfig.useCustomizedPath();
		if (customizedPath) {
			String path = getCustomizedPath("CUSTOMIZED_PATH_LOG");
			if (path != null) {
				return path + File.separator;
			}
		}

		String value = null;

		if (SystemConfig.isHybridSolution()) {
			value = getBasePath() + File.separator + "logs" + File.separator;
		} else if (SystemConfig.isUnifiedTomcat()) {
			value = getBasePath() + File.separator + "logs" + File.separator + "AnalyticsPlatform" + File.separator;
		} else {
			value = getBasePath() + File.separator + "logs" + File.separator;
		}

		return value;
	}

	/**
	 * double-checked lock
	 * 
	 * @return the absolute path for log files
	 */
	public static String getAbsolutePath4LogFiles() {
		// The first null check avoids locking once the value is cached. The second check, inside
		// the lock, stops two racing threads from both initialising.
		if (absolutePath4LogFiles == null) {
			synchronized (FileUtil.class) {
				if (absolutePath4LogFiles == null) {
					absolutePath4LogFiles = initAbsolutePath4LogFiles();
				}
			}
		}
		return absolutePath4LogFiles;
	}

	private static String initAbsolutePath4ConfigurationFiles() {
		boolean customizedPath = SystemConfig.useCustomizedPath();
		if (customizedPath) {
			String path = getCustomizedPath("CUSTOMIZED_PATH_CONFIGURATION");
			// Unlike logs and content, configuration has no fallback here. The exception leaves
			// the field null, so every later call retries and throws again.
			if (path == null) {
				throw new RuntimeException("Please set \"CUSTOMIZED_PATH_CONFIGURATION\" for configuration files when \"SUPPORT_CUSTOMIZED_PATH\" is on ");
			}

			return path + File.separator;
		}

		String value = null;

		if (SystemConfig.isHybridSolution()) {
			value = getBasePath() + File.separator + "conf" + File.separator;
		} else if (SystemConfig.isUnifiedTomcat()) {
			// The path goes two levels above the base and is not normalised. Base /opt/app/server
			// gives /opt/app/server/../../AnalyticsPlatform/conf/.
			value = getBasePath() + File.separator + ".." + File.separator + ".." + File.separator + "AnalyticsPlatform" + File.separator + "conf" + File.separator;
		} else {
			value = getBasePath() + File.separator + "conf" + File.separator;
		}

		return value;
	}

	public static String getAbsolutePath4ConfigurationFiles() {
		if (absolutePath4ConfigurationFiles == null) {
			synchronized (FileUtil.class) {
				if (absolutePath4ConfigurationFiles == null) {
					absolutePath4ConfigurationFiles = initAbsolutePath4ConfigurationFiles();
				}
			}
		}
		return absolutePath4ConfigurationFiles;
	}

	/**
	 * This method is public, so calling it directly recomputes the path without updating the
	 * cache.
	 */
	public static String initAbsolutePath4ContentFiles() {
		boolean customizedPath = SystemConfig.useCustomizedPath();
		if (customizedPath) {
			String path = getCustomizedPath("CUSTOMIZED_PATH_CONTENT");
			if (path != null) {
				return path + File.separator;
			}
		}

		String value = null;

		if (SystemConfig.isHybridSolution()) {
			value = getBasePath() + File.separator + "content" + File.separator;
		} else if (SystemConfig.isUnifiedTomcat()) {
			value = getBasePath() + File.separator + ".." + File.separator + ".." + File.separator + "AnalyticsPlatform" + File.separator + "content" + File.separator;
		} else {
			value = getBasePath() + File.separator + "content" + File.separator;
		}

		return value;
	}

	public static String getAbsolutePath4ContentFiles() {
		if (absolutePath4ContentFiles == null) {
			synchronized (FileUtil.class) {
				if (absolutePath4ContentFiles == null) {
					absolutePath4ContentFiles = initAbsolutePath4ContentFiles();
				}
			}
		}
		return absolutePath4ContentFiles;
	}

	/**
	 * 
	 * @param deleteSelf
	 *            only delete sub-file, don't delete itself when deleteSelf is false
	 */
	public static boolean deleteRecursive(File file, boolean deleteSelf) {
		// A path that does not exist already counts as deleted. Children are removed before their
		// parent because a directory can only be deleted once it is empty. Failures do not stop
		// the walk; they only turn the combined result false.
		if (!file.exists()) {
			return true;
		}
		boolean allSuccess = true;
		if (file.isDirectory()) {
			for (File subFile : file.listFiles()) {
				allSuccess &= deleteRecursive(subFile, true);
			}
		}
		if (deleteSelf) {
			allSuccess &= file.delete();
		}
		return allSuccess;
	}

	public static void unzip(File zipFile, String outputDir) throws IOException {
		// Existing files in the output directory are kept and may be overwritten.
		unzip(zipFile, outputDir, false);
	}

	/**
	 * 
	 * @param zipFile
	 *            zip file to unzip;
	 * @param outputDir
	 *            unzip to this output dir;
	 * @param clearExistingDestDir
	 *            if true, program will delete everything in this dir before
	 *            unzip;
	 * @throws IOException
	 */
	public static void unzip(File zipFile, String outputDir, boolean clearExistingDestDir) throws IOException {
		// The trailing separator lets each entry name be appended directly as a child path.
		if (!outputDir.endsWith(File.separator)) {
			outputDir = outputDir + File.separator;
		}
		if (clearExistingDestDir) {
			// deleteSelf is false, so the output directory survives and only its contents are
			// removed.
			FileUtil.deleteRecursive(new File(outputDir), false);
		}
		getLogger().info("Unzip '" + zipFile.getAbsolutePath() + "' to '" + outputDir + "'");
		FileInputStream fis = null;
		try {
			BufferedOutputStream dest = null;
			fis = new FileInputStream(zipFile);
			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
			ZipEntry entry;
			byte data[] = new byte[BUFFER];
			String canonicalOutputDir = new File(outputDir).getCanonicalPath();
			// The prefix ends with a separator so that output dir /out does not accept /outside/x.
			String canonicalOutputPrefix = canonicalOutputDir.endsWith(File.separator) ? canonicalOutputDir : canonicalOutputDir + File.separator;

			while ((entry = zis.getNextEntry()) != null) {

				String filePath = outputDir + entry.getName();
				String canonicalFilePath = new File(filePath).getCanonicalPath();
				// An entry such as "../x" canonicalises outside the output directory and aborts
				// the whole extraction. Entries already written stay on disk.
				if (!canonicalFilePath.startsWith(canonicalOutputPrefix) && !canonicalFilePath.equals(canonicalOutputDir)) {
					throw new IOException("Zip entry '" + entry.getName() + "' is outside of the output dir '" + outputDir + "'");
				}

				if (entry.isDirectory()) {
					new File(filePath).mkdirs();
					continue;
				} else {
					// Parent directories are created for each file because an archive may list a
					// file without a separate entry for its directory.
					File parentDir = new File(filePath).getParentFile();
					parentDir.mkdirs();
				}

				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(filePath);
					dest = new BufferedOutputStream(fos, BUFFER);
					int count;

					// ZipInputStream.read returns -1 at the end of the current entry, so this loop
					// copies exactly one entry.
					while ((count = zis.read(data, 0, BUFFER)) != -1) {
						dest.write(data, 0, count);
					}
					dest.flush();
					dest.close();
				} finally {
					// This covers an exception during the copy. After a normal close, closing
					// again has no effect, and close errors here are ignored.
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {

						}
					}
				}
			}
			zis.close();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {

				}
			}
		}
	}

	/**
	 * The logger is fetched from LogFactory on each call instead of being held in a field.
	 */
	private static Log getLogger() {
		return LogFactory.getLogger(FileUtil.class);
	}
	
	/**
	 * The close helpers ignore null and log an IOException instead of rethrowing, so they can be
	 * called from finally blocks.
	 */
	public static void close(OutputStream outputStream) {
		if (outputStream == null) {
			return;
		}
		try {
			outputStream.close();
		} catch (IOException e) {
			getLogger().error("Exception on closing OutputStream", e);
		}
	}
	
	public static void close(InputStream intputStream) {
		if (intputStream == null) {
			return;
		}
		try {
			intputStream.close();
		} catch (IOException e) {
			getLogger().error("Exception on closing InputStream", e);
		}
	}
	
	/**
	 * An existing file is left unchanged. Any failure is logged with the same operation-log
	 * message whatever the path is.
	 */
	public static void createIfNotExist(String pathWithFileName) {
		try {
			File file = new File(pathWithFileName);
			if (!file.exists()) {
				file.createNewFile();
			}
		} catch (Exception e) {
			getLogger().error("Cannot create operation log file.", e);
		}
	}
	
	public static void close(Writer writer) {
		if (writer == null) {
			return;
		}
		try {
			writer.close();
		} catch (IOException e) {
			getLogger().error("Exception on closing IO writer", e);
		}
	}
	
	public static void close(Reader reader) {
		if (reader == null) {
			return;
		}
		try {
			reader.close();
		} catch (IOException e) {
			getLogger().error("Exception on closing IO Reader", e);
		}	
	}
}
