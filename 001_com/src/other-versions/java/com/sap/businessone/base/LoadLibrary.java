/*
 * Loads native libraries by name, first through the system library path. If that fails, it loads a
 * .dll bundled as a resource under META-INF/dll/x86/ or x64/, copied once under the classes root.
 * Subclasses pass names to the protected constructor, which loads them in order; the public
 * constructor loads nothing. The x64 folder is chosen when the sun.arch.data.model property is 64.
 */
package com.sap.businessone.base;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.Properties;

/**
 * Load DLLs and check for required files.
 */
public class LoadLibrary {

    private static final String LIB_BIN_X86 = "META-INF/dll/x86/";
    private static final String LIB_BIN_X64 = "META-INF/dll/x64/";
    /**
     * Fallback bitness; getSystemBit overwrites it when the property is found, and the static
     * value then persists for later calls.
     */
    private static String def_sys_bit = "32";

    public LoadLibrary()
    {

    }

    protected LoadLibrary(String[] libraryNames) {
        for (String libraryName : libraryNames) {
            load(libraryName);
        }
    }

    /**
     * A name System.loadLibrary cannot find falls back to the bundled copy. Any failure there
     * becomes a RuntimeException, which stops the remaining names.
     */
    private void load(String name) {
        try {
            System.loadLibrary(name);
        } catch (UnsatisfiedLinkError error) {
            loadLib(name);
        }
    }

    private void loadLib(String name) {

        String libBin = LIB_BIN_X86;
        String file = name + ".dll";
        try {
            String systemBit = getSystemBit();
            if (systemBit.trim().equals("64"))
                libBin = LIB_BIN_X64;

            // The target is the classes root plus the resource path, e.g. foo on 64-bit gives
            // <root>META-INF/dll/x64/foo.dll. An existing file there is loaded as is.
            String path = getClassPath() + libBin + file; // initialize the path
            if (!(new File(path)).exists()) {
                // obtain the *.dll file from the bundled resources
                InputStream in = getClass().getResourceAsStream(libBin + file);
                // then write the *.dll file out under the class path
                new File(path).getParentFile().mkdirs();
                FileOutputStream fos = new FileOutputStream(path);
                byte[] buf = new byte[1024];
                int readBytes = -1;
                while ((readBytes = in.read(buf)) > 0) {
                    fos.write(buf, 0, readBytes);
                }
                in.close();
                fos.close();

            }
            System.load(path);
        } catch (Exception ex) {

            throw new RuntimeException("Failed to load required DLL", ex);
        }

    }
    private String getClassPath() {
        // The root URL's file part is URL-decoded so that escapes such as %20 become real
        // characters before File uses the path.
        String path = (getClass().getResource("/")).getFile().toString();
        try {
            path = URLDecoder.decode(path, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return path;
    }

    private String getSystemBit() {
        Properties props = System.getProperties();
        // Scans the property keys for sun.arch.data.model and keeps its string value, which
        // loadLib trims and compares with 64.
        for (Iterator ita = props.keySet().iterator(); ita.hasNext();) {
            String e = (String) ita.next();
            if (e.equals("sun.arch.data.model")) {
                def_sys_bit = (String) props.get(e);
                break;
            }
        }
        return def_sys_bit;
    }

}
