/*
 * Loads permission settings from a locale-specific resource bundle at "META-INF/sld" when
 * constructed. It uses the locale of the request bound to WebContext, or the JVM default when no
 * request is bound. Four list properties fill the function set, the whitelist set, the CSRF flag
 * and the entity-to-operation map, in that order. The getters return the live fields without
 * copying. Any load failure is wrapped in a RuntimeException, so an instance is never handed out
 * half loaded.
 */
package com.sap.businessone.sld.permission;

import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.odataframework.resource.properties.PropertiesFileHandler;
import com.sap.odataframework.resource.properties.support.ResourceBundlePropertiesFileHandler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class PermissionProvider {
	protected Set<String> interceptFunctions = new HashSet<String>();
	/**
	 * Maps an entity set name to the operation group written in parentheses after it in the
	 * configuration.
	 */
	protected Map<String, String> interceptEntitys = new HashMap<String, String>();
	protected Set<String> whitelistResources = new HashSet<String>();
	private PropertiesFileHandler localConfigHandler;
	/**
	 * Stays true unless the enabled property holds a value reading true or false.
	 */
	private boolean CSRFEnabled = true;
	private boolean isinit = false;

	public PermissionProvider() {
		if (!isinit) {
			Locale locale = Locale.getDefault();
			HttpServletRequest request = WebContext.getHttpServletRequest();
			if (request != null)
				locale = request.getLocale();

			try {
				this.localConfigHandler = new ResourceBundlePropertiesFileHandler(
						"META-INF/sld", locale);

				loadWhiteList();
				loadCSRFEnable();
				loadFunctions();
				loadEntitys();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			isinit = true;
		}
	}

	private void loadFunctions() {
		String[] functions = this.localConfigHandler.getStringList(
				"permission.intercept.functions", new Object[0]);

		for (String fun : functions) {
			this.interceptFunctions.add(fun);
		}
	}

	private void loadWhiteList() {
		String[] list = this.localConfigHandler.getStringList(
				"permission.intercept.whilelist", new Object[0]);
		for (String name : list)
			this.whitelistResources.add(name);
	}

	private void loadCSRFEnable() {
		String[] list = this.localConfigHandler.getStringList(
				"permission.intercept.enabled", new Object[0]);
		// With several values, the last one that reads true or false wins and any other text is
		// ignored; for example "false, true" ends as true.
		for (String name : list) {
			name = name.trim();
			if (name.equalsIgnoreCase("true")) {
				this.CSRFEnabled = true;
			} else if (name.equalsIgnoreCase("false")) {
				this.CSRFEnabled = false;
			}
		}
	}

	private void loadEntitys() {
		String[] entitys = this.localConfigHandler.getStringList(
				"permission.intercept.entitys", new Object[0]);

		for (String entity : entitys) {
			// For "Orders(POST|PATCH)" the key is "Orders" and the value "POST|PATCH". An entry
			// with no parentheses keeps the whole string as its key and maps it to null. A
			// repeated key keeps the later entry.
			String key = StringUtils.substringBeforeLast(entity, "(");
			String value = StringUtils.substringBetween(entity, "(", ")");
			this.interceptEntitys.put(key, value);
		}
	}

	public Set<String> getSecurityFunctions() {
		return this.interceptFunctions;
	}

	public Map<String, String> getSecurityEntities() {
		return this.interceptEntitys;
	}

	public Set<String> getWhitelistResources() {
		return this.whitelistResources;
	}

	public boolean isCSRFEnabled() {
		return this.CSRFEnabled;
	}
}
