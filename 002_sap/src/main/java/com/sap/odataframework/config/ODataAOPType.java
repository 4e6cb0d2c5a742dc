/*
 * Names the interception points, each bound to an annotation class, and parse maps an annotation
 * class back to its point.
 */
package com.sap.odataframework.config;

import com.sap.businessone.odata4j.annotation.AfterHandle;
import com.sap.businessone.odata4j.annotation.BeforeHandle;
import com.sap.businessone.odata4j.annotation.QueryInterceptor;

import java.lang.annotation.Annotation;

public enum ODataAOPType {
	BeforeHandle(BeforeHandle.class), AfterHandle(AfterHandle.class),
	/**
	 * Both reuse BeforeHandle.class, and parse returns the first match in declaration order, so
	 * that annotation parses to BeforeHandle and not to these two.
	 */
	AfterParse(BeforeHandle.class), AfterThrowing(BeforeHandle.class),
	QueryInterceptor(QueryInterceptor.class);

	private Class<? extends Annotation> annoType;

	private ODataAOPType(Class<? extends Annotation> annoType) {
		this.annoType = annoType;
	}

	public static ODataAOPType parse(Class<? extends Annotation> type) {
		for (ODataAOPType aopType : ODataAOPType.values()) {
			if (aopType.getAnnoType() == type)
				return aopType;
		}
		// With no match, lists every constant in parentheses, as
		// (BeforeHandle)(AfterHandle)(AfterParse)..., for the exception message.
		StringBuffer sb = new StringBuffer();
		for (ODataAOPType aopType : ODataAOPType.values()) {
			sb.append("(");
			sb.append(aopType.toString());
			sb.append(")");
		}
		throw new IllegalArgumentException("Just only support Annotation " + sb
				+ "!");
	}

	public Class<? extends Annotation> getAnnoType() {
		return annoType;
	}

}
