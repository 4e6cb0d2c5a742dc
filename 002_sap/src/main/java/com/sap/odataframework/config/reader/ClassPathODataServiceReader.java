/*
 * Collects classes under the package named by the odata4j.class.scan property and runs them
 * through the parsers. getAllResources finds every classpath URL for that package, and each URL is
 * scanned as a jar or as a directory tree. In both cases a class is loaded only when Javassist
 * reads an annotation on it that isComponent accepts. parseConfig then makes three passes in a
 * fixed order: the injected typeParser, the inherited method parsers, then a new CrudTypeParser.
 * typeParser must be set before parseConfig runs.
 */
package com.sap.odataframework.config.reader;

import com.sap.businessone.odata4j.annotation.ComplexType;
import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.odata4j.utils.ClassUtil;
import com.sap.odataframework.config.parser.CrudTypeParser;
import com.sap.odataframework.config.parser.TypeParser;
import com.sap.sbo.common.config.PropertiesResources;
import com.sap.sbo.common.log.Logger;
import com.sap.sbo.common.log.LoggerFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.net.URL;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;

import javax.persistence.Entity;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.FatalBeanException;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Repository;
import org.springframework.stereotype.Service;
import org.springframework.util.ResourceUtils;

/**
 * {@link ODataServiceReader} implementation that scans the classpath package
 * configured by the "odata4j.class.scan" property for annotated classes.
 */
public class ClassPathODataServiceReader extends AbstractODataServiceReader {

	private static final Logger LOGGER = LoggerFactory.getLogger(ClassPathODataServiceReader.class);
	/**
	 * A class qualifies when any of its annotations equals one of these types, is itself annotated
	 * with one, or is assignable to one.
	 */
	private final Set<Class<? extends Annotation>> componentTypes = new LinkedHashSet< Class<? extends Annotation>>();
	private ClassPool cp=null;
	
	public TypeParser typeParser;
	
	public void setTypeParser(TypeParser typeParser){
		this.typeParser=typeParser;
	}

	private  PropertiesResources prop = WebContext.getODataProperties();

	public ClassPathODataServiceReader() {
		cp=ClassPool.getDefault();
		cp.appendClassPath(new  ClassClassPath(ClassPathODataServiceReader.class));
		componentTypes.add(Component.class);
		componentTypes.add(Repository.class);
		componentTypes.add(Service.class);
		componentTypes.add(ComplexType.class);
		componentTypes.add(DataService.class);
		componentTypes.add(Entity.class);
	}

	/** {@inheritDoc} */
	@Override
	public void parseConfig(ODataReadContext context) {
		Class<?>[] classes=new Class<?>[] {};
		// Any scan failure is printed and leaves the array empty, so all three passes below do
		// nothing.
		try {
			classes = getAllClass(prop.getString("odata4j.class.scan"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		for (Class<?> type : classes) {
			typeParser.parse(context, type);
		}
		
		// Methods are parsed only after every class has been through typeParser. Lookups made by
		// the method parsers can therefore see what that first pass added, whatever order the
		// classes were found in.
		for (Class<?> type : classes) {
			parseMethodFromClass(context, type);
		}
		
		TypeParser crudParser = new CrudTypeParser();
		for (Class<?> type : classes) {
			crudParser.parse(context, type);
		}
	
	}

	protected Class<?>[] getAllClass(String location) throws BeansException, FileNotFoundException {
		
		URL[] urls=getAllResources(location);		
		Set<Class<?>> result = new LinkedHashSet<Class<?>>(16);
		for (URL url : urls) {
			if (ResourceUtils.isJarURL(url)) {
				result.addAll(findPathMatchingJar(url));
			} else {
				result.addAll(findPathMatchingFolder(location, url));
			}
		}
		return result.toArray(new Class<?>[result.size()]);	
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Set<Class<?>> findPathMatchingJar(URL rootURL)throws BeansException {
		String urlFile = rootURL.getFile();
		Set<Class<?>> result = new LinkedHashSet<Class<?>>(16);
		JarFile jarFile;
		String rootEntryPath = "";
		// For a URL file such as file:/lib/app.jar!/com/sap/x, the jar is file:/lib/app.jar and
		// entries must start with com/sap/x/. The added slash stops com/sap/xy from matching.
		// Without "!/" the whole file is opened as a jar and any entry qualifies.
		int separatorIndex = urlFile.indexOf("!/");
		if (separatorIndex != -1) {
			String jarFileUrl = urlFile.substring(0, separatorIndex);
			rootEntryPath = urlFile.substring(separatorIndex + 2);
			if (rootEntryPath.length() > 0 && !rootEntryPath.endsWith("/")) {
				rootEntryPath = rootEntryPath + "/";
			}
			jarFile = getJarFile(jarFileUrl);
		} else {
			jarFile = newJarFile(urlFile);
		}
		
		for (Enumeration<JarEntry> entries = jarFile.entries(); entries.hasMoreElements();) {
			
			JarEntry jarEntry = entries.nextElement();
			String entryName = jarEntry.getName();
			if (jarEntry.isDirectory() || !entryName.endsWith(".class") || !entryName.startsWith(rootEntryPath)) {
				continue;
			}
			String className=StringUtils.replaceEach(entryName, 
					new String[]{"/",".class"}, new String[]{".",""});			
			try{
				CtClass ctClass = cp.getCtClass(className);
				// Annotations are read from bytecode, so only matching classes are loaded with
				// Class.forName. Each returned annotation object's class implements its annotation
				// interface, which is what the assignability test in isComponent matches.
				Object[] obs=ctClass.getAvailableAnnotations();
				boolean isComponent=false;
				for(Object ob:obs){
					if(isComponent((Class) ob.getClass())){
						isComponent=true;
					}
				}
				if(!isComponent){
					continue;
				}
				result.add(Class.forName(className));
			}catch(Exception e){
				LOGGER.error(e.toString());
			} catch (Error err){
				LOGGER.error(err.toString());
			}
		}
		return result;
	}

	
	private JarFile newJarFile(String fileUrl)throws BeansException{
		try{
			return new JarFile(fileUrl);
		}catch (IOException e) {
			// An unreadable jar stops the scan with a FatalBeanException instead of being skipped.
			throw new FatalBeanException("Cannot read files from JAR:" + fileUrl);
		}
	}
	

	private Set<Class<?>> findPathMatchingFolder(String rootDirEnd,URL rootURL) throws BeansException, FileNotFoundException {
		Set<Class<?>> result = new LinkedHashSet<Class<?>>(16);
		
		String urlFile = rootURL.getFile();
		parseClasssOnFolder(result,ResourceUtils.getFile(rootURL),urlFile,rootDirEnd);
		return result;
	}

	private boolean isComponent(Class<? extends Annotation> annotationType) {
		for (Class<? extends Annotation> type : componentTypes) {
			if (annotationType.equals(type) ||annotationType.isAnnotationPresent(type) || type.isAssignableFrom(annotationType)) {
				return true;
			}
		}
		return false;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected void parseClasssOnFolder(Set<Class<?>> result,File file,String basePath,String rootDirEnd) throws BeansException{
		for(File subfile : file.listFiles()){
			if(subfile.isDirectory()){
				parseClasssOnFolder(result, subfile,basePath,rootDirEnd);
			}else if(subfile.getAbsolutePath().endsWith(".class")){
				//Trim Path like From:/src/main/resources/com/sap/XX.class to com/sap/XX.class
				String tempDir= StringUtils.replace(rootDirEnd, ".", File.separator);
				int prefix=subfile.getAbsolutePath().indexOf(tempDir);
				String classPath=StringUtils.substring(subfile.getAbsolutePath(),prefix);
				String className=StringUtils.replaceEach(classPath, 
					new String[]{File.separator,".class"}, new String[]{".",""});
				try{
					CtClass ctClass = cp.getCtClass(className);
					Object[] obs=ctClass.getAvailableAnnotations();
					boolean isComponent=false;
					for(Object ob:obs){
						if(isComponent((Class) ob.getClass())){
							isComponent=true;
						}
					}
					if(isComponent){
						result.add(Class.forName(className));
					}				
				}catch(Exception e){	
					LOGGER.error(e.toString());
				} catch (Error err){
					LOGGER.error("Ignore class reloading ClassName:"+className+", Throwable : "+err.getCause());
				}
			}
		}	
	}

	/**
	 * Resolve all classpath resource URLs for the given package location.
	 * @param location base package
	 * @return URLs of the matching resources.
	 * @throws BeansException
	 */
	protected URL[] getAllResources(String location)throws BeansException {
		String path=resolveBasePackage(location);
		Enumeration<URL> resourceUrls = null;
		try {
			// Resources come from this class's own loader, so one package spread over several jars
			// or folders yields several URLs. The LinkedHashSet below keeps them in order without
			// repeats.
			resourceUrls = getClass().getClassLoader().getResources(path);
		} catch (IOException e) {
			throw new FatalBeanException(
				"Cannot read Resources from "+path+" location for ClassLoader : "+getClass().getClassLoader());
		}
		Set<URL> result = new LinkedHashSet<URL>(16);	
		while (resourceUrls.hasMoreElements()) {
			URL url = resourceUrls.nextElement();
			result.add(url);
		}	
		return result.toArray(new URL[result.size()]);
	}

	protected String resolveBasePackage(String basePackage) {
		return ClassUtil.convertClassNameToResourcePath(basePackage);
	}

	protected JarFile getJarFile(String jarFileUrl) throws BeansException {
		// ResourceUtils.toURI decodes escapes such as %20 in file: URLs. If that conversion fails,
		// the prefix is stripped and the rest is used as a plain path.
		if (jarFileUrl.startsWith("file:")) {
			try {			
				return newJarFile(ResourceUtils.toURI(jarFileUrl).getSchemeSpecificPart());
			} catch (Exception ex) {	
				return newJarFile(jarFileUrl.substring("file:".length()));
			}
		} else {
			return newJarFile(jarFileUrl);
		}
	}

}
