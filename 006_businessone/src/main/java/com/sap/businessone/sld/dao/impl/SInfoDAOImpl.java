/*
 * Keeps named settings as SInfo rows whose names come from a fixed set of options. importOneSInfo
 * maps a caller's name to an option, ignoring case, and ignores names that match no option. It
 * loads the row stored under that option's text, or creates one with a generated id, then sets the
 * value and persists it.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.odata4j.producer.jpa.IdGenerator;
import com.sap.businessone.sld.model.SInfo;
import com.sap.odataframework.dao.GenericDAOImpl;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Repository;

@Repository("SInfoDAO")
public class SInfoDAOImpl extends GenericDAOImpl<SInfo> {

	/**
	 * Each constant holds the text stored in the SInfo name column, and toString returns that
	 * text.
	 */
	public enum InfoOption {
		SSO_ENABLED("sso_enabled"),
		PRODUCT("Product"),
		VERSION("Version"),
		SBO_USER_DISABLED("sbo_user_disabled"),
		ENCRYPT_ALGORITHM("encrypt_algorithm"),
		SAML2_CERTIFICATE("saml2_certificate"),
		IS_IDP("is_idp");

		private String	value;

		InfoOption(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}

		public static InfoOption getOption(String name) {
			for (InfoOption i : values()) {
				// Matching ignores case, so "PRODUCT" and "product" both give PRODUCT; a null or
				// unknown name falls through to null.
				if (i.value.equalsIgnoreCase(name)) {
					return i;
				}
			}
			return null;
		}
	}

	public void importOneSInfo(String name, String value) {
		InfoOption option = InfoOption.getOption(name);
		if (option != null) {
			SInfo info = get(option);
			if (info == null) {
				info = new SInfo();
				info.setId(IdGenerator.getIdGenerator().getNextId(SInfo.class));
				// New rows use the option's own text rather than the caller's spelling, so get
				// finds them later.
				info.setName(option.toString());
			}
			info.setValue(value);
			persist(info);
		}
	}

	/**
	 * Compares the stored name with the option's text exactly and returns the first match, or null
	 * if none.
	 */
	public SInfo get(InfoOption option) {
		List<SInfo> config = em.createQuery("SELECT c FROM SInfo c WHERE c.name=:name", SInfo.class)
						.setParameter("name", option.toString()).getResultList();
		if (CollectionUtils.isEmpty(config)) {
			return null;
		}
		return config.get(0);
	}

	public List<SInfo> getAll() {
		return em.createQuery("SELECT c FROM SInfo c", SInfo.class).getResultList();
	}

}
