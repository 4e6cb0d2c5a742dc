/*
 * Spring service whose methods are published as OData function imports under the names and
 * parameter names given in @WebMethod.
 */
package com.sap.odataframework.testservice;

import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.ODataServiceException;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Function imports of the test service.
 */
@Service
public class ItemService {

	@WebMethod(name = "Greeting", parameters = { "Name" })
	public String greeting(String name) {
		// An empty name is refused with error code 601 and the argument "Name"; the web test
		// expects this to reach the client as status 400.
		if (name.isEmpty()) {
			throw new ODataServiceException(601, new Object[] { "Name" });
		}
		return "Hello " + name;
	}

	@WebMethod(name = "ItemsCheaperThan", parameters = { "Price" })
	public List<Item> itemsCheaperThan(Integer price) {
		// Runs on the current JPASession entity manager with a strict less-than, ordered by id.
		// For example, price 10 returns Pen (3) and then Ink (5) from the seeded items.
		return JPASession.currentEntityManager()
				.createQuery("select i from Item i where i.price < :price order by i.id", Item.class)
				.setParameter("price", price).getResultList();
	}
}
