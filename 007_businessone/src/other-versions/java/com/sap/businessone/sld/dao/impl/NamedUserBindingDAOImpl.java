/*
 * Manages named user bindings: lookup by username or by owning User, and deletion that refuses the
 * reserved site user. Static helpers store and verify passwords as digests. setNamedUserPassword
 * and verifyNamedUserPassword both go through digest, so a stored value matches only when it came
 * from the same hashing of the same plain text.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.constants.AlgorithmEnum;
import com.sap.businessone.sld.constants.CharacterSet;
import com.sap.businessone.sld.model.NamedUserBinding;
import com.sap.businessone.sld.model.User;
import com.sap.odataframework.annotation.Mock;
import com.sap.odataframework.dao.GenericDAOImpl;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Repository;

@Mock
@Repository("NamedUserBindingDAO")
public class NamedUserBindingDAOImpl extends GenericDAOImpl<NamedUserBinding> {
    /**
     * Reserved username; delete compares against it ignoring case.
     */
    public static final String SITE_USER_NAME = "B1SiteUser";

    @Override
    public void delete(final NamedUserBinding namedUser) {
        // Any casing, such as "b1siteuser", is refused with an ODataServiceException before the
        // superclass delete runs.
        if(SITE_USER_NAME.equalsIgnoreCase(namedUser.getUsername())){
            throw new ODataServiceException(202);
        }
        super.delete(namedUser);
    }

    public NamedUserBinding get(final String name) {
		List<NamedUserBinding> results = em
				.createQuery("SELECT b FROM NamedUserBinding b WHERE b.username=:name", NamedUserBinding.class)
				.setParameter("name", name).getResultList();
		if (CollectionUtils.isEmpty(results)) {
			return null;
		}
		return results.get(0);
	}

	public NamedUserBinding namedUserBindingOfUser(final User user) {
		List<NamedUserBinding> rs = em
				.createQuery("SELECT n FROM NamedUserBinding n WHERE n.user.id=:id", NamedUserBinding.class)
				.setParameter("id", user.getId()).getResultList();
		if (CollectionUtils.isEmpty(rs)) {
			return null;
		}
		return rs.get(0);
	}

	/**
	 * password verification
	 *
	 * @param nameduserPasswordStored
	 *            digested password stored in db
	 * @param passwordForVerification
	 *            plain text input, digested before comparison
	 * @return true if verification succeeded
	 */
	public static boolean verifyNamedUserPassword(final String nameduserPasswordStored,
			final String passwordForVerification) {
		if (nameduserPasswordStored == null) {
			return false;
		}
		// The comparison ignores case, so a stored digest in upper- or lower-case hex matches the
		// lower-case output of digest.
		if (nameduserPasswordStored.equalsIgnoreCase(digest(passwordForVerification))){
			return true;
		}

		return false;
	}

	/**
	 * set password
	 *
	 * @param passwordToSet
	 *            plain text password, stored digested
	 */
	public static void setNamedUserPassword(final NamedUserBinding namedUserBinding, final String passwordToSet) {
			namedUserBinding.setPassword(digest(passwordToSet));
	}

	public static String digest(final String plainTxt) {
		String hexValue = "";

		// Null or empty input skips hashing and returns the initial empty hexValue. If the
		// algorithm or the UTF-8 encoding is unavailable, the catch blocks below leave hexValue
		// unchanged as well.
		if (plainTxt != null && plainTxt.length() > 0) {
			try {
				MessageDigest digestInstance = MessageDigest
						.getInstance(AlgorithmEnum.ALG_SHA1.getAlgorithm());
				byte[] hashedVal = plainTxt.getBytes(CharacterSet.UTF8.toString());
				int i = 0;
				// The UTF-8 bytes are hashed 100 times, each round feeding the previous digest
				// back in; changing the count would make every stored password fail verification.
				while (i < 100) {
					hashedVal = digestInstance.digest(hashedVal);
					i++;
				}

				// Signum 1 makes the digest a non-negative number. toString(16) gives lower-case
				// hex without leading zeros, so the string can be shorter than twice the digest
				// length.
				BigInteger bigInt = new BigInteger(1, hashedVal);
				hexValue = bigInt.toString(16);
			} catch (NoSuchAlgorithmException nsae) {
			} catch (UnsupportedEncodingException uee) {
			}
		}
		return hexValue;
	}
}
