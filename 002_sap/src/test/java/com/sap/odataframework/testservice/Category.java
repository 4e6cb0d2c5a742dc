/*
 * JPA entity for the table Categories, described to OData as well. Its item list is the inverse
 * side of Item.category, so the link between the two is stored through each item.
 */
package com.sap.odataframework.testservice;

import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * Entity of the test service, published as the entity set "Categories"; its items are reached
 * through the navigation property "Items".
 */
@Entity
@Table(name = "Categories")
@DataService(entitySetName = "Categories", entityName = "Category")
public class Category {

	@Id
	@DataServiceColumn(name = "ID")
	private Integer id;

	@DataServiceColumn(name = "Name")
	private String name;

	/**
	 * mappedBy makes Item.category the owning side: changing this list alone does not change which
	 * category an item is stored with.
	 */
	@OneToMany(mappedBy = "category")
	@DataServiceColumn(name = "Items")
	private List<Item> items;

	/**
	 * No-argument constructor, which JPA needs to create instances.
	 */
	public Category() {
	}

	/**
	 * The items list stays null until it is set or loaded.
	 */
	public Category(Integer id, String name) {
		this.id = id;
		this.name = name;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<Item> getItems() {
		return items;
	}

	public void setItems(List<Item> items) {
		this.items = items;
	}
}
