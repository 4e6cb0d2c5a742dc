package com.sap.businessone.sld.cipher.annotation;

import com.sap.b1.sld.cipher.adapter.CipherAdapter;
import com.sap.businessone.sld.constants.AlgorithmEnum;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Meta data for Annotation focused on encryption or decryption.
 * 
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.FIELD })
public @interface CryptoDataAdapter {

	/**
	 * Get related algorithm by enum type for target entity attribute(here
	 * is field or method type)
	 * 
	 * @return known algorithm types
	 */
	AlgorithmEnum algorithm() default AlgorithmEnum.ALG_3DES_DEFAULT;

	/**
	 * Get related type class for target data
	 * 
	 * @return target data type
	 */
	Class type() default DEFAULT.class;

	/**
	 * Default marker class used when no specific type is given.
	 * 
	 */
	final class DEFAULT {
	}
	
	/**
	 * Get related adapter to do encryption adapting
	 * 
	 * @return a class type which implements {@link CipherAdapter}
	 */
	Class<? extends CipherAdapter> adapter();
}
