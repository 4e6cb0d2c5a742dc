/*
 * Keeps a single mail server configuration and checks its fields before writing. persist refuses
 * with error 4508 as soon as any MailServer exists, and both persist and merge first run
 * validateAll. On the first bad field, validateAll throws ODataServiceException with a code and
 * the offending value. The checks run in this order: host name, SMTP port, SSL port, security
 * value, then default sender address.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.model.MailServer;
import com.sap.businessone.sld.utils.NetworkUtils;
import com.sap.businessone.sld.utils.ValueChecker;
import com.sap.odataframework.dao.GenericDAOImpl;

import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Repository;

@Repository("MailServerDAO")
public class MailServerDaoImpl extends GenericDAOImpl<MailServer> {
    @Override
    public void persist(MailServer instance) throws ODataServiceException {
        // Any existing row blocks a new one, so changes to the configuration have to go through
        // merge.
        if (CollectionUtils.isNotEmpty(getMailServers())) {
            throw new ODataServiceException(4508);
        }
        validateAll(instance);
        super.persist(instance);
    }

    @Override
    public MailServer merge(MailServer instance) throws ODataServiceException {
        validateAll(instance);
        return super.merge(instance);
    }

    public List<MailServer> getMailServers() {
        return getEntityManager()
                .createQuery("select ms from MailServer ms", MailServer.class)
                .getResultList();
    }

    /**
     * Always returns true when it returns; failures are reported only by exception, so the boolean
     * carries no information.
     */
    private boolean validateAll(MailServer instance) throws ODataServiceException {
        validateAddresses(instance);
        validateSecurities(instance);

        // Unlike the other checks, this one does not skip a null or empty address; whatever
        // NetworkUtils.isValidEmail decides for that value applies.
        if (!NetworkUtils.isValidEmail(instance.getDefaultFromEmailAddress())) {
            throw new ODataServiceException(5008,
                    new Object[]{instance.getDefaultFromEmailAddress()});
        }

        return true;
    }

    private boolean validateSecurities(MailServer instance) throws ODataServiceException {
        Set<String> vvSecurity = null;

        // The allowed values come from ValueChecker for MailServer's SmtpSecurity property. If
        // none are configured, or the instance's value is empty, any value passes; otherwise an
        // unlisted value such as "FOO" fails with 4506.
        vvSecurity = ValueChecker.getValidValues(MailServer.class.getSimpleName(), "SmtpSecurity");
        if (vvSecurity != null && StringUtils.isNotEmpty(instance.getSmtpSecurity())
                && !vvSecurity.contains(instance.getSmtpSecurity())) {
            throw new ODataServiceException(4506, new Object[]{instance.getSmtpSecurity()});
        }

        return true;
    }

    private boolean validateAddresses(MailServer instance) throws ODataServiceException {
        // A missing host or blank hostname is accepted, and only a non-blank name that
        // NetworkUtils rejects fails with 4500; null ports also pass, while set ports must satisfy
        // NetworkUtils.isValidPort, else 4501 or 4502.
        if (instance.getSmtpHost() != null && StringUtils.isNotEmpty(instance.getSmtpHost().getHostname())
                && !NetworkUtils.isValidHostname(instance.getSmtpHost().getHostname())) {
            throw new ODataServiceException(4500, new Object[]{instance.getSmtpHost()
                    .getHostname()});
        }
        if (instance.getSmtpPort() != null && !NetworkUtils.isValidPort(instance.getSmtpPort())) {
            throw new ODataServiceException(4501, new Object[]{instance.getSmtpPort().toString()});
        }
        if (instance.getSmtpSslPort() != null && !NetworkUtils.isValidPort(instance.getSmtpSslPort())) {
            throw new ODataServiceException(4502, new Object[]{instance.getSmtpSslPort()
                    .toString()});
        }
        return true;
    }

}
