/*
 * Scans the class path for class files under a package and loads each one. Spring's resolver finds
 * the files, its metadata reader gets each class name, and the same loader loads the class.
 * Failures are logged, never thrown.
 */
package com.sap.businessone.sld.utils;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.type.classreading.CachingMetadataReaderFactory;
import org.springframework.core.type.classreading.MetadataReaderFactory;
import org.springframework.util.ClassUtils;

public class ClassHelper {

	private static final Logger logger = LoggerFactory.getLogger(ClassHelper.class);

	/**
	 * Loads every class found on the class path in the package and its sub-packages (folders and
	 * jars alike). A class that cannot be read or loaded is logged and left out.
	 */
	public static Set<Class<?>> getClassesInstances(String packageName) {
		// LinkedHashSet keeps the order the resolver returned and drops a class found twice in
		// different roots.
		Set<Class<?>> classes = new LinkedHashSet<Class<?>>();
		ClassLoader loader = ClassUtils.getDefaultClassLoader();
		PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver(loader);
		MetadataReaderFactory readerFactory = new CachingMetadataReaderFactory(resolver);
		String pattern = PathMatchingResourcePatternResolver.CLASSPATH_ALL_URL_PREFIX
				+ ClassUtils.convertClassNameToResourcePath(packageName) + "/**/*.class";
		Resource[] resources;
		try {
			resources = resolver.getResources(pattern);
		} catch (IOException e) {
			logger.error(LogUtils.getCurMethod() + "scanning package " + packageName + " failed::", e);
			// An empty set is returned on scan failure, so callers cannot tell it from a package
			// with no classes.
			return classes;
		}
		for (Resource resource : resources) {
			String className = null;
			try {
				className = readerFactory.getMetadataReader(resource).getClassMetadata().getClassName();
				classes.add(ClassUtils.forName(className, loader));
			} catch (Exception | LinkageError e) {
				// A null className means reading the class metadata itself failed, so the resource
				// is logged instead.
				logger.warn(LogUtils.getCurMethod() + "loading class " + (className == null ? resource : className) + " failed::", e);
			}
		}
		return classes;
	}
}
