/*
 * Closes the landscape designers tied to an HTTP session when that session ends; session creation
 * is ignored.
 */
package com.sap.businessone.sld.function;

import com.sap.businessone.odata4j.enhance.WebContext;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class SldServiceHttpSessionListener implements HttpSessionListener {

	@Override
	public void sessionCreated(HttpSessionEvent se) {

	}

	@Override
	public void sessionDestroyed(HttpSessionEvent event) {

		HttpSession session = event.getSession();
		LandscapeDesignerService ldService = WebContext.getBeanFactory()
				.getBean(LandscapeDesignerService.class);
		// Designers are closed by session ID, so only those opened under the ending session are
		// affected.
		ldService.closeDesigners(session.getId());
	}

}
