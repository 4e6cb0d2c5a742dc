/*
 * Returns the bytes of a DLL kept in the class-path root directory, first extracting it from the
 * jar's x64 or x86 resource folder if the file is absent. getB1ODTsSvcDll drives the flow,
 * getClassPath finds the URL-decoded root directory, and readFileToByteArray reads the whole file.
 * Extraction and reading both lock the shared name constant, so a thread in this JVM cannot read
 * the file while another is writing it.
 */
package com.sap.businessone.sld.utils;

import com.sap.businessone.base.LoadLibrary;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLDecoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class B1ODTsUtils {

    private final static Logger log = LoggerFactory.getLogger(LoadLibrary.class);

    public static final String B1ODTsSvcDllName = "B1ODTsSvc.dll";

    private static boolean extracted = false;

    /**
     * The is64bit flag alone picks the resource folder. Any failure, including a missing file
     * after extraction, is logged and rethrown as a RuntimeException that wraps the cause.
     */
    public static byte[] getB1ODTsSvcDll(boolean is64bit, String sboVer) {
        String directory = is64bit ? "/META-INF/dll/x64/" : "/META-INF/dll/x86/";

        String classPath = getClassPath();
        String filePath = classPath + directory + B1ODTsSvcDllName;
        byte[] data = null;
        File file = new File(filePath);
        try {
            if (!file.exists()) {
                // The check on the file inside the lock means only one thread writes the file; the
                // lock object is the shared name constant.
                synchronized (B1ODTsSvcDllName) {
                    if (!file.exists()) {
                        log.info("extract from jar");

                        InputStream is = new B1ODTsUtils().getClass().getResourceAsStream(directory + B1ODTsSvcDllName);
                        // how to handle error
                        FileOutputStream out = null;
                        if (is != null) {
                            out = new FileOutputStream(filePath);
                        } else {
                            log.error("Failed to load " + B1ODTsSvcDllName + " from jar");
                        }

                        // Copies the resource in 1024-byte chunks until read returns -1 at end of
                        // stream.
                        byte buf[] = new byte[1024];
                        int len;
                        while ((len = is.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                        is.close();
                        out.close();
                        extracted = true;
                    }
                }
            }
            // load from the extracted
            synchronized (B1ODTsSvcDllName) {
                // Reading under the same lock as extraction makes a thread wait until any write in
                // progress has finished.
                data = readFileToByteArray(new File(filePath));
            }
        } catch (Exception e) {
            log.error("Failed to load " + B1ODTsSvcDllName);
            throw new RuntimeException("Failed to load required DLL", e);
        }

        return data;
    }

    /**
     * Reads the file in one call. The long length is cast to int and compared back, so a file of 2
     * GB or more throws: a length of 2^31 casts to -2147483648, which differs from the original,
     * so no wrong-sized array is made.
     */
    private static byte[] readFileToByteArray(File file) throws IOException {
        RandomAccessFile f = new RandomAccessFile(file, "r");
        try {
            long longlength = f.length();
            int length = (int) longlength;
            if (length != longlength)
                throw new IOException("File size >= 2 GB");
            byte[] data = new byte[length];
            f.readFully(data);
            return data;
        } finally {
            f.close();
        }
    }

    /**
     * Takes the file part of the root ("/") resource URL and decodes it as UTF-8, so "%20" becomes
     * a space; if decoding fails, the stack trace is printed and the undecoded string is returned.
     */
    private static String getClassPath() {
        URL url = new B1ODTsUtils().getClass().getResource("/");
        String strURL = url.getFile().toString();

        //decode
        try {
            strURL = URLDecoder.decode(strURL, "UTF-8");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return strURL;
    }


}
