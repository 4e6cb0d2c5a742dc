/*
 * Rewrites compiled JPA entity class files with Javassist so that String properties annotated with
 * @CryptoDataAdapter are encrypted on write and decrypted on read. For each such field, the bean
 * getter and setter are renamed to _name$impl. New methods with the original names are added,
 * which get a CipherAdapter through the entity's own getCryptoAdapter(Class, AlgorithmEnum) and
 * pass the value through it. The class is marked with the CryptoCapable interface and written
 * under the given base path. Any failure is rethrown as an Ant BuildException.
 */
package com.sap.businessone.sld.cipher.ant;

import com.sap.businessone.sld.cipher.annotation.CryptoDataAdapter;
import com.sap.businessone.sld.cipher.handler.CipherAdapter;
import com.sap.businessone.sld.constants.AlgorithmEnum;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import javassist.CannotCompileException;
import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.NotFoundException;

import javax.persistence.Entity;

import org.apache.tools.ant.BuildException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @ClassName: CryptoEnhancer
 *
 * @Description: Enhance the entity which had annotatios with
 * @CryptoDataAdapter
 * 
 */
public class CryptoEnhancer {

	public static Logger log = LoggerFactory.getLogger(CryptoEnhancer.class);

	/**
	 * The shared default pool remembers classes across calls, so every class handled in one build
	 * goes through the same pool.
	 */
	protected final ClassPool cp = ClassPool.getDefault();

	/**
	 * @Description Enhance the entity which the type represents
	 * @param type
	 *            :The type which to enhance
	 * @param classPath
	 *            :The path of class
	 * @param basePath
	 *            :The base path of class
	 * @return
	 */
	public boolean run(Class<?> type, String classPath, String basePath) {

		if (!isEntity(type))
			return false;
		// The class path of the loaded type is added so Javassist can resolve the types it
		// references when compiling the new methods.
		cp.appendClassPath(new ClassClassPath(type));
		try {
			// The class is rebuilt from the .class file on disk, not from the loaded Class, so the
			// rewritten bytes replace that exact file when written.
			CtClass ctClass = cp.makeClass(new FileInputStream(classPath), true);
			boolean hasCryptoField = false;
			for (Field field : type.getDeclaredFields()) {
				if (isCryptoField(field)) {
					if (getCryptoReadMethod(field, type) == null || getCryptoWriteMethod(field, type) == null)
						log.error("Getter and setter is needed.");

					CryptoDataAdapter adapter = field.getAnnotation(CryptoDataAdapter.class);
					Class<? extends CipherAdapter> adapterType = adapter.adapter();
					AlgorithmEnum algorithm = adapter.algorithm();

					hasCryptoField = true;
					// The accessor names come from bean introspection, such as getPassword and
					// setPassword for a field named password.
					CtMethod readMOld = ctClass.getDeclaredMethod(getCryptoReadMethod(field, type).getName());
					CtMethod writeMOld = ctClass.getDeclaredMethod(getCryptoWriteMethod(field, type).getName());
					// The getter is wrapped before the setter. Each call renames its own method
					// first, so the two never clash.
					this.insertGetBeforeMethod(ctClass, readMOld, adapterType, algorithm);
					this.insertSetBeforeMethod(ctClass, writeMOld, adapterType, algorithm);
					this.addInterface(ctClass);
				}
			}
			if (hasCryptoField) {
				log.info("Enhance class<" + type + ">");
				// Only classes with at least one annotated field are written. Other entities keep
				// their original file.
				ctClass.writeFile(basePath);
			}
		} catch (FileNotFoundException e1) {
			throw new BuildException(e1);
		} catch (IOException e1) {
			throw new BuildException(e1);
		} catch (RuntimeException e1) {
			throw new BuildException(e1);
		} catch (IntrospectionException e) {
			throw new BuildException(e);
		} catch (NotFoundException e) {
			throw new BuildException(e);
		} catch (CannotCompileException e) {
			throw new BuildException(e);
		}
		// false is returned on every path, so the result does not tell whether a class was
		// enhanced.
		return false;

	}

	/**
	 * @Description add the CryptoCapable marker interface
	 * @param ctClass
	 * @throws NotFoundException
	 */
	private void addInterface(CtClass ctClass) throws NotFoundException {
		// A set is used because this runs once per annotated field. Repeated calls then leave one
		// CryptoCapable entry next to the existing interfaces.
		Set<CtClass> set = new HashSet();
		for (CtClass oneIf : ctClass.getInterfaces()) {
			set.add(oneIf);
		}
		CtClass cryptoSign = cp.getCtClass("com.sap.businessone.sld.cipher.CryptoCapable");
		set.add(cryptoSign);
		ctClass.setInterfaces(set.toArray(new CtClass[set.size()]));
	}

	/**
	 * @Description: add write method
	 * @param ctClass
	 * @param oldMethod
	 * @param adapterType
	 * @throws javassist.CannotCompileException
	 */
	private void insertSetBeforeMethod(CtClass ctClass, CtMethod oldMethod,
			Class<? extends CipherAdapter> adapterType, AlgorithmEnum algorithm) throws CannotCompileException {

		String mname = oldMethod.getName();
		// The original is renamed before the new method is made, so that the added method can take
		// the original name. After this, oldMethod.getName() returns the new name used in the call
		// below.
		oldMethod.setName("_" + mname + "$impl");
		StringBuffer sb = new StringBuffer();
		// The generated setter takes a String and passes a String to the original, so annotated
		// properties must be of type String.
		sb.append("public void " + mname + "(String arg)");
		sb.append("{\n");
		// The generated source calls getCryptoAdapter on the entity itself. If the class has no
		// such method, Javassist fails to compile it and the build stops.
		sb.append(CipherAdapter.class.getName() + " handler = this.getCryptoAdapter(" + adapterType.getName()
				+ ".class ,com.sap.businessone.sld.constants.AlgorithmEnum." + algorithm + " );\n");
		sb.append("try{\n");
		sb.append(oldMethod.getName() + "((String)handler.encrypt(arg));\n");
		sb.append("}catch(Exception e){\n");
		// An encryption failure becomes an unchecked exception, so the new setter keeps a
		// signature with no checked exceptions.
		sb.append("throw new RuntimeException(e);\n");
		sb.append("}\n");
		sb.append("}");
		CtMethod newMethod = CtNewMethod.make(sb.toString(), ctClass);
		ctClass.addMethod(newMethod);
	}

	/**
	 * 
	 * @Description:add read method
	 * @param ctClass
	 * @param oldMethod
	 * @param adapterType
	 * @throws javassist.CannotCompileException
	 */
	private void insertGetBeforeMethod(CtClass ctClass, CtMethod oldMethod,
			Class<? extends CipherAdapter> adapterType, AlgorithmEnum algorithm) throws CannotCompileException {

		String mname = oldMethod.getName();
		oldMethod.setName("_" + mname + "$impl");
		StringBuffer sb = new StringBuffer();
		sb.append("public String " + mname + "()");
		sb.append("{\n");
		sb.append(CipherAdapter.class.getName() + " handler = this.getCryptoAdapter(" + adapterType.getName()
				+ ".class , com.sap.businessone.sld.constants.AlgorithmEnum." + algorithm + ");\n");
		sb.append("try{\n");
		// Example: getPassword() now returns handler.decrypt(_getPassword$impl()).
		sb.append("  return (String)handler.decrypt(this." + oldMethod.getName() + "());\n");
		sb.append("}catch(Exception e){\n");
		// If decryption fails, for example on a value that was never encrypted, the stored value
		// is returned unchanged instead of throwing.
		sb.append("return this." + oldMethod.getName() + "();\n");
		sb.append("}\n");
		sb.append("}");
		CtMethod newMethod = CtNewMethod.make(sb.toString(), ctClass);
		ctClass.addMethod(newMethod);
	}

	/**
	 * @Description get read method
	 * @param field
	 * @return
	 * @throws java.beans.IntrospectionException
	 */
	private Method getCryptoReadMethod(Field field, Class<?> clazz) throws IntrospectionException {

		// Both lookups build a PropertyDescriptor from the field name. They depend on get/set
		// naming, and introspection errors reach run() as BuildException.
		PropertyDescriptor pd = new PropertyDescriptor(field.getName(), clazz);
		return pd.getReadMethod();
	}

	/**
	 * @Description get write method.
	 * @param field
	 * @return
	 * @throws java.beans.IntrospectionException
	 */
	private Method getCryptoWriteMethod(Field field, Class<?> clazz) throws IntrospectionException {

		PropertyDescriptor pd = new PropertyDescriptor(field.getName(), clazz);
		return pd.getWriteMethod();
	}

	/**
	 * @Description:whether or not a field of a CryptoField
	 * @param field
	 * @return
	 */
	private boolean isCryptoField(Field field) {
		return field.getAnnotation(CryptoDataAdapter.class) == null ? false : true;
	}

	/**
	 * @Description:whether or not a entity
	 * @param entityType
	 * @return
	 */
	private boolean isEntity(Class<?> entityType) {

		// Only classes carrying the JPA @Entity annotation are handled. Others are skipped before
		// the class file is read.
		Entity entity = entityType.getAnnotation(Entity.class);
		if (entity == null)
			return false;
		return true;
	}

}
