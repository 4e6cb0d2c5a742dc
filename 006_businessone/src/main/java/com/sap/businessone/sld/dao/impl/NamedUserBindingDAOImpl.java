/*
 * Stores named user bindings and hashes their passwords. delete refuses the built-in site user,
 * and the lookups return the first binding found by username or by user id, or null. The static
 * helpers derive a hex digest: setNamedUserPassword stores it, and verifyPassword compares a
 * candidate's digest with the stored value. generateSalt produces random hex text on its own, and
 * digest takes no salt input.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.repack.org.apache.commons.codec.binary.Hex;
import com.sap.businessone.sld.constants.AlgorithmEnum;
import com.sap.businessone.sld.constants.CharacterSet;
import com.sap.businessone.sld.model.NamedUserBinding;
import com.sap.businessone.sld.model.User;
import com.sap.businessone.sld.utils.LogUtils;
import com.sap.odataframework.annotation.Mock;
import com.sap.odataframework.dao.GenericDAOImpl;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

@Mock
@Repository("NamedUserBindingDAO")
public class NamedUserBindingDAOImpl extends GenericDAOImpl<NamedUserBinding> {
    private static final Logger logger = LoggerFactory.getLogger(NamedUserBindingDAOImpl.class);
    public static final String SITE_USER_NAME = "B1SiteUser";

    @Override
    public void delete(NamedUserBinding namedUser) {
        // The check ignores case, so "b1siteuser" is also refused with error 202.
        if (SITE_USER_NAME.equalsIgnoreCase(namedUser.getUsername())) {
            throw new ODataServiceException(202);
        }
        super.delete(namedUser);
    }

    public NamedUserBinding get(String name) {
        List<NamedUserBinding> results = em.createQuery("SELECT b FROM NamedUserBinding b WHERE b.username=:name",
                NamedUserBinding.class).setParameter("name", name).getResultList();
        return CollectionUtils.isEmpty(results) ? null : results.get(0);
    }

    public NamedUserBinding get(User user) {
        List<NamedUserBinding> results = em.createQuery("SELECT n FROM NamedUserBinding n WHERE n.user.id=:id",
                NamedUserBinding.class).setParameter("id", user.getId()).getResultList();
        return CollectionUtils.isEmpty(results) ? null : results.get(0);
    }

    public List<NamedUserBinding> getAll() {
        return em.createQuery("SELECT n FROM NamedUserBinding n", NamedUserBinding.class).getResultList();
    }

    /**
     * @param passwordStored
     *            the stored password digest.
     * @param passwordForVerification
     *            the password to be checked.
     * @return
     *            true if the digest of the given password matches the stored one.
     */
    public static boolean verifyPassword(String passwordStored, String passwordForVerification) {
        // A null stored digest never matches; the comparison ignores case, so stored hex of either
        // case matches digest's lowercase output.
        if (passwordStored == null) {
            return false;
        }
        return passwordStored.equalsIgnoreCase(digest(passwordForVerification));
    }

    public static void setNamedUserPassword(NamedUserBinding namedUserBinding, String passwordToSet) {
        namedUserBinding.setPassword(digest(passwordToSet));
    }

    /**
     * Applies the digest 100 times to the UTF-8 bytes of the text.
     *
     * @param plainTxt
     * @return the hex value of the result, or an empty string on failure
     */
    public static String digest(String plainTxt) {
        String hexValue = "";
        try {
            MessageDigest digestInstance = MessageDigest.getInstance(AlgorithmEnum.ALG_SHA1.getAlgorithm());
            // A null plainTxt throws NullPointerException here, outside the catch.
            byte hashedVal[] = plainTxt.getBytes(CharacterSet.UTF8.toString());
            // Each round hashes the previous round's output: round 1 hashes the UTF-8 bytes, round
            // 2 hashes round 1's result, and so on, and only the last result is kept.
            for (int i = 0; i < 100; i++) {
                hashedVal = digestInstance.digest(hashedVal);
            }
            // Signum 1 keeps the value non-negative; toString(16) writes lowercase hex without
            // leading zeros, so a result whose first byte is below 0x10 gives fewer than two
            // characters per byte.
            BigInteger bigInt = new BigInteger(1, hashedVal);
            hexValue = bigInt.toString(16);
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // On failure, the error is logged and the initial value is returned.
            logger.warn(LogUtils.getCurMethod() + "MessageDigest get instance::", e);
        }
        return hexValue;
    }

    public static String generateSalt() {
        SecureRandom r = new SecureRandom();
        // 32 random bytes from SecureRandom are hex-encoded to 64 characters.
        byte[] salts = new byte[32];
        r.nextBytes(salts);
        return new String(Hex.encodeHex(salts));
    }
}
