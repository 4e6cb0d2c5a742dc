/*
 * Abstract base for servlet filters that decides, per request, whether filtering should run at
 * all. Subclasses call needPerformFilter, which skips a request when its URI ends in a known
 * static-resource extension or exactly equals a configured excluded URL. Both lists are static
 * sets, so every instance and subclass in the class loader shares them. init fills them from the
 * filter's init parameters, so entries configured there only take effect after init has run.
 */
package com.sap.b1.sld.common.web.filter;

import com.sap.b1.sld.common.utils.Assert;

import java.util.HashSet;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseFilter implements Filter {
	private static final Logger logger = LoggerFactory.getLogger(BaseFilter.class);

	/**
	 * Holds full request URIs, each prefixed with the context path at init, and is matched only by
	 * exact equality.
	 */
	private static final Set<String> excludedURLPattern = new HashSet<String>();

	/**
	 * Built-in entries keep their leading dot, while configured entries are stored without it.
	 * needPerformFilter checks both forms of the suffix, so either style matches.
	 */
	private static final Set<String> staticResources = new HashSet<String>();

	static {
		staticResources.add(".js");
		staticResources.add(".css");
		staticResources.add(".png");
		staticResources.add(".bpm");
		staticResources.add(".gif");
		staticResources.add(".jpg");
	}

	/**
	 * Check if the request has to be checked.
	 * 
	 * @param httpReq
	 * @return true if it is neither a static resource nor an excluded URL
	 */
	protected boolean needPerformFilter(final HttpServletRequest httpReq) {
		if (httpReq == null) {
			logger.error("HttpServletRequest is NULL!");
			return false;
		}
		// Only the request URI decides whether filtering is skipped; the content type is not
		// consulted.
		String requestedURI = httpReq.getRequestURI();
		if (isStaticResource(requestedURI)) {
			return false;
		}

		if (isExcludedURL(requestedURI)) {
			return false;
		}

		return true;
	}

	/**
	 * Content type is checked first, then the URI tail via endsWith. With the built-ins,
	 * "/app/main.js" matches ".js". A configured entry without a dot, such as "svg", matches any
	 * URI ending in those letters.
	 */
	public static final boolean isStaticResource(HttpServletRequest httpReq) {
		String temp = httpReq.getContentType();
		if (temp != null) {
			if (temp.startsWith("image/")) {
				return true;
			}

			if (temp.startsWith("application/x-javascript")) {
				return true;
			}

			if (temp.startsWith("application/x-jpg")) {
				return true;
			}
		}
		String reqURI = httpReq.getRequestURI();
		for (String str : staticResources) {
			if (reqURI.endsWith(str)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		// Static resources are loaded before excluded URLs. Both add to the shared static sets, so
		// each further init call only adds entries.
		initStaticResourceList(filterConfig);
		initExcludedURL(filterConfig);

	}

	@Override
	public void destroy() {
	}

	private void initStaticResourceList(FilterConfig filterConfig) {
		String ignoreResources = filterConfig.getInitParameter("ignoreResourcesPattern");
		if (logger.isDebugEnabled()) {
			logger.debug("Pre-defined ignore static resource is: " + ignoreResources);
		}
		if (ignoreResources != null) {
			String[] resArray = ignoreResources.split(";");
			if (resArray != null) {
				for (String res : resArray) {
					// The part after the last dot is kept, so "*.svg" and "svg" both store "svg".
					// The whole unsplit parameter value is also added after the loop.
					int index = res.lastIndexOf(".");
					if (index == -1) {
						staticResources.add(res);
					} else {
						staticResources.add(res.substring(index + 1));
					}

				}
			}
			staticResources.add(ignoreResources);
		}
	}

	private void initExcludedURL(FilterConfig filterConfig) {
		String ignorePatterns = filterConfig.getInitParameter("ignoreURLPattern");
		if (ignorePatterns == null) {
			logger.info("No ignored URL configred;This filter will filter all URLs");
			return;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Pre-defined ignore URL pattern is: " + ignorePatterns);
		}

		// The context path is prepended because getRequestURI includes it: context "/app" plus
		// pattern "/login" stores "/app/login".
		String ServletContextPath = filterConfig.getServletContext().getContextPath();
		String[] patternArray = ignorePatterns.split(";");
		if (patternArray == null) {
			// No multiple URL was configured
			addIgnoredURL(ServletContextPath + ignorePatterns);
			return;
		}

		// Empty pieces are kept by split, so "a;;b" also adds the bare context path as an excluded
		// URL.
		for (int i = 0; i < patternArray.length; i++) {
			if (patternArray[i] != null) {
				addIgnoredURL(ServletContextPath + patternArray[i]);
			}
		}

	}

	private void addIgnoredURL(String urlpattern) {
		Assert.notNull(urlpattern, "URL pattern should NOT be NULL");

		excludedURLPattern.add(urlpattern);
	}

	private boolean isExcludedURL(String requestedURI) {
		// There is no wildcard or prefix matching. Since getRequestURI carries no query string,
		// "/app/login?x=1" still matches "/app/login".
		if (excludedURLPattern.contains(requestedURI)) {
			return true;
		}

		return false;
	}

	/**
	 * Compares the text after the last dot, with and without the dot, to the set; a URI with no
	 * dot is never static.
	 */
	private boolean isStaticResource(String requestedURI) {
		// For "/app/img/logo.png", the suffix "png" and the dotted ".png" match the built-in
		// ".png". For "/app/v1.2/list", the suffix "2/list" matches nothing.
		int index = requestedURI.lastIndexOf(".");
		if (index == -1) {
			return false;
		}

		String suffix = requestedURI.substring(index + 1);
		if (staticResources.contains(suffix) || staticResources.contains(requestedURI.substring(index))) {
			return true;
		}

		return false;
	}

}
