/*
 * Reads a JSON array that holds a null element as a Set through GsonUtil, and checks that the null
 * is kept as JsonNull.INSTANCE and the elements stay in array order.
 */
package com.sap.businessone.odata4j.utils.gson.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import com.sap.businessone.odata4j.utils.GsonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * JSON arrays read as sets through GsonUtil, which registers this adapter for Set.
 */
class SetTypeAdapterTest {

	@Test
	void nullElementOfAnArrayIsKept() {
		Set<?> set = GsonUtil.fromJson("[\"a\",null,\"b\"]", new TypeToken<Set<?>>() {
		}.getType());

		// The elements come back as Gson tree values, not Strings. Copying the set into a list
		// makes the check order-sensitive too, so the set must keep the array's order.
		assertEquals(Arrays.asList(new JsonPrimitive("a"), JsonNull.INSTANCE, new JsonPrimitive("b")),
				new ArrayList<Object>(set));
	}
}
