/*
 * Verifies that every requested group id exists as a Grp row and returns the matching rows,
 * throwing AuthorizationException otherwise. Ids are split into sublists of 500, and each sublist
 * is queried with an IN clause. The results of all sublists are concatenated.
 */
package com.sap.businessone.sld.ac.auth.impl;

import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.sld.ac.AuthorizationException;
import com.sap.businessone.sld.model.Grp;
import com.sap.businessone.sld.utils.ListHelper;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

class GroupChecker {
    public List<Grp> checkAuthorizedGroup(Integer... groupId) {
        // An empty varargs call is rejected before any query runs.
        if (groupId.length == 0) {
            throw new AuthorizationException("No group defined");
        }
        List<Grp> totalResult = new LinkedList<Grp>();
        // Sublists of 500 keep each IN list bounded. A failure in any sublist aborts the whole
        // check, so no partial result is returned.
        List<List<Integer>> listContainer = ListHelper.getSublists(Arrays.asList(groupId), 500);
        for (List<Integer> grpIds : listContainer) {
            totalResult.addAll(checkAuthorizedGroupInternal(grpIds));
        }
        return totalResult;
    }

    /**
     * Internal method.  Check authorized group, if not match exception will be thrown. The
     * return list is groups that from database
     */
    private List<Grp> checkAuthorizedGroupInternal(List<Integer> groupIds) {
        if (groupIds.size() == 0) {
            throw new AuthorizationException("No group defined");
        }
        List<Grp> resultList = JPASession.currentEntityManager()
                .createQuery("SELECT g FROM Grp g WHERE g.id IN :ids", Grp.class).setParameter("ids", groupIds)
                .getResultList();
        List<Integer> actualIds = new LinkedList<>();
        for (Grp grp : resultList) {
            actualIds.add(grp.getId());
        }

        // containsAll only checks presence, so an id requested twice still passes when one row
        // exists.
        if (actualIds.containsAll(groupIds)) {
            return resultList;
        } else {
            throw new AuthorizationException("Lack of privillege or groups {0} not found", groupIds);
        }
    }

}
