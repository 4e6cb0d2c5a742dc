/*
 * Validates file-share paths given for entities. checkURI accepts only empty input or a
 * backslash-prefixed network path. checkURIUnique canonicalises the path and rejects it when
 * another entity of the same type already stores it, and checkFileExist requires the path to
 * exist. Each failure throws an ODataServiceException with its own code.
 */
package com.sap.businessone.sld.function;

import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.utils.ClassUtil;
import com.sap.odataframework.annotation.Mock;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Service;

@Mock
@Service("UrlValidateService")
public class UrlValidateService {

    public void checkURI(String uri){
        if(null==uri||uri.equals("")){
            return;
        }
        // Null or empty passes. Otherwise the value must start with two backslashes and then hold
        // one or more segments, each a backslash plus at least one character other than : ? * " <
        // > | /. Example: \\host\share passes; \\ alone and C:\dir fail with 513.
        boolean isValid = false;
        isValid = uri.startsWith("\\\\");
        if(isValid){
            String regex = "^\\\\(?:\\\\[^:\\?*\"<>|/]+)+$";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(uri);
            isValid = matcher.matches();
        }
        if(!isValid){
            throw new ODataServiceException(513);
        }
    }

    public <T> String checkURIUnique(T obj, String uri, Integer id){
        File file = new File(uri);
        if(null!=file){
            try {
                // The canonical form is compared and returned for storing; if canonicalisation
                // throws IOException, the query is skipped and the input comes back unchanged.
                uri = file.getCanonicalPath();
                EntityManager em = JPASession.currentEntityManager();
                // Uses the entity's real type name; a match conflicts when no id is given or the
                // id differs from the first match.
                String sql = "select t.id from "+ClassUtil.toPureTypeIfDynaEnhance(obj.getClass()).getSimpleName()+" t where t.uri=:uri";
                TypedQuery<Integer> query = em.createQuery(sql, Integer.class).setParameter("uri", uri);
                List<Integer> list = null;
                list = query.getResultList();
                if(CollectionUtils.isNotEmpty(list)){
                    if(id==null||(id.intValue()!=list.get(0).intValue())){
                        error(obj);
                    }
                }
            } catch (IOException e) {
                //do nothing
            }
        }
        return uri;
    }

    public void checkFileExist(String uri){
        File file = new File(uri);
        if(!file.exists()){
            throw new ODataServiceException(514);
        }
    }

    private static <T> void error(T obj){
        // The error argument is the DataService entity set name when annotated, otherwise the
        // class's simple name.
        DataService dataService = obj.getClass().getAnnotation(DataService.class);
        String errorMessage = null;
        if (dataService != null) {
            errorMessage = dataService.entitySetName();
        } else {
            errorMessage = obj.getClass().getSimpleName();
        }
        throw new ODataServiceException(901, "", new Object[] { errorMessage });
    }
}
