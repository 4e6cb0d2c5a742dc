/*
 * Creates one shared UserStore when the web application starts and hands it out through a static
 * getter. The getter throws IllegalStateException if it is called before contextInitialized has
 * run.
 */
package com.sap.businessone.sld.saml2.idp.servlets;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class UserStoreServletContext implements ServletContextListener {

    private static UserStore userStore;

    public void contextInitialized(ServletContextEvent servletContextEvent) {
        userStore = new UserStore();
    }

    public void contextDestroyed(ServletContextEvent servletContextEvent) {
    }

    public static UserStore getUserStore() {
        if (userStore == null) {
            throw new IllegalStateException("UserStore is not initialized");
        }
        return userStore;
    }
}
