/*
 * Base class for method parsers. Subclasses fill the ordered acceptAnnotations set, and parse
 * passes a method on to the subclass's parseMethod only when accepted finds a matching annotation
 * on it. Inside parseMethod, getAnnotation then reports which accepted annotation type the method
 * carries, so the subclass can map it to an operation.
 */
package com.sap.odataframework.config.parser;

import com.sap.odataframework.config.reader.ODataReadContext;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.Set;

public abstract class AbstractMethodParser implements MethodParser {
	
	/**
	 * Insertion order matters here: getAnnotation returns the first listed type that the method
	 * carries, so earlier entries win when a method has several of them.
	 */
	protected final Set<Class<? extends Annotation>> acceptAnnotations = new LinkedHashSet<>();
	
	protected Class<? extends Annotation> getAnnotation(Method method) {
		for (Class<? extends Annotation> type : acceptAnnotations) {
			Annotation anno = method.getAnnotation(type);
			if (anno != null) {
				return type;
			}
		}
		return null;
	}
	
	/**
	 * check whether the method carries an accepted annotation.
	 * @param method the method to check
	 * @return true if one of its annotations is accepted
	 */
	private boolean accepted(Method method) {
		
		for (Annotation anno : method.getAnnotations()) {
			for (Class<? extends Annotation> type : acceptAnnotations) {
				if ((anno.getClass().equals(type)) ||
					(anno.getClass().isAnnotationPresent(type)) ||
					(type.isAssignableFrom(anno.getClass()))) {
					return true;
				}
			}
		}
		return false;
	}
	
	abstract void parseMethod(ODataReadContext context, Class<?> clazz, Method method);

	@Override
	public void parse(ODataReadContext context, Class<?> clazz, Method method) {
		if (accepted(method)) {
			parseMethod(context, clazz, method);
		}
	}

}
