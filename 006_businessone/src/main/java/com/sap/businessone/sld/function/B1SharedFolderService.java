/*
 * Serves B1SharedFolder entities in two ways. A query interceptor rewrites each returned folder's
 * uri into a full path. checkURIUnique rejects a folder whose uri is already used by another
 * tenant on a hosting unit with the same shared folder. Both use the EntityManager of the current
 * JPA session.
 */
package com.sap.businessone.sld.function;

import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.QueryInterceptor;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.model.B1SharedFolder;
import com.sap.businessone.sld.model.SUnit;
import com.sap.businessone.sld.model.Tenant;
import com.sap.businessone.sld.utils.SBOSharedFolderUtil;
import com.sap.odataframework.annotation.Mock;

import java.util.List;

import javax.persistence.EntityManager;

import org.apache.commons.collections.CollectionUtils;
import org.core4j.Predicate1;
import org.springframework.stereotype.Service;

@Service
@Mock
public class B1SharedFolderService {
	/**
	 * 1. filter fullPath of all the B1SharedFolders
	 */
	@QueryInterceptor(B1SharedFolder.class)
	public Predicate1<B1SharedFolder> filterSBOSharedFolder(){
		//filter the "uri" of each B1SharedFolders user get, change to full path.
		Predicate1<B1SharedFolder> pred = new Predicate1<B1SharedFolder>() {

			// Always returns true, so the predicate filters nothing. It only replaces each queried
			// entity's uri with what SBOSharedFolderUtil.getFullPath returns.
			@Override
			public boolean apply(B1SharedFolder input) {
				input.setUri(SBOSharedFolderUtil.getFullPath(JPASession.currentEntityManager(), input));
				return true;
			}
			
		};

		return pred;
	}
	
	/**
	 * 2. Assert the uri should be unique among the tenants sharing the hosting unit's shared folder. if not, throw exception.
	 */
	public void checkURIUnique(B1SharedFolder obj) {
		// If the uri, tenant, hosting unit or shared folder is missing, the check is skipped
		// entirely and the folder passes.
		if (obj.getUri() != null && obj.getTenant() != null
				&& obj.getTenant().getHostingUnit() != null
				&& obj.getTenant().getHostingUnit().getSharedFolder() != null) {

			String sql = "select h from SUnit h where h.sharedFolder.id=:id";
			EntityManager em = JPASession.currentEntityManager();
			List<SUnit> sunits = em.createQuery(sql, SUnit.class)
					.setParameter("id", obj.getTenant().getHostingUnit().getSharedFolder().getId())
					.getResultList();
			if (CollectionUtils.isNotEmpty(sunits)) {
				for (SUnit sunit : sunits) {
					for (Tenant tenant : sunit.getTenants()) {
						B1SharedFolder folder = tenant.getB1SharedFolder();
						// The id test stops a folder from clashing with itself. Example: tenants
						// on units sharing folder 7 whose folders have ids 1 and 2, both with uri
						// "X", make the check on folder 1 throw.
						if (obj.getUri().equals(folder.getUri()) && !obj.getId().equals(folder.getId())) {
							error(obj);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Takes the name from the DataService annotation's entitySetName when present, otherwise the
	 * class's simple name, and passes it to the thrown ODataServiceException.
	 */
	private static void error(B1SharedFolder obj){
		DataService ds = obj.getClass().getAnnotation(DataService.class);
		String errorMessage = null;
		if(ds!=null){
			errorMessage = ds.entitySetName();
		}else{
			errorMessage = obj.getClass().getSimpleName();			
		}
		throw new ODataServiceException(901, new Object[] { errorMessage });
	}

}
