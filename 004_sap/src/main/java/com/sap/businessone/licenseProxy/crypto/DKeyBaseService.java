/*
 * Decrypts Base64 text or raw ciphertext with a key derived from a secret string. The secret's
 * UTF-8 bytes go through SLDDeriveKey, then SBODeriveKey cuts the result to the algorithm's key
 * length. The cipher then decrypts with an 8-byte IV of zero bytes. Every failure inside
 * unmarshall yields an empty array instead of an exception. A separate pair of methods appends a
 * fixed suffix to a string and removes it again.
 */
package com.sap.businessone.licenseProxy.crypto;

import com.sap.businessone.util.StringUtil;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class DKeyBaseService {
	private static final String DEFAULT_ENCRYPT_KEY ="0x11";

	private static byte[] decodeBase64(String base64String) {
		return Base64.decodeBase64(StringUtil.getBytesUtf8(base64String));
	}

	public static byte[] unmarshallFromBase64(String base64String, String secret, AlgorithmEnum algo) {
		return unmarshall(decodeBase64(base64String), secret, algo);
	}

	/**
	 * algo must be an enum constant name such as "ALG_3DES", not an alias. Anything else makes
	 * valueOf throw IllegalArgumentException before unmarshall's guarded code runs.
	 */
	public static byte[] unmarshallFromBase64(String base64String, String secret, String algo) {
		return unmarshall(decodeBase64(base64String), secret, AlgorithmEnum.valueOf(algo));
	}

	/**
	 * A null secret or algo, or a failing derivation, cipher lookup or init, leaves cipher null
	 * and returns an empty array. Null or empty cryptData also returns empty, and so does a
	 * failing doFinal, such as one with bad padding.
	 */
	public static byte[] unmarshall(byte[] cryptData, String secret, AlgorithmEnum algo) {
		Cipher cipher = null;
		try {

			byte[] key = DKeyBaseService.SBODeriveKey(
					DKeyBaseService.SLDDeriveKey(secret.getBytes(CharacterSet.UTF8.toString())), getKeyLength(algo));

			SecretKeySpec sessionKeySpec = new SecretKeySpec(key, algo.getAlgorithm());

			IvParameterSpec iv = new IvParameterSpec(new byte[8]);

			// Only ALG_3DES carries a full transformation ("DESede/CBC/PKCS5Padding"). Constants
			// whose mode is null make getInstance fail, so their output is empty.
			cipher = Cipher.getInstance(algo.getMode());

			cipher.init(Cipher.DECRYPT_MODE, sessionKeySpec, iv);
		} catch (Exception e) {
			cipher = null;
		}

		byte[] plainData = new byte[0];
		if (null == cipher || null == cryptData || cryptData.length == 0) {
			return plainData;
		}

		try {
			plainData = cipher.doFinal(cryptData);
		} catch (Exception e) {
			plainData = new byte[0];
		}

		return plainData;
	}

	/**
	 * Hashes the input with MD5 to 16 bytes and XORs them into the first 16 bytes of two 64-byte
	 * blocks, each prefilled with a different constant. Each block is then hashed with SHA-1 to 20
	 * bytes. The two digests are interleaved byte by byte, step1[0], step2[0], step1[1] and so on,
	 * into a 40-byte result.
	 */
	private static byte[] SLDDeriveKey(byte[] plainData) throws NoSuchAlgorithmException {
		int keyLen = 64;
		ByteBuffer buffer = ByteBuffer.allocate(128 );

		MessageDigest digest = MessageDigest.getInstance(AlgorithmEnum.ALG_MD5.getAlgorithm());
		byte[] hashedVal = digest.digest(plainData);

		byte[] step1 = new byte[keyLen];
		byte[] step2 = new byte[keyLen];

		for (int i = 0; i < keyLen; i++) {
			step1[i] = (byte) 0x5C;
			step2[i] = 0x36;

			if (i < hashedVal.length) {
				step1[i] = (byte) (step1[i] ^ hashedVal[i]);
				step2[i] = (byte) (step2[i] ^ hashedVal[i]);
			}
		}

		digest = MessageDigest.getInstance(AlgorithmEnum.ALG_SHA1.getAlgorithm());
		step1 = digest.digest(step1);
		step2 = digest.digest(step2);

		for (int i = 0; i < step1.length; i++) {
			buffer.put(step1[i]);
			buffer.put(step2[i]);
		}

		buffer.position(0);
		byte[] key = new byte[step1.length * 2];
		buffer.get(key);

		return key;
	}

	/**
	 * Uses the same two padded blocks with the constants swapped, but hashes both with MD5,
	 * putting 32 hashed bytes into a zero-filled 128-byte buffer. The key is the first
	 * (keyBitLength+7)/8 bytes: 192 bits gives 24 bytes and 1024 bits gives all 128. More than
	 * 1024 bits would make get throw BufferUnderflowException.
	 */
	private static byte[] SBODeriveKey(byte[] plainData, int keyBitLength) throws NoSuchAlgorithmException {
		int keyLen = 64;
		ByteBuffer buffer = ByteBuffer.allocate(128 );

		MessageDigest digest = MessageDigest.getInstance(AlgorithmEnum.ALG_MD5.getAlgorithm());
		byte[] hashedVal = digest.digest(plainData);
		int byteLen = (keyBitLength + 7) / 8;

		byte[] step1 = new byte[keyLen];
		byte[] step2 = new byte[keyLen];

		for (int i = 0; i < keyLen; i++) {
			step1[i] = 0x36;
			step2[i] = 0x5C;

			if (i < hashedVal.length) {
				step1[i] = (byte) (step1[i] ^ hashedVal[i]);
				step2[i] = (byte) (step2[i] ^ hashedVal[i]);
			}
		}

		buffer.put(digest.digest(step1));
		buffer.put(digest.digest(step2));

		byte[] key = new byte[byteLen];
		buffer.position(0);
		buffer.get(key);
		return key;
	}

	/**
	 * Only ALG_3DES maps to 192 bits; every other constant maps to 1024.
	 */
	@SuppressWarnings("incomplete-switch")
	private static int getKeyLength(AlgorithmEnum algo) {
		switch (algo) {
		case ALG_3DES:
			return 192;
		default:
			return 1024;
		}
	}
    
	/**
	 * A null input becomes the string "null" followed by DEFAULT_ENCRYPT_KEY. performSimpleDecrypt
	 * strips as many trailing characters as this suffix has.
	 */
	public static String performSimpleEncrypt(String plainValue) {
		return plainValue+DEFAULT_ENCRYPT_KEY;
	}
    
	/**
	 * Returns null for null input. It removes the last DEFAULT_ENCRYPT_KEY.length() characters
	 * without checking they match. A string shorter than that makes delete throw
	 * StringIndexOutOfBoundsException.
	 */
	public static String performSimpleDecrypt(String encryptedValue) {
		if (encryptedValue == null) {
			return  encryptedValue;
		}
		StringBuilder sb = new StringBuilder(encryptedValue);
		sb.delete(sb.length() - DEFAULT_ENCRYPT_KEY.length(), sb.length());
		return sb.toString();
	}
}
