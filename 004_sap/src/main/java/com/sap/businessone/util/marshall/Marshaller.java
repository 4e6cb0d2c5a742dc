/*
 * Two-way conversion contract between a value type and its serialized form.
 */
package com.sap.businessone.util.marshall;

public interface Marshaller<T1, T2> {

    public T2 marshall(T1 t) throws Exception;

    public T1 unmarshall(T2 t) throws Exception;

}
