/*
 * Generates random dynamic keys, stores them, and serves them to callers encrypted under a key
 * derived from the caller's session ID. newDKey fills 128 random bytes, keeps them Base64-encoded
 * in a DKey record and persists it through dkeyDAO. The web methods look up a stored key, decode
 * it, and pass it through marshallToBase64 with the session ID and the configured algorithm.
 * marshall and unmarshall get their cipher key by chaining SLDDeriveKey into SBODeriveKey, so any
 * caller that derives from the same string and algorithm can reverse the result.
 * generateDynamicKey makes the newest key the current one that getDynamicKeyOfCompany falls back
 * to.
 */
package com.sap.businessone.sld.function;

import com.sap.businessone.odata4j.annotation.WebGet;
import com.sap.businessone.odata4j.annotation.WebInvoke;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.ODataServiceExceptionData;
import com.sap.businessone.odata4j.producer.jpa.IdGenerator;
import com.sap.businessone.odata4j.repack.org.apache.commons.codec.binary.Base64;
import com.sap.businessone.sld.constants.AlgorithmEnum;
import com.sap.businessone.sld.constants.CharacterSet;
import com.sap.businessone.sld.dao.impl.CompanyDBDaoImpl;
import com.sap.businessone.sld.dao.impl.DBServerInstanceDaoImpl;
import com.sap.businessone.sld.dao.impl.DKeyDAOImpl;
import com.sap.businessone.sld.dao.impl.SecurityConfigDAOImpl;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.model.DKey;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;

@Service
public class DKeyBaseService {

    @Autowired
    private DKeyDAOImpl dkeyDAO;

    @Autowired
    private SecurityConfigDAOImpl configDAO;

    @Autowired
    private SecurityConfigService configService;

    @Autowired
    private CompanyDBDaoImpl companyDBDao;

    @Autowired
    private DBServerInstanceDaoImpl dBServerInstanceDao;

    /**
     * Size in bytes of each generated key, and also the capacity of the scratch buffers in both
     * derive methods.
     */
    private static final int DKEY_BYTE_LENGTH = 128;

    public DKeyBaseService() {
    }

    public DKey newDKey(AlgorithmEnum algorithm) {

        byte[] key = new byte[DKEY_BYTE_LENGTH];
        try {
            // Any NoSuchAlgorithmException from the SHA1PRNG lookup is reported as
            // ODataServiceException 16000, and nothing is persisted.
            SecureRandom.getInstance("SHA1PRNG").nextBytes(key);
        } catch (NoSuchAlgorithmException e) {
            throw new ODataServiceException(16000, // unknow error
                    new ODataServiceExceptionData(e.getLocalizedMessage()));
        }

        // base64 encode
        String keyString = Base64.encodeBase64String(key);
        // The GUID is a fresh random UUID, while the numeric id comes from the shared IdGenerator.
        // generateDynamicKey stores this GUID as the current key id.
        String keyId = UUID.randomUUID().toString();

        DKey dKey = new DKey();
        dKey.setId(IdGenerator.getIdGenerator().getNextId(DKey.class));
        dKey.setGuid(keyId);
        dKey.setValue(keyString);
        dKey.setAlgorithm(algorithm.getAlias());
        Date date = new Date(System.currentTimeMillis());
        dKey.setTimestamp(date);

        // The record is persisted before it is returned, so the caller receives a key that is
        // already stored.
        dkeyDAO.persist(dKey);

        return dKey;
    }

    /**
     * Runs the same steps as the one-argument form and persists a key of the same shape.
     */
    public DKey newDKey(AlgorithmEnum algorithm, CompanyDB companydb) {
        byte[] key = new byte[DKEY_BYTE_LENGTH];
        try {
            SecureRandom.getInstance("SHA1PRNG").nextBytes(key);
        } catch (NoSuchAlgorithmException e) {
            throw new ODataServiceException(16000, new ODataServiceExceptionData(e.getLocalizedMessage()) // unknow
                                                                                                         // error
            );
        }

        // base64 encode
        String keyString = Base64.encodeBase64String(key);
        String keyId = UUID.randomUUID().toString();

        DKey dKey = new DKey();
        dKey.setId(IdGenerator.getIdGenerator().getNextId(DKey.class));
        dKey.setGuid(keyId);
        dKey.setValue(keyString);
        dKey.setAlgorithm(algorithm.getAlias());
        Date date = new Date(System.currentTimeMillis());
        dKey.setTimestamp(date);

        dkeyDAO.persist(dKey);

        return dKey;
    }

    /**
     * Returns the bit length that SBODeriveKey cuts its output to. Only ALG_3DES gets 192 (24
     * bytes). Every other algorithm, including ALG_3DES_DEFAULT, gets 1024 (128 bytes).
     */
    public static int getKeyLength(AlgorithmEnum algo) {

        switch (algo) {
        case ALG_3DES:
            return 192;
        case ALG_3DES_DEFAULT:
        default:
            return 1024;
        }
    }

    public static String marshallToBase64(byte[] plainData, String someString, AlgorithmEnum algo) {
        return Base64.encodeBase64String(marshall(plainData, someString, algo));
    }

    /**
     * Encrypts plainData with a key derived from someString in UTF-8 and a zero-filled 8-byte IV.
     * A null someString, an unknown algorithm or a bad key all fail inside the first try and
     * surface as ODataServiceException 202. The cipher is always built before the empty check, so
     * empty or null data still needs a valid setup and then yields an empty array.
     */
    public static byte[] marshall(byte[] plainData, String someString, AlgorithmEnum algo) {
        Cipher cipher = null;
        try {
            // Derivation chain: SLDDeriveKey turns the string into 40 bytes, and SBODeriveKey
            // hashes those into 32 bytes and cuts them to getKeyLength(algo)/8. For ALG_3DES that
            // is the first 24 bytes.
            byte[] key = SBODeriveKey(SLDDeriveKey(someString.getBytes(CharacterSet.UTF8.toString())), getKeyLength(algo));

            SecretKeySpec sessionKeySpec = new SecretKeySpec(key, algo.getAlgorithm());

            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            String mode = algo.getMode();
            cipher = Cipher.getInstance(mode);
            cipher.init(Cipher.ENCRYPT_MODE, sessionKeySpec, iv);

        } catch (Exception e1) {
            // cipher method is not supported by server
            throw new ODataServiceException(202);// cipherMethodNotSupport
        }

        byte[] ciphertxt = new byte[0];
        if (cipher == null || plainData == null || plainData.length == 0)
            return ciphertxt;
        else {
            try {
                ciphertxt = cipher.doFinal(plainData);
            } catch (Exception e) {
                // cipher method is not supported by server
                throw new ODataServiceException(202);// cipherMethodNotSupport
            }
            return ciphertxt;
        }

    }

    /**
     * Inverse of marshallToBase64. The string must be the same someString and algorithm that were
     * used to encrypt, or doFinal fails and surfaces as error 202.
     */
    public static byte[] unmarshallFromBase64(String base64String, String someString, AlgorithmEnum algo) {
        return unmarshall(Base64.decodeBase64(base64String), someString, algo);
    }

    /**
     * Mirrors marshall in DECRYPT_MODE with the same key derivation and zero IV, so the two are
     * exact inverses. A null or empty cryptData returns an empty array after the cipher setup.
     */
    public static byte[] unmarshall(byte[] cryptData, String someString, AlgorithmEnum algo) {
        Cipher cipher = null;
        try {
            byte[] key = SBODeriveKey(SLDDeriveKey(someString.getBytes(CharacterSet.UTF8.toString())), getKeyLength(algo));

            SecretKeySpec sessionKeySpec = new SecretKeySpec(key, algo.getAlgorithm());

            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            String mode = algo.getMode();
            cipher = Cipher.getInstance(mode);
            cipher.init(Cipher.DECRYPT_MODE, sessionKeySpec, iv);
        } catch (Exception e) {
            // cipher method is not supported by server
            throw new ODataServiceException(202);// cipherMethodNotSupport
        }

        byte[] plainData = new byte[0];
        if (cipher == null || cryptData == null || cryptData.length == 0)
            return plainData;
        else {
            try {
                plainData = cipher.doFinal(cryptData);
            } catch (Exception e) {
                // cipher method is not supported by server
                throw new ODataServiceException(202);// cipherMethodNotSupport
            }
            return plainData;
        }
    }

    /**
     * Turns arbitrary bytes into a 40-byte key. The input's 16-byte MD5 is XORed into the first 16
     * of two 64-byte pad blocks. Each block is hashed with SHA-1, and the two 20-byte digests are
     * interleaved byte by byte.
     */
    public static byte[] SLDDeriveKey(byte[] plainData) throws NoSuchAlgorithmException {

        ByteBuffer buffer = ByteBuffer.allocate(DKEY_BYTE_LENGTH);

        // MD5 hash
        MessageDigest digest = MessageDigest.getInstance(AlgorithmEnum.ALG_MD5.getAlgorithm());

        // 1. calculate MD5 hash
        byte[] hashedVal = digest.digest(plainData);

        // 2. XOR the HMAC padding bytes with the hashed value
        int modLen = 64;

        byte[] step1 = new byte[modLen];
        byte[] step2 = new byte[modLen];

        // Bytes 16 to 63 of each block keep their plain pad value because the MD5 digest covers
        // only the first 16.
        for (int i = 0; i < modLen; i++) {
            step1[i] = (byte) 0x5C;
            step2[i] = (byte) 0x36;

            if (i < hashedVal.length) {
                step1[i] ^= hashedVal[i];
                step2[i] ^= hashedVal[i];
            }
        }

        // 3. SHA1 hash
        digest = MessageDigest.getInstance(AlgorithmEnum.ALG_SHA1.getAlgorithm());
        step1 = digest.digest(step1);
        step2 = digest.digest(step2);

        // 4. every byte in result of step1 from front followed by the result
        // of step2
        for (int i = 0; i < step1.length; i++) {
            // The interleaving gives step1[0], step2[0], step1[1] and so on, 40 bytes in total.
            // The buffer's remaining 88 bytes are never read.
            buffer.put(step1[i]);
            buffer.put(step2[i]);
        }

        // Rewinds the buffer so get reads from the first interleaved byte. Without this the read
        // would start at position 40.
        buffer.position(0);

        byte[] key = new byte[step1.length * 2];
        buffer.get(key);

        return key;
    }

    /**
     * Hashes the input with MD5, XORs the digest into the two pad blocks in the opposite order to
     * SLDDeriveKey, and MD5-hashes each block. The two 16-byte digests go into the buffer back to
     * back, and the first byteLen bytes are returned.
     */
    public static byte[] SBODeriveKey(byte[] plainData, int keyBitLength) throws NoSuchAlgorithmException {

        // Key to be built
        ByteBuffer buffer = ByteBuffer.allocate(DKEY_BYTE_LENGTH);

        // MD5 algorithm
        MessageDigest digest = MessageDigest.getInstance(AlgorithmEnum.ALG_MD5.getAlgorithm());

        // 1. calculate MD5 hash value of input
        byte[] hashedVal = digest.digest(plainData);

        // 2. make sure the bit length of key is times of byte.
        int byteLen = (keyBitLength + 7) / 8;

        // 3. XOR the HMAC padding bytes with the MD5-hashed value
        int modLen = 64;

        byte[] step1 = new byte[modLen];
        byte[] step2 = new byte[modLen];

        for (int i = 0; i < modLen; i++) {
            step1[i] = (byte) 0x36;
            step2[i] = (byte) 0x5C;

            if (i < hashedVal.length) {
                step1[i] ^= hashedVal[i];
                step2[i] ^= hashedVal[i];
            }
        }

        buffer.put(digest.digest(step1));
        buffer.put(digest.digest(step2));

        // The buffer holds 32 digest bytes and zeros after them. For 1024 bits the 128-byte key is
        // therefore 32 digest bytes followed by 96 zero bytes.
        byte[] key = new byte[byteLen];
        buffer.position(0);
        buffer.get(key);

        return key;
    }

    @WebGet
    @WebMethod(name = "GetDynamicKeyOfCompany", parameters = { "KeyID", "CompanyDatabaseName", "DBServerInstanceName" })
    public DKey getDynamicKeyOfCompany(String keyId, String companyName, String dbServerName) {
        // Reads the globally current key id up front. It is the fallback when the company lookup
        // yields no key id.
        String curId = configDAO.get(SecurityConfigDAOImpl.ConfigOption.CUR_DKEY_ID).getValue();
        String currentDKeyId = "";
        DBServerInstance dbserver = null;
        CompanyDB companydb = null;
        // The company's own current key is used only when both names are given, the server
        // instance exists, the company is found on it and its key id is not empty. Otherwise the
        // global id is used. In every case the chosen id replaces the KeyID argument.
        if (dbServerName != null && companyName != null) {
            dbserver = dBServerInstanceDao.get(dbServerName);
            if (dbserver != null) {
                companydb = this.companyDBDao.companyOnDB(dbserver, companyName);
                if (companydb != null) {
                    currentDKeyId = companydb.getCurrentDkeyId();
                }
            }
        }
        if (StringUtils.isNotEmpty(currentDKeyId)) {
            keyId = currentDKeyId;
        } else {
            keyId = curId;
        }
        keyId = keyId.trim();
        DKey key = dkeyDAO.get(keyId);
        DKey retVal = null;
        // An unknown id does not raise an error. It returns a placeholder with id 0, empty GUID,
        // algorithm and value, and the current time.
        if (key == null) {
            retVal = new DKey();
            retVal.setId(0);
            retVal.setGuid("");
            retVal.setAlgorithm("");
            Date nullDate = new Date();
            retVal.setTimestamp(nullDate);
            retVal.setValue("");
            return retVal;
        }

        retVal = new DKey();
        retVal.setId(0);
        retVal.setGuid(key.getGuid());
        retVal.setAlgorithm(key.getAlgorithm());
        retVal.setTimestamp(key.getTimestamp());
        // The stored Base64 value is decoded to the 128 raw bytes, encrypted under a key derived
        // from the session ID with the configured algorithm, and Base64-encoded again. A client
        // must unmarshall it with the same session ID.
        retVal.setValue(marshallToBase64(Base64.decodeBase64(key.getValue()), AuthenticationService.getSessionID(),
                                         configService.getAlgorithm()));

        return retVal;
    }

    @WebGet
    @WebMethod(name = "GetDynamicKey", parameters = { "KeyID" })
    public DKey getDynamicKey(String keyId) {
        if (StringUtils.isEmpty(keyId)) {
            throw new ODataServiceException(1303);// argumentNameEmpty
        }

        keyId = keyId.trim();
        DKey key = dkeyDAO.get(keyId);
        if (key == null) {
            throw new ODataServiceException(1302, keyId);// argumentInvalid
        }

        DKey retVal = new DKey();
        retVal.setId(0);
        retVal.setGuid(key.getGuid());
        retVal.setAlgorithm(key.getAlgorithm());
        retVal.setTimestamp(key.getTimestamp());
        retVal.setValue(marshallToBase64(Base64.decodeBase64(key.getValue()), AuthenticationService.getSessionID(),
                                         configService.getAlgorithm()));

        return retVal;
    }

    @WebInvoke(method = HttpMethod.POST)
    @WebMethod(name = "GenerateDynamicKey")
    public String generateDynamicKey() {

        // The key is created with the currently configured algorithm, and its GUID becomes the new
        // current key id that getDynamicKeyOfCompany falls back to.
        DKey dKey = newDKey(configService.getAlgorithm());
        configService.setCurrentDKeyId(dKey.getGuid());
        return dKey.getGuid();
    }
}
