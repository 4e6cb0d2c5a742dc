/*
 * Builds a BackupServiceConnector for the current user: the user from UserInfoHelper is pushed
 * into the user store, and the token it returns is handed to the connector.
 */
package com.sap.businessone.sld.utils;

import com.sap.businessone.base.BaseUser;
import com.sap.businessone.sld.saml2.idp.servlets.UserStoreServletContext;

import org.springframework.stereotype.Service;

@Service
public class BackupServiceConnectorFactory {
    public BackupServiceConnector newConnector(String urlPrefix) {
        BaseUser user = (BaseUser) UserInfoHelper.getUserInfo();
        return new BackupServiceConnector(urlPrefix, 
                UserStoreServletContext.getUserStore().pushUser(user));
    }
}
