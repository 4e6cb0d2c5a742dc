/*
 * Lists the four CRUD operations, each paired with an annotation and a default method name; parse
 * maps an annotation class to its operation.
 */
package com.sap.odataframework.config;

import com.sap.odataframework.annotation.Delete;
import com.sap.odataframework.annotation.Find;
import com.sap.odataframework.annotation.Merge;
import com.sap.odataframework.annotation.Persist;

import java.lang.annotation.Annotation;

/**
 * CRUD operation type
 *
 */
public enum OperationType {
	Find(Find.class, "find"), Merge(Merge.class, "merge"),
	Persist(Persist.class, "persist"), Delete(Delete.class, "delete");
	private String defMethodName;
	private Class<? extends Annotation> annoType;
	private OperationType(Class<? extends Annotation> annoType, String defMethodName){
		this.defMethodName = defMethodName;
		this.annoType = annoType;
	}
	/**
	 * Compares annotation classes by identity and throws IllegalArgumentException for any
	 * annotation other than the four bound here.
	 */
	public static OperationType parse(Class<? extends Annotation> anno){
		for(OperationType type: OperationType.values()){
			if(type.getAnnoType() == anno)
				return type;
		}
		StringBuffer sb = new StringBuffer();
		for (ODataAOPType aopType : ODataAOPType.values()) {
			sb.append("(");
			sb.append(aopType.toString());
			sb.append(")");
		}
		
		throw new IllegalArgumentException("Just only support Annotation " + sb + "!");
	}
	public String getDefMethodName() {
		return defMethodName;
	}
	public Class<? extends Annotation> getAnnoType(){
		return this.annoType;
	}
	/**
	 * Returns the lowercase method name instead of the constant name, so Find prints as find;
	 * ConfigUtils builds its set of CRUD method names from these strings.
	 */
	public String toString(){
		return this.defMethodName;
	}
}
