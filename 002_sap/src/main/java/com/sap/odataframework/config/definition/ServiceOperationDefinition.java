/*
 * Method definition that also records an HTTP method string. Its Builder extends the instance
 * method builder, writes into the same object and returns this class from build.
 */
package com.sap.odataframework.config.definition;

public class ServiceOperationDefinition extends DefaultInstanceMethodDefinition {

	/**
	 * Stored as given, with no check against a set of HTTP verbs.
	 */
	private String httpMethod;

	public String getHttpMethod() {
		return httpMethod;
	}

	public static Builder newBuilder(ServiceOperationDefinition definition) {
		return new Builder(definition);
	}

	public static Builder newBuilder() {
		return new Builder(new ServiceOperationDefinition());
	}


	public static class Builder extends DefaultInstanceMethodDefinition.Builder {

		private ServiceOperationDefinition definition;

		public Builder(ServiceOperationDefinition definition) {
			super(definition);
			this.definition = definition;
		}

		public Builder setHttpMethod(String httpMethod) {
			definition.httpMethod = httpMethod;
			return this;
		}

		public ServiceOperationDefinition build() {
			return definition;
		}
	}


}
