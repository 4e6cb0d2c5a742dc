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

/**
 * Locates B1ODTsSvc.dll under the class path root, extracting it from the jar on first use, and
 * returns its bytes.
 */
public class B1ODTsUtils {
    
    /**
     * The logger is keyed to LoadLibrary, so these messages appear under that class name.
     */
    private static final Logger log = LoggerFactory.getLogger(LoadLibrary.class);
    
    public static final String B1ODTsSvcDllName = "B1ODTsSvc.dll";

    /**
     * Flag to indicate that the DLL has been extracted from the JAR.
     */
    private static boolean extracted = false;

    /**
     * Get the required DLL resources.
     * @param is64bit If JVM is 64bit
     * @param sboVer  SBO Version
     * @throws RuntimeException On DLL load failure.
     * @return B1ODTsSvc.dll.
     */
    public static byte[] getB1ODTsSvcDll(boolean is64bit, String sboVer) {
        // Picks the DLL build that matches the JVM bitness; both the jar resource and the
        // extracted file use this folder.
        String directory = is64bit ? "/META-INF/dll/x64/" : "/META-INF/dll/x86/";

        // get the class path root, the file will be extracted below it
        String classPath = getClassPath();

        String filePath = classPath + directory + B1ODTsSvcDllName;
        byte[] data = null;

        File file = new File(filePath);

        try {
            if (!file.exists()) {
                // Locks on the constant name string so concurrent callers do not extract at the
                // same time. The check on the file inside the lock keeps extraction to once per file.
                synchronized(B1ODTsSvcDllName) {
                    if(!file.exists()) {
                        log.info("extract from jar");

                        InputStream is = new B1ODTsUtils().getClass().getResourceAsStream(directory + B1ODTsSvcDllName);
                        FileOutputStream out = null;

                        if (is != null) {
                            out = new FileOutputStream(filePath);
                        } else {
                            log.error("Failed to load " + B1ODTsSvcDllName + " from jar");
                        }

                        // Copies in 1 KB chunks until read returns -1 or 0.
                        byte[] b = new byte[1024];
                        int n;

                        while((n = is.read(b)) > 0) {
                            out.write(b, 0, n);
                        }

                        is.close();
                        out.close();
                        extracted = true;
                    }
                }
            }
            // Runs whether the file already existed or was just extracted. Any failure above ends
            // in a RuntimeException that wraps the cause.
            synchronized(B1ODTsSvcDllName) {
                data = readFileToByteArray(new File(filePath));
            }
        }
        catch (Exception e) {
            log.error(LogUtils.getCurMethod()+"Failed to load "+ B1ODTsSvcDllName + "::", e);
            throw new RuntimeException("Failed to load required DLL", e);
        }

        return data;
    }

    /**
     * Read file to a byte array.
     * @param file  File to be read.
     * @throws IOException On error.
     * @return File content.
     */
    private static byte[] readFileToByteArray(File file) throws IOException {
        RandomAccessFile f = new RandomAccessFile(file, "r");

        try {
        	long longlength = f.length();
            // Narrowing cast, checked on the next line. For example, 3,000,000,000 bytes becomes
            // -1,294,967,296 as an int, the values differ, and an IOException is thrown.
            int length = (int) longlength; // size ok here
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
     * @return The decoded class-path root location.
     */
    private static String getClassPath() {
        // getResource("/") yields the class path root. Its file part is percent-encoded, for
        // example a space appears as %20, so it is decoded.
        URL url = new B1ODTsUtils().getClass().getResource("/");
        String strURL = url.getFile().toString();

		try {
			// URLDecoder also turns '+' into a space. If decoding fails, the still-encoded path is
			// returned.
			strURL = URLDecoder.decode(strURL, "UTF-8");
		} catch (Exception ex) {
			log.error(LogUtils.getCurMethod()
					+ "decode failed for URL: " + strURL + "::", ex);
		}

        return strURL;
    }
}
