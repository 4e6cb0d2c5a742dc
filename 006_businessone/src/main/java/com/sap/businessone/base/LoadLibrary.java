/*
 * Loads native libraries by name, first from the JVM library path and otherwise from a copy
 * unpacked from this class's resources. The fallback chooses the x86 or x64 resource folder from
 * the JVM data model and appends .so on Linux or .dll on other systems. It writes the file under
 * the class-path root only if the file is not already there. The protected constructor loads the
 * libraries one at a time in array order.
 */
package com.sap.businessone.base;

import com.sap.businessone.license.api.Enums;
import com.sap.businessone.license.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoadLibrary {

	private final static Logger log = LoggerFactory.getLogger(LoadLibrary.class);

	private static final String LIB_BIN_X86 = "/META-INF/dll/x86/";
	private static final String LIB_BIN_X64 = "/META-INF/dll/x64/";

	/**
	 * Stays "32" when the sun.arch.data.model property is absent; otherwise each getSystemBit call
	 * overwrites it.
	 */
	private static String def_sys_bit = "32";
	public LoadLibrary() {
	}
	/**
	 * 构造加载DLL函数.
	 * 
	 * @param dllArray
	 *            需加载的动态链接库名称
	 */
	protected LoadLibrary(String[] dllArray) {
		for (int i = 0; i < dllArray.length; i++) {
			if (log.isDebugEnabled()) {
				log.debug("Load '" + dllArray[i] + "'.Dll Begin...");
			}
			load(dllArray[i]);
			if (log.isDebugEnabled()) {
				log.debug("Load '" + dllArray[i] + "' complete!");
			}
		}
	}

	private void load(String name) {
		try {
			System.loadLibrary(name);
		} catch (UnsatisfiedLinkError e) {
			log.debug("::LoadLibrary::load::name:{}::", name, e);
			loadLib(name);
		}
	}

	private void loadLib(String name) {
		// Any bit value other than "64" keeps the x86 folder.
		String directory = LIB_BIN_X86;
		try {
			// 获取操作系统的位数
			String sysbit = getSystemBit();
			if (sysbit.trim().equals("64"))
				directory = LIB_BIN_X64;
			// 根据当前运行的操作系统类型追、拟后缀名
			if (Utils.getOs() == Enums.OS.Linux)
				name = name + ".so";
			else
				name = name + ".dll";
			// 获取Class的路径
			String classPath = getClassPath();
			// 文件路径
			String filePath = classPath + directory + name;
			// For a 64-bit Linux JVM and name "foo", the path is the class-path root followed by
			// /META-INF/dll/x64/foo.so.
			File file = new File(filePath);
			if (!file.exists()) {
				// 从.jar包内读取该dll文件
				try (InputStream is = getClass().getResourceAsStream(directory + name);
						// 将该dll文件读出后写入到指定路径下
						FileOutputStream out = new FileOutputStream(filePath)) {
					// 1K的数据缓冲
					byte[] b = new byte[1024];
					// 读取到的数据长度
					int n;
					while ((n = is.read(b)) > 0) {
						out.write(b, 0, n);
					}
				} catch (Exception e) {
					// Deletes a partly written file so that a later attempt extracts it again
					// instead of finding an existing file and loading it.
					file.delete();
					throw e;
				}
			}

			System.load(filePath);
		} catch (Exception e) {
			// Exceptions from extraction or loading are rethrown wrapped in an unchecked
			// RuntimeException.
			throw new RuntimeException("Failed to load required DLL", e);
		}
	}

	private String getClassPath() {
		URL url = this.getClass().getResource("/");
		String strURL = url.getFile().toString();

		try {
			// Decoding turns escapes such as %20 in the URL path back into characters; if it
			// fails, the raw path is kept.
			strURL = URLDecoder.decode(strURL, "UTF-8");
		} catch (Exception ex) {
			log.warn("::LoadLibrary::getClassPath::", ex);
		}
		return strURL;
	}

	/**
	 * 获取系统的位数，例如：32或64
	 * 
	 * @return 系统的位数
	 */
	private String getSystemBit() {
		Properties props = System.getProperties(); // 获取系统属性集
		Iterator iter = props.keySet().iterator();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			if (key.equals("sun.arch.data.model")) {
				def_sys_bit = (String) props.get(key);
				break;
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("System bit : " + def_sys_bit);
		}
		return def_sys_bit;
	}
}
