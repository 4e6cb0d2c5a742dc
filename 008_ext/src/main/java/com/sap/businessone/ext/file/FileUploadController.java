/*
 * Accepts extension packages as zip uploads, unpacks each into a folder under the JVM temp
 * directory, parses its .ard descriptor into an Extension entity and stores that entity through
 * JPA. It also serves a stored package back as a download. uploadFile inserts a new Extension row.
 * upgradeFileAync overwrites the row of an extension already deployed to a common database and
 * then queues an upgrade task. Both upload handlers name their work folder after the current
 * millisecond timestamp, extract, parse, then delete the folder before validating, so nothing
 * after parsing reads the extracted files. Every handler first requires a user from
 * UserInfoHelper, and all database writes use explicit transactions on JPASession's current
 * EntityManager.
 */
package com.sap.businessone.ext.file;

import com.sap.businessone.base.UserInfo;
import com.sap.businessone.ext.businessmodel.ExtensionUpgradeParam;
import com.sap.businessone.ext.service.ExtensionValidationService;
import com.sap.businessone.ext.taskprovider.CreateExtensionUpgradeTaskProvider;
import com.sap.businessone.extension.ExtensionParser;
import com.sap.businessone.extension.ExtensionType;
import com.sap.businessone.odata4j.config.ErrorMessage;
import com.sap.businessone.odata4j.config.ErrorProperties;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.producer.jpa.IdGenerator;
import com.sap.businessone.sld.model.Extension;
import com.sap.businessone.sld.model.ExtensionDeployment;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.TaskManager;
import com.sap.businessone.sld.utils.UserInfoHelper;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.Query;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

@Controller
@RequestMapping("/file")
public class FileUploadController {
    /**
     * Returns the new extension id as text. It returns "-1" when no part is sent, the part is
     * empty or an IOException occurs. When an ODataServiceException is raised inside the try, it
     * returns a serialized error message instead, so those failures reach the client in the body
     * rather than as a thrown exception.
     */
    @ResponseBody
    @RequestMapping(value = "/upload/{commonDatabaseId}", method = RequestMethod.POST, produces = "text/plain")
    public String uploadFile(MultipartHttpServletRequest request, @PathVariable("commonDatabaseId") long commonId) throws Exception {
        // The user check runs before any request data is read, so an unauthenticated call never
        // touches the temp directory.
        UserInfo currentUser = UserInfoHelper.getUserInfo();
        if (null == currentUser) {
            throw new ODataServiceException(200, "User not authenticated or session timeout; log on again");
        }

        // Replaced only after the insert commits.
        String extensionId = "-1";
        String ardFileName = "";

        String currentDate = String.valueOf((new Date()).getTime());
        if (request.getFileNames().hasNext()) {

            // Only the first part name from the iterator is used; any further parts are ignored.
            String fileName = request.getFileNames().next();
            MultipartFile file = request.getFile(fileName);
            if (!file.isEmpty()) {

                try {
                    File chkTmp = new File(System.getProperty("java.io.tmpdir"));
                    if (!chkTmp.exists()) {
                        chkTmp.mkdirs();
                    }

                    // The raw upload is kept as <timestamp>.zip directly in the temp directory,
                    // the same pattern upgradeFileAync reads back from its tempZipFile path
                    // segment; nothing here deletes it.
                    File zipTmp = new File(chkTmp, String.format("%s.zip", currentDate));
                    FileOutputStream fos = new FileOutputStream(zipTmp);
                    fos.write(file.getBytes());
                    fos.flush();
                    fos.close();

                    int bufferSize = 2048;
                    // The trailing separator lets entry names be appended directly, e.g. folder
                    // ".../tmp/123/" plus entry "a/b.ard" gives ".../tmp/123/a/b.ard".
                    String tempfolderAddr = String.format("%s/%s/", System.getProperty("java.io.tmpdir"), currentDate);
                    File tempfolder = new File(tempfolderAddr);
                    tempfolder.mkdirs();
                    String ardfilepath = "";
                    // The archive is read again from the multipart part, not from the zip file
                    // just written.
                    ZipInputStream zis = new ZipInputStream(file.getInputStream());
                    for (ZipEntry ze = zis.getNextEntry(); null != ze; ze = zis.getNextEntry()) {
                        String zen = ze.getName();

                        // skip entries that would be extracted outside the temp folder
                        if (!new File(tempfolderAddr + zen).getCanonicalPath().startsWith(tempfolder.getCanonicalPath() + File.separator)) {
                            continue;
                        }

                        // If the archive holds several .ard entries, the last one in archive order
                        // wins; entries skipped by the containment check are never chosen.
                        if (zen.endsWith(".ard")) {
                            ardfilepath = zen;
                            ardFileName = zen;
                        }

                        // A zero-size entry with compression method STORED (0) gets mkdirs below,
                        // so it becomes an empty directory, not an empty file. A DEFLATED entry
                        // (method 8) or any entry reporting a positive size is written as a file.
                        if (!ze.isDirectory() && (ze.getMethod() > 0 || ze.getSize() > 0)) {//jar will show a directory with size zero, but can still create file
                            File targetFile = new File(tempfolderAddr + zen);
                            if (!targetFile.exists()) {
                                File targetFolder = targetFile.getParentFile();
                                if (!targetFolder.exists()) {
                                    targetFolder.mkdirs();
                                }
                            }
                            FileOutputStream fo = new FileOutputStream(tempfolderAddr + zen);
                            BufferedOutputStream bos = new BufferedOutputStream(fo, bufferSize);
                            int readCount = -1;
                            byte[] data = new byte[bufferSize];
                            // ZipInputStream.read returns -1 at the end of the current entry, not
                            // of the whole archive, so this loop copies exactly one entry.
                            while (-1 != (readCount = zis.read(data, 0, bufferSize))) {
                                bos.write(data, 0, readCount);
                            }

                            bos.flush();
                            bos.close();
                            fo.flush();
                            fo.close();
                        } else {
                            File tmp = new File(tempfolderAddr + zen);
                            tmp.mkdirs();
                        }
                    }
                    zis.close();

                    // Error 90009 is caught below and mapped to its configured message text.
                    if (ardfilepath.length() <= 0) {
                        throw new ODataServiceException(90009, "No ard file found in the Zip file");
                    }

                    // The entity is typed XAPP only when both the 32-bit and 64-bit executables
                    // are null or empty and an xapp name is present. For example, executable "",
                    // x64 null and xapp name "X" gives XAPP; any executable keeps the parsed type.
                    Extension uploadedExt = ExtensionParser.parse(new File(tempfolderAddr + ardfilepath));
                    if ((null == uploadedExt.getExecutableFile() || uploadedExt.getExecutableFile().length() <= 0) && (null == uploadedExt.getX64ExecutableFile() || uploadedExt.getX64ExecutableFile().length() <= 0) && (null != uploadedExt.getXappName() && 0 < uploadedExt.getXappName().length())) {
                        uploadedExt.setType(ExtensionType.XAPP.getName());
                    }

                    uploadedExt.setArdFileName(ardFileName);
                    // The complete uploaded zip is stored on the entity. The package name comes
                    // from the extension name, e.g. "Foo" gives "Foo.zip", not from the uploaded
                    // file name.
                    uploadedExt.setInstallationPackageStream(file.getBytes());
                    uploadedExt.setInstallationPackage(String.format("%s.zip", uploadedExt.getName()));

                    // Deleting before validation means a validation failure leaves no extracted
                    // files behind.
                    deletefolder(tempfolder);

                    ExtensionValidationService.validateExtension(uploadedExt);
                    ExtensionValidationService.validateExtensionExistence(uploadedExt, commonId);

                    EntityManager em = JPASession.currentEntityManager();
                    EntityTransaction tx = em.getTransaction();
                    tx.begin();
                    // The id comes from IdGenerator inside the transaction and must be set before
                    // persist.
                    uploadedExt.setId(IdGenerator.getIdGenerator().getNextId(Extension.class));
                    em.persist(uploadedExt);
                    tx.commit();
                    extensionId = Integer.toString(uploadedExt.getId());
                } catch (ODataServiceException e) {
                    // For 90003 the configured template gets currentDate as its {0} argument and a
                    // 403 status. Every other code is looked up in ErrorProperties, so the
                    // exception's own message text is never returned.
                    if (e.getErrorCode() == 90003) {
                        ErrorMessage errMsg = new ErrorMessage(90003, HttpServletResponse.SC_FORBIDDEN, MessageFormat.format(ErrorProperties.getInstance().getErrorMessage(90003).getMessage(), currentDate));
                        return errMsg.toString();
                    }
                    return ErrorProperties.getInstance().getErrorMessage(e.getErrorCode()).toString();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return extensionId;
    }

    /**
     * Takes the package either from the uploaded part or, when that part is empty, from a zip
     * saved earlier in the temp directory. It replaces the deployed extension's row and returns
     * the id of a queued upgrade task. Unlike uploadFile, errors propagate as exceptions. When the
     * request has no file part at all, the task is still created with an empty upgradeParam.
     */
    @ResponseBody
    @RequestMapping(value = "/upgrade/{commonDatabaseId}/{tempZipFile}", method = RequestMethod.POST, produces = "text/plain")
    public String upgradeFileAync(MultipartHttpServletRequest request, @PathVariable("commonDatabaseId") long commonId, @PathVariable("tempZipFile") String zipfile) throws Exception {
        UserInfo currentUser = UserInfoHelper.getUserInfo();
        if (null == currentUser) {
            throw new ODataServiceException(200, "User not authenticated or session timeout; log on again");
        }
        ExtensionUpgradeParam upgradeParam = new ExtensionUpgradeParam();
        String ardFileName = "";

        String currentDate = String.valueOf((new Date()).getTime());
        byte[] zipbytes = null;
        if (request.getFileNames().hasNext()) {


            String fileName = request.getFileNames().next();
            MultipartFile file = request.getFile(fileName);
            try {
                int bufferSize = 2048;
                String tempfolderAddr = String.format("%s/%s/", System.getProperty("java.io.tmpdir"), currentDate);
                File tempfolder = new File(tempfolderAddr);
                tempfolder.mkdirs();
                InputStream zipStream = null;
                // A non-empty uploaded part takes precedence over the tempZipFile path segment.
                if (!file.isEmpty()) {
                    zipStream = file.getInputStream();
                    zipbytes = file.getBytes();
                } else {
                    if (0 < zipfile.length()) {
                        // The name resolves to <tmpdir>/<name>.zip. The canonical-path check
                        // rejects names that leave the temp directory, e.g. "../x" resolves to a
                        // sibling of tmpdir and raises 90008.
                        String tempfileName = String.format("%s/%s.zip", System.getProperty("java.io.tmpdir"), zipfile);
                        File tempZipfile = new File(tempfileName);
                        File tmpRoot = new File(System.getProperty("java.io.tmpdir"));
                        if (!tempZipfile.getCanonicalPath().startsWith(tmpRoot.getCanonicalPath() + File.separator)) {
                            throw new ODataServiceException(90008, "Invalid Extension");
                        }
                        FileInputStream byteStream = new FileInputStream(tempZipfile);
                        // The file length is cast to int and readFully fills exactly that many
                        // bytes. Those bytes go onto the entity, while a second stream on the same
                        // file feeds the zip reader.
                        int fileSize = (int) tempZipfile.length();
                        zipbytes = new byte[fileSize];
                        new DataInputStream(byteStream).readFully(zipbytes);
                        byteStream.close();
                        zipStream = new FileInputStream(tempfileName);
                    } else {
                        throw new ODataServiceException(90008, "Invalid Extension");
                    }
                }
                String ardfilepath = "";
                ZipInputStream zis = new ZipInputStream(zipStream);
                for (ZipEntry ze = zis.getNextEntry(); null != ze; ze = zis.getNextEntry()) {
                    String zen = ze.getName();

                    // skip entries that would be extracted outside the temp folder
                    if (!new File(tempfolderAddr + zen).getCanonicalPath().startsWith(tempfolder.getCanonicalPath() + File.separator)) {
                        continue;
                    }

                    // As in uploadFile, the last .ard entry in archive order wins.
                    if (zen.endsWith(".ard")) {
                        ardfilepath = zen;
                        ardFileName = zen;
                    }

                    if (!ze.isDirectory() && (ze.getMethod() > 0 || ze.getSize() > 0)) {//jar will show a directory with size zero, but can still create file
                        // Parent folders are created for every written entry, whether or not they
                        // already exist.
                        new File(tempfolderAddr + zen).getParentFile().mkdirs();
                        FileOutputStream fo = new FileOutputStream(tempfolderAddr + zen);
                        BufferedOutputStream bos = new BufferedOutputStream(fo, bufferSize);
                        int readCount = -1;
                        byte[] data = new byte[bufferSize];
                        while (-1 != (readCount = zis.read(data, 0, bufferSize))) {
                            bos.write(data, 0, readCount);
                        }

                        bos.flush();
                        bos.close();
                        fo.flush();
                        fo.close();
                    } else {
                        File tmp = new File(tempfolderAddr + zen);
                        tmp.mkdirs();
                    }
                }
                zis.close();

                // Unlike uploadFile, the type read from the descriptor is kept without the XAPP
                // adjustment.
                Extension uploadedExt = ExtensionParser.parse(new File(tempfolderAddr + ardfilepath));

                uploadedExt.setArdFileName(ardFileName);
                uploadedExt.setInstallationPackageStream(zipbytes);
                uploadedExt.setInstallationPackage(String.format("%s.zip", uploadedExt.getName()));

                deletefolder(tempfolder);

                // Only the content check runs here; whether the extension already exists is
                // decided by the query below.
                ExtensionValidationService.validateExtension(uploadedExt);

                EntityManager em = JPASession.currentEntityManager();
                // Matches deployments in this common database whose extension has the same name
                // and vendor. An empty result raises 90006, and only the first match is used.
                Query query = em.createQuery("select ed from ExtensionDeployment ed where ed.commonDatabase.id=:commonId and ed.extension.name=:extName and ed.extension.vendor=:extVendor");
                query.setParameter("commonId", commonId);
                query.setParameter("extName", uploadedExt.getName());
                query.setParameter("extVendor", uploadedExt.getVendor());

                @SuppressWarnings("unchecked")
                List<ExtensionDeployment> res = query.getResultList();

                if (0 >= res.size())
                    throw new ODataServiceException(90006, "Extension does not exist");

                ExtensionDeployment extDeployment = res.get(0);
                Extension origExt = extDeployment.getExtension();

                origExt.getProperties();

                // Taking the original's id makes merge overwrite that row instead of inserting a
                // new one.
                uploadedExt.setId(origExt.getId());

                EntityTransaction tx = em.getTransaction();
                tx.begin();
                em.merge(uploadedExt);
                tx.commit();

                upgradeParam.setExtensionId(uploadedExt.getId());
                upgradeParam.setExtensionDeploymentId(extDeployment.getId());

            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
        Integer userId = currentUser.getId();
        // Task creation and submission run inside a transaction, which is committed only if it is
        // still active once submission returns.
        EntityTransaction tx = JPASession.currentEntityManager().getTransaction();
        tx.begin();
        ExecutorTask task = CreateExtensionUpgradeTaskProvider.create(upgradeParam, userId);
        TaskManager.INSTANCE.submitExecutorTask(task);

        if (tx.isActive()) {
            tx.commit();
        }

        // The caller receives the task id, not the extension id.
        return task.getTaskId().toString();
    }

    /**
     * Writes the stored package bytes as a zip attachment. A non-numeric id makes Integer.parseInt
     * throw a NumberFormatException.
     */
    @ResponseBody
    @RequestMapping(value = "/downloadextension/{id}", method = RequestMethod.GET)
    public String downloadExtension(@PathVariable("id") String id, HttpServletResponse response) throws Exception {
        UserInfo currentUser = UserInfoHelper.getUserInfo();
        if (null == currentUser) {
            throw new ODataServiceException(200, "User not authenticated or session timeout; log on again");
        }
        OutputStream os = null;
        try {
            EntityManager em = JPASession.currentEntityManager();
            Integer extId = Integer.parseInt(id);
            // getReference returns a proxy. Under JPA, a missing row surfaces as an
            // EntityNotFoundException once the package bytes are read.
            Extension ext = em.getReference(Extension.class, extId);

            byte[] extZip = ext.getInstallationPackageStream();


            String mimeType = "application/zip";
            String urlEncodeFileName = ext.getInstallationPackage();
            try {
                // Encoding keeps the header value plain ASCII, e.g. "My Ext.zip" becomes
                // "My+Ext.zip", since URLEncoder turns spaces into '+'. UTF-8 is a standard
                // charset, so the empty catch is never reached.
                urlEncodeFileName = URLEncoder.encode(urlEncodeFileName, "UTF-8");
            } catch (UnsupportedEncodingException e) { }
            response.addHeader("Content-Disposition", "attachment; filename=\"" + urlEncodeFileName + "\"");
            response.addHeader("Content-Type", mimeType);
            os = response.getOutputStream();
            os.write(extZip);
            response.flushBuffer();
        } catch (Exception e) {
            throw e;
        } finally {
            // The output stream is closed even when writing fails.
            if (null != os)
                os.close();
        }
        return id;
    }

    /**
     * Recursively moves the contents of from into to, recreating subfolders in the target. It
     * returns false unless both are directories; renameTo results are ignored and the emptied
     * source folders are left in place.
     */
    private boolean movefolder(File from, File to) {
        if (!(from.isDirectory() && to.isDirectory())) {
            return false;
        }
        for (String filename : from.list()) {
            File fromfile = new File(from, filename);
            File tofile = new File(to, filename);
            if (fromfile.isFile()) {
                fromfile.renameTo(tofile);
            } else {
                tofile.mkdirs();
                movefolder(fromfile, tofile);
            }
        }
        return true;
    }

    /**
     * Deletes depth-first: files first, then each subfolder, then the folder itself. Individual
     * delete results are ignored, so the return value reflects only whether the top folder was
     * removed, which fails if any child remained. A non-directory argument returns false without
     * deleting anything.
     */
    private boolean deletefolder(File folder) {
        if (!folder.isDirectory())
            return false;

        for (String filename : folder.list()) {
            File file = new File(folder, filename);
            if (file.isFile()) {
                file.delete();
            } else {
                deletefolder(file);
            }
        }
        return folder.delete();
    }
}
