/*
 * Produces a builder for the whole data-services model, given an EdmDecorator.
 */
package com.sap.businessone.odata4j.edm;

public interface EdmGenerator {

	public abstract EdmDataServices.Builder generateEdm(EdmDecorator metadataConsumer);

}
