/*
 * Keeps network shares for a software repository, a central log repository, a working share and
 * per-server shares, and exposes OData operations to read, replace and download from them. One
 * static RepositoryManager holds the registered shares and their mounts. initialize builds it on a
 * background thread from global settings and DAO records, and later calls remount into that same
 * object. The add operations first trial-mount the candidate share on a copy of the manager, then
 * persist the new record and swap the share into the shared manager through updateShare. Log
 * download zips a task folder from the log share into the temp directory and streams it to the
 * HTTP response.
 */
package com.sap.businessone.sld.function;

import com.sap.b1.sld.cipher.CipherException;
import com.sap.businessone.installer.utils.RepositoryManager;
import com.sap.businessone.installer.utils.RepositoryManager.ShareType;
import com.sap.businessone.installer.utils.SharedFolder;
import com.sap.businessone.odata4j.annotation.WebInvoke;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.odata4j.producer.jpa.IdGenerator;
import com.sap.businessone.sld.cipher.cipher.CipherHandler;
import com.sap.businessone.sld.dao.impl.B1CentralLogRepositoryDaoImpl;
import com.sap.businessone.sld.dao.impl.B1InstallationPackageRepositoryDaoImpl;
import com.sap.businessone.sld.dao.impl.DBServerInstanceDaoImpl;
import com.sap.businessone.sld.dao.impl.SettingsDaoImpl;
import com.sap.businessone.sld.model.B1CentralLogRepositories;
import com.sap.businessone.sld.model.B1InstallationPackageRepository;
import com.sap.businessone.sld.sharedFolder.SharedFolderUtils;
import com.sap.businessone.sld.utils.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;

@Service("LandscapeRepositoryService")
public final class LandscapeRepositoryService {

    private static final Logger LOGGER = LoggerFactory.getLogger(LandscapeRepositoryService.class);

    /**
     * Finds the first digit group shaped 3.3.2 that is followed by at least one whitespace
     * character. For example, " 010.000.12 \n" yields the group "version" = "010.000.12".
     */
    private static final Pattern REGEX_INFO_VERSION = Pattern.compile("\\s*(?<version>[0-9]{3}\\.[0-9]{3}\\.[0-9]{2})\\s+");

    /**
     * Static, so every instance of the service shares it. It stays null until the first update
     * finishes, and several methods return early or use a fresh manager while it is null.
     * getManager can return null before that point.
     */
    private static RepositoryManager repositoryManager;

    @Autowired
    private DBServerInstanceDaoImpl dbserverDAO;

    @Autowired
    private SettingsDaoImpl settingsDAO;

    @Autowired
    private B1InstallationPackageRepositoryDaoImpl softwareRepositoryDAO;

    @Autowired
    private B1CentralLogRepositoryDaoImpl centralLogRepositoryDAO;

    /**
     * Used only to decrypt the working share password read from global settings.
     */
    private final CipherHandler cipherHandler = new CipherHandler();

    public RepositoryManager getManager() {
        return repositoryManager;
    }

    /**
     * Returns at once because the settings load runs on a new thread, so callers cannot assume the
     * manager exists when it returns. An IOException from the load is only logged.
     */
    public void initialize() {
        Runnable init = () -> {
            try {
                updateFromGlobalSettings();
            } catch (IOException e) {
                LOGGER.error("Can not initialize RepositoryManager" + e.getMessage());
            }
        };
        new Thread(init).start();
    }

    /**
     * Does nothing until the shared manager exists. Otherwise it unmounts the current share of the
     * same type, registers the new one and mounts it. A mount failure is only logged, so the
     * record the caller has already persisted stays in place.
     */
    private void updateShare(SharedFolder sharedFolder) {
        if (repositoryManager == null) {
            return;
        }
        repositoryManager.umount(sharedFolder.getType(), false);
        repositoryManager.register(sharedFolder);
        try {
            repositoryManager.mount(sharedFolder.getType(), false);
        } catch (IOException e) {
            LOGGER.warn("Unable to mount ", e);
        }
    }

    /**
     * Fills a fresh manager through the consumer. On the first call that manager becomes the
     * shared one and is mounted. On later calls the existing object remounts from the new one and
     * is never replaced, so a reference obtained from getManager keeps pointing at the live
     * manager.
     */
    private void update(Consumer<RepositoryManager> context) throws IOException {
        RepositoryManager manager = new RepositoryManager();
        context.accept(manager);
        if (repositoryManager == null) {
            repositoryManager = manager;
            repositoryManager.mountAll(false, true);
        } else {
            repositoryManager.remount(manager);
        }
    }

    public void updateFromGlobalSettings() throws IOException {
        update(this::updateFromGlobalSettings);
    }

    /**
     * Always registers the working share, even when its settings are empty strings. It adds the
     * software share only if a repository record exists, and the log share from the first active
     * log record. It adds one B1_SHR share, keyed by server name, for each DB server whose path,
     * user and password are all non-empty.
     */
    private void updateFromGlobalSettings(RepositoryManager manager) {
        SharedFolder folderWorking = new SharedFolder(
                ShareType.WORKING_SHARE,
                readCdSetting("SCSWWorkingShare"),
                readCdSetting("SCSWWorkingShareUser"),
                readCdSetting("SCSWWorkingSharePassword", true));
        manager.register(folderWorking);

        softwareRepositoryDAO.getFirst()
                .map(repo -> new SharedFolder(ShareType.SOFTWARE, repo.getRootURI(), repo.getUserName(), repo.getUserPassword()))
                .ifPresent(manager::register);

        centralLogRepositoryDAO.queryByStatus("active").stream().findFirst()
                .map(repo -> new SharedFolder(ShareType.LOGS, repo.getRootURI(), repo.getUserName(), repo.getUserPassword()))
                .ifPresent(manager::register);

        dbserverDAO.getAll().stream()
                .filter(server -> StringUtils.isNotEmpty(server.getB1ShrPath()))
                .filter(server -> StringUtils.isNotEmpty(server.getB1ShrUser()))
                .filter(server -> StringUtils.isNotEmpty(server.getB1ShrPwd()))
                .forEach(instance -> {
                    SharedFolder folder = new SharedFolder(ShareType.B1_SHR,
                            instance.getB1ShrPath(), instance.getB1ShrUser(), instance.getB1ShrPwd());
                    manager.register(folder, instance.getName());
                });
    }

    /**
     * Prefixes the key, so "SCSWWorkingShare" is read as "CentralDeployment.SCSWWorkingShare". A
     * CipherException is wrapped in the unchecked ODataServiceException and surfaces to the
     * caller.
     */
    private String readCdSetting(String key, boolean decrypt) {
        try {
            final String gsKey = "CentralDeployment." + key;
            String value = settingsDAO.getGlobalSettingValue(gsKey);
            return decrypt ? cipherHandler.decrypt(value) : value;
        } catch (CipherException ex) {
            throw new ODataServiceException(ex);
        }
    }

    /**
     * Turns a missing setting into "" so SharedFolder receives empty strings rather than null.
     * This overload never decrypts.
     */
    private String readCdSetting(String key) {
        String value = readCdSetting(key, false);
        return value == null ? "" : value;
    }

    private boolean isMountable(SharedFolder folder, Predicate<String> accessPathTest) {
        // The trial mount runs on a copy, so the shared manager's mounts are untouched. Before
        // initialization has made the shared manager, it runs on a new one.
        RepositoryManager manager = repositoryManager == null ? new RepositoryManager() : repositoryManager.copy();
        ShareType type = folder.getType();
        try {
            manager.register(folder);
            manager.mount(type, true);
        } catch (IOException ex) {
            LOGGER.error("Failed to mount folder " + folder.getPath(), ex);
            return false;
        }
        // An empty access path counts as not mountable. The share is unmounted and false is
        // returned without running the test.
        String accessPath = manager.getAccessPath(type);
        if (accessPath.isEmpty()) {
            manager.umount(type, false);
            return false;
        }
        boolean result = accessPathTest.test(accessPath);
        manager.umount(type, true);
        return result;
    }

    private boolean isMountableAndReadable(SharedFolder folder) {
        return isMountable(folder, path -> new File(path).canRead());
    }

    private boolean isMountableAndWriteable(SharedFolder folder) {
        return isMountable(folder, path -> new File(path).canWrite());
    }

    /**
     * Lists MACHINE_<hostname> under the log share and maps each task type to its highest task
     * number. For example, Task_3_Install and Task_12_Install give {"Install": 12}. find also
     * matches the pattern anywhere inside a longer name. When listing fails, for example because
     * the folder does not exist, the result is an empty map.
     */
    public Map<String, Integer> findLastLogFolder(String hostname) {
        Map<String, Integer> result = new HashMap<>();
        Path root = Paths.get(repositoryManager.getAccessPath(ShareType.LOGS),
                "MACHINE_" + hostname);
        Pattern pattern = Pattern.compile("Task_(\\d+)_(.+)");
        try (Stream<Path> entries = Files.list(root)) {
            // The highest task number per type wins
            entries
                    .map(Path::getFileName)
                    .map(Path::toString)
                    .sorted()
                    .map(pattern::matcher)
                    .filter(Matcher::find)
                    .forEach(m -> result.merge(m.group(2), Integer.valueOf(m.group(1)), Math::max));
            return result;
        } catch (IOException e) {
            return Collections.emptyMap();
        }
    }

    @WebInvoke(method = HttpMethod.GET)
    @WebMethod(name = "GetSoftwareRepository", isBindable = true, isSideEffecting = false)
    public List<B1InstallationPackageRepository> getSoftwareRepository() {
        // Yields an empty list when no repository record exists, otherwise a list with one
        // element.
        return Stream.of(softwareRepositoryDAO.getFirst())
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }

    @WebInvoke(method = HttpMethod.GET)
    @WebMethod(name = "GetCentralLogFolder", isBindable = true, isSideEffecting = false)
    public List<B1CentralLogRepositories> getCentralLogFolder() {
        // Returns every active record, so the list may hold more than one entry.
        return centralLogRepositoryDAO.queryByStatus("active");
    }

    @WebInvoke(method = HttpMethod.GET)
    @WebMethod(name = "GetCentralLogEntry", parameters = {"Hostname", "TaskType", "TaskNumber"}, isBindable = true)
    public void getCentralLogEntry(String hostname, String taskType, String taskNumber) {
        // Without a manager the call returns and writes nothing to the response.
        if (repositoryManager == null) {
            return;
        }

        try {
            String rootFolder = repositoryManager.getAccessPath(ShareType.LOGS);
            // Keeps only the text up to the first backslash, slash or colon, so "host01:30015"
            // becomes "MACHINE_host01".
            String machineFolder = "MACHINE_" + hostname.replaceFirst("([^\\\\/:]+).*", "$1");
            Deque<String> taskFolders = new ArrayDeque<>();
            // With no task number, every folder matching Task_<digits>_<taskType> is collected in
            // numeric order of the task number. Only the last one is sent. taskType is used inside a regex here.
            if (taskNumber.isEmpty()) {
                try (Stream<Path> entries = Files.list(Paths.get(rootFolder, machineFolder))) {
                    // The filter guarantees a "Task_" prefix followed by digits and an underscore,
                    // so substring(5, indexOf('_', 5)) is exactly the number. BigInteger gives
                    // numeric order of any length, so Task_9_X sorts before Task_10_X, while plain
                    // string order would put Task_10_X first.
                    entries
                            .map(entry -> entry.getFileName().toString())
                            .filter(name -> name.matches("Task_\\d+_" + taskType))
                            .sorted(Comparator.comparing((String name) -> new BigInteger(name.substring(5, name.indexOf('_', 5)))))
                            .forEach(taskFolders::add);
                }
            } else {
                // A given task number is used as is. Whether the folder exists is checked only
                // after the name is resolved.
                taskFolders.add("Task_" + taskNumber + "_" + taskType);
            }
            // Empty only when listing found no matching folder. The call then returns with no
            // download.
            if (taskFolders.isEmpty()) {
                return;
            }

            String localTmp = System.getProperty("java.io.tmpdir");
            // After normalization the task folder must lie strictly below the machine folder. A
            // name whose ".." segments resolve to the machine folder itself or outside it makes
            // the call return without output.
            Path machinePath = Paths.get(rootFolder, machineFolder).toAbsolutePath().normalize();
            Path taskFolder = machinePath.resolve(taskFolders.getLast()).normalize();
            if (!taskFolder.startsWith(machinePath) || taskFolder.equals(machinePath)) {
                return;
            }
            // The archive is named after the folder in java.io.tmpdir, for example
            // Task_12_Install.zip.
            Path zipFile = Paths.get(localTmp, taskFolder.getFileName().toString() + ".zip");

            // A missing task folder still produces a download: an empty temporary directory is
            // zipped instead and then deleted, so the client always receives an archive.
            if (Files.exists(taskFolder)) {
                FileUtil.zip(taskFolder, zipFile);
            } else {
                Path emptyFolder = Files.createTempDirectory(null);
                FileUtil.zip(emptyFolder, zipFile);
                Files.delete(emptyFolder);
            }

            getCentralLogEntry(zipFile);

            // The archive is removed only after it has been streamed to the response.
            Files.delete(zipFile);
        } catch (IOException ex) {
            LOGGER.error("Failed to retrieve log from Central Log repository", ex);
            // Any IOException in the steps above is logged and rethrown as ODataServiceException
            // 1501.
            throw new ODataServiceException(1501, ex);
        }
    }

    /**
     * Sets download headers, then copies the file to the response body through channels in
     * 10240-byte chunks. flip prepares each filled buffer for writing and clear readies it for the
     * next read. size adds up the bytes written by each write and is then set as the content
     * length.
     */
    private static void getCentralLogEntry(Path source) throws IOException {
        HttpServletResponse response = WebContext.getHttpServletResponse();

        response.setContentType("APPLICATION/OCTET-STREAM");
        response.setHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
        response.setHeader("X-Download-Options", "noopen");
        response.setHeader("X-Content-Type-Options", "nosniff");
        response.setHeader("Pragma", "public");
        response.setHeader("Content-Disposition", "attachment;filename=" + source.getFileName().toString());

        try (FileInputStream input = new FileInputStream(source.toFile());
                OutputStream output = response.getOutputStream()) {
            ReadableByteChannel inputChannel = Channels.newChannel(input);
            WritableByteChannel outputChannel = Channels.newChannel(output);

            ByteBuffer buffer = ByteBuffer.allocateDirect(10240);
            int size = 0;
            while (inputChannel.read(buffer) != -1) {
                buffer.flip();
                size += outputChannel.write(buffer);
                buffer.clear();
            }

            response.setContentLength(size);
        }
    }

    /**
     * Each recursive call strips apostrophes from one of wizardUri, userName or userPassword, so
     * at most three nested calls happen; rootUri and version are passed through unchanged. The
     * root URI must then be a valid shared-folder URI and must mount readably. The share's
     * info.txt supplies the version before the existing record is deleted and the new one
     * persisted and mounted.
     */
    @WebInvoke(method = HttpMethod.POST)
    @WebMethod(name = "AddSoftwareRepository", parameters = {"RootUri", "WizardUri", "UserName", "UserPassword", "Version", "HanaEnabled", "SqlEnabled"})
    public boolean addSoftwareRepository(String rootUri, String wizardUri, String userName, String userPassword, String version, boolean hanaEnabled, boolean sqlEnabled) {

        // Apostrophes are stripped from the inputs before anything else is done
        if (wizardUri.contains("'")) {
            return addSoftwareRepository(rootUri, wizardUri.replace("'", ""), userName, userPassword, version, hanaEnabled, sqlEnabled);
        }
        if (userName.contains("'")) {
            return addSoftwareRepository(rootUri, wizardUri, userName.replace("'", ""), userPassword, version, hanaEnabled, sqlEnabled);
        }
        if (userPassword.contains("'")) {
            return addSoftwareRepository(rootUri, wizardUri, userName, userPassword.replace("'", ""), version, hanaEnabled, sqlEnabled);
        }
        if (!SharedFolderUtils.isValidSharedFolderURI(rootUri)) {
            throw new ODataServiceException(513);
        }

        SharedFolder folder = new SharedFolder(ShareType.SOFTWARE, rootUri, userName, userPassword);
        // The trial mount runs on a copy of the manager, so a failure here leaves the stored
        // repository and its mount untouched.
        if (!isMountableAndReadable(folder)) {
            throw new ODataServiceException(905, new Object[]{"", folder.getHost()});
        }

        String versionFromInfo = readSoftwareVersion(folder).orElseThrow(
                () -> new ODataServiceException(905, new Object[]{"", rootUri}));

        // The record returned by getFirst is deleted before the new one is persisted, so it is
        // replaced rather than added to.
        softwareRepositoryDAO.getFirst().ifPresent(softwareRepositoryDAO::delete);

        B1InstallationPackageRepository obj = new B1InstallationPackageRepository();
        obj.setId(IdGenerator.getIdGenerator().getNextId(B1InstallationPackageRepository.class));
        obj.setRootURI(rootUri);
        obj.setUpgradeWizardURI(wizardUri);
        obj.setUserName(userName);
        obj.setUserPassword(userPassword);
        obj.setStatus("Available");
        // The version found in info.txt takes priority. The caller's version is used only when
        // info.txt has no matching text, for example when its version is not followed by
        // whitespace.
        obj.setVersion(versionFromInfo.isEmpty() ? version : versionFromInfo);
        obj.setHanaEnabled(hanaEnabled);
        obj.setSqlEnabled(sqlEnabled);
        softwareRepositoryDAO.persist(obj);
        updateShare(folder);
        return true;
    }

    /**
     * Trial-mounts the share on a copy of the manager and reads info.txt at its root. A mount
     * failure is rethrown as 902. A read failure unmounts the share first and is rethrown as 906.
     * When the file has no match the result holds "" and not an empty Optional. new String uses
     * the platform default charset.
     */
    private Optional<String> readSoftwareVersion(SharedFolder folder) {
        RepositoryManager manager = repositoryManager == null ? new RepositoryManager() : repositoryManager.copy();
        String version;
        try {
            manager.register(folder);
            manager.mount(ShareType.SOFTWARE, true);
        } catch (IOException ex) {
            throw new ODataServiceException(902, ex);
        }
        try {
            Path pathInfo = Paths.get(manager.getAccessPath(ShareType.SOFTWARE), "info.txt");
            byte[] encoded = Files.readAllBytes(pathInfo);
            String fileContent = new String(encoded);
            version = Optional.of(fileContent).map(REGEX_INFO_VERSION::matcher).filter(Matcher::find).map(m -> m.group(
                    "version")).orElse("");
        } catch (IOException ex) {
            manager.umount(ShareType.SOFTWARE, false);
            throw new ODataServiceException(906, ex);
        }
        manager.umount(ShareType.SOFTWARE, true);
        return Optional.ofNullable(version);
    }

    /**
     * Strips apostrophes from the user name and password one recursive call at a time, leaving
     * rootUri unchanged. It requires a valid URI and a share that mounts writeably. It then closes
     * all active log records, persists the new active record and swaps the mounted log share.
     */
    @WebInvoke(method = HttpMethod.POST)
    @WebMethod(name = "AddCentralLogFolder", parameters = {"RootUri", "UserName", "UserPassword"})
    public boolean addCentralLogFolder(String rootUri, String userName, String userPassword) {
        if (userName.contains("'")) {
            return addCentralLogFolder(rootUri, userName.replace("'", ""), userPassword);
        }
        if (userPassword.contains("'")) {
            return addCentralLogFolder(rootUri, userName, userPassword.replace("'", ""));
        }
        if (!SharedFolderUtils.isValidSharedFolderURI(rootUri)) {
            throw new ODataServiceException(513);
        }

        SharedFolder logFolder = new SharedFolder(ShareType.LOGS, rootUri, userName, userPassword);
        // Writability is tested because log folders receive task output, while the software
        // repository only needs to be readable.
        if (!isMountableAndWriteable(logFolder)) {
            throw new ODataServiceException(904, new Object[]{"", rootUri});
        }

        // Close out every currently active log repository before activating the new one
        Date time = Calendar.getInstance().getTime();
        centralLogRepositoryDAO.queryByStatus("active").forEach(object -> {
            object.setEndTime(time);
            // An empty status marks the record as inactive, so queryByStatus("active") no longer
            // returns it.
            object.setStatus("");
            centralLogRepositoryDAO.persist(object);
        });

        B1CentralLogRepositories obj = new B1CentralLogRepositories();
        obj.setId(IdGenerator.getIdGenerator().getNextId(B1CentralLogRepositories.class));
        obj.setRootURI(rootUri);
        obj.setStatus("active");
        obj.setUserName(userName);
        obj.setUserPassword(userPassword);
        obj.setStartTime(time);
        centralLogRepositoryDAO.persist(obj);
        updateShare(logFolder);
        return true;
    }

}
