/*
 * Gives a String-keyed LinkedMultiValueMap a name of its own and adds no behaviour, so every
 * method is Spring's.
 */
package com.sap.businessone.odata4j.producer.resources;

import org.springframework.util.LinkedMultiValueMap;

/**
 * Values of type V under String names (e.g. HTTP headers), several per name, in insertion order.
 */
public class HeaderMap<V> extends LinkedMultiValueMap<String, V> {

	private static final long serialVersionUID = 6236408637296375151L;
}
