package com.sap.businessone.sld.totp;

import java.util.concurrent.TimeUnit;

/**
 * TOTP Config
 */
public class TOTPConfig{
	
	// TIMESTEP SIZE (30s).
	public static final long timeStepSize = TimeUnit.SECONDS.toMillis(30);

	// START OF TIME.
	public static final long timeStart = 0;

	// SECRET KEY ALGORITHM
	public static final String secretKeyAlgorithm = "HmacSHA1";

	// NUMBER TIME WINDOWS WE'LL ALLOW BACKWARDS 10 x 30s = 5 minutes
	public static final int allowedPastValidationWindows = 10;

	// NUMBER TIME WINDOWS WE'LL ALLOW FORWARDS 2 x 30s = 1 minute
	public static final int allowedFutureValidationWindows = 2;
	
	// TOTP NUMERIC LENGTH
	public static final int TOTPLength = 6;

}
