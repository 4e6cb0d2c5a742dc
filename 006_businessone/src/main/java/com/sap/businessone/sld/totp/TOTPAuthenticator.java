package com.sap.businessone.sld.totp;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * TOTP Authenticator
 */
public class TOTPAuthenticator {

	// 10 to the power of the TOTP length
	private static final int powerOfTOTPLength = (int) Math.pow(10, TOTPConfig.TOTPLength);

	
	/**
	 * Generate a TOTP value for the current time window.
	 *
	 * @param key The shared secret key.
	 * @return A numeric String representing the TOTP value.
	 */
	public String generateTOTP(byte[] key) {
		long timeStepWindow = getTimeStepWindowFromTime(new Date().getTime());
		return calculateTOTP(key, timeStepWindow);
	}

	/**
	 * Validate if totp is valid
	 *
	 * @param key The shared secret key.
	 * @param totpFromProver The TOTP value from the prover.
	 * @return A boolean value indicating whether the TOTP value is valid.
	 */
	public boolean validateTOTP(byte[] key, String totpFromProver) {
		// Thirteen windows are tried, from ten back to two ahead. For example, current window 100
		// accepts codes for windows 90 through 102.
		if (isTOTP(totpFromProver)) {
			// get current time window
			long receivedTimeStepWindow = getTimeStepWindowFromTime(new Date().getTime());
			//Should check previous timeWindow and future one
			for (int i = -TOTPConfig.allowedPastValidationWindows; i <= TOTPConfig.allowedFutureValidationWindows; ++i) {
				String totp = calculateTOTP(key, receivedTimeStepWindow + i);
				if (totp.equals(totpFromProver)) {
					return true;
				}
			}
		}
		return false;
	}


	/**
	 * Validate the totp using base32 decoder before to validate
	 *
	 * @param secretKey The base32 string of the shared secret key
	 * @param totpFromProver The TOTP value from the prover.
	 * @return A boolean value indicating whether the TOTP value is valid.
	 */
	public boolean validateTOTPUsingBase32Decoder(String secretKey, String totpFromProver) throws Base32String.DecodingException{
		if(secretKey == null)
			return false;

		// A malformed Base32 key throws DecodingException to the caller instead of returning
		// false.
		byte[] rawSecret = Base32String.decode(secretKey);
		return validateTOTP(rawSecret,totpFromProver);
	}
	/**
	 * Calculate TOTP value for the given time window.
	 *
	 * @param key The shared secret key.
	 * @param timeStepWindow The discrete, indexed time window value.
	 * @return A numeric String representing the TOTP value.
	 */
	public String calculateTOTP(byte[] key, long timeStepWindow) {
		// The window index is written as an 8-byte big-endian counter.
		byte[] data = new byte[8];
		long value = timeStepWindow;
		for (int i = 8; i-- > 0; value >>>= 8) {
			data[i] = (byte) value;
		}

		SecretKeySpec signKey = new SecretKeySpec(key, "HmacSHA1");
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(signKey);
			byte[] hmac_result = mac.doFinal(data);

			// dynamic truncation, with remainder
			int offset = hmac_result[hmac_result.length - 1] & 0xf;
			// The offset is 0..15 and an HmacSHA1 result is 20 bytes, so offset+3 stays in range.
			// The 0x7f mask clears the sign bit, which keeps the value non-negative.
			int truncatedHash = (hmac_result[offset] & 0x7f) << 24
								| (hmac_result[offset + 1] & 0xff) << 16
								| (hmac_result[offset + 2] & 0xff) << 8
								| (hmac_result[offset + 3] & 0xff);

			// Keeps the last six decimal digits, giving 0..999999.
			truncatedHash %= powerOfTOTPLength;

			// prepend "0" to make length 6
			String totp = Integer.toString(truncatedHash);
			// Pads with leading zeros, so 4207 becomes "004207".
			while (totp.length() < TOTPConfig.TOTPLength) {
				totp = "0" + totp;
			}
			return totp;
		} catch (NoSuchAlgorithmException | InvalidKeyException ex) {
			ex.printStackTrace();
		}

		return "";
	}

	/**
	 * Get a discrete time window using the specified time stamp.
	 *
	 * @param milliSeconds The millisecond representation of a time stamp.
	 * @return A long representing the discrete time window for the time stamp.
	 */
	private long getTimeStepWindowFromTime(long milliSeconds) {
		// With a start of 0 and 30 s steps, 90000 ms gives window 3.
		return ((milliSeconds - TOTPConfig.timeStart) / TOTPConfig.timeStepSize);
	}

	/**
	 * Determine if the candidate is valid TOTP format.
	 *
	 * @param candidate The TOTP candidate.
	 * @return A boolean indicating whether the candidate is a valid TOTP.
	 */
	private boolean isTOTP(String candidate) {
		// Only exactly six characters, all digits, pass.
		if (candidate == null || candidate.length() != TOTPConfig.TOTPLength) {
			return false;
		}

		for (char c : candidate.toCharArray()) {
			if (!Character.isDigit(c)) {
				return false;
			}
		}

		return true;
	}
	

}
