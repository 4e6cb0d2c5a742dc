package com.sap.businessone.sld.cipher.annotation;

import com.sap.businessone.sld.cipher.handler.CipherAdapter;
import com.sap.businessone.sld.constants.AlgorithmEnum;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @ClassName: CryptoDataAdapter
 *
 * @Description: Marks a field or method whose value is encrypted by a cipher
 *               adapter
 * 
 */
@Target({ ElementType.METHOD, ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface CryptoDataAdapter {
	/**
	 * @Description adapter
	 */
	Class<? extends CipherAdapter> adapter();

	/**
	 * @Description type
	 */
	Class type() default DEFAULT.class;

	/**
	 * @Description algorithm
	 */
	AlgorithmEnum algorithm() default AlgorithmEnum.ALG_3DES_DEFAULT;

	/**
	 * 
	 * @Description Default Marker class
	 */
	final static class DEFAULT {
	}

}
