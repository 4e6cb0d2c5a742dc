/*
 * Generic tree node in which T is the concrete subclass, so navigation methods return that
 * subclass through unchecked casts. Each node holds an optional parent, an ordered child list and
 * string properties stored as suppliers that are evaluated when read. add attaches children after
 * rejecting null, the node itself and any node already in the tree. remove detaches a node and
 * prunes parents left empty. find and toList walk the tree depth-first in pre-order.
 */
package com.sap.businessone.installer.configuration.components.component;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class Node<T extends Node<T>> {

	private Optional<Node<T>> parent;
	private final List<Node<T>> children;
	/**
	 * Because values are suppliers, getProperty and hasProperty call get() on every read and so
	 * see the current value.
	 */
	private final Map<String, Supplier<String>> properties;
	
	public Node() {
		this.parent = Optional.empty();
		this.children = new ArrayList<>();
		this.properties = new HashMap<>();
	}
	
	public final boolean hasProperty(String key) {
		return this.properties.containsKey(key);
	}
	
	/**
	 * Returns false when the key is absent; otherwise the supplier is invoked and its result
	 * compared with equals.
	 */
	public final boolean hasProperty(String key, String value) {
		return this.properties.containsKey(key) 
			&& this.properties.get(key).get().equals(value);
	}
	
	public final boolean hasProperty(String key, boolean value) {
		return this.hasProperty(key, String.valueOf(value));
	}
	
	/**
	 * An absent key yields def, and the one-argument getProperty uses the empty string as def.
	 */
	public final String getProperty(String key, String def) {
		return this.properties.getOrDefault(key, () -> def).get();
	}
	
	public final String getProperty(String key) {
		return this.getProperty(key, "");
	}
	
	public final void setProperty(String key, Supplier<String> valueSupplier) {
		this.properties.put(key, valueSupplier);
	}
	
	public final void setProperty(String key, String value) {
		this.setProperty(key, () -> value);
	}
	
	public final void setProperty(String key, Enum<?> value) {
		this.setProperty(key, () -> value.toString());
	}
	
	public final void setProperty(String key, boolean value) {
		this.setProperty(key, String.valueOf(value));
	}
	
	public final void removeProperty(String key) {
		this.properties.remove(key);
	}
	
	@SuppressWarnings("unchecked") 
	public final T parent() {
		return (T) this.parent.orElse(null);
	}
	
	public final boolean hasParent() {
		return this.parent.isPresent();
	}
	
	@SuppressWarnings("unchecked") 
	public final T root() {
		return this.parent.isPresent() ? this.parent.get().root() : (T) this;
	}
	
	@SuppressWarnings("unchecked") 
	public final List<T> children() {
		return this.children.stream().map(x -> (T) x).collect(Collectors.toList());
	}
	
	public final boolean hasChildren() {
		return !this.children.isEmpty();
	}
	
	public final boolean hasNoChildren() {
		return this.children.isEmpty();
	}
	
	@SuppressWarnings("unchecked") 
	public final T add(T child) {
		if(child == null) {
			throw new IllegalArgumentException("Child node cannot be null!");
		}
		if(child.equals(this)) {
			throw new IllegalArgumentException("Node cannot be child of itself!");
		}
		// Searches the whole tree from the root using equals, so a node already anywhere in it,
		// including an ancestor, is rejected.
		if(this.root().find(entry -> entry.equals(child)).isPresent()) {
			throw new IllegalArgumentException("Node already exists!");
		}
		Node<T> childNode = child;
		childNode.parent = Optional.of(this);
		this.children.add(childNode);
		return (T) this;
	}
	
	@SuppressWarnings("unchecked") 
	public final T add(Collection<T> entries) {
		entries.forEach(entry -> this.add(entry));
		return (T) this;
	}
		
	@SafeVarargs public final T add(T ... entries) {
		return this.add(Arrays.asList(entries));
	}
	
	/**
	 * Removal cascades upward. For root->a->b, b.remove() leaves a empty, so a is removed from
	 * root as well. The root has no parent, so it is never removed.
	 */
	public final void remove() {
		this.parent.ifPresent(p -> {
			p.children.remove(this);
			if(p.children.isEmpty()) {
				p.remove();
			}
		});
	}
	
	@SuppressWarnings("unchecked") 
	public final Optional<T> find(Predicate<T> predicate) {
		if(predicate.test((T) this)) {
			return Optional.of((T) this);
		}
		for(Node<T> child : this.children) {
			Optional<T> result = child.find(predicate);
			if(result.isPresent()) {
				return result;
			}
		}
		return Optional.empty();
	}
	
	public final List<T> toList() {
		return this.toList(new ArrayList<>());
	}
	
	@SuppressWarnings("unchecked") 
	private List<T> toList(List<T> result) {
		result.add((T) this);
		for(Node<T> child : this.children) {
			child.toList(result);
		}
		return result;
	}
}
