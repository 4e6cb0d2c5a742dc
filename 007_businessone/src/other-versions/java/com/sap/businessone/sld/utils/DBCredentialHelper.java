package com.sap.businessone.sld.utils;

import com.sap.businessone.odata4j.repack.org.apache.commons.codec.binary.Hex;
import com.sap.businessone.sld.model.CompanyDB;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBCredentialHelper {
    private final static Logger logger = LoggerFactory.getLogger(DBCredentialHelper.class);
    /**
     * The letter sets omit some letters, for example l and I, so those never appear in generated
     * passwords.
     */
    private static final String LOWERCASE_CHARS = "abcdefgijkmnopqrstwxyz";
    private static final String UPPERCASE_CHARS = "ABCDEFGHJKLMNPQRSTWXYZ";
    private static final String NUMBERIC_CHARS = "1234567890";
    private static final String NOALPANUMERIC_CHARS = "~#$%=^&_+-:<>/";

    public static String generateDBUsername(CompanyDB companyDB, boolean isReadOnly) {
        return generateDBUsername(companyDB, null, isReadOnly);
    }

    /**
     * Builds "SAPB1_DB_USER_" + DB name without non-word characters, then "_" + hex of the UTF-8
     * user name, then "_RO", all upper-cased. For example, DB "My Co", user "ab" and read-only
     * give "SAPB1_DB_USER_MYCO_6162_RO".
     */
    public static String generateDBUsername(CompanyDB companyDB, String username, boolean isReadOnly) {
        String safeUsername = null;
        if (!StringUtils.isEmpty(username)) {
            try {
                // Hex encoding keeps any user name, including non-Latin text, within letters and
                // digits.
                safeUsername = Hex.encodeHexString(username.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e1) {
            }
        }

        String dbUsername = null;
        String dbName = companyDB.getName();
        //chinese, space, random character
        dbName = dbName.trim().replaceAll("[\\W]", "");

        // An empty name is only logged; the result then starts with "SAPB1_DB_USER_" plus any
        // suffixes.
        if (dbName.isEmpty()) {
            logger.error("dbName shouldn't be null or empty", companyDB);
        }
        dbUsername = "SAPB1_DB_USER_" + dbName;
        if (StringUtils.isNotEmpty(safeUsername)) {
            dbUsername += "_" + safeUsername;
        }
        if (isReadOnly) {
            dbUsername += "_RO";
        }
        return dbUsername.toUpperCase();
    }

    /**
     * Generate password with mix of lowercase, uppercase, digits and 14 printable special chars in ASCII table.
     * defined in {@link DBCredentialHelper#NOALPANUMERIC_CHARS}.
     * @param minLength minimum password length
     * @param maxLength maximum password length
     * @return the generated password.
     */
    public static String generateDBPassword(int minLength, int maxLength) {        
        SecureRandom r = new SecureRandom();
        int length = minLength;
        // Length is uniform in [minLength, maxLength]; if maxLength is not above minLength,
        // minLength is used.
        if (maxLength > minLength)
            length = minLength + r.nextInt(maxLength - minLength + 1);
        if (logger.isDebugEnabled())
            logger.debug("Generate password of length " + length);
        char[] password = new char[length];

        // Initially we store the amount of chars in each category - lower, upper, num, special
        int[] minForEachCategory = new int[]{length / 4, length / 4, length / 4, length / 4};
        int totalForCategories = minForEachCategory[0] * 4;

        for (int i = 0; i < length; i++) {
            String selectableChars = null;
            // We have categories*minLength of lower, upper, num, special as default. The rest is random:
            if (i > totalForCategories - 1) {
                selectableChars = LOWERCASE_CHARS + UPPERCASE_CHARS + NUMBERIC_CHARS + NOALPANUMERIC_CHARS;
            } else {
                //Randomly choose a category with minLength could be used.
                int category = r.nextInt(4);
                // The retry always ends, because only totalForCategories picks are made and each
                // one lowers exactly one non-zero counter.
                while (minForEachCategory[category] == 0) {
                    category = r.nextInt(4);
                }
                switch (category) {
                    case 0:
                        selectableChars = LOWERCASE_CHARS;
                        break;
                    case 1:
                        selectableChars = UPPERCASE_CHARS;
                        break;
                    case 2:
                        selectableChars = NUMBERIC_CHARS;
                        break;
                    case 3:
                        selectableChars = NOALPANUMERIC_CHARS;
                        break;
                }
                //Consume the one char already used.
                minForEachCategory[category]--;
            }
            //Choose one char from the category.
            password[i] = selectableChars.charAt(r.nextInt(selectableChars.length()));
        }

        return new String(password);
    }
}
