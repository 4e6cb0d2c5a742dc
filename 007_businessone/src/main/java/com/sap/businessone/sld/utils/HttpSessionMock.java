package com.sap.businessone.sld.utils;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/**
 * In-memory HttpSession in which setAttribute stores into a HashMap and getAttribute reads it
 * back, while every other method does nothing or returns null, zero or false.
 */
class HttpSessionMock implements HttpSession {
	/**
	 * Maps attribute names to values and is visible within the package; as a HashMap it accepts
	 * null keys and values.
	 */
	Map<String, Object> key2value = new HashMap<String, Object>();

	@Override
	public Object getAttribute(String arg0) {
		return key2value.get(arg0);
	}

    @Override
	public Enumeration getAttributeNames() {
		return null;
	}

    @Override
	public long getCreationTime() {
		return 0;
	}

    @Override
	public String getId() {
		return null;
	}

    @Override
	public long getLastAccessedTime() {
		return 0;
	}

    @Override
	public int getMaxInactiveInterval() {
		return 0;
	}

    @Override
	public ServletContext getServletContext() {
		return null;
	}

    @Override
	public HttpSessionContext getSessionContext() {
		return null;
	}

    /**
     * getValue and putValue do not touch the map, so values stored one way are not seen the other
     * way.
     */
    @Override
	public Object getValue(String arg0) {
		return null;
	}

    @Override
	public String[] getValueNames() {
		return null;
	}

    @Override
	public void invalidate() {
	}

    @Override
	public boolean isNew() {
		return false;
	}

    @Override
	public void putValue(String arg0, Object arg1) {
	}

    /**
     * Nothing is removed, so a value stays readable through getAttribute after removeAttribute.
     */
    @Override
	public void removeAttribute(String arg0) {
	}

    @Override
	public void removeValue(String arg0) {
	}

    @Override
	public void setAttribute(String arg0, Object arg1) {
		key2value.put(arg0, arg1);
	}

    @Override
	public void setMaxInactiveInterval(int arg0) {
	}
}
