/*
 * Provides hashing and encryption helpers, and uses the hash to check that stored change logs
 * still match their security codes. validateChangeLog rebuilds a security string from each log and
 * its details, hashes it with encodeBySHA1 (which formats the digest through bytesToHex), and
 * compares the result with the stored code. encrypt and decrypt each create a new CipherHandler
 * per call and share no state.
 */
package com.sap.businessone.sld.utils;

import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.sld.cipher.cipher.CipherHandler;
import com.sap.businessone.sld.model.ChangeLog;
import com.sap.businessone.sld.model.ChangeLogDetail;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;

import javax.persistence.TypedQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityUtils {

    private static final Logger logger = LoggerFactory.getLogger(SecurityUtils.class);

    /**
     * Returns the SHA-1 digest of str as 40 uppercase hex characters, or null if the algorithm
     * cannot be found. The bytes come from the platform default charset, so the hash of non-ASCII
     * text depends on that setting.
     */
    public static String encodeBySHA1(String str) {
        String bytesToHex = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            md.update(str.getBytes());
            bytesToHex = bytesToHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            logger.error(e.getLocalizedMessage());
        }
        return bytesToHex;
    }

    /**
     * Encrypts a value (such as an account kept in a task property) with SLD's own key.
     */
    public static String encrypt(String plaintext) {
        return new CipherHandler().encrypt(plaintext);
    }

    public static String decrypt(String ciphertext) {
        return new CipherHandler().decrypt(ciphertext);
    }

    /**
     * Each byte becomes two characters, high nibble first. Masking with 0x0f after the shift drops
     * the sign bits, so byte -1 (0xFF) yields "FF" instead of a negative index.
     */
    private static String bytesToHex(byte[] b) {
        char hexDigit[] = {
                '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
        StringBuffer buf = new StringBuffer();
        for (int j = 0; j < b.length; j++) {
            buf.append(hexDigit[(b[j] >> 4) & 0x0f]);
            buf.append(hexDigit[b[j] & 0x0f]);
        }
        return buf.toString();
    }

    /**
     * Checks a page of change logs, newest first. skip and number are applied only when positive,
     * so 0 means no offset or no limit. Returns false if any hash differs and logs each
     * mismatching ID, but keeps checking the remaining logs.
     */
    public static boolean validateChangeLog(int skip, int number) {
        Boolean flag = true;
        TypedQuery<ChangeLog> query = JPASession.getEntityManager().createQuery(
                "Select t from ChangeLog t join fetch t.changeLogDetails ORDER BY t.timeStamp DESC",
                ChangeLog.class);

        if (skip > 0) {
            query.setFirstResult(skip);
        }

        if (number > 0) {
            query.setMaxResults(number);
        }
        List<ChangeLog> ret = query.getResultList();
        for (Iterator iterator = ret.iterator(); iterator.hasNext();) {
            ChangeLog changeLog = (ChangeLog) iterator.next();
            // Logs that have no security code are not checked and cannot make the result false.
            if (changeLog.getSecurityCode() == null)
                continue;
            // The hash input is the log's security string, then each detail's string in list
            // order, then one trailing space. Any change to this layout makes every stored code
            // mismatch.
            StringBuffer sb = new StringBuffer();
            sb.append(changeLog.toSecurityString());
            List<ChangeLogDetail> changeLogDetails = changeLog.getChangeLogDetails();
            for (ChangeLogDetail changeLogDetail : changeLogDetails) {
                sb.append(changeLogDetail.toSecurityString());
            }
            sb.append(" ");
            String encodeBySHA1 = encodeBySHA1(sb.toString());
            if (!encodeBySHA1.equals(changeLog.getSecurityCode())) {
                flag = false;
                logger.error("Illegal change log, ID is " + changeLog.getId());
            }
        }
        return flag;
    }

}
