/*
 * Hands out increasing integer ids per entity from counters kept in memory, with every method
 * synchronized on the generator. Class-keyed counters start from the table's current maximum id,
 * read through JPA on first use. Name-keyed counters start at zero and never consult the database.
 */
package com.sap.businessone.odata4j.producer.jpa;

import java.util.HashMap;
import java.util.Map;

//default Id generator
//it will increment Id with 1 each time the method is called
//it does not handle inserts outside the current session

public class InMemoryIdGenerator extends IdGenerator {

	/**
	 * Counters for the String overloads and getCurrentMaxId; getCurrentMaxId creates a zero entry
	 * but never advances it.
	 */
	private Map<String, Integer> keyValues = new HashMap<String, Integer>();
	private Map<Class<?>, Integer> ids = new HashMap<Class<?>, Integer>();

	public synchronized Integer[] getNextIds(Class<?> entity, Integer numb) {
		if (numb == null) {
			numb = 1;
		}
		Integer[] ids = new Integer[numb.intValue()];
		for (int j = 0; j < numb; j++) {
			ids[j] = getNextId(entity);
		}

		return ids;
	}

	public synchronized Integer[] getNextIds(String entity, Integer numb) {
		if (numb == null) {
			numb = 1;
		}
		Integer[] ids = new Integer[numb.intValue()];
		for (int j = 0; j < numb; j++) {
			ids[j] = getNextId(entity);
		}

		return ids;
	}

	public synchronized Integer getNextId(Class<?> entity) {
		if (!ids.containsKey(entity)) {
			Integer id = getMaxIdFromTable(entity);
			if (id == null) {
				ids.put(entity, 0);
			} else {
				ids.put(entity, id);
			}
		}

		Integer id = ids.get(entity);
		// Example: a table maximum of 41 seeds the map with 41, so the first call returns 42 and
		// the next returns 43.
		ids.put(entity, ++id);
		return ids.get(entity);
	}

	public synchronized Integer getNextId(String entity) {

		if (!keyValues.containsKey(entity)) {
			keyValues.put(entity, 0);
		}

		Integer id = keyValues.get(entity);
		keyValues.put(entity, ++id);
		return keyValues.get(entity);
	}

	public synchronized Integer getCurrentMaxId(String entity) {

		if (!keyValues.containsKey(entity)) {
			keyValues.put(entity, 0);
		}

		return keyValues.get(entity);
	}

}
