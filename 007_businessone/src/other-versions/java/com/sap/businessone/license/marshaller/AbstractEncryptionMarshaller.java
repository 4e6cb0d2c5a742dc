/*
 * Base for session-key encryption. It keeps one RSA key pair for the whole JVM and exports the
 * public half as a little-endian key blob for a peer. It then unwraps the session key that the
 * peer returns encrypted under that public key. Subclasses supply encrypt, decrypt and
 * setSessionKey, and call decryptedSessionKey to get the raw key bytes. Multi-byte fields in both
 * blobs are little-endian, so integers and the modulus are byte-reversed against Java's big-endian
 * forms.
 */
package com.sap.businessone.license.marshaller;

import com.sap.businessone.license.enums.Enums;
import com.sap.businessone.license.exception.LicenseClientException;
import com.sap.businessone.license.exception.LicenseServerException;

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

public abstract class AbstractEncryptionMarshaller implements EncryptionMarshaller{
	private static final String EXCHANGE_ALG = "RSA";
	protected Enums.Algorithm algorithm;
	/**
	 * Because key is static, every instance shares this pair whatever its algorithm, and a later
	 * constructor never replaces it once set.
	 */
	protected static KeyPair key;
	/**
	 * 1024 bits gives a 128-byte modulus, the size read and written in both blobs.
	 */
	protected final int KEY_SIZE = 1024;
	protected final int CALG_3DES = 0x6603;
	public AbstractEncryptionMarshaller(Enums.Algorithm algorithm){
		this.algorithm = algorithm;
		// Every listed algorithm takes the same path; any value without a case leaves key as it
		// is.
		switch (algorithm) {
		case ALG_RC4:
			key = generateKey();
			break;
		case ALG_3DES:
			key = generateKey();
			break;
		case ALG_AES:
			key = generateKey();
			break;
		}
	}
	/**
	 * Each instance uses the same asymmetric encryption keyPair.
	 * @return the shared key pair
	 */
	private KeyPair generateKey(){
		// key is checked before and after taking the class lock, so concurrent first callers
		// generate only one pair; any failure is wrapped in LicenseClientException.
		if(key!=null) return key;
		synchronized (AbstractEncryptionMarshaller.class) {
			if(key!=null) return key;	
			try{
				KeyPairGenerator generator = KeyPairGenerator.getInstance(EXCHANGE_ALG);
				generator.initialize(KEY_SIZE);
				key = generator.generateKeyPair();
				return key;
			}catch(Throwable t){
				throw new LicenseClientException(t);
			}
		}
	}
	/**
	 * Example: 0x01020304 becomes {0x04, 0x03, 0x02, 0x01}, with the lowest byte first.
	 */
	protected byte[] littleEndianInteger(int value){
		byte[] result = new byte[4];
		result[3] = (byte)((value >> 24) & 0xff);
		result[2] = (byte)((value >> 16) & 0xff);
		result[1] = (byte)((value >> 8) & 0xff);
		result[0] = (byte)(value & 0xff);
		return result;
	}
	/**
	 * Reads four bytes lowest first, the inverse of littleEndianInteger: {0x04, 0x03, 0x02, 0x01}
	 * yields 0x01020304.
	 */
	protected long readBigEndianInteger(DataInputStream in) throws IOException{
		long value = 0;
		value |= in.readUnsignedByte();
		value |= (in.readUnsignedByte()<<8);
		value |= (in.readUnsignedByte()<<16);
		value |= (in.readUnsignedByte()<<24);
		return value;
	}
	
	/**
	 * Works in place; the middle byte of an odd length stays put.
	 */
	protected void reverseMemory(byte[] buffer) {
	    int length = buffer.length; 

	    for( int i=0; i < length/2; i++ ) {
	        byte b = buffer[i];
	        buffer[i] = buffer[length-i-1];
	        buffer[length-i-1] = b;
	    }
	}
	protected byte[] decryptedSessionKey(byte[] encryptedSessionKey) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException{
		// 140 is 12 header bytes (type, version, two reserved bytes and two 4-byte fields) plus a
		// 128-byte RSA block; longer input is accepted and the excess ignored.
		if(encryptedSessionKey.length<140){
			throw new LicenseServerException(LicenseServerException.ServerExceptionType.DataCorrupted,"SessionKey size is not matched.");
		}
		ByteArrayInputStream in = new ByteArrayInputStream(encryptedSessionKey);
		DataInputStream data = new DataInputStream(in);
		// Header fields are checked in order and the first mismatch throws: DataCorrupted for
		// format errors, ExchangeError for version or algorithm mismatches.
		if(data.readByte()!=0x1){
			throw new LicenseServerException(LicenseServerException.ServerExceptionType.DataCorrupted,"Invalid key block type,should be simple key blob");
		}
		if(data.readByte()!=0x2){
			throw new LicenseServerException(LicenseServerException.ServerExceptionType.ExchangeError,"Unsupported version.");
		}
		if(data.readShort()!=0){
			throw new LicenseServerException(LicenseServerException.ServerExceptionType.DataCorrupted,"Reserved bytes should be 0");
		}
		if(readBigEndianInteger(data)!=CALG_3DES){
			throw new LicenseServerException(LicenseServerException.ServerExceptionType.ExchangeError,"Unsupported symmetric encryption algorithm");
		}
		if(readBigEndianInteger(data)!=0xa400){
			throw new LicenseServerException(LicenseServerException.ServerExceptionType.ExchangeError,"Not the negotiated encryption algorithm to encrypt the session key");
		}
		byte[] modules = new byte[128];
		data.read(modules, 0, 128);
		// The block arrives least-significant byte first; reversing it gives the big-endian form
		// the RSA cipher takes.
		reverseMemory(modules);
		Cipher cipher = Cipher.getInstance(EXCHANGE_ALG);
		// The shared private key is used, so the peer must have wrapped the session key with the
		// blob from getMSPublickKeyToken.
		cipher.init(Cipher.DECRYPT_MODE, key.getPrivate());
		return cipher.doFinal(modules);	
	}
	public byte[] getMSPublickKeyToken(){
		return javaKeyToMSKey(key.getPublic());
	}
	public Enums.Algorithm getAlgorithm(){
		return algorithm;
	}
	private byte[] javaKeyToMSKey(PublicKey key){
		if(key instanceof RSAPublicKey){
			try{
				RSAPublicKey _key = (RSAPublicKey)key;
				ByteArrayOutputStream _bytes = new ByteArrayOutputStream();
				_bytes.write(new byte[]{6});		//bType[0x6]
				_bytes.write(new byte[]{2});		//bVersioin[0x2]
				_bytes.write(new byte[]{0,0});		//Padding
				_bytes.write(littleEndianInteger(0xa400));
				_bytes.write(littleEndianInteger(0x31415352));
				_bytes.write(littleEndianInteger(KEY_SIZE));
				// The exponent is written as a 4-byte int taken through intValue.
				_bytes.write(littleEndianInteger(_key.getPublicExponent().intValue()));
				BigInteger modulus = _key.getModulus();
				// With exactly 1024 bits the top bit is set, so toByteArray returns 129 bytes with
				// a leading zero sign byte; the loop writes indexes 128 down to 1, giving 128
				// little-endian bytes without that sign byte.
				if(modulus.bitLength()!=KEY_SIZE) throw new LicenseClientException("Modules length is not "+KEY_SIZE);
				byte[] modulesBytes = modulus.toByteArray();
				for(int i = modulesBytes.length-1;i>0;i--){
					_bytes.write(modulesBytes[i]);
				}
				return _bytes.toByteArray();
			}catch(Exception e){
				throw new LicenseClientException(e);
			}
		}
		// Only RSA public keys are converted.
		throw new LicenseClientException("Unsupported key algorithm");
	}
}
