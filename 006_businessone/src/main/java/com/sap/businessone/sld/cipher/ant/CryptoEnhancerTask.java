/*
 * An Ant task that feeds the enhancer. Nested filesets select compiled class files; each file path
 * is turned into a class name and loaded. Every loaded class not already implementing
 * CryptoCapable is passed to CryptoEnhancer.run with its file path and fileset root. Loading uses
 * the class loader of this task, so the classes and their dependencies must be on the task
 * classpath; files that fail to load are printed and skipped.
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

public class CryptoEnhancerTask extends MatchingTask {

	protected final List<FileSet> fileSets;

	protected final CryptoEnhancer enhancer;

	public CryptoEnhancerTask() {
		fileSets = new ArrayList<FileSet>();
		enhancer = new CryptoEnhancer();
	}

	/**
	 * Ant calls this for each nested fileset element.
	 */
	public void addFileset(FileSet set) {
		fileSets.add(set);
	}

	/**
	 * All files are collected before any is enhanced.
	 */
	public void execute() throws BuildException {
		List<ClassFile> files = getFiles();
		for (ClassFile f : files) {
			enhancer.run(f.getType(), f.getClassPath(), f.getBasePath());
		}
	}

	private List<ClassFile> getFiles() {
		List<ClassFile> files = new ArrayList<ClassFile>();
		for (FileSet fs : fileSets) {
			DirectoryScanner ds = fs.getDirectoryScanner(getProject());
			String absolutePath = fs.getDir(getProject()).getAbsolutePath();
			String[] dsFiles = ds.getIncludedFiles();
			for (int j = 0; j < dsFiles.length; j++) {
				File f = new File(ds.getBasedir(), dsFiles[j]);
				String classpath = f.getAbsolutePath();
				Class<?> type;
				try {
					// Classes that are already enhanced come back as null and are left out.
					type = toClass(f.getAbsolutePath(), absolutePath);
					if (type != null) {
						files.add(new ClassFile(type, classpath, absolutePath));
					}
				} catch (ClassNotFoundException e) {
					System.out
					.println("::CryptoEnhancerTask::getFiles::::" + e);
				} catch (NoClassDefFoundError e) {
					System.out
					.println("::CryptoEnhancerTask::getFiles::::" + e);
				}
			}
		}
		return files;
	}

	private Class<?> toClass(String classPath, String basePath)
			throws ClassNotFoundException {
		String separator = File.separator;
		// On Windows the backslash must be escaped, because replaceAll treats the separator as a
		// regular expression.
		if (File.separatorChar == '\\') {
			separator = "\\\\";
		}
		// Example: base /build/classes and file /build/classes/com/x/Foo.class give
		// com.x.Foo.class, and dropping the last six characters leaves com.x.Foo; included files
		// are expected to end in .class.
		String className = classPath.substring(basePath.length() + 1)
				.replaceAll(separator, ".");
		Class<?> entityClass = Class.forName(className.substring(0,
				className.length() - 6));

		// Judging whether the class is needed to be enhanced.
		for (Class<?> oneIf : entityClass.getInterfaces()) {
			if (oneIf == CryptoCapable.class) {
				return null;
			}
		}

		return entityClass;
	}

	/**
	 * Holds the loaded type, its class file path and the fileset root for one call to run.
	 */
	private class ClassFile {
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
