/*
 * Rewrites compiled JPA entity classes at build time with Javassist to add transparent encryption
 * to accessors. For an @Entity class, run reads its class file and, for each field annotated with
 * CryptoDataAdapter, renames the field's bean getter and setter. It then adds methods under the
 * original names that route values through a CipherAdapter: the setter encrypts before storing and
 * the getter decrypts on read. The class is then marked with the CryptoCapable interface and
 * written back under basePath. The generated code calls this.getCryptoAdapter(adapterClass,
 * algorithm), so the entity must provide that method or compiling the new methods fails.
 */
package com.sap.businessone.sld.cipher.ant;

import com.sap.b1.sld.cipher.adapter.CipherAdapter;
import com.sap.businessone.sld.cipher.annotation.CryptoDataAdapter;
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

/**
 * Crypto Enhancer for encryption.
 * 
 */
public class CryptoEnhancer {

	/**
	 * Shared default pool; classes loaded into it stay cached across run calls.
	 */
	protected final ClassPool cp;

	public CryptoEnhancer() {
		cp = ClassPool.getDefault();
	}

	/**
	 * Returns false on every path; failures are reported by throwing BuildException. classPath is
	 * the class file to rewrite and basePath the output root.
	 */
	public boolean run(Class<?> type, String classPath, String basePath) {
		if (!isEntity(type)) {
			return false;
		}

		// add part of classes path into class pool for independent class
		cp.appendClassPath(new ClassClassPath(type));

		// create 'tt' from the class file with javassist
		try {
			// Parses the class file on disk rather than the loaded type, so the edits apply to the
			// bytes that are written back.
			CtClass tt = cp.makeClass(
					new FileInputStream(classPath), true);

			boolean hasCryptoField = false;

			// enhance encryption feature into qualified attribute field
			for (Field field : type.getDeclaredFields()) {
				if (!isCryptoField(field)) {
					continue;
				}

				if (getCryptoReadMethod(field, type) == null
						|| getCryptoWriteMethod(field, type) == null) {
					System.out.println("Getter and setter is needed.");
				}

				CryptoDataAdapter adapter = field
						.getAnnotation(CryptoDataAdapter.class);
				Class<? extends CipherAdapter> adapterType = adapter.adapter();
				AlgorithmEnum algorithm = adapter.algorithm();

				hasCryptoField = true;

				// Javassist looks up the accessors by the names bean introspection found for the
				// field.
				CtMethod readMOld = tt.getDeclaredMethod(getCryptoReadMethod(
						field, type).getName());
				CtMethod writeMOld = tt.getDeclaredMethod(getCryptoWriteMethod(
						field, type).getName());

				// Both wrappers take this field's annotation values, so fields in one class can
				// use different adapters and algorithms.
				insertGetBeforeMethod(tt, readMOld, adapterType, algorithm);
				insertSetBeforeMethod(tt, writeMOld, adapterType, algorithm);
				// Called once per crypto field; the set in addInterface keeps CryptoCapable listed
				// only once.
				addInterface(tt);
			}

			if (hasCryptoField) {
				System.out.println("Enhance class<" + type + ">");
				// writeFile places the class under basePath following its package, which replaces
				// the original class file when basePath is the fileset root.
				tt.writeFile(basePath);
			}
		} catch (FileNotFoundException e) {
			throw new BuildException(e);
		} catch (IOException e) {
			throw new BuildException(e);
		} catch (RuntimeException e) {
			throw new BuildException(e);
		} catch (IntrospectionException e) {
			throw new BuildException(e);
		} catch (NotFoundException e) {
			throw new BuildException(e);
		} catch (CannotCompileException e) {
			throw new BuildException(e);
		}

		return false;
	}

	/**
	 * Keeps the existing interfaces and adds CryptoCapable; if the pool cannot find that
	 * interface, NotFoundException ends the build.
	 */
	private void addInterface(CtClass cc) throws NotFoundException {
		Set<CtClass> interfaces = new HashSet<CtClass>();
		for (CtClass oneIf : cc.getInterfaces()) {
			interfaces.add(oneIf);
		}
		CtClass cryptoSign = cp
				.getCtClass("com.sap.businessone.sld.cipher.CryptoCapable");
		interfaces.add(cryptoSign);
		cc.setInterfaces(interfaces.toArray(new CtClass[interfaces.size()]));
	}

	/**
	 * The generated setter takes a String and encrypts it; if encryption throws, nothing is stored
	 * and the exception is rethrown as a RuntimeException.
	 */
	private void insertSetBeforeMethod(CtClass tt, CtMethod mold,
			Class<? extends CipherAdapter> adapterType, AlgorithmEnum algorithm)
					throws CannotCompileException {

		String mname = mold.getName();
		// The rename must come first so the new method can take the original name without clashing
		// with the old one.
		mold.setName("_" + mname + "$impl");
		StringBuffer sb = new StringBuffer();
		sb.append("public void " + mname + "(String arg)");
		sb.append("{\n");
		sb.append(CipherAdapter.class.getName() + " handler = this.getCryptoAdapter(" + adapterType.getName() + ".class ,"
				+ "com.sap.businessone.sld.constants.AlgorithmEnum." + algorithm
				+ " );\n");
		sb.append("try{\n");
		// The renamed original setter receives the ciphertext, so values set through this method
		// are stored encrypted.
		sb.append(mold.getName() + "((String)handler.encrypt(arg));\n");
		sb.append("}catch(Exception e){\n");
		sb.append("throw new RuntimeException(e);\n");
		sb.append("}\n");
		sb.append("}");

		CtMethod mnew = CtNewMethod.make(sb.toString(), tt);
		tt.addMethod(mnew);
	}

	/**
	 * The generated getter decrypts the stored value; if decryption throws, it returns the stored
	 * value unchanged, so a value that cannot be decrypted is returned as stored.
	 */
	private void insertGetBeforeMethod(CtClass tt, CtMethod mold,
			Class<? extends CipherAdapter> adapterType, AlgorithmEnum algorithm)
					throws CannotCompileException {
		String mname = mold.getName();
		mold.setName("_" + mname + "$impl");

		StringBuffer sb = new StringBuffer();
		sb.append("public String " + mname + "()");
		sb.append("{\n");
		sb.append(CipherAdapter.class.getName() + " handler = this.getCryptoAdapter(" + adapterType.getName() + ".class , "
				+ "com.sap.businessone.sld.constants.AlgorithmEnum." + algorithm
				+ ");\n");
		sb.append("try{\n");
		sb.append("  return (String)handler.decrypt(this." + mold.getName()
				+ "());\n");
		sb.append("}catch(Exception e){\n");
		sb.append("return this." + mold.getName() + "();\n");
		sb.append("}\n");
		sb.append("}");

		CtMethod mnew = CtNewMethod.make(sb.toString(), tt);
		tt.addMethod(mnew);
	}

	/**
	 * Both lookups build a PropertyDescriptor, which throws IntrospectionException if the standard
	 * getter or setter for the field is missing.
	 */
	private Method getCryptoReadMethod(Field field, Class<?> clazz)
			throws IntrospectionException {
		PropertyDescriptor pd = new PropertyDescriptor(field.getName(), clazz);
		return pd.getReadMethod();
	}

	private Method getCryptoWriteMethod(Field field, Class<?> clazz)
			throws IntrospectionException {
		PropertyDescriptor pd = new PropertyDescriptor(field.getName(), clazz);
		return pd.getWriteMethod();
	}

	private boolean isCryptoField(Field field) {
		if (field.getAnnotation(CryptoDataAdapter.class) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Only classes carrying javax.persistence.Entity are rewritten.
	 */
	private boolean isEntity(Class<?> entityType) {
		Entity entity = entityType.getAnnotation(Entity.class);
		if (entity == null) {
			return false;
		}

		return true;
	}

}
