/*
 * Reads SecurityConfig rows keyed by name, either singly through a ConfigOption or all together.
 * Each ConfigOption carries its stored name, which toString returns; get uses that name as the
 * query parameter and returns the first match or null.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.sld.model.SecurityConfig;
import com.sap.odataframework.dao.GenericDAOImpl;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Repository;

@Repository("SecurityConfigDAO")
public class SecurityConfigDAOImpl extends GenericDAOImpl<SecurityConfig> {

    public static enum ConfigOption {
        CUR_DKEY_ID("current_dkey_id"), // current d key id
        DB_PASSWORD_EXPIRATION_PERIOD("db_password_expiration_period"),
        DB_PASSWORD_EXPIRATION_ENABLED("db_password_expiration_enabled"),
        DB_CREDENTIAL_INITIALIZED("db_credential_initialized"),
        SAML2_PRIVATE_KEY("saml2_private_key"),
        MSSQL2005_SUPPORT("mssql2005_support"),
        GSS_REALM("gss_realm"),
        GSS_KDC_ADDRESS("gss_kdc_address"), // kdc address
        GSS_SPN("gss_spn"), // gss service name
        /**
         * The stored name "gss_spn_pass" differs from the constant's name, so text lookups through
         * getOption must use that string.
         */
        GSS_SPN_PASSWORD("gss_spn_pass") // gss service name password
        ;
        private String value;

        private ConfigOption(String value) {
            this.value = value;
        }

        public String toString() {
            return this.value;
        }

        /**
         * Linear, case-insensitive search over the stored names: "GSS_REALM" finds GSS_REALM, but
         * "GSS_SPN_PASSWORD" matches nothing and returns null.
         */
        public static ConfigOption getOption(String name) {
            for (ConfigOption i : ConfigOption.values()) {
                if (i.value.equalsIgnoreCase(name)) {
                    return i;
                }
            }

            return null;
        }
    }

    public SecurityConfig get(final ConfigOption option) {
        List<SecurityConfig> config = em
                .createQuery("SELECT c FROM SecurityConfig c WHERE c.name=:name", SecurityConfig.class)
                .setParameter("name", option.toString()).getResultList();
        if (CollectionUtils.isEmpty(config)) {
            return null;
        }
        return config.get(0);
    }

    /**
     * Returns every row, including names that no ConfigOption covers; an empty table gives an
     * empty list.
     */
    public List<SecurityConfig> getAll() {
        List<SecurityConfig> config = em.createQuery("SELECT c FROM SecurityConfig c", SecurityConfig.class)
                .getResultList();
        return config;
    }
}
