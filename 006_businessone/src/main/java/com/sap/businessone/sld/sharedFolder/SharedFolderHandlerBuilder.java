/*
 * Picks the shared-folder handler for a destination by host OS, which is read once into isWin when
 * the class loads. Windows hosts get a Windows handler with no credential check. Other hosts need
 * a user name and password to mount. When either is missing on the destination, both are read from
 * the security configuration, decrypted and written onto the destination before a Linux handler is
 * built.
 */
package com.sap.businessone.sld.sharedFolder;

import com.sap.b1.sld.cipher.CipherException;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.cipher.cipher.CipherHandler;
import com.sap.businessone.sld.dao.impl.SecurityConfigDAOImpl;
import com.sap.businessone.sld.model.SecurityConfig;
import com.sap.businessone.sld.system.SystemGlobalSetting;

public class SharedFolderHandlerBuilder {
	
	private static boolean isWin = true;
	static {
		isWin = SystemGlobalSetting.isWindowsOS();
	}
	
	public static SharedFolderHandler createSharedFolderHandler(SharedFolderDestination sf){
		if(sf==null || sf.getURI()==null){
			throw new IllegalArgumentException("Destination of shared folder should be set at first");
		}
		if(isWin){
			return new SharedFolderHandlerWinImpl(sf);
		}else{
			if(sf.getLoginUserName()==null||sf.getLoginUserPassword()==null){
				// fetch credential from securityconfig
				CipherHandler dbCipher = new CipherHandler();
				SecurityConfigDAOImpl configDAO = WebContext.getBeanFactory().getBean(SecurityConfigDAOImpl.class);
				SecurityConfig pwdItem = configDAO.get(SecurityConfigDAOImpl.ConfigOption.GSS_SPN_PASSWORD);
				SecurityConfig nameItem = configDAO.get(SecurityConfigDAOImpl.ConfigOption.GSS_SPN);
				String credential = null;
				String name = null;
				try {
					if(pwdItem != null){
						credential = dbCipher.decrypt(pwdItem.getValue());
					}
					if(nameItem != null){
						name = dbCipher.decrypt(nameItem.getValue());
					}
				} catch (CipherException e) {
					// A decryption failure is turned into an IllegalArgumentException carrying
					// only the cipher message.
					throw new IllegalArgumentException("Error when decrypt password from securityconfig: " + e.getMessage());
				}
				// If either stored value is absent, null is returned instead of a handler, so
				// callers must check for null.
				if(name==null || credential == null){
					return null;
				}else{
					sf.setLoginUserName(name);
					sf.setLoginUserPassword(credential);
					return new SharedFolderHandlerLinuxImpl(sf);
				}

			}else
				return new SharedFolderHandlerLinuxImpl(sf);
		}
		
	}

}
