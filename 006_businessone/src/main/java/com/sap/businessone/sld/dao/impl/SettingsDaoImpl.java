/*
 * Reads and updates GlobalSetting rows through the entity manager bound to the current JPASession,
 * limited to names in the "Global." and "CentralDeployment." namespaces. Prefix reads use a LIKE
 * query with % appended and sort by name. Single lookups go through getGlobalSetting, which
 * getGlobalSettingValue and setGlobalSetting build on. setGlobalSettings only changes values of
 * settings that already exist, while setGlobalSetting wraps its single update in its own
 * transaction.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.constants.ErrorConstant;
import com.sap.businessone.sld.dao.SettingsDao;
import com.sap.businessone.sld.model.GlobalSetting;
import com.sap.businessone.sld.uiadapter.GlobalSettingParam;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

@Repository("settingsDao")
public class SettingsDaoImpl implements SettingsDao {

	private final Logger logger = LoggerFactory
			.getLogger(SettingsDaoImpl.class);

	@Override
	public List<GlobalSetting> getGlobalSettings() {
		EntityManager em = JPASession.currentEntityManager();
		TypedQuery<GlobalSetting> query = em
				.createQuery(
						"select setting from GlobalSetting setting where setting.name like :name order by setting.name",
						GlobalSetting.class);
		// Covers only the "Global." namespace; setGlobalSettings fetches the other namespace
		// itself.
		query.setParameter("name", "Global.%");
		return query.getResultList();
	}

	public List<GlobalSetting> getGlobalSettingsbyPrefix(String prefix) {
		EntityManager em = JPASession.currentEntityManager();
		TypedQuery<GlobalSetting> query = em
				.createQuery(
						"select setting from GlobalSetting setting where setting.name like :name order by setting.name",
						GlobalSetting.class);
		// The prefix goes into LIKE unescaped, so a % or _ in it acts as a wildcard; a prefix of
		// "CentralDeployment." matches every setting in that namespace.
		query.setParameter("name", prefix + "%");
		return query.getResultList();
	}

	private static boolean isValidName(String value) {
		if (value == null || value.isEmpty()) {
			return false;
		}
		return value.startsWith("Global.")
				|| value.startsWith("CentralDeployment.");
	}

	@Override
	public List<GlobalSetting> getGlobalSettings(String namespace) {
		// Unlike the single-name lookup, a "CentralDeployment." namespace is refused here.
		if (namespace == null || !namespace.startsWith("Global.")) {
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		}
		TypedQuery<GlobalSetting> query = JPASession
				.currentEntityManager()
				.createQuery(
						"select setting from GlobalSetting setting where setting.name like :name order by setting.name",
						GlobalSetting.class).setParameter("name",
						namespace + "%");
		return query.getResultList();
	}

	@Override
	public GlobalSetting getGlobalSetting(String name) {
		// A name outside both namespaces throws rather than returning null.
		if (!isValidName(name)) {
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		}
		TypedQuery<GlobalSetting> query = JPASession
				.currentEntityManager()
				.createQuery(
						"select setting from GlobalSetting setting where setting.name=:name",
						GlobalSetting.class).setParameter("name", name);
		List<GlobalSetting> result = query.getResultList();
		// No match gives null, so callers test for null instead of catching NoResultException.
		if (result == null || result.isEmpty()) {
			return null;
		} else {
			return query.getSingleResult();
		}
	}

	@Override
	public String getGlobalSettingValue(String name) {
		try {
			GlobalSetting setting = getGlobalSetting(name);
			return setting.getValue();
		} catch (javax.persistence.NoResultException e) {
			logger.warn("Can't get setting by name " + name, e);
			return null;
		} catch (NullPointerException e1) {
			return null;
		}
	}

	@Override
	public void setGlobalSettings(List<GlobalSettingParam> params) {
		if (params == null) {
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		}
		EntityManager em = JPASession.currentEntityManager();
		// Both "Global." and "CentralDeployment." settings are loaded, so a param of either
		// namespace can find its stored match.
		List<GlobalSetting> currentGlobalSettings = new ArrayList<GlobalSetting>(
				getGlobalSettings());
		currentGlobalSettings
				.addAll(getGlobalSettingsbyPrefix("CentralDeployment."));
		// Params are applied in order, so an error on a later param comes after earlier settings
		// were already changed and merged; a param with an empty name or another prefix is skipped
		// without error.
		for (GlobalSettingParam param : params) {
			if (!param.getName().isEmpty()
					&& (param.getName().startsWith("Global.") || param.getName()
							.startsWith("CentralDeployment."))) {
				boolean bAlreadyExists = false;
				for (GlobalSetting setting : currentGlobalSettings) {
					if (setting.getName().equals(param.getName())) {
						
						// Type, displayed name and description are checked only when supplied and
						// must then equal the stored ones exactly, else 12115; only the value is
						// ever changed.
						if (null != param.getType()
								&& !param.getType().equals(setting.getType()))
							throw new ODataServiceException(12115);
						if (null != param.getDisplayedName()
								&& !param.getDisplayedName().equals(
										setting.getDisplayedName()))
							throw new ODataServiceException(12115);
						if (null != param.getDescription()
								&& !param.getDescription().equals(
										setting.getDescription()))
							throw new ODataServiceException(12115);

						setting.setValue(param.getValue());
						em.merge(setting);
						bAlreadyExists = true;
						break;
					}
				}

				// A name in a valid namespace with no stored match is not created but rejected
				// with 12116.
				if (!bAlreadyExists)
					throw new ODataServiceException(12116);
			}
		}
	}

	public boolean setGlobalSetting(String name, String value) {
		if (name == null || value == null) {
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		}

		EntityManager em = JPASession.currentEntityManager();
		EntityTransaction transaction = em.getTransaction();
		// Checked before getGlobalSetting so that a bad name returns false instead of throwing.
		if (name.isEmpty()
				|| (!name.startsWith("Global.") && !name
						.startsWith("CentralDeployment.")))
			return false;

		GlobalSetting currentGlobalSetting = getGlobalSetting(name);
		if (currentGlobalSetting == null)
			return false;

		currentGlobalSetting.setValue(value);
		// The transaction is begun only after the lookup and the value change, and covers just the
		// merge.
		transaction.begin();
		em.merge(currentGlobalSetting);
		transaction.commit();

		return true;
	}
	
	public void persist(GlobalSetting setting) {
		EntityManager em = JPASession.currentEntityManager();
		em.persist(setting);
		em.getTransaction().commit();
	}
}
