/*
 * Persists, updates and removes license server records, with behaviour split on
 * SystemGlobalSetting.isOnPremise(). On premise, persist and merge only derive the port from the
 * access URL before delegating to the generic DAO. In the cloud, persist opens a LicenseManager on
 * the logical machine's hostname and port, pings it, checks the HTTPS port, copies the hardware
 * key and version into the entity, and disconnects in every case. merge re-checks HTTPS only when
 * the proxy shows the HTTPS port changed. Delete detaches or refuses dependent SUnits, then
 * removes the server's license files and the server itself.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.license.exception.LicenseManagerException;
import com.sap.businessone.license.manager.LicenseManager;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.jpa.EntityProxy;
import com.sap.businessone.sld.model.LicenseFile;
import com.sap.businessone.sld.model.LicenseServer;
import com.sap.businessone.sld.model.SUnit;
import com.sap.businessone.sld.system.SystemGlobalSetting;
import com.sap.businessone.sld.utils.StringUtils;

import java.util.List;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

@Repository("LicenseServerDAO")
public class LicenseServerDaoImpl extends ServiceProviderGenericDaoImpl<LicenseServer> {

	public static final String LICENSESERVER_STATUS_ON = "Online";
	public static final String LICENSESERVER_LIFECYCLESTATUS_RUN = "Running";

	private static final Logger logger = LoggerFactory.getLogger(DBServerInstanceDaoImpl.class);

	public LicenseServerDaoImpl() {
		super();
		// Registers error code 20003 with the parent DAO as the duplication error for
		// LicenseServer entries.
		registerDuplicationErrorCode(LicenseServer.class.getCanonicalName(), 20003);
	}

	@Override
	public void persist(LicenseServer ls) {
		// Trimming before either branch keeps surrounding blanks out of the stored name and out of
		// the cloud access URL built from it, e.g. " ls1 " becomes "ls1".
		if (null != ls.getName()) {
			ls.setName(ls.getName().trim());
		}
		// on premise
		if (SystemGlobalSetting.isOnPremise()) {
			populatePort(ls);
			super.persist(ls);
			return;
		}
		// cloud
		String hardwareKey = null;
		String version = null;
		String status = null;
		String lifeCycleStatus = null;
		Boolean flag = false;
		LicenseManager licmger = null;
		// Any LicenseManagerException from retrieving, pinging or querying the manager is rethrown
		// as ODataServiceException with the same error code, and a false ping becomes error 525;
		// the finally block disconnects on both success and failure.
		try {
			licmger = retrieveLicenseManager(ls);
			flag = licmger.ping();
			if (!flag) {
				throw new ODataServiceException(525);
			}
            //check https connection
            checkLicenseServerConnection(ls,licmger);
			hardwareKey = licmger.getHardwareKey();
			version = licmger.getVersion();
			status = LICENSESERVER_STATUS_ON;
			lifeCycleStatus = LICENSESERVER_LIFECYCLESTATUS_RUN;
		} catch (LicenseManagerException e) {
			throw new ODataServiceException(e.getErrorCode());
		} finally {
			if(licmger!=null){
				licmger.disconnect();
			}
		}

		// This point is reached only when the ping and the HTTPS check passed, so status and
		// lifecycle status always become "Online" and "Running" here.
		ls.setHardwareKey(hardwareKey);
		ls.setVersion(version);
		ls.setStatus(status);
		ls.setLifeCycleStatus(lifeCycleStatus);
        if(ls.getAccessUrl()==null && ls.getHttpsPort()!=null){
            ls.setAccessUrl("https://"
                    + ls.getName() + ":" + ls.getHttpsPort() + "/LicenseControlCenter");
        }
	    super.persist(ls);
		logger.warn("the new LicenseServer entity id:{} name:{} is added successfully.", ls.getId(), ls.getName());
	}

	/**
	 * Takes the third element of the host info parsed from the access URL as the port; any other
	 * shape, including a null result, raises a RuntimeException, and a non-numeric third element
	 * makes Integer.valueOf throw NumberFormatException.
	 */
	private void populatePort(LicenseServer ls) {
		String[] array = StringUtils.getHostInfoFromURL(ls.getAccessUrl());
		if (array != null && array.length == 3) {
			ls.setPort(Integer.valueOf(array[2]));
		} else {
			throw new RuntimeException("Invalid access URL: " + ls.getAccessUrl());
		}
	}

	/**
	 * With no HTTPS port (null or 0), the main port is reused as the HTTPS port only if the
	 * already open manager reports protocol "https"; otherwise the port stays unset and no error
	 * is raised. With an HTTPS port, a second manager is opened on it and must report "https",
	 * else error 526.
	 */
	private void checkLicenseServerConnection(LicenseServer ls, LicenseManager licmger){
        if(ls.getHttpsPort()==null || ls.getHttpsPort().equals(0)){
            // no https port given: use the main port if it already speaks https
            if("https".equals(licmger.getProtocol())){
                ls.setHttpsPort(ls.getPort());
            }
        }else{
            LicenseManager httpsLicMgr = retrieveHttpsLicenseManager(ls);
            httpsLicMgr.ping();
            if(!"https".equals(httpsLicMgr.getProtocol())){
                throw new ODataServiceException(526);
            }
            if(httpsLicMgr!=null){
                httpsLicMgr.disconnect();
            }
        }
    }

	/**
	 * Both managers connect to the logical machine's hostname, so ls.getLogicalMachine() must be
	 * set before a cloud persist or merge.
	 */
	private LicenseManager retrieveLicenseManager(LicenseServer ls) {
		return LicenseManager.getLicenseManager(ls.getLogicalMachine().getHostname(), ls.getPort());
	}

    private LicenseManager retrieveHttpsLicenseManager(LicenseServer ls){
        return LicenseManager.getLicenseManager(ls.getLogicalMachine().getHostname(), ls.getHttpsPort());
    }

	@Override
	public LicenseServer merge(LicenseServer ls) {
		if (null != ls.getName()) {
			ls.setName(ls.getName().trim());
		}
		// on premise
		if (SystemGlobalSetting.isOnPremise()) {
			populatePort(ls);
			return super.merge(ls);
		}
		// cloud
		LicenseManager licmger = null;
		// The HTTPS check runs only when the HTTPS port differs from the proxy's old entity; a
		// plain, non-proxy entity never triggers it.
		if(checkLicensePortUpdated(ls)){
            licmger = retrieveLicenseManager(ls);
            checkLicenseServerConnection(ls,licmger);
		}
		// Version and hardware key are fetched from the server only when either is empty, reusing
		// the manager opened for the HTTPS check if there was one.
		if (StringUtils.isEmpty(ls.getVersion()) || StringUtils.isEmpty(ls.getHardwareKey())) {
		    if(licmger == null){
	            licmger = retrieveLicenseManager(ls);
		    }
			ls.setVersion(licmger.getVersion());
			ls.setHardwareKey(licmger.getHardwareKey());
		}
		return super.merge(ls);
	}

    /**
     * Objects.equals treats two null HTTPS ports as unchanged, but null against 0 counts as a
     * change.
     */
    private boolean checkLicensePortUpdated(LicenseServer o){
        if (o instanceof EntityProxy<?>) {
            EntityProxy<LicenseServer> proxyEntity = (EntityProxy<LicenseServer>) o;
            LicenseServer old = proxyEntity.getOldEntity();
            if(Objects.equals(old.getHttpsPort(), o.getHttpsPort())){
                return false;
            }
            return true;
         }else{
             return false;
         }
    }

	/**
	 * Counts the SUnits that point at this server; any count above zero aborts with error 505, so
	 * a cloud server still in use cannot be deleted.
	 */
	private void checkReference(LicenseServer obj) {
		long count = 0;
		count = em.createQuery("SELECT count(t) from SUnit t where t.licenseServer=:target", Long.class)
				.setParameter("target", obj).getSingleResult();
		if (count > 0) {
			throw new ODataServiceException(505);
		}
	}

	@Override
	public void delete(LicenseServer ls) {
		// on premise
		if (SystemGlobalSetting.isOnPremise()) {
			// On premise, the referencing SUnits are kept but lose their license server link, so
			// the delete can go ahead.
			List<SUnit> sunits = em.createQuery("SELECT s FROM SUnit s WHERE s.licenseServer.id =:id", SUnit.class)
					.setParameter("id", ls.getId()).getResultList();
			if (!CollectionUtils.isEmpty(sunits)) {
				for (SUnit s : sunits) {
					s.setLicenseServer(null);
					em.persist(s);
				}
			}
		} else {
			// cloud
			checkReference(ls);
		}
		// License files are removed one by one before the server itself; a null list here would
		// throw NullPointerException in the loop.
		List<LicenseFile> lfs = ls.getLicenseFiles();
		for (LicenseFile lf : lfs) {
			em.remove(lf);
		}
		super.delete(ls);
		logger.warn("LicenseServer entity id:{} name:{} is removed successfully.", ls.getId(), ls.getName());
	}

	/**
	 * get LicenseServer,return null if no such instance.
	 * 
	 * @param name
	 * @return the first LicenseServer with this name, or null
	 */
	public LicenseServer getByName(String name) {
		List<LicenseServer> ls = em.createQuery("select l from LicenseServer l where l.name = :name", LicenseServer.class).setParameter("name", name)
				.getResultList();
		if (CollectionUtils.isNotEmpty(ls)) {
			return ls.get(0);
		}
		return null;
	}

	/**
	 * @description this function is used to get all the instance of LicenseServer
	 */
	public List<LicenseServer> getAllLicenseServer() {
		return em.createQuery("select l from LicenseServer l ", LicenseServer.class).getResultList();
	}

	/**
	 * Returns the first server whose hardware key matches exactly, or null when none does; with
	 * several matches, the query's result order decides which one is returned.
	 */
	public LicenseServer retrieveLicenseServerByHardWareKey(String hardWareKey) {
		List<LicenseServer> ls = em.createQuery("select l from LicenseServer l where l.hardwareKey =:key", LicenseServer.class)
				.setParameter("key", hardWareKey).getResultList();
		if (CollectionUtils.isNotEmpty(ls)) {
			return ls.get(0);
		}
		return null;
	}

}
