/*
 * Checks that JpqlComposer puts parentheses around an OR condition and ANDs the alias's access
 * subquery onto it as t.id IN (...). The filter must then apply to both alternatives.
 */
package com.sap.businessone.sld.ac.jpa.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sap.businessone.odata4j.config.ClassInfo;
import com.sap.businessone.odata4j.config.EntityTypeInfo;
import com.sap.businessone.sld.ac.jpa.QueryFact;
import com.sap.businessone.sld.ac.meta.srv.IEntityResolver;
import com.sap.businessone.sld.model.Tenant;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class JpqlComposerTest {

	@Test
	void addsTheAccessFilterToEveryConditionOfAWhereWithOr() {
		String jpql = "SELECT t FROM Tenant t WHERE t.status = 'Online' OR t.status = 'Offline'";
		QueryFact fact = new JpqlParser().parse(jpql);
		// Attaches the subquery of allowed resource ids to alias t; the composer turns it into
		// t.id IN (...).
		fact.findEntityByAlias("t").setEnhancements(Arrays.asList("SELECT a.resourceId FROM DataAccessAuth a"));
		EntityTypeInfo tenant = new EntityTypeInfo("Tenant", "Tenants", new ClassInfo("Tenant", Tenant.class), null,
				Collections.emptyList(), true, true, true, false, true, false);
		JpqlComposer composer = new JpqlComposer();
		// The resolver proxy returns the same Tenant type info for any call.
		composer.setResolver((IEntityResolver) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IEntityResolver.class }, (proxy, method, args) -> tenant));

		// Without the parentheses the result would read as a OR (b AND filter), which would leave
		// 'Online' tenants unfiltered.
		assertEquals("SELECT t FROM Tenant t WHERE ( t.status = 'Online' OR t.status = 'Offline')"
				+ " AND ((t.id IN (SELECT a.resourceId FROM DataAccessAuth a)))", composer.compose(jpql, fact));
	}
}
