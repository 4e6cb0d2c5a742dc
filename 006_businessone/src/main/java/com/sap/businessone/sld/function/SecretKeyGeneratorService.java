/*
 * Manages the per-user TOTP secret stored on each user's OSUserBinding record. The current user
 * comes from AuthenticationService. Both that path and the administrative reset path resolve the
 * binding through getOSUser, which fails with code 1007 when the user has no binding. Generating a
 * key builds a QR code URL from a fixed issuer, the binding's OS user and a new Base32 key, and
 * saves the key only if a URL was produced. Reset clears the key and its generated flag for a
 * chosen user ID.
 */
package com.sap.businessone.sld.function;

import com.sap.businessone.odata4j.annotation.WebInvoke;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.dao.impl.OSUserBindingDaoImpl;
import com.sap.businessone.sld.dao.impl.UserDAOImpl;
import com.sap.businessone.sld.model.OSUserBinding;
import com.sap.businessone.sld.model.User;
import com.sap.businessone.sld.totp.Base32String;
import com.sap.businessone.sld.totp.SecretKeyGenerator;
import com.sap.businessone.sld.totp.SecretKeyQRCodeGenerator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;

/**
 * Secret Key generator service exposed by odata4j for client-side api
 * <p>
 * Define the business logic of secret key generation
 */
@Service(value = "SecretKeyGeneratorService")
public class SecretKeyGeneratorService {

  /**
   * The generator draws characters from the Base32 alphabet, so every secret is a Base32 string.
   */
  private static final String alphabet = Base32String.getBase32Alphabet();
  /**
   * Every newly generated secret is 16 characters long.
   */
  private static final int defaultSecretKeyLength = 16;
  private static final String defaultIssuer = "SAPBusinessOne";
  private SecretKeyGenerator secretKeyGenerator = new SecretKeyGenerator(alphabet);
  @Autowired
  private OSUserBindingDaoImpl osUserBindingDao;
  @Autowired
  private AuthenticationService auth;
  @Autowired
  @Qualifier("UserDAO")
  private UserDAOImpl userDao;

  /**
   * Generate a new secret key for current OS user
   */
  @WebInvoke(method = HttpMethod.POST)
  @WebMethod(name = "GenerateSecretKeyQRCode", isBindable = false, isSideEffecting = true)
  public String generateSecretKeyQRCode() {
    OSUserBinding osUserBinding = getCurrentOSUserBinding();
    // The key is created before the URL; if the URL builder returns null, the new key is dropped
    // and the stored key and flag stay unchanged.
    String secretKey = secretKeyGenerator.run(defaultSecretKeyLength);
    String url = SecretKeyQRCodeGenerator.getTOTPQRCodeURL(defaultIssuer, osUserBinding.getOsUser(),
        secretKey);
    if (null != url) {
      osUserBinding.setSecretKey(secretKey);
      osUserBinding.setSecretKeyGenerated(true);
      osUserBindingDao.persist(osUserBinding);
    }
    return url;
  }

  /**
   * Return a QR code of the current secret key.
   * If the secret key does not exist, return ""
   * If the secret key exists, return the content of the secret key QR code
   */
  @WebMethod(name = "GetCurrentSecretKeyQRCode", isBindable = false, isSideEffecting = false)
  public String getCurrentSecretKeyQRCode() {
    OSUserBinding osUserBinding = getCurrentOSUserBinding();
    String secretKey = osUserBinding.getSecretKey();
    // Rebuilds the URL from the stored key on every call; a null key gives an empty string
    // instead.
    return (secretKey == null) ?
        "" :
        SecretKeyQRCodeGenerator
            .getTOTPQRCodeURL(defaultIssuer, osUserBinding.getOsUser(), secretKey);
  }

  @WebInvoke(method = HttpMethod.POST)
  @WebMethod(name = "ResetSecretKey", isBindable = false, isSideEffecting = true)
  public boolean resetSecretKey(int userId) {
    // The User row is checked first, so an unknown ID gives code 499; a user who exists but has no
    // binding then fails in getOSUser with 1007.
    User user = userDao.find(User.class, userId);
    if (user == null) {
      throw new ODataServiceException(499, "User", userId);
    }
    OSUserBinding osUserBinding = getOSUser(userId);
    osUserBinding.setSecretKey(null);
    osUserBinding.setSecretKeyGenerated(false);
    osUserBindingDao.persist(osUserBinding);
    return true;
  }

  private OSUserBinding getCurrentOSUserBinding() {
    User user = auth.getCurrentUser();
    if (user == null) {
      // A missing current user gives code 200 before any binding lookup.
      throw new ODataServiceException(200);
    }
    return getOSUser(user.getId());
  }

  private OSUserBinding getOSUser(int userId) {
    OSUserBinding osUserBinding = osUserBindingDao.queryOSUserBindingbyUserId(userId);
    if (null == osUserBinding) {
      throw new ODataServiceException(1007, userId);
    }
    return osUserBinding;
  }
}
