/*
 * Runs the client side of a token-based single sign-on exchange over the native SSOClient calls
 * and returns each outgoing token as Base64 text. All instances share one SSOClient, and each
 * instance creates its own native data handle on construction. authenticateRequest produces the
 * first token for a user, and authenticationCertificate answers each server reply. Both release
 * the handle through delData on any failure before throwing, or once the native status check
 * reports completion.
 */
package com.sap.businessone.sso.context;

import com.sap.businessone.odata4j.repack.org.apache.commons.codec.binary.Base64;
import com.sap.businessone.sso.api.SSOClient;
import com.sap.businessone.sso.exception.SSOException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SLDSecureClientContext {
	private static final Logger log = LoggerFactory.getLogger(SLDSecureClientContext.class);

	private static SSOClient api = new SSOClient();
	private Integer flag = 0;
	/**
	 * Stays -1 until authenticateRequest acquires credentials; while it is -1, delData acquires a
	 * handle before deleting the data.
	 */
	private long handleResult = -1;

	public SLDSecureClientContext() {
		api.ClientSSOInitialize();
		flag = api.CreateClientSSOData();
	}

	public int getFlag() {
		if (null == flag) {
			flag = api.CreateClientSSOData();
		}
		return flag;
	}
	
	private void delData(int flag) {
		if (handleResult == -1) {
			api.ClientAcquireCredentialsHandle(flag);
		}
		api.DeleteClientSSOData(flag);
	}

	public String authenticateRequest(int flag, String userId) throws SSOException {
		if (StringUtils.isEmpty(userId))
			throw new SSOException(4018, "para userId is Null or Empty", new Object[0]);

		handleResult = api.ClientAcquireCredentialsHandle(flag);

		if (handleResult != 0) {
			delData(flag);
			throw new SSOException(4050, "AuthenticateRequest Failure", new Object[0]);
		}

		byte[] token = api.AuthenticateFirstRequest(flag, userId);
		if (token == null || token.length == 0) {
			System.out.println(Integer.toHexString(api.ClientSSOGetLastError(flag)));
			delData(flag);
			throw new SSOException(4050, "AuthenticateRequest Failure", new Object[0]);
		}

		// Once the native status reports the exchange complete, the data for this flag is deleted
		// here, before the token is returned.
		if (api.CheckClientSSOStatus(flag)) {
			delData(flag);
		}

		return Base64.encodeBase64String(token);
	}
	

	public String authenticationCertificate(int flag, String token) throws SSOException
	{
		if (StringUtils.isEmpty(token))
			throw new SSOException(4051, "para token is Null or Empty", new Object[0]);
		
		byte[] byteToken = Base64.decodeBase64(token);

		byte[] resp = api.AuthenticateRequestResponse(flag, byteToken, byteToken.length);

		if (null == resp || resp.length == 0) {
			System.out.println(Integer.toHexString(api.ClientSSOGetLastError(flag)));
			delData(flag);
			throw new SSOException(4052, "Authorized Failure", new Object[0]);
		}

		if (api.CheckClientSSOStatus(flag)) {

			delData(flag);
		}

		return Base64.encodeBase64String(resp);
	}
}
