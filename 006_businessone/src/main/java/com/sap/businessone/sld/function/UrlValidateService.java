/*
 * Validates shared-folder URIs for persisted shared-folder entities and reports failures as
 * ODataServiceException codes: 513 for bad syntax, 514 when the folder is absent or cannot be
 * reached, and 901 when another row of the same entity already holds the folder. Each access check
 * builds a SharedFolderDestination from the URI and credentials, opens a handler from
 * SharedFolderHandlerBuilder, and closes it in a finally block.
 */
package com.sap.businessone.sld.function;

import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.utils.ClassUtil;
import com.sap.businessone.sld.model.sharedFolder.BaseSharedFolder;
import com.sap.businessone.sld.sharedFolder.SharedFolderDestination;
import com.sap.businessone.sld.sharedFolder.SharedFolderHandler;
import com.sap.businessone.sld.sharedFolder.SharedFolderHandlerBuilder;
import com.sap.businessone.sld.sharedFolder.SharedFolderUtils;
import com.sap.businessone.sld.sharedFolder.exception.LoginCredentialRequiredException;
import com.sap.odataframework.annotation.Mock;

import java.io.IOException;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Mock
@Service("UrlValidateService")
public class UrlValidateService {

    private static final Logger logger = LoggerFactory.getLogger(UrlValidateService.class);

    /**
     * Checks only the URI's form through SharedFolderUtils; the folder itself is never opened
     * here.
     */
    public void checkURI(String uri) {
        if(!SharedFolderUtils.isValidSharedFolderURI(uri)){
            throw new ODataServiceException(513);
        }
    }

    /**
     * Make sure the URI is unique in the table of the given object's entity
     * @param obj BaseSharedFolder object
     * @param uri shared folder URI
     * @param <T> BaseSharedFolder object
     * @param id id
     * @return String canonical path if the folder exists, otherwise the given URI
     */
    public <T> String checkURIUnique(BaseSharedFolder obj, String uri, Integer id) {
        // The login credentials come from the entity being saved, so the existence test runs as
        // that entity's user.
        SharedFolderDestination sf = new SharedFolderDestination();
        sf.setURI(uri);
        sf.setLoginUserName(obj.getUserName());
        sf.setLoginUserPassword(obj.getUserPassword());

        SharedFolderHandler sfHandler = SharedFolderHandlerBuilder.createSharedFolderHandler(sf);
        try {
            sfHandler.open();
            if(sfHandler.exists()) {
                String path = sfHandler.getCanonicalPath();
                sfHandler.close();
                // Nulling the handler after closing it keeps the finally block from closing it a
                // second time once the query below runs.
                sfHandler = null;

                EntityManager em = JPASession.currentEntityManager();
                // The JPQL target is the entity's class with any dynamic enhancement stripped, so
                // each BaseSharedFolder subtype is checked against its own table, and the match is
                // on the canonical path, so two spellings of one folder collide.
                String sql = "select t.id from " + ClassUtil.toPureTypeIfDynaEnhance(obj.getClass()).getSimpleName() + " t where t.uri=:uri";
                TypedQuery<Integer> query = em.createQuery(sql, Integer.class).setParameter("uri", path);
                List<Integer> list = null;
                list = query.getResultList();
                if (CollectionUtils.isNotEmpty(list)){
                    // Only the first returned id is compared: updating entity 7 when the query
                    // yields [7] passes, while a new entity (id null) or a result of [3] raises
                    // error 901.
                    if (id == null || id.intValue() != list.get(0)) {
                        throwError(obj);
                    }
                }

                // The canonical path is returned so the caller can store the normalized form.
                return path;
            }
        } catch (IOException e) {
            // The IOException is logged and not rethrown, so the method falls through and returns
            // the given URI unchanged; the same happens when the folder does not exist.
            logger.error("Error when checkURIUnique: ", e);
        } finally{
            if (sfHandler != null) {
                sfHandler.close();
            }
            sf = null;
            sfHandler = null;
        }

        return uri;
    }

    public void checkFileExist(String uri, String user, String password) {
        SharedFolderDestination sf = new SharedFolderDestination();
        sf.setURI(uri);
        sf.setLoginUserName(user);
        sf.setLoginUserPassword(password);
        SharedFolderHandler sfHandler = SharedFolderHandlerBuilder.createSharedFolderHandler(sf);
        try {
            sfHandler.open();
            if (!sfHandler.exists()) {
                throw new ODataServiceException(514);
            }
        } catch (ODataServiceException e) {
            // Rethrowing as is keeps the 514 raised above from reaching the generic catch below
            // and being logged as an access error.
            throw e;
        } catch (LoginCredentialRequiredException e) {
            logger.error("Login credential required for Linux SLD: ", e);
            throw new ODataServiceException(514);
        } catch (Exception e) {
            logger.error("Error on accessing shared folder: " + uri, e);
            throw new ODataServiceException(514);
        } finally {
            if (sfHandler != null) {
                sfHandler.close();
            }
            sf = null;
            sfHandler = null;
        }
    }

    /**
     * The 901 message argument is the DataService entity set name, or the plain class name when
     * the annotation is absent.
     */
    private static <T> void throwError(T obj) {
        DataService dataService = obj.getClass().getAnnotation(DataService.class);
        String errorMessage = null;
        if(dataService != null) {
            errorMessage = dataService.entitySetName();
        } else {
            errorMessage = obj.getClass().getSimpleName();
        }
        throw new ODataServiceException(901, new Object[] { errorMessage });
    }
}
