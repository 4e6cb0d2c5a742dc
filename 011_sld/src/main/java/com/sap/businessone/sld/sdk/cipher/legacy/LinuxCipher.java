/*
 * Derives an AES key from the first line of /var/lib/dbus/machine-id and uses it to encrypt
 * strings into bytes and decrypt bytes back into strings. The constructor reads that seed, passes
 * it through SLDDeriveKey and then SBODeriveKey, and builds the key and cipher that encrypt and
 * decrypt share. The same machine id always yields the same key, so bytes from encrypt decrypt
 * only with a key built from that id.
 */
package com.sap.businessone.sld.sdk.cipher.legacy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class LinuxCipher {
    /**
     * Holds the derived key bytes that back cipherKey.
     */
    private byte[] hwKey = null;
    private static final String AES = "AES";
    private static final String MD5 = "MD5";
    private static final String SHA1 = "SHA-1";
    private Key cipherKey;
    private Cipher cipher;

    /**
     * Wraps each failure from reading the seed, building the key, encrypting or decrypting, and
     * keeps the original exception as the cause.
     */
    public class LinuxCipherException extends Exception {
        private static final long serialVersionUID = -2464079070563998719L;

        public LinuxCipherException(String msg, Throwable t) {
            super(msg, t);
        }
    }

    public LinuxCipher() throws LinuxCipherException {
        try {
            String seedData = readSeed();

            // the key is derived from the machine id
            byte[] slddemo = SLDDeriveKey(seedData.getBytes());
            hwKey = SBODeriveKey(slddemo, LinuxCipher.getKeyLength());

            this.cipherKey = new SecretKeySpec(hwKey, AES);
            // Only the algorithm name is given, so the provider's default mode and padding apply.
            this.cipher = Cipher.getInstance(AES);
        } catch (Exception e) {
            throw new LinuxCipherException(e.getMessage(), e);
        }
    }

    public byte[] encrypt(String data) throws LinuxCipherException {
        byte[] encrypted = null;
        try {
            // Re-initializing on every call puts the shared cipher into the right mode, since
            // decrypt uses the same instance.
            cipher.init(Cipher.ENCRYPT_MODE, this.cipherKey);
            encrypted = cipher.doFinal(data.getBytes("UTF-8"));
        } catch (Exception e) {
            throw new LinuxCipherException(e.getMessage(), e);
        }

        return encrypted;
    }

    public String decrypt(byte[] data) throws LinuxCipherException {
        try {
            cipher.init(Cipher.DECRYPT_MODE, this.cipherKey);
            byte[] decrypted = cipher.doFinal(data);
            return new String(decrypted, "UTF-8");
        } catch (Exception e) {
            throw new LinuxCipherException(e.getMessage(), e);
        }
    }

    /**
     * Hashes the input with MD5 into 16 bytes and XORs them into the first 16 bytes of each pad
     * block. It hashes each block with SHA-1 into 20 bytes and interleaves the two as K1[0],
     * K2[0], K1[1] and so on, giving 40 bytes. Only 40 of the buffer's 128 bytes are used.
     */
    private static byte[] SLDDeriveKey(byte plainData[]) throws NoSuchAlgorithmException {
        ByteBuffer key = ByteBuffer.allocate(128);
        MessageDigest digest = MessageDigest.getInstance(MD5);
        byte[] hashedVal = digest.digest(plainData);

        // pad the hash into two 64 byte blocks, XORed with 0x5c and 0x36
        byte[] K1 = new byte[64];
        byte[] K2 = new byte[64];
        for (int i = 0; i < 64; i++) {
            K1[i] = (byte) 0x5c;
            K2[i] = 0x36;

            // Bytes past the 16-byte MD5 hash keep the plain pad value.
            if (i < hashedVal.length) {
                K1[i] ^= hashedVal[i];
                K2[i] ^= hashedVal[i];
            }
        }

        digest = MessageDigest.getInstance(SHA1);
        K1 = digest.digest(K1);
        K2 = digest.digest(K2);

        // interleave both SHA-1 digests
        for (int i = 0; i < K1.length; i++) {
            key.put(K1[i]);
            key.put(K2[i]);
        }

        // Rewinds after the puts so get copies from the first written byte.
        key.position(0);
        byte[] cipherKey = new byte[K1.length * 2];
        key.get(cipherKey);

        return cipherKey;
    }

    /**
     * Unlike SLDDeriveKey, digest is still MD5 when the blocks are hashed, so the two puts write
     * 32 bytes and the result is the first keyLenBytes of them. For 128 bits that is exactly the
     * MD5 of the K1 block.
     */
    private static byte[] SBODeriveKey(byte plainData[], int keyLen) throws NoSuchAlgorithmException {
        ByteBuffer key = ByteBuffer.allocate(128);
        MessageDigest digest = MessageDigest.getInstance(MD5);
        byte[] hashedVal = digest.digest(plainData);
        // Rounds the bit count up to whole bytes: (128 + 7) / 8 = 16.
        int keyLenBytes = (keyLen + 7) / 8;

        // pad the hash into two 64 byte blocks, XORed with 0x36 and 0x5c
        byte[] K1 = new byte[64];
        byte[] K2 = new byte[64];
        for (int i = 0; i < 64; i++) {
            K1[i] = 0x36;
            K2[i] = 0x5c;

            if (i < hashedVal.length) {
                K1[i] ^= hashedVal[i];
                K2[i] ^= hashedVal[i];
            }
        }

        key.put(digest.digest(K1));
        key.put(digest.digest(K2));

        byte[] cipherKey = new byte[keyLenBytes];

        // Without this rewind, get would start after the 32 written bytes and copy zeros.
        key.position(0);
        key.get(cipherKey);

        return cipherKey;
    }

    private String readSeed() throws IOException {
        String seed = "";
        File file = new File("/var/lib/dbus/machine-id");
        BufferedReader input = new BufferedReader(new FileReader(file));
        // Only the first line is used. An empty file gives null, and the constructor then fails
        // and wraps the error.
        seed = input.readLine();
        input.close();
        return seed;
    }

    private static int getKeyLength() {
        // only 128 bit AES is supported
        return 128;
    }
}
