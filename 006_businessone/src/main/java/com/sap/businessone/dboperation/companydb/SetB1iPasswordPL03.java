/*
 * Stores a salted SHA-1 hash of a B1i password in a company database. setPassword builds "B1i" +
 * password + salt and re-encodes it as little-endian UTF-16 with two trailing zero bytes. It then
 * hashes that with toSHA1 and hands the hash and salt to the client. The client is opened only
 * after hashing, so a hashing failure never touches the database.
 */
package com.sap.businessone.dboperation.companydb;

import com.sap.businessone.dbconnection.CompanyDBClient;
import com.sap.businessone.dbconnection.CompanyDBClientFactory;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.model.CompanyDB;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.SQLException;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SetB1iPasswordPL03 implements SetB1iPassword
{
	private final Logger logger = LoggerFactory.getLogger(SetB1iPasswordPL03.class);
	private CompanyDB companyDB;
	@Override
	public void setCompanyDB(CompanyDB companyDB)
	{
		this.companyDB = companyDB;
	}
	
	@Override
	public boolean setPassword(String password)
	{
		logger.info("setPassword");
		CompanyDBClient client = null;
		
		try
		{
			String salt = randomSalt();
	        // A null password is concatenated as the text null, so it is hashed rather than
	        // rejected.
	        String hashContent = "B1i" + password + salt;
			byte[] b = hashContent.toString().getBytes("Unicode");

			// Drop the byte order mark and swap each pair to little-endian order
			byte[] res = new byte[b.length];
			for (int i = 0; i < b.length/2-1; i++)
			{
				res[i * 2 + 1] = b[(i + 1) * 2];
				res[i * 2] = b[(i + 1) * 2 + 1];
			}
			// The loop stops one char short of the end, so the last two bytes are set to zero
			// here. For "AB", the bytes FE FF 00 41 00 42 become 41 00 42 00 00 00, and the array
			// length stays the same.
			res[b.length - 1] = 0;
			res[b.length - 2] = 0;
	        
			String hashedPassword = toSHA1(res);
			
			client = CompanyDBClientFactory.createCompanyDBClient(companyDB);
			return client.setB1iPasswordWithSalt(hashedPassword, salt);
		}
		catch (Exception e)
		{
		    logger.warn("::SetB1iPasswordPL03::setPassword::::", e);
			return false;
		}
		finally
		{
			if (null != client)
			{
				try {
					client.disconnect();
				} catch (SQLException e) 
				{
				    logger.warn("::SetB1iPasswordPL03::setPassword::::Client disconnect failed", e);
				}
			}
		}
	}
	
	/**
	 * 16 random bytes from SecureRandom become 32 uppercase hex characters, the salt that is both
	 * hashed and stored.
	 */
	private static String randomSalt() throws NoSuchAlgorithmException
	{
	    SecureRandom sr = new SecureRandom();
	    byte[] bytes = new byte[16];
	    sr.nextBytes(bytes);
	    return Hex.encodeHexString(bytes).toUpperCase();
	}
	
	/**
	 * Returns the 20-byte SHA-1 digest as 40 uppercase hex characters, high nibble first; a
	 * missing SHA-1 provider becomes service error 3326.
	 */
	public static String toSHA1(byte[] convertme)
	{
	    char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();
	    MessageDigest md = null;

	    try
		{
			md = MessageDigest.getInstance("SHA-1");
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new ODataServiceException(3326);
		}
	    byte[] buf = md.digest(convertme);

	    char[] chars = new char[2 * buf.length];
	    for (int i = 0; i < buf.length; ++i)
	    {
	        // Masking before the shift strips the sign of the byte. 0xFA is -6 as a byte, and (-6
	        // & 0xF0) >>> 4 is 15, giving F; -6 & 0x0F is 10, giving A.
	        chars[2 * i] = HEX_CHARS[(buf[i] & 0xF0) >>> 4];
	        chars[2 * i + 1] = HEX_CHARS[buf[i] & 0x0F];
	    }
	    return new String(chars);
	}
}
