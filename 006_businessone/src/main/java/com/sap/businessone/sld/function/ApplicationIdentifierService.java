/*
 * Generates and checks application identifiers made of a hex-encoded random part followed by a
 * SHA-1 signature over that part, computed with a secret key. It also looks up stored identities
 * by token. The constructor derives the key once and creates a SecureRandom. generateIdentifier
 * and validateIdentifier must feed the same key and digest in the same order, or identifiers from
 * one are rejected by the other.
 */
package com.sap.businessone.sld.function;

import com.sap.businessone.odata4j.annotation.WebInvoke;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.repack.org.apache.commons.codec.binary.Hex;
import com.sap.businessone.sld.model.ApplicationIdentity;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Random;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;

public class ApplicationIdentifierService {

	private static Logger logger = LoggerFactory.getLogger(ApplicationIdentifierService.class);

	private static final int LICKPIDENTKEY_LEN = 128;
	private static final String DIGEST_ALGORITHM = "SHA-1";
	private static final String STRING_ENCODING = "utf-8";
	// Placeholder key material; the two halves are XOR-combined into the signing key.
	private static final byte[] stLicpIdentkey1 = new byte[LICKPIDENTKEY_LEN];
	
	private static final byte[] stLicpIdentkey2 = new byte[LICKPIDENTKEY_LEN];
	
	
	
	/**
	 * Built once per instance from the two static arrays. It goes into the digest before the hex
	 * part in both generation and validation, so changing either the key or that order invalidates
	 * every identifier issued before.
	 */
	private byte[] lickpIdentKey = null;
	private Random random = null;
	
	public ApplicationIdentifierService() {
		lickpIdentKey = getLickpIdentKey();
		
		random = new SecureRandom();
	}

	/**
	 * Returns the first identity whose token matches, or null when none does. When tokens are
	 * duplicated, the one returned depends on the order of the query results.
	 */
	public ApplicationIdentity findApplicationIdentifierByToken(String token) {
		EntityManager em = JPASession.currentEntityManager();
		List<ApplicationIdentity> identities = em
				.createQuery("SELECT a FROM ApplicationIdentity a WHERE a.token=?1", ApplicationIdentity.class)
				.setParameter(1, token).getResultList();
		if (!identities.isEmpty()) {
			return identities.get(0);
		} else {
			return null;
		}
	}

	@WebInvoke(method = HttpMethod.GET)
	@WebMethod(name="GenerateIdentifier", entityType=ApplicationIdentity.class, parameters={"AppName"}, isSideEffecting=false, isBindable=true)
	public String generateIdentifier(String appName) {
		String identifier = null;
		try {
			
			if(logger.isDebugEnabled()) {
				logger.debug("Generate app identifier for " + appName);
			}
			
			MessageDigest md;
			StringBuilder s = new StringBuilder();
			s.append("VER05");
			s.append("SLD");
			s.append(appName);
			// %011d pads to 11 characters including the sign: 42 gives ":00000000042" and -5 gives
			// ":-0000000005". nextInt(100000) then adds a value from 0 to 99999 padded to five
			// digits, e.g. 7 gives "00007".
			s.append(String.format(":%011d", random.nextInt()));
			s.append(String.format("%05d", random.nextInt(100000)));
			
			if(logger.isDebugEnabled()) {
				logger.debug("Generated string: " + s);
			}
			
			// Each UTF-8 byte becomes two uppercase hex digits, so the identifier carries no raw
			// characters of the app name.
			String hexaX = Hex.encodeHexString(s.toString().getBytes(STRING_ENCODING)).toUpperCase();
			
			if(logger.isDebugEnabled()) {
				logger.debug("First part of the id: " + hexaX);
			}
			
			md = MessageDigest.getInstance(DIGEST_ALGORITHM);
			md.update(lickpIdentKey);
			md.update(hexaX.getBytes(STRING_ENCODING));
			// SHA-1 yields 20 bytes, so hexaY is always 40 uppercase hex characters.
			// validateIdentifier relies on this fixed length to split an identifier.
			String hexaY = Hex.encodeHexString(md.digest()).toUpperCase();
			
			identifier = hexaX + hexaY;
			
			if(logger.isDebugEnabled()) {
				logger.debug("Second part of the id: " + hexaY);
			}
			
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			logger.error(e.getMessage());
			throw new ODataServiceException(9001);
		}
		
		return identifier;
	}

	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name="ValidateIdentifier", entityType=ApplicationIdentity.class, parameters={"Identifier"}, isSideEffecting=false, isBindable=true)
	public boolean validateIdentifier(String identifier) {
		boolean isValid = false;
		try {
			MessageDigest md = MessageDigest.getInstance(DIGEST_ALGORITHM);
			// Each digest byte is two hex characters, so 20 * 2 = 40. An identifier of length 100
			// splits into a 60-character payload and a 40-character signature, and anything
			// shorter than 40 is rejected.
			int digestLength = md.getDigestLength() * 2;
			int identifierLength = identifier.length();
			if (identifierLength < digestLength) {
				return false;
			}
			String hexaY = identifier.substring(identifierLength - digestLength, identifierLength);
			String hexaX = identifier.substring(0, identifierLength - digestLength);
			md.update(lickpIdentKey);
			md.update(hexaX.getBytes(STRING_ENCODING));
			// The signature is recomputed in uppercase and compared byte by byte, so an identifier
			// whose suffix was lowercased fails validation.
			String hexaYTemp = Hex.encodeHexString(md.digest()).toUpperCase();
			isValid = MessageDigest.isEqual(hexaYTemp.getBytes(STRING_ENCODING), hexaY.getBytes(STRING_ENCODING));
		} catch (NoSuchAlgorithmException e) {
			logger.error(e.getMessage());
			throw new ODataServiceException(9002);
		} catch (UnsupportedEncodingException e) {
			logger.error(e.getMessage());
			throw new ODataServiceException(9002);
		}
		return isValid;
	}

	private byte[] getLickpIdentKey() {
		byte[] lickpIdentKey = new byte[LICKPIDENTKEY_LEN];
		for (int i = 0; i < LICKPIDENTKEY_LEN; i++) {
			// Byte i of the first array is XORed with the byte at the mirrored position of the
			// second: index 0 pairs with 127, and 127 with 0.
			lickpIdentKey[i] = (byte) (stLicpIdentkey1[i] ^ stLicpIdentkey2[LICKPIDENTKEY_LEN - i - 1]);
		}
		return lickpIdentKey;
	}

}
