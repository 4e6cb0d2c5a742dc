package com.sap.businessone.sld.totp;

/**
 * This class is to generate the secret key QR code URL for authenticator apps
 */
public class SecretKeyQRCodeGenerator {

	private final static String keyURIFormat = "otpauth://totp/%s:%s?secret=%s&issuer=%s";

	/**
	 * Get QR Code URL based on issuer, label and secret
	 * @param issuer The name of SLD 
	 * @param label The account who asks for TOTP
	 * @param secret Secret Key of the account in STRING type
	 * @return The url string
	 */
	public static String getTOTPQRCodeURL(String issuer, String label, String secret) {
		// The issuer appears both before the ':' of the label and as a parameter, so ':' and
		// spaces are rejected. The values are inserted without URL encoding.
		if (issuer != null && (issuer.contains(":") || issuer.contains(" ")))
			throw new IllegalArgumentException("Issuer cannot contain the ':' and blank character.");
		return String.format(keyURIFormat, issuer, label, secret, issuer);
	}
}
