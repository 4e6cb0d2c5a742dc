/*
 * Creates a 1024-bit RSA key pair when built for RC4, 3DES or AES. It exports the public half as a
 * byte token and uses the private half to unwrap the session key that comes back. The token and
 * the incoming blob share one layout: a short header of type, version, reserved and algorithm
 * fields, followed by numbers stored lowest byte first. Subclasses call decryptedSessionKey from
 * setSessionKey and hand the result to their own symmetric cipher. The key pair made here must
 * therefore stay the same between exporting the token and receiving the blob.
 */
package com.sap.businessone.license.marshaller;

import com.sap.businessone.license.LicenseClientException;
import com.sap.businessone.license.LicenseServerException;
import com.sap.businessone.license.LicenseServerException.ServerExceptionType;
import com.sap.businessone.license.api.Enums;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public abstract class AbstractEncryptionMarshaller implements EncryptionMarshaller {
	private static final String EXCHANGE_ALG = "RSA";
	protected Enums.Algorithm algorithm;
	protected KeyPair key;
	
	protected final int KEY_SIZE = 1024;
	protected final int CALG_3DES = 0x6603;
	
	public AbstractEncryptionMarshaller(Enums.Algorithm algorithm) {
		this.algorithm = algorithm;
		
		// Any other algorithm value leaves key null, and later token export or session key
		// decryption then fails with a NullPointerException.
		switch (algorithm) { 
		case ALG_RC4: key = generateKey(); break;
		case ALG_3DES: key = generateKey(); break;
		case ALG_AES: key = generateKey(); break;
		}
	}
	
	private KeyPair generateKey() {
		try {
		KeyPairGenerator generator = KeyPairGenerator.getInstance(EXCHANGE_ALG);
		generator.initialize(KEY_SIZE);
		
		return generator.generateKeyPair(); 
		} catch(Throwable e) {
			throw new LicenseClientException(e);
		}
	}
	
	/**
	 * Lowest byte first: 0xA400 becomes 00 A4 00 00.
	 */
	protected byte[] littleEndianInteger(int value) {
		byte[] bs = new byte[4];
		
		bs[3] = (byte) ((value >> 24) & 0xFF);
		bs[2] = (byte) ((value >> 16) & 0xFF);
		bs[1] = (byte) ((value >> 8) & 0xFF);
		bs[0] = (byte) ((value >> 0) & 0xFF);
		
		return bs;
	}
	
	/**
	 * Assembles the value lowest byte first, so the bytes 03 66 00 00 read as 0x6603, matching the
	 * order littleEndianInteger writes.
	 */
	protected long readBigEndianInteger(DataInputStream in) throws IOException {
		long value = 0;
        value |= in.readUnsignedByte();
        value |= in.readUnsignedByte() << 8;
        value |= in.readUnsignedByte() << 16;
        value |= in.readUnsignedByte() << 24;

        return value;
    }
	
	/**
	 * Reverses in place; for odd lengths the middle byte stays where it is.
	 */
	protected void reverseMemory(byte[] pBuffer) {
		byte temp;
		int iLength = pBuffer.length;
		for(int i = 0; i < iLength / 2; i++) {
			temp = pBuffer[i];
			pBuffer[i] = pBuffer[iLength - i - 1];
			pBuffer[iLength - i - 1] = temp;
		}
	}
	
	protected byte[] decryptedSessionKey(byte[] encryptedSessionKey) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		// 140 is the 12 header bytes (1+1+2+4+4) plus the 128-byte RSA block read below.
		if (encryptedSessionKey.length < 140) {
			throw new LicenseServerException(ServerExceptionType.DataCorrupted, "SessionKey size is not matched.");
		}
		
		ByteArrayInputStream in = new ByteArrayInputStream(encryptedSessionKey);
		DataInputStream data = new DataInputStream(in);
		
		if (data.readByte() != 1) {
			throw new LicenseServerException(ServerExceptionType.DataCorrupted, "Invalid key block type,should be simple key blob");
		}
		
		if (data.readByte() != 2) {
			throw new LicenseServerException(ServerExceptionType.ExchangeError, "Unsupported version.");
		}
		
		if(data.readShort() != 0) {
			throw new LicenseServerException(ServerExceptionType.DataCorrupted, "Reserved bytes should be 0");
		}
		
		if (readBigEndianInteger(data) != CALG_3DES) {
			throw new LicenseServerException(ServerExceptionType.ExchangeError, "Unsupported symmetric encryption algorithm");
		}
		
		if (readBigEndianInteger(data) != 0xA400) {
			throw new LicenseServerException(ServerExceptionType.ExchangeError, "Not the negotiated encryption algorithm to encrypt the session key");
		}
		
		// The length check above guarantees that 128 bytes remain, so this read fills the array.
		byte[] modules = new byte[128];
		data.read(modules, 0, 128);
		
		// The block arrives lowest byte first, while the cipher expects the most significant byte
		// first.
		reverseMemory(modules);
		
		Cipher cipher = Cipher.getInstance(EXCHANGE_ALG);
		cipher.init(Cipher.DECRYPT_MODE, key.getPrivate());
		
		return cipher.doFinal(modules);
	}
	
	public byte[] getMSPublickKeyToken() {
		return javaKeyToMSKey(key.getPublic());
	}

	@Override
	public Enums.Algorithm getAlgorithm() {
		return algorithm;
	}
	
	private byte[] javaKeyToMSKey(PublicKey key) {
		if (!(key instanceof RSAPublicKey)) {
			throw new LicenseClientException("Unsupported key algorithm");
		}
		
		try {
		RSAPublicKey rsaKey = (RSAPublicKey) key;
		
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		
		bytes.write(new byte[] {6});
		bytes.write(new byte[] {2});
		bytes.write(new byte[] {0, 0});
		bytes.write(littleEndianInteger(0xA400));
		bytes.write(littleEndianInteger(0x31415352));
		bytes.write(littleEndianInteger(KEY_SIZE));
		// Only the low 32 bits of the exponent are written.
		bytes.write(littleEndianInteger(rsaKey.getPublicExponent().intValue()));
		
		BigInteger modules = rsaKey.getModulus();
		if (modules.bitLength() != KEY_SIZE) {
			throw new LicenseClientException("Modules length is not " + KEY_SIZE);
		}
		
		// A positive 1024-bit modulus has its top bit set, so toByteArray returns 129 bytes with a
		// leading zero sign byte. The loop below skips index 0 and writes the other 128 bytes
		// lowest first.
		byte[] modulesBytes = modules.toByteArray();
		
		for(int i = modulesBytes.length - 1; i > 0; i--) {
			bytes.write(modulesBytes[i]);
		}
		
		return bytes.toByteArray();
		} catch(Exception e) {
			throw new LicenseClientException(e);
		}
	}
}
