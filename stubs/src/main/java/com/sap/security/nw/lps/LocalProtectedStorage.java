/*
 * Stand-in for the local protected storage library (com.sap.security.nw.lps), which cannot be had.
 * A small working replacement: data is protected with AES/GCM under a random key that is kept on
 * this machine, one key per storage name, in the file <lps.dir>/<storage name>.key (system property
 * "lps.dir", by default ~/.lps). The key file is created on first use, readable by its owner only.
 */
package com.sap.security.nw.lps;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class LocalProtectedStorage {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private static final Map<String, LocalProtectedStorage> INSTANCES = new HashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final SecretKey key;

    private LocalProtectedStorage(SecretKey key) {
        this.key = key;
    }

    public static synchronized LocalProtectedStorage getInstance(String storageName) {
        LocalProtectedStorage storage = INSTANCES.get(storageName);
        if (storage == null) {
            storage = new LocalProtectedStorage(loadOrCreateKey(storageName));
            INSTANCES.put(storageName, storage);
        }
        return storage;
    }

    /**
     * The description is not part of the protected data: unprotectData takes none.
     * Result: the IV followed by the encrypted data and its tag.
     */
    public LPSProtectResult protectData(byte[] data, String description) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(data);
            LPSProtectResult result = new LPSProtectResult();
            result.protdata = ByteBuffer.allocate(IV_LENGTH + encrypted.length).put(iv).put(encrypted).array();
            return result;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Data could not be protected", e);
        }
    }

    /**
     * Fails for data that this machine's key did not protect, or that was changed since.
     */
    public LPSUnprotectResult unprotectData(byte[] data) {
        if (data == null || data.length < IV_LENGTH) {
            throw new IllegalArgumentException("Not protected data");
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            LPSUnprotectResult result = new LPSUnprotectResult();
            result.unprotdata = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return result;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Data could not be unprotected", e);
        }
    }

    private static SecretKey loadOrCreateKey(String storageName) {
        Path dir = Paths.get(System.getProperty("lps.dir", Paths.get(System.getProperty("user.home"), ".lps").toString()));
        Path file = dir.resolve(storageName + ".key");
        try {
            if (!Files.exists(file)) {
                Files.createDirectories(dir);
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(256, RANDOM);
                Path temp = Files.createTempFile(dir, storageName, ".tmp");
                try {
                    Files.setPosixFilePermissions(temp, PosixFilePermissions.fromString("rw-------"));
                } catch (UnsupportedOperationException e) {
                    // no POSIX permissions on this file system
                }
                Files.write(temp, generator.generateKey().getEncoded());
                try {
                    // a key written meanwhile by another process is kept
                    Files.move(temp, file);
                } catch (FileAlreadyExistsException e) {
                    Files.delete(temp);
                }
            }
            return new SecretKeySpec(Files.readAllBytes(file), "AES");
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("Key of protected storage " + storageName + " is not available in " + dir, e);
        }
    }
}
