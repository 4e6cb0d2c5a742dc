/*
 * Keeps IndirectList's behaviour and changes only spliterator(), which Collection's default
 * stream() uses. Streams therefore walk the delegate list where the elements really are.
 */
package com.sap.businessone.sld.jpa;

import java.util.Collection;
import java.util.Spliterator;
import java.util.Spliterators;

import org.eclipse.persistence.indirection.IndirectList;

/**
 * EclipseLink 2.5's lazy list keeps its elements in a delegate; Vector's own spliterator sees none of
 * them, so stream() of a lazy relation is empty. This list streams its delegate.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class StreamableIndirectList extends IndirectList {

	private static final long serialVersionUID = 1L;

	public StreamableIndirectList() {
		super();
	}

	public StreamableIndirectList(int initialCapacity) {
		super(initialCapacity);
	}

	public StreamableIndirectList(Collection collection) {
		super(collection);
	}

	@Override
	public Spliterator spliterator() {
		// Spliterators.spliterator over a collection also reports SIZED with the delegate's size,
		// and ORDERED keeps list order in streams.
		return Spliterators.spliterator(getDelegate(), Spliterator.ORDERED);
	}
}
