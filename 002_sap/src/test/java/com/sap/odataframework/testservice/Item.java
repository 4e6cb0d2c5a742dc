/*
 * JPA entity for the table Items, described to OData as well. It owns the link to its category,
 * and Category.items is the inverse view of that link.
 */
package com.sap.odataframework.testservice;

import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Entity of the test service, published as the entity set "Items".
 */
@Entity
@Table(name = "Items")
@DataService(entitySetName = "Items", entityName = "Item")
public class Item {

	@Id
	@DataServiceColumn(name = "ID")
	private Integer id;

	/**
	 * The database column is created with room for at most 20 characters.
	 */
	@Column(length = 20)
	@DataServiceColumn(name = "Name")
	private String name;

	@DataServiceColumn(name = "Price")
	private Integer price;

	/**
	 * Owning side of the relation; the category may be null, as for several of the items the web
	 * tests store.
	 */
	@ManyToOne
	@DataServiceColumn(name = "Category")
	private Category category;

	/**
	 * No-argument constructor, which JPA needs to create instances.
	 */
	public Item() {
	}

	/**
	 * Sets every field, including the owning category link, in one step.
	 */
	public Item(Integer id, String name, Integer price, Category category) {
		this.id = id;
		this.name = name;
		this.price = price;
		this.category = category;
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

	public Integer getPrice() {
		return price;
	}

	public void setPrice(Integer price) {
		this.price = price;
	}

	public Category getCategory() {
		return category;
	}

	public void setCategory(Category category) {
		this.category = category;
	}
}
