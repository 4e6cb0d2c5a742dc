/*
 * Loads native libraries by name, first from the JVM's library path and, if that fails, from
 * copies of libraries packed on the class path. A static initializer picks the resource folder
 * from the JVM's data model (x64 for "64", x86 otherwise) and the suffix from the operating system
 * (".dll" on Windows, ".so" elsewhere). The fallback copies the library into that folder under the
 * directory holding this class's code source, or into a temporary file if that copy fails. It then
 * loads the library by absolute path. Any failure of the fallback reaches callers wrapped in a
 * CipherException.
 */
package com.sap.b1.sld.cipher.utils;

import com.sap.b1.sld.cipher.CipherException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class LibraryLoader {

	/**
	 * Both initial values are overwritten by the static block before any method can run, so only
	 * the values set there matter.
	 */
	private static String libSuffix = ".dll";
    private static String libPath = "META-INF/dll/x86/";
    
    private static final String LIB_X86 = "META-INF/dll/x86/";
    private static final String LIB_X64 = "META-INF/dll/x64/";
    
    private static final String BIT_64 = "64";
    
    static{
        // Any data model other than exactly "64", for example "32", selects the x86 folder.
        libPath = getSystemBit().equals(BIT_64) ? LIB_X64 : LIB_X86;
    	if(OSUtils.isWindows()){
    		libSuffix = ".dll";
    	}else{
    		libSuffix = ".so";
    	}
    }
    
    /**
     * Libraries load in array order; the first one that cannot be loaded throws, and later names
     * are not attempted.
     */
    public void loadLibraries(String[] libs){
        for(int i = 0; i < libs.length; i++){
            doloadLibrary(libs[i]);
        }
    }
    
    public void loadLibrary(String libName){
    	loadLibraries(new String[]{libName});
    }
    
    private void doloadLibrary(String libName){
    	try
        {
            // Returning here means the class-path fallback runs only after an
            // UnsatisfiedLinkError.
            System.loadLibrary(libName);
            return;
        }
        catch(UnsatisfiedLinkError e)
        {
            try
            {
                loadFromWorkDir(libName);
                return;
            }
            catch(Throwable t)
            {
                // Catching Throwable also wraps the RuntimeException thrown by loadFromWorkDir, so
                // callers see a CipherException for every fallback failure.
                throw new CipherException("Could not load dynamic library: ", t);
            }
        }
    }
    
    private String getClassPath() throws Exception
    {
        String strURL;
        URL url = getClass().getResource("/");
        if(url == null)
            return "/";
        strURL = url.getFile().toString();
        return URLDecoder.decode(strURL, "UTF-8");
    }
    
    private String getJarDirectory() throws Exception
    {
        // For a jar located at /opt/app/lib/cipher.jar this yields "/opt/app/lib/", and the decode
        // turns escapes such as %20 back into spaces.
        String path = getClass().getProtectionDomain().getCodeSource().getLocation().getPath();
        String strURL = "/";
        if(path != null && !path.isEmpty())
            strURL = path.substring(0, path.lastIndexOf("/") + 1);
        return URLDecoder.decode(strURL, "UTF-8");
    }
    
    private void loadFromWorkDir(String name)
    {
        try
        {
            String jarDirectory = getJarDirectory();
            // For example, jarDirectory "/opt/app/lib/" and name "crypt" on a 64-bit Linux JVM
            // give "/opt/app/lib/META-INF/dll/x64/crypt.so".
            String filePath = jarDirectory + libPath + name + libSuffix;
            File file = new File(filePath);
            // An existing file at that path is loaded as it is and never overwritten by the packed
            // copy.
            if(!file.exists())
                try
                {
                    if(!file.getParentFile().exists())
                        file.getParentFile().mkdirs();
                    // The leading slash makes the lookup absolute on the class path, using the
                    // same relative path as the file on disk.
                    InputStream inStrm = super.getClass().getResourceAsStream("/" + libPath + name + libSuffix);
                    FileOutputStream outStrm = new FileOutputStream(filePath);
                    byte b[] = new byte[1024];
                    int n;
                    while((n = inStrm.read(b)) != -1) 
                        outStrm.write(b, 0, n);
                    outStrm.flush();
                    inStrm.close();
                    outStrm.close();
                }
                catch(Exception e)
                {
                    // Any failure in the copy above, such as an unwritable directory, switches to
                    // a temporary file whose path replaces filePath.
                    filePath = extractLibToTempPath(libPath + name + libSuffix);
                } 
            // System.load takes an absolute file name, unlike System.loadLibrary, which takes a
            // bare library name.
            System.load(filePath);
        }
        catch(Exception e)
        {
            throw new RuntimeException("Failed to load " + name + libSuffix, e);
        }
    }

	private String extractLibToTempPath(String resourceRelativePath)
			throws URISyntaxException, ZipException, IOException {
		// The code source is opened as a zip archive, so this path works only when the classes are
		// loaded from a jar file.
		URI uri = getClass().getProtectionDomain().getCodeSource().getLocation().toURI();
		ZipFile jarPackage = new ZipFile(new File(uri));
		// The prefix is the resource path with slashes removed, e.g. "META-INFdllx64crypt.so", and
		// the suffix is the current time in milliseconds.
		File tempFile = File.createTempFile(resourceRelativePath.replace("/", ""), 
				Long.toString(System.currentTimeMillis()));
		// The extracted copy is removed when the JVM exits normally.
		tempFile.deleteOnExit();
		InputStream entryStream = null;
		FileOutputStream fileStream = null;
		try {
			ZipEntry  entry = jarPackage.getEntry(resourceRelativePath);
			if (entry == null) {
				throw new FileNotFoundException("cannot find resource: " + resourceRelativePath + " in jar: " + jarPackage.getName());
			}
			
			entryStream = jarPackage.getInputStream(entry);
			fileStream = new FileOutputStream(tempFile);
			
			byte[] buf = new byte[1024];
			int i = 0;

			while ((i = entryStream.read(buf)) != -1) {
				fileStream.write(buf, 0, i);
			}
			return tempFile.getAbsolutePath();
		} finally {
			if (entryStream != null) {
				entryStream.close();
			}

			if (fileStream != null) {
				fileStream.close();
			}
			jarPackage.close();
		}
	}
	
    /**
     * Scans every system property key for "sun.arch.data.model" and returns its trimmed value, or
     * null if no such key exists.
     */
    private static String getSystemBit() {
        Properties props = System.getProperties();
        Iterator<Object> iter = props.keySet().iterator();
        String systemBit = null;
        String key = null;
        while (iter.hasNext()) {
            key = (String)iter.next();
            if (!key.equals("sun.arch.data.model")) {
                continue;
            }
            systemBit = (String)props.get(key);
            if (systemBit != null) {
                systemBit = systemBit.trim();
            }
            break;
        }
        return systemBit;
    }
}
