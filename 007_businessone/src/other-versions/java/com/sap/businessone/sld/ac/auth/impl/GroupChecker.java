/*
 * Confirms that every given group id exists as a Grp row and returns the rows found, throwing
 * AuthorizationException otherwise.
 */
package com.sap.businessone.sld.ac.auth.impl;

import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.sld.ac.AuthorizationException;
import com.sap.businessone.sld.model.Grp;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.apache.commons.lang.StringUtils;

class GroupChecker {

    public List<Grp> checkAuthorizedGroup(Integer... groupId) {
        // Empty input throws before any query is run.
        if (groupId.length == 0) {
            throw new AuthorizationException("No group defined");
        }
        EntityManager em = JPASession.currentEntityManager();
        final String queryString = MessageFormat.format(
                "SELECT g FROM Grp g WHERE g.id IN ({0})",
                StringUtils.join(groupId, ","));
        TypedQuery<Grp> query = em.createQuery(queryString, Grp.class);
        List<Grp> resultList = query.getResultList();
        List<Integer> actualIds = new ArrayList<Integer>();
        for (Grp grp : resultList) {
            actualIds.add(grp.getId());
        }
        // Example: ids (2, 9) with only group 2 stored leave actualIds as [2], which lacks 9, so
        // the call throws listing [2, 9]. Duplicate ids pass, because containsAll ignores counts.
        if(actualIds.containsAll(Arrays.asList(groupId))){
            return resultList;
        }
        throw new AuthorizationException(
                "Lack of privillege or groups {0} not found",
                Arrays.asList(groupId));
    }
}
