/*
 * Encrypts strings with AES under a 128-bit key derived from the first line of the system
 * machine-id file. The constructor reads the seed, runs it through SLDDeriveKey and then
 * SBODeriveKey, and prepares one Cipher. Encrypt and decrypt re-initialise that Cipher on each
 * call and encode text as UTF-8. Ciphertext only decrypts on a machine that yields the same seed.
 */
package com.sap.b1.sld.cipher.impl;

import com.sap.b1.sld.cipher.CipherException;
import com.sap.b1.sld.cipher.CipherHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.ByteBuffer;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Simple cipher for non-Windows systems: AES with a key derived from the
 * machine id.
 */
public class LinuxSimpleCipher implements CipherHandler {
    /**
     * Holds 16 bytes of derived key material, set once in the constructor.
     */
    private byte[] hwkey;
    private final static String AES = "AES";
    private final static String MD5 = "MD5";
    private final static String SHA1 = "SHA-1";

    private Key cipherKey;
    private Cipher cipher;

    /**
     * Tries the dbus path first and falls back to /etc/machine-id; any read failure returns the
     * fixed fallback string below. If the file is empty, readLine returns null and the constructor
     * then fails with a CipherException.
     */
    private String readSeed() {
        try {
            String content = "";
            File file = new File("/var/lib/dbus/machine-id");
            if (!file.exists()) {
                file = new File("/etc/machine-id");
            }
            BufferedReader input = new BufferedReader(new FileReader(file));
            content = input.readLine();
            input.close();
            return content;
        } catch (Exception e) {
        }
        return "<STATIC_KEY_PLACEHOLDER>";
    }

    public LinuxSimpleCipher() throws CipherException {
        try {
            String seed = readSeed();
            // Seed bytes use the platform default charset, and SBODeriveKey reduces the 40-byte
            // SLDDeriveKey output to 16 bytes for AES-128.
            hwkey = SBODeriveKey(SLDDeriveKey(seed.getBytes()), getKeyLength());
            this.cipherKey = new SecretKeySpec(hwkey, AES);
            // The plain AES name means the provider's default mode and padding apply, and no IV is
            // kept with the ciphertext.
            this.cipher = Cipher.getInstance(AES);

        } catch (Exception e) {
            throw new CipherException(e.getMessage(), e);
        }
    }

    @Override
    public byte[] encrypt(String input) throws CipherException {
        try {
            // Because the shared Cipher is re-initialised before every call, one instance should
            // not be used by several threads at once.
            cipher.init(Cipher.ENCRYPT_MODE, cipherKey);
            return cipher.doFinal(input.getBytes("UTF-8"));
        } catch (Exception e) {
            throw new CipherException(e.getMessage(), e);
        }
    }

    @Override
    public String decrypt(byte[] input) throws CipherException {
        try {
            cipher.init(Cipher.DECRYPT_MODE, cipherKey);
            byte[] data = cipher.doFinal(input);
            return new String(data, "UTF-8");
        } catch (Exception e) {
            throw new CipherException(e.getMessage(), e);
        }
    }

    /**
     * Two-pad SHA-1 expansion. The 16-byte MD5 of the input is XORed into the first 16 bytes of a
     * 64-byte 0x5c pad and a 64-byte 0x36 pad, and SHA-1 hashes each pad to 20 bytes. The two
     * digests are interleaved byte by byte into 40 bytes, so key[0] is step1[0], key[1] is
     * step2[0] and key[39] is step2[19]. The 128-byte buffer is larger than needed, and its tail
     * is never read.
     */
    private static byte[] SLDDeriveKey(byte[] plainData) throws NoSuchAlgorithmException {
        ByteBuffer buffer = ByteBuffer.allocate(128);

        MessageDigest digest = MessageDigest.getInstance(MD5);
        byte[] hashedVal = digest.digest(plainData);
        byte[] step1 = new byte[64];
        byte[] step2 = new byte[64];

        for (int i = 0; i < 64; i++) {
            step1[i] = 0x5c;
            step2[i] = 0x36;
            if (i < hashedVal.length) {
                step1[i] ^= hashedVal[i];
                step2[i] ^= hashedVal[i];
            }
        }

        digest = MessageDigest.getInstance(SHA1);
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
     * Uses the same pad scheme with the pads swapped and MD5 as the second hash. The two 16-byte
     * digests are concatenated into 32 bytes, and the first (keyBitLength + 7) / 8 bytes are
     * returned. With 128 bits byteLen is 16, so the key is exactly the MD5 of the 0x36 pad.
     * Lengths above 256 bits read zero bytes from the buffer, and lengths above 1024 bits make get
     * underflow.
     */
    private static byte[] SBODeriveKey(byte[] plainData, int keyBitLength) throws NoSuchAlgorithmException {
        ByteBuffer buffer = ByteBuffer.allocate(128);

        MessageDigest digest = MessageDigest.getInstance(MD5);
        byte[] hashedVal = digest.digest(plainData);
        int byteLen = (keyBitLength + 7) / 8;
        byte[] step1 = new byte[64];
        byte[] step2 = new byte[64];

        for (int i = 0; i < 64; i++) {
            step1[i] = 0x36;
            step2[i] = 0x5c;
            if (i < hashedVal.length) {
                step1[i] ^= hashedVal[i];
                step2[i] ^= hashedVal[i];
            }
        }

        // The MessageDigest resets after each digest call, so reusing it starts each hash fresh.
        step1 = digest.digest(step1);
        step2 = digest.digest(step2);

        buffer.put(step1);
        buffer.put(step2);

        byte[] key = new byte[byteLen];
        buffer.position(0);
        buffer.get(key);

        return key;
    }

    private static int getKeyLength() {
        return 128;
    }

	@Override
	public String generateKey() {
		return "";
	}

}
