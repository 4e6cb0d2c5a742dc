/*
 * Lists the backup files and backup folders in a company template repository as BackupFileParam
 * entries, for the GetCompanyTemplates OData method. getCompanyTemplates turns the repository URI
 * into a locally reachable path through a SharedFolderHandler and walks that folder's top-level
 * entries. It accepts plain files, and directories that pass isValidHanaBakFolder, and passes each
 * one to fillinCacheInfo. fillinCacheInfo reads the version and localization from a matching
 * ".cache" file in a sibling cache folder, and deletes that cache file when it no longer matches
 * the backup's modification time.
 */
package com.sap.businessone.sld.function;

import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.businessmodel.BackupFileParam;
import com.sap.businessone.sld.model.CompanyTemplateRepository;
import com.sap.businessone.sld.sharedFolder.SharedFolderDestination;
import com.sap.businessone.sld.sharedFolder.SharedFolderHandler;
import com.sap.businessone.sld.sharedFolder.SharedFolderHandlerBuilder;
import com.sap.businessone.sld.utils.BackupFileHelper;
import com.sap.businessone.sld.utils.LogUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service("CompanyTemplateRepostioryService")
public class CompanyTemplateRepostioryService {

    private final Logger logger = LoggerFactory.getLogger(CompanyTemplateRepostioryService.class);

    /**
     * A null repository gives an empty list, not an error. A null URI, a failed open, a missing
     * directory or a denied listing each throw ODataServiceException 514. The result follows the
     * order of listFiles, which is not sorted.
     */
    @WebMethod(name = "GetCompanyTemplates", parameters = "CompanyTemplateRepository", isBindable = true, isSideEffecting = false)
    public List<BackupFileParam> getCompanyTemplates(CompanyTemplateRepository companyTemplateRepository) {

        List<BackupFileParam> bakFiles = new ArrayList<BackupFileParam>();
        if (companyTemplateRepository == null)
            return bakFiles;
        String folderPath = companyTemplateRepository.getUri();
        if (folderPath == null)
            throw new ODataServiceException(514);
        SharedFolderDestination folderDest = new SharedFolderDestination();
        folderDest.setURI(folderPath);
        SharedFolderHandler fileHandler = null;
        // The builder chooses the handler implementation from the destination URI. open must
        // succeed before mkdirs or getReachablePathBySLDOS are used.
        fileHandler = SharedFolderHandlerBuilder.createSharedFolderHandler(folderDest);
        try {
            fileHandler.open();
        } catch (IOException e) {
            throw new ODataServiceException(514, e);
        }
        // The handler's mkdirs runs before the reachable path is taken. The exists check below
        // still throws 514 if the directory is absent afterwards.
        fileHandler.mkdirs();
        // folderPath now holds the path this host can read, and everything below uses it instead
        // of the original URI.
        folderPath = fileHandler.getReachablePathBySLDOS();

        File dir = new File(folderPath);
        if (!dir.exists())
            throw new ODataServiceException(514);
        File[] files = null;
        try {
            files = dir.listFiles();
        } catch (SecurityException e) {
            throw new ODataServiceException(514);
        }
        String cacheFolderPath = null;

        // "Cache" is appended with no separator. A reachable path "/repo/" gives "/repo/Cache",
        // which is a child folder, while "/repo" gives "/repoCache", which is a sibling.
        cacheFolderPath = folderPath + "Cache";
        File cacheFolder = new File(cacheFolderPath);
        File[] cacheFiles = null;
        // Without a cache folder, cacheFiles stays null and every entry gets "Unknown" as its
        // version and localization.
        if (cacheFolder.exists()) {
            cacheFiles = cacheFolder.listFiles();
        }

        // listFiles returns null on an I/O error, and then the result is an empty list.
        if (null != files) {
            for (int i = 0; i < files.length; i++) {
                // Every regular file counts as a backup, whatever its extension.
                if (files[i].isFile()) {
                    BackupFileParam backup = new BackupFileParam();
                    File file = files[i];
                    fillinCacheInfo(cacheFiles, backup, file);
                    bakFiles.add(backup);
                } else if (files[i].isDirectory()) {
                    // A subdirectory named "Cache" in any letter case is skipped, so a cache
                    // folder inside the repository is never listed as a backup.
                    if (!"Cache".equalsIgnoreCase(files[i].getName())) {
                        if (isValidHanaBakFolder(files[i])) {
                            BackupFileParam backup = new BackupFileParam();
                            backup.setIsHANADB(true);
                            File file = files[i];
                            // A folder with a valid structure is still dropped, with a warning,
                            // when getHanaDbName gives a blank name.
                            backup.setDbName(BackupFileHelper.getHanaDbName(file));
                            if (StringUtils.isNotBlank(backup.getDbName())) {
                                fillinCacheInfo(cacheFiles, backup, file);
                                bakFiles.add(backup);
                            } else {
                                logger.warn("Invalid HANA backup file");
                            }
                        } else {
                            logger.warn("Invalid HANA backup file");
                        }
                    }
                }
            }
        }
        if (fileHandler != null) {
            fileHandler.close();
        }
        return bakFiles;
    }

    /**
     * Accepts only a folder whose listing holds exactly two directories, "export" and "index",
     * where export holds exactly one entry. For example, export with one file plus index gives
     * true; a third entry, or export with two entries, gives false. Any exception is logged and
     * gives false.
     */
    private boolean isValidHanaBakFolder(File root) {
        try {
            // Both keys start with a null value, and each subfolder seen stores its own name. The
            // final check therefore passes only if both names were actually present.
            Map<String, String> mandatorySysFldrs =
                    new HashMap<String, String>();
            mandatorySysFldrs.put("export", null);
            mandatorySysFldrs.put("index", null);

            File[] sysFldrs =
                    root.listFiles();

            // A null listing, which happens when the path is unreadable or is not a directory,
            // fails the check, as does any count other than two.
            if (sysFldrs == null
                    || (sysFldrs != null && sysFldrs.length != 2)) {
                return false;
            }

            for (File sysFldr : sysFldrs) {
                // If export's own listing is null, the NullPointerException is caught below and
                // the result is false.
                if (!sysFldr.isDirectory()
                        || (StringUtils.equals("export", sysFldr.getName())
                                && sysFldr.list().length != 1)) {
                    return false;
                }
                mandatorySysFldrs.put(sysFldr.getName(), sysFldr.getName());
            }

            return mandatorySysFldrs.get("export") != null && mandatorySysFldrs.get("index") != null;
        } catch (Exception e) {
            logger.error(LogUtils.getCurMethod() + "hana folder validity check failed::", e);
            return false;
        }
    }

    private void fillinCacheInfo(File[] cacheFiles, BackupFileParam backup, File file) {
        String filePath = file.getAbsolutePath();
        String fileName = file.getName();
        if (null != cacheFiles && cacheFiles.length > 0) {
            for (int j = 0; j < cacheFiles.length; j++) {
                if (cacheFiles[j].isFile()) {
                    if (cacheFiles[j].getName().equals(fileName + ".cache")) {
                        FileInputStream fis = null;
                        InputStreamReader isr = null;
                        BufferedReader br = null;
                        String version = null;
                        String localization = null;
                        Long lastModified = null;
                        boolean isMatch = false;

                        try {
                            fis = new FileInputStream(cacheFiles[j]);
                            isr = new InputStreamReader(fis);
                            br = new BufferedReader(isr);

                            String line = null;
                            while (null != (line = br.readLine())) {
                                String[] strs = line
                                        .split(":");
                                if (null != strs && strs.length == 2) {
                                    // The timestamp key contains the backup's file name, so a
                                    // LASTMODIFIED line written for another file never matches.
                                    if (strs[0].equals("LASTMODIFIED" + "(" + fileName + ")")) {
                                        String lastModifiedStr = strs[1];
                                        if (null != lastModifiedStr
                                                && !lastModifiedStr.isEmpty()) {
                                            // A non-numeric value throws, and reading stops there.
                                            // If no timestamp was parsed, the cache file is
                                            // treated as stale and deleted below.
                                            lastModified = Long.parseLong(lastModifiedStr);
                                        }
                                    }
                                }
                                if (null != strs && strs.length == 2) {
                                    if (strs[0].equals("VERSION")) {
                                        version = strs[1];
                                    }
                                }
                                if (null != strs && strs.length == 2) {
                                    if (strs[0]
                                            .equals("LOCALIZATION")) {
                                        localization = strs[1];
                                    }
                                }
                            }
                        } catch (Exception ex) {
                        } finally {
                            if (null != br) {
                                try {
                                    br.close();
                                } catch (IOException e) {
                                    logger.error(LogUtils.getCurMethod() + "buffered reader closing failed::", e);
                                }
                            }
                            if (null != isr) {
                                try {
                                    isr.close();
                                } catch (IOException e) {
                                    logger.error(LogUtils.getCurMethod() + "input stream reader closing failed::", e);
                                }
                            }
                            if (null != fis) {
                                try {
                                    fis.close();
                                } catch (IOException e) {
                                    logger.error(LogUtils.getCurMethod() + "file input stream closing failed::", e);
                                }
                            }
                        }
                        if (null != lastModified) {
                            // The Long is unboxed and compared numerically with the file's current
                            // modification time in milliseconds. The two must be exactly equal.
                            isMatch = (lastModified == file.lastModified());
                        }
                        // On a match, version and localization are copied over. Otherwise the
                        // cache file is deleted. Either way the loop stops at the first file with
                        // the matching name.
                        if (isMatch) {
                            backup.setVersion(version);
                            backup.setLocalization(localization);
                            break;
                        } else {
                            cacheFiles[j].delete();
                            break;
                        }
                    }
                }
            }
        }
        // The backup gets a version or localization only from a matching cache. A missing or empty
        // value becomes "Unknown", so callers never see null here.
        if (null == backup.getVersion() || backup.getVersion().isEmpty()) {
            backup.setVersion("Unknown");
        }
        if (null == backup.getLocalization()
                || backup.getLocalization().isEmpty()) {
            backup.setLocalization("Unknown");
        }
        // Path and name are set on every call, and the path is the absolute path of the backup
        // file or folder.
        backup.setPath(filePath);
        backup.setName(fileName);
    }
}
