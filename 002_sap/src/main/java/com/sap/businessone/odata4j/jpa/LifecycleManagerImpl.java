package com.sap.businessone.odata4j.jpa;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Stores listeners in registration order in an ArrayList that accepts duplicates and nulls. It
 * hands them out only through a read-only view.
 */
public class LifecycleManagerImpl implements LifecycleManager{
	private List<LifecycleListener> listeners;
	
	public LifecycleManagerImpl(){
		listeners=new ArrayList<LifecycleListener>();
	}
	public void addLifecycleListener(LifecycleListener listener){
		listeners.add(listener);
	}
	/**
	 * The returned view wraps the live list, so later registrations show up in it.
	 */
	public Collection<LifecycleListener> getLifecycleListeners(){
		return Collections.unmodifiableCollection(listeners);
	}
}
