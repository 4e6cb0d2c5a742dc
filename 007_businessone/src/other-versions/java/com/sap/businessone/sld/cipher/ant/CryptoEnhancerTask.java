/*
 * Ant task that takes nested filesets of compiled classes and passes each one to CryptoEnhancer.
 * getFiles turns each included file into a loaded Class. Classes that already implement
 * CryptoCapable are dropped, so running the task again does not wrap accessors a second time.
 * execute() then enhances the rest one by one, writing under each fileset's base folder.
 */
package com.sap.businessone.sld.cipher.ant;

import com.sap.businessone.sld.cipher.CryptoCapable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.taskdefs.MatchingTask;
import org.apache.tools.ant.types.FileSet;

/**
 * @ClassName: CryptoEnhancerTask
 *
 * @Description: Ant task define for CryptoEnhancer
 * 
 */
public class CryptoEnhancerTask extends MatchingTask {
	protected final List<FileSet> fileSets = new ArrayList<FileSet>();

	/**
	 * One enhancer, and so one Javassist class pool, serves every fileset in a run.
	 */
	protected final CryptoEnhancer enhancer = new CryptoEnhancer();

	/**
	 * @Description add a set of class files to enhance
	 * @param fs
	 */
	public void addFileset(FileSet fs) {
		this.fileSets.add(fs);
	}

	/**
	 * @Description enhance every collected class
	 * @throws org.apache.tools.ant.BuildException
	 */
	public void execute() throws BuildException {

		// All files are collected and loaded before any class is rewritten.
		List<ClassFile> files = getFiles();
		for (ClassFile file : files)
			enhancer.run(file.getType(), file.getClassPath(), file.getBasePath());
	}

	/**
	 * @Description: Filter classes that need to enhance
	 * @return
	 */
	private List<ClassFile> getFiles() {

		List<ClassFile> files = new ArrayList<ClassFile>();

		for (FileSet fs : fileSets) {

			DirectoryScanner ds = fs.getDirectoryScanner(getProject());
			// The fileset's root folder serves both to work out the class name and as the output
			// folder the enhancer writes to.
			String absolutePath = fs.getDir(getProject()).getAbsolutePath();

			String[] files2 = ds.getIncludedFiles();
			for (int j = 0; j < files2.length; j++) {

				File f = new File(ds.getBasedir(), files2[j]);
				String classpath = f.getAbsolutePath();
				try {
					Class<?> type = toClass(f.getAbsolutePath(), absolutePath);
					if (type != null)
						files.add(new ClassFile(type, classpath, absolutePath));

				} catch (ClassNotFoundException e) {
					// A file that cannot be loaded is reported and skipped. The other files are
					// still processed.
					e.printStackTrace();
				} catch (java.lang.NoClassDefFoundError e) {
					e.printStackTrace();
				}
			}

		}
		return files;
	}

	/**
	 * 
	 * @Description: Convert file path into a class
	 * @param classPath
	 * @param basePath
	 * @return
	 * @throws ClassNotFoundException
	 */
	private Class<?> toClass(String classPath, String basePath) throws ClassNotFoundException {
		String separator = File.separator;
		// replaceAll takes a regular expression, so a backslash separator must be escaped as
		// "\\\\".
		if (File.separatorChar == '\\')
			separator = "\\\\";
		// Example: root /out/classes and file /out/classes/com/x/User.class give com.x.User.class.
		// Removing the six characters of ".class" then leaves com.x.User.
		String className = classPath.substring(basePath.length() + 1).replaceAll(separator, ".");
		// Class.forName uses this task's class loader, so the compiled classes must be on the
		// task's class path.
		Class<?> entityClass = Class.forName(className.substring(0, className.length() - 6));
		Class<?>[] interfaces = entityClass.getInterfaces();
		// Only interfaces declared directly on the class are checked. CryptoCapable on a
		// superclass does not cause a skip.
		for (Class<?> oneIf : interfaces)
			if (oneIf == CryptoCapable.class)
				return null;
		return entityClass;
	}

	/**
	 * Class file info
	 * 
	 * 
	 */
	private class ClassFile {
		/**
		 * Immutable holder pairing a loaded class with its class file path and the fileset root it
		 * belongs to.
		 */
		private Class<?> type;
		private String basePath;
		private String classPath;

		ClassFile(Class<?> type, String classPath, String basePath) {
			this.type = type;
			this.classPath = classPath;
			this.basePath = basePath;
		}

		public Class<?> getType() {
			return type;
		}

		public String getClassPath() {
			return classPath;
		}

		public String getBasePath() {
			return basePath;
		}

	}
}
