/*
 * Imports extension packages into an extension repository and records each result in a
 * synchronization log context, in the task row, in per-entry log files and in the event log.
 * execute marks the repository manager as synchronizing and opens the log context. It then
 * registers extensions found in installation package repositories and XLReporter add-ons found in
 * common databases. Next it walks Incoming/<folder>/<entry> under the repository and hands each
 * entry to dealExtDirectory, which parses, validates, copies and persists it, or moves it to
 * Failed. The shared status field ends up Failed if any entry or step fails, and that value closes
 * the log context.
 */
package com.sap.businessone.sld.taskoperation;

import com.sap.businessone.extension.ExtensionParser;
import com.sap.businessone.extension.ExtensionType;
import com.sap.businessone.extension.entity.ExtensionInfo;
import com.sap.businessone.odata4j.config.ErrorProperties;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sbo.entitymanager.SBOEntityManagerFactory;
import com.sap.businessone.sbo.entitymanager.SBOEntityProfile;
import com.sap.businessone.sld.businesslogic.ExtensionManager;
import com.sap.businessone.sld.businesslogic.ExtensionQueryUtil;
import com.sap.businessone.sld.businesslogic.ExtensionRepositoryManager;
import com.sap.businessone.sld.model.B1InstallationPackageRepository;
import com.sap.businessone.sld.model.CommonDB;
import com.sap.businessone.sld.model.Extension;
import com.sap.businessone.sld.model.ExtensionRepository;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskProperty;
import com.sap.businessone.sld.sharedFolder.SharedFolderDestination;
import com.sap.businessone.sld.sharedFolder.SharedFolderHandler;
import com.sap.businessone.sld.sharedFolder.SharedFolderHandlerBuilder;
import com.sap.businessone.sld.taskframework.core.TaskOperation;
import com.sap.businessone.sld.taskframework.util.TaskUtil;
import com.sap.businessone.sld.utils.EventLogger;
import com.sap.businessone.sld.utils.ExtensionSynchronizationLogContext;
import com.sap.businessone.sld.utils.FileUtil;
import com.sap.businessone.sld.utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SynchronizeExtensionRepository extends TaskOperation {
	private static final Logger logger = LoggerFactory.getLogger(SynchronizeExtensionRepository.class);
	private static final String TASK_PROPERTY_REPOSITORYID = "ExtensionRepositoryId";

	private static final String INCOMING_FILE_NAME = "Incoming";
	private static final String FAILED_FILE_NAME = "Failed";
	private static final String LOG_FILE_NAME = "Logs";

	private static final String EXTENSION_SYNCHRONIZATION_STATUS_SUCCESSFUL = "Successful";
	private static final String EXTENSION_SYNCHRONIZATION_STATUS_FAILED = "Failed";
	/**
	 * Only ever changed from Successful to Failed and never reset, so a single failed entry
	 * anywhere in the run makes the whole synchronization log end as Failed.
	 */
	private String status = EXTENSION_SYNCHRONIZATION_STATUS_SUCCESSFUL;
	private EntityManager taskEm;

	@Override
	public void execute() {

		taskEm = getTaskEntityManager();
		Task task = taskEm.find(Task.class, getTaskId());

		Date startTime = new Date();
		task.setStartTime(startTime);
		logger.info("Executeing: " + task.getTaskType());

		// Set only after the status switch to SYNCHRONIZING has returned, so the finally block
		// restores NORMAL only when this run actually changed the status.
		boolean isStatusChangeSuccessfull = false;
		try {
			ExtensionRepositoryManager.getInstance().setSatus(
					ExtensionRepositoryManager.StatusType.SYNCHRONIZING);
			isStatusChangeSuccessfull = true;

			// If findTaskProperty yields null, getValue throws and the catch below records the
			// task as failed.
			String synType = TaskUtil.findTaskProperty(task, "SynchronizationType").getValue();
			String userName = TaskUtil.findTaskProperty(task, "UserName").getValue();

			// start the extension synchronization log context
			beginTaskTransaction();
			// The context is started before synchronizeSoftwareRepository because that method adds
			// detail rows to it.
			ExtensionSynchronizationLogContext.getInstance().start(userName, synType, task.getId());
			commitTaskTransaction();

			// Catches and logs its own exceptions, so problems there never fail the task.
			synchronizeSoftwareRepository();

			// get the extension repository
			Integer id = getExtRepositoryId(task);
			ExtensionRepository repository = taskEm.find(
					ExtensionRepository.class, id);
			if (repository == null) {
				throw new ODataServiceException(499, "ExtensionRepository",
						id);
			}
			String path = repository.getPath();
			SharedFolderDestination repositoryFolderDest = new SharedFolderDestination();
			repositoryFolderDest.setURI(path);
			SharedFolderHandler repositoryFolderHandler = null;
			// An IOException here is wrapped as a RuntimeException, and the outer catch of
			// Throwable turns it into a failed task.
			try {
				repositoryFolderHandler = SharedFolderHandlerBuilder.createSharedFolderHandler(repositoryFolderDest);
				repositoryFolderHandler.open();
				repositoryFolderHandler.mkdirs();
			} catch (IOException e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
			String realPath = repositoryFolderHandler.getReachablePathBySLDOS();

			// deal extensions in all sub-directories under the repository's
			// incoming directory
			File incomingFile = createDirectory(realPath, INCOMING_FILE_NAME);
			// Expected layout is Incoming/<folder>/<entry>; each folder keeps its own Failed and
			// Logs subfolders beside its entries. listFiles returns null for plain files, so files
			// lying directly under Incoming are ignored.
			File[] children = incomingFile.listFiles();
			if (children != null) {
				for (File child : children) {
					File failedFile = FileUtil.combineFile(child.getPath(), FAILED_FILE_NAME);
					File logsFile = FileUtil.combineFile(child.getPath(), LOG_FILE_NAME);
					File[] grandChildren = child.listFiles();
					if (grandChildren != null) {
						for(File grandChild : grandChildren) {
							// Failed and Logs are matched case-insensitively and skipped so
							// earlier failures and log files are not processed again as
							// extensions.
							if (FAILED_FILE_NAME.equalsIgnoreCase(grandChild.getName()) || LOG_FILE_NAME.equalsIgnoreCase(grandChild.getName())) {
								continue;
							}
							dealExtDirectory(repositoryFolderHandler, grandChild, logsFile, failedFile);
						}
					}
				}
			}
			repositoryFolderHandler.close();
			updateTaskToSuccess(task);
			logger.info("Finished: " + task.getTaskType());
		} catch (Throwable e) {
			// The task transaction is rolled back first so the error can be written in a fresh
			// transaction; a failure while writing it is only logged.
			rollTaskbackTransaction();
			String message = null;
			try {
				beginTaskTransaction();
				message = TaskUtil.logError(e, task);
				commitTaskTransaction();
			} catch (Exception e1) {
				logger.error(LogUtils.getCurMethod() + "logging error message failed::", e1);
			}
			status = EXTENSION_SYNCHRONIZATION_STATUS_FAILED;
			logger.error(LogUtils.getCurMethod() + "executing SynchronizeExtensionRepository task failed::", e);
			EventLogger.logEventDetail(EventLogger.Level.Error, getEventId(),
					task.getDescription(), message, null);
		} finally {
			// Runs on success and failure alike, so the repository never stays SYNCHRONIZING once
			// the status switch has succeeded.
			if (isStatusChangeSuccessfull) {
				ExtensionRepositoryManager.getInstance().setSatus(
						ExtensionRepositoryManager.StatusType.NORMAL);
			}
			endSynchronizationLog(status);
		}

	}

	/**
	 * Closes the context in its own task transaction with the final status; an exception here
	 * propagates out of execute.
	 */
	private void endSynchronizationLog(String status) {
		beginTaskTransaction();
		ExtensionSynchronizationLogContext.getInstance().end(status);
		commitTaskTransaction();
	}

	/**
	 * Registers extensions from two sources without failing the task: XLReporter add-ons found in
	 * common databases, and packages under each installation package repository. Every exception
	 * is logged and swallowed.
	 */
	private void synchronizeSoftwareRepository() {
		try {
			List<B1InstallationPackageRepository> list = ExtensionQueryUtil
					.getB1InstallationPacageRepositoryList();

			//filter the installed extensions
			List<Extension> xlReporterList = getBOEntityManager().createQuery("select e from Extension e where e.name = :Name and e.vendor = :Vendor and e.type = :Type", Extension.class)
																 .setParameter("Name", "XLReporter")
																 .setParameter("Vendor", "SAP")
																 .setParameter("Type", ExtensionType.ADD_ON.getName())
																 .getResultList();
			//change the list to map which key is version
			Map<String, Extension> versionExtMap = new HashMap<String, Extension>();
			// The map key is the version, so each version needs at most one XLReporter entity.
			for(Extension xlReporter : xlReporterList) {
				versionExtMap.put(xlReporter.getVersion(), xlReporter);
			}
			List<Extension> newXlReporterList = new ArrayList<Extension>();
			List<CommonDB> commonDBList = ExtensionQueryUtil.getCommonDBlist();
			//filter the common databases of versions that have no XLReporter extension yet
			for (CommonDB commonDB: commonDBList) {
				// Example: existing versions {A} and common databases with versions A, B, B. A is
				// skipped. The first B database is queried; if it holds the add-on, B enters the
				// map and the second B database is skipped. If it does not, the second B database
				// is queried too.
				if (versionExtMap.get(commonDB.getVersion()) == null) {
					//create entity manager for this database on its server instance
					String database = commonDB.getName();
					String password = commonDB.getDbSvrInstance().getPassword();
					boolean isTrustedConnection = commonDB.getDbSvrInstance().getIsTrustedConnection();
					EntityManager commEM = SBOEntityManagerFactory.createEntityManager(SBOEntityProfile.CommonEntityProfile, commonDB.getDbSvrInstance(), database);
					TypedQuery<ExtensionInfo> query = commEM.createQuery("select e from ExtensionInfo e where e.name = :Name and e.namespace = :Namespace and e.vendor = :Vendor", ExtensionInfo.class);
					//filter the XLReporter from extension table
					List<ExtensionInfo> xlRList = query.setParameter("Name", "XLReporter").setParameter("Namespace", "XLR").setParameter("Vendor", "SAP").getResultList();
					if (xlRList.size() > 0) {
						ExtensionInfo extInfo = xlRList.get(0);
						// Built from the common database row, but with the common database's
						// version, so the entity matches the version key used in the map.
						Extension xlReporterExt = new Extension(extInfo.getName(), extInfo.getNamespace(), commonDB.getVersion(), extInfo.getVendor(),
								ExtensionType.ADD_ON.getName(), true, extInfo.isSelfUpgrade(), extInfo.isAutoAssign(),
								extInfo.getExecutablefile(), extInfo.getChecksum(), extInfo.getContactInformation(), extInfo.getAgroup(), extInfo.getAddPlat());
						newXlReporterList.add(xlReporterExt);
						//put into map, so the same version is not added twice
						versionExtMap.put(commonDB.getVersion(), xlReporterExt);
					}
				}
			}

			// get all the extensions under each repository, and persist those
			// supported extensions into database
			for (B1InstallationPackageRepository repo : list) {
				String repositoryPath = repo.getRootURI();
				// Relative path with Windows separators, resolved against each repository's root
				// URI.
				String extensionsPath = "UpgradeCD\\Packages\\Add-Ons AutoReg";
				File extensionsDirectory = new File(repositoryPath, extensionsPath);
				if (extensionsDirectory.exists()) {
					// Each entry has its own try block, so one bad package does not stop the
					// remaining entries.
					for (File dir : extensionsDirectory.listFiles()) {
						try {
							List<Extension> extList = ExtensionManager.loadExtension(dir, repo.getVersion(), repo.getId());

							List<Extension> newExtList = new ArrayList<Extension>();
							for(Extension ext : extList) {
								// Only vendor/name/version combinations not yet stored are
								// persisted, so rerunning the task adds no duplicates.
								if(getExtension(ext.getVendor(), ext.getName(), ext.getVersion()) == null) {
									newExtList.add(ext);
								}
							}
							// The new entities are committed in the BO transaction first; the
							// success detail rows are then written in a separate task transaction.
							EntityManager boem = getBOEntityManager();
							beginBOTransaction();
							for (Extension ext : newExtList) {
								boem.persist(ext);
							}
							commitBOTransaction();
							beginTaskTransaction();
							for(Extension ext : newExtList) {
								ExtensionSynchronizationLogContext.getInstance().addExtSyncLogDetail(ext, EXTENSION_SYNCHRONIZATION_STATUS_SUCCESSFUL, null, null);
							}
							commitTaskTransaction();
						} catch(Exception e) {
							logger.error(LogUtils.getCurMethod() + "Transaction rollback while persist extension::", e);
							rollTaskbackTransaction();
						}
					}
				}
			}
			//persist the new XLReporter extensions
			beginBOTransaction();
			// The XLReporter entities are persisted after the repository loop in one BO
			// transaction; a failure here reaches the outer catch and is only logged.
			for(Extension ext : newXlReporterList) {
				getBOEntityManager().persist(ext);
			}
			commitBOTransaction();
		} catch (Exception e) {
			logger.error(LogUtils.getCurMethod() + "Error while synchronizing software repository::", e);
		}
	}

	/**
	 * deal with one extension (a *.zip file or a directory) found in a sub
	 * directory of 'Incoming'
	 * @param addonFile
	 */
	private void dealExtDirectory(SharedFolderHandler repository,
			File addonFile, File logsFile, File failedFile) {

		// These locals are declared outside the try so the catch block can use whatever was set
		// before the failure.
		File extDirectory = null;
		Extension ext = null;
		boolean isZip = false;
		String ardFileName = null;
		File extLogFile = null;
		File extFailedFile = null;

		try {
			String fileName = addonFile.getName();
			extLogFile = new File(logsFile, fileName);
			extFailedFile = new File(failedFile, fileName);

			if (addonFile.isFile()) {
				// The suffix check is case-insensitive. Example: "Foo.ZIP" is extracted into the
				// sibling folder "Foo.ZIP_temp". A plain file without a .zip suffix is left in
				// place and reported nowhere.
				if (fileName.contains(".")
						&& fileName.substring(fileName.lastIndexOf("."))
								.equalsIgnoreCase(".zip")) {
					// the file is zip file
					isZip = true;
					extDirectory = new File(addonFile.getParentFile(), fileName + "_temp");
					extDirectory.mkdir();

					FileUtil.decompressZipFile(addonFile, extDirectory);
				} else {
					return;
				}
			} else {
				extDirectory = addonFile;
			}

			// find out the '*.ard' file
			File[] ardFiles = FileUtil.getArdFiles(extDirectory);
			// A zip without an .ard file is an error (9050). A directory without one is not
			// treated as an extension and is left untouched.
			if (ardFiles == null || ardFiles.length <= 0) {
				if (isZip) {
					throw new ODataServiceException(9050);
				}
				// if no ard file, this is not an extension, and it will not be
				// deleted.
				return;
			}
			// Exactly one .ard file is accepted; more than one is error 9047.
			if (ardFiles.length > 1) {
				throw new ODataServiceException(9047);
			}
			// parse the ard file
			ardFileName = ardFiles[0].getName();
			ext = ExtensionParser.parse(ardFiles[0]);
			// Only extensions whose parsed descriptor reports getIsSupportOD are imported; any
			// other extension fails with 9048.
			if (ext.getIsSupportOD()) {
				loadExtension(repository, extDirectory, extLogFile, ext);
			} else {
				throw new ODataServiceException(9048);
			}
			// delete the extension source file from incoming directory
			FileUtil.deleteFile(addonFile);

			if (isZip) {
				FileUtil.deleteFile(extDirectory); // delete the
													// decompressed
													// directory
			}
		} catch (Throwable e) {
			status = EXTENSION_SYNCHRONIZATION_STATUS_FAILED;

			// A failure before or during parsing leaves ext null. The placeholder carries only the
			// .ard name, which is null if no .ard file was found yet, so the log file and detail
			// row can still be written.
			if (ext == null) {
				ext = new Extension();
				ext.setArdFileName(ardFileName);
				ext.setType(null);
			}

			// move the failed extension to the 'Failed' folder
			if (!isZip) {
				try {
					FileUtil.copyDirectory(addonFile, extFailedFile);
					FileUtil.deleteFile(addonFile);
				} catch (Exception e1) {
					logger.error(LogUtils.getCurMethod() + "Failed to move failed extension files to 'Failed' folder::", e1);
				}
			} else {
				try {
					FileUtil.moveFile(addonFile, failedFile);

					FileUtil.deleteFile(extDirectory); // delete the
													// decompressed
													// directory
				} catch (IOException e1) {
					logger.error(LogUtils.getCurMethod() +
									"Failed to move zip file '"
									+ addonFile + "' to 'Failed' file::", e1);
				}
			}

			// The log file receives the raw exception message, while the detail row gets the
			// localized message of an ODataServiceException. For other errors it gets message 9024
			// when no name was parsed, otherwise message 310.
			String logPath = log(extLogFile, ext, repository, EXTENSION_SYNCHRONIZATION_STATUS_FAILED, e.getLocalizedMessage());
			String errorMsg = null;
			if (e instanceof ODataServiceException) {
				errorMsg = ((ODataServiceException)e).getLocalizedMessage();
			} else {
				if (ext.getName() == null) {
					errorMsg = ErrorProperties.getInstance().getErrorMessage(9024).getMessage();
				} else {
					errorMsg = ErrorProperties.getInstance().getErrorMessage(310).getMessage();
				}
			}
			addSyncLogDetail(ext, EXTENSION_SYNCHRONIZATION_STATUS_FAILED, errorMsg, logPath);
		}
	}

	/**
	 * The checks run in order: attributes, then file signature, then clash with a stored entry.
	 * The files are then copied under the repository and the entity persisted. Any thrown error
	 * reaches dealExtDirectory's catch, so files already copied stay in the repository if
	 * persisting fails.
	 */
	private Extension loadExtension(SharedFolderHandler repository, File extDirectory,
			File extLogFile, Extension ext) throws Exception {
		String message = null;

		String extDirectoryPath = extDirectory.getPath();

		// check the basic attribute validity
		attrsValidityCheck(ext);

		// check the file's signature validity
		fileValidityCheck(ext, extDirectoryPath);

		// check if the extension exists
		Extension oldExt = getExtension(ext.getVendor(), ext.getName(), ext.getVersion());
		if (oldExt != null) {
			// A stored built-in extension with the same vendor, name and version is never replaced
			// (9065).
			if (oldExt.isBuiltin()) {
				throw new ODataServiceException(9065);
			}
			// existingCheck either throws or returns true. On true, the stored entity takes the
			// new values and is reused, so the later persist works on the existing row.
			if (existingCheck(ext, oldExt)) {
				oldExt.update(ext);
				ext = oldExt;
				message = "This extension replaced the old one.";
			}
		}

		// copy all contents under the root directory to the same sub-folder
		// under repository
		String relativePath = ExtensionManager.getRelativeExtensionDirectoryPath(ext);
		// The files are copied through the path reachable from this process, but the stored path
		// is built from the canonical path. Forward slashes become backslashes, e.g.
		// "//srv/repo/X" becomes "\\srv\repo\X".
		String addonPath = repository.getReachablePathBySLDOS() + relativePath;
		String extRepositoryDirectoryPath = FileUtil.combinePath(repository.getCanonicalPath(), relativePath);
		extRepositoryDirectoryPath = extRepositoryDirectoryPath.replaceAll("/","\\\\");
		ext.setPath(extRepositoryDirectoryPath);
		FileUtil.copyDirectory(extDirectory, new File(addonPath));

		beginBOTransaction();
		getBOEntityManager().persist(ext);
		commitBOTransaction();

		// write synchronization log file
		String logPath = log(extLogFile, ext, repository, EXTENSION_SYNCHRONIZATION_STATUS_SUCCESSFUL, message);
		addSyncLogDetail(ext, EXTENSION_SYNCHRONIZATION_STATUS_SUCCESSFUL, null, logPath);

		return ext;
	}

	/**
	 * Returns the first match by vendor, name and version, or null if there is none;
	 * setMaxResults(1) limits the fetch to one row.
	 */
	private Extension getExtension(String vendor, String name, String version) {
		EntityManager em = getBOEntityManager();
		TypedQuery<Extension> query = em
				.createQuery(
						"select e from Extension e where e.vendor = :vendor and e.name = :name and e.version = :version",
						Extension.class);
		query.setParameter("vendor", vendor);
		query.setParameter("name", name);
		query.setParameter("version", version);
		query.setMaxResults(1);
		List<Extension> extlist = query.getResultList();

		if (extlist.size() > 0) {
			return extlist.get(0);
		} else {
			return null;
		}

	}

	/**
	 * Errors are swallowed so a failing detail row cannot turn an import into a failure or hide
	 * the original error.
	 */
	private void addSyncLogDetail(Extension ext, String result, String errorMsg,
			String logPath) {
		try {
			beginTaskTransaction();
			ExtensionSynchronizationLogContext.getInstance().addExtSyncLogDetail(ext, result, errorMsg, logPath);
			commitTaskTransaction();
		} catch (Exception e) {
			logger.error(LogUtils.getCurMethod() + "Failed to add extension synchronization detail log to database::", e);
		}
	}

	/**
	 * An identical signature means the same package was submitted again (9022). A different
	 * package may only replace one that is not in use (9023).
	 */
	private boolean existingCheck(Extension newExtension, Extension oldExt) {
		if (oldExt.isSignatureEqual(newExtension)) {
			throw new ODataServiceException(9022);
		} else {
			// check if the extension is installed
			if (ExtensionManager.isExtensionInUse(oldExt)) {
				throw new ODataServiceException(9023);
			}
			return true;
		}
	}

	/**
	 * Checks run in this order, so an extension with both a bad vendor and a bad name reports only
	 * 9017.
	 */
	private void attrsValidityCheck(Extension ext) {
		// check vendor legality
		if (!ext.validateVendor()) {
			throw new ODataServiceException(9017);
		}
		// check name legality
		if (!ext.validateName()) {
			throw new ODataServiceException(9018);
		}
		// check version legality
		if (!ext.validateVersionFormat()) {
			throw new ODataServiceException(9019);
		}
		// check installer uninstaller signature
		if (ext.isInstallerUnInstallerSame()
				&& !ext.isInstallUnInstallSignatureSame()) {
			throw new ODataServiceException(9030);
		}

	}

	private void fileValidityCheck(Extension ext, String directoryPath) {
		// check the extension signature against file's signature
		boolean isLegal = ExtensionManager.checkExtensionSignature(directoryPath, ext);
		if (!isLegal) {
			throw new ODataServiceException(9020);
		}
	}

	/**
	 * extLogFile is treated as a directory and created if needed. Returns the written file's path,
	 * or null if any step failed; errors are only logged.
	 */
	private String log(File extLogFile, Extension ext,
			SharedFolderHandler repositoryPath, String status, String message) {
		File logFile = null;
		try {
			extLogFile.mkdirs();
			String logFileName = buildLogFileName(ext, status);
			String logFileContent = buildLogFileContent(ext, message, repositoryPath.getCanonicalPath(), status);
			logFile = createFile(extLogFile.getPath(), logFileName);
			FileUtil.writeFile(logFile, logFileContent);
		} catch (Exception e) {
			logger.error(LogUtils.getCurMethod() + "Failed to write log file after synchronization::", e);
		}

		return logFile == null ? null : logFile.getPath();
	}

	/**
	 * A null field is appended as the text "null". The 12-hour clock is paired with an AM/PM
	 * marker here.
	 */
	private String buildLogFileContent(Extension ext, String message, String repositoryPath, String status) {
		StringBuilder sb = new StringBuilder();
		Date date = new Date();
		SimpleDateFormat ft = new SimpleDateFormat("E yyyy.MM.dd 'at' hh:mm:ss a");
		sb.append(ft.format(date)).append("\r\n");
		sb.append("Ard File:").append(ext.getArdFileName()).append("\r\n")
				.append("Extension Name:").append(ext.getName()).append("\r\n")
				.append("Version:").append(ext.getVersion()).append("\r\n")
				.append("Type:").append(ext.getType()).append("\r\n")
				.append("Status:").append(status).append("\r\n")
				.append("Provider:").append(ext.getVendor()).append("\r\n")
				.append("Installation Package:").append(ext.getInstallationPackage()).append("\r\n")
				.append("MD5:").append(ext.getSignature()).append("\r\n")
				.append("Import to Repository:").append(repositoryPath)
				.append("\r\n").append("Synchronization Info:").append(message)
				.append("\r\n");
		return sb.toString();
	}

	private String buildLogFileName(Extension ext, String status) {
		StringBuilder sb = new StringBuilder();
		// Example: name "Addon", version "1.0" and status "Failed" give "Addon_1.0_Failed".
		// Without a name, the .ard file name is used instead.
		if (ext.getName() != null) {
			sb.append(ext.getName()).append('_').append(ext.getVersion())
					.append('_').append(status);
		} else {
			sb.append(ext.getArdFileName()).append('_').append(status);
		}

		// If the name is empty or contains any of \ / : * ? " < > |, it falls back to the .ard
		// name and status; that fallback is not checked again.
		if (!Pattern.matches("[^\\\\/:*?\"<>|]+",sb.toString())) {
			sb = new StringBuilder();
			sb.append(ext.getArdFileName()).append('_').append(status);
		}

		Date date = new Date();
		// hh is a 12-hour field without an AM/PM marker, so times twelve hours apart give the same
		// stamp.
		SimpleDateFormat ft = new SimpleDateFormat("yyyyMMddhhmmss");
		sb.append('.').append(ft.format(date)).append(".log");
		return sb.toString();
	}

	/**
	 * create directory in file system
	 * @param base
	 * @param fileName
	 * @return the directory
	 */
	private File createDirectory(String base, String fileName) {
		String filePath = FileUtil.combinePath(base, fileName);
		File file = new File(filePath);
		// The mkdirs result is ignored; the File is returned whether or not the directory could be
		// created.
		if (!file.exists()) {
			file.mkdirs();
		}
		return file;
	}

	private File createFile(String base, String fileName) throws IOException {
		String filePath = FileUtil.combinePath(base, fileName);
		File file = new File(filePath);
		// An existing file with the same name is reused rather than replaced.
		if (!file.exists()) {
			file.createNewFile();
		}
		return file;
	}

	private Integer getExtRepositoryId(Task task) {
		TaskProperty prop = TaskUtil.findTaskProperty(task,
				TASK_PROPERTY_REPOSITORYID);
		return Integer.parseInt(prop.getValue());
	}

	/**
	 * Error code "0" and progress 100 mark the task as successful in one task transaction.
	 */
	private void updateTaskToSuccess(Task task) {
		beginTaskTransaction();
		task.setErrorCode("0");
		task.setEndTime(new Date());
		task.setProgressPercentage(100);
		task.setStatus("Successful");
		commitTaskTransaction();
	}
}
