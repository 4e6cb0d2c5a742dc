/*
 * Reads user-group data: a bulk map from user ids to their group ids built with raw JDBC, and JPA
 * lookups of a group by name and of group relationships whose parent is a service unit's group.
 * The bulk mapping splits the id list into chunks and queries them in parallel, so its shared
 * collections are concurrent.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.sld.model.GroupRelationship;
import com.sap.businessone.sld.model.Grp;
import com.sap.businessone.sld.system.DBConnectionManager;
import com.sap.businessone.sld.utils.JDBCUtils;
import com.sap.businessone.sld.utils.ListHelper;
import com.sap.odataframework.dao.GenericDAOImpl;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import javax.persistence.TypedQuery;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

@Repository("GrpDAO")
public class GrpDAOImpl extends GenericDAOImpl<Grp> {
    private static final Logger logger = LoggerFactory.getLogger(GrpDAOImpl.class);

    /**
     * Fixed group names available to callers, for example as arguments to findGroupByName.
     */
    public static final String SERVICEUSERGROUP = "SAP Business One Service User";

    public static final String B1USERGROUP = "SAP Business One User";

    public static final String ANONYMOUSGROUP = "Anonymous Users";

    public static final String SLDADMINGROUP = "Cloud Operator";

    /**
     * Splits the ids into sublists of 1000 and queries each in parallel, gathering [groupId,
     * userId] pairs in a concurrent queue because several threads add to it. It then groups the
     * pairs by user. Pairs [10,1] and [11,1] give user 1 a queue holding 10 and 11, in no fixed
     * order. Users with no bindings get no key.
     */
    public ConcurrentMap<Integer, Queue<Integer>> getUser2GrpMapping(List<Integer> userIDList) {
        if (logger.isDebugEnabled())
            logger.debug("user ID list: " + userIDList.size());
        ConcurrentLinkedQueue<Integer[]> bindingInfo = new ConcurrentLinkedQueue<>();
        List<List<Integer>> userList = ListHelper.getSublists(userIDList, 1000);
        userList.parallelStream().forEach(grpIDList -> {
            List<Integer[]> subResult = getGroupIDsbyUserIDsInternal(grpIDList);
            subResult.stream().forEach(entry -> bindingInfo.add(entry));
        });
        List<Integer[]> rawData = bindingInfo.stream().collect(Collectors.toList());
        if (logger.isDebugEnabled())
            logger.debug("raw data from UserGrpBindings: " + rawData.size());

        ConcurrentMap<Integer, Queue<Integer>> user2GrpMapping = new ConcurrentHashMap<>();
        rawData.parallelStream().forEach(sinRaw -> {
            Integer grpID = sinRaw[0], userID = sinRaw[1];
            Queue<Integer> grpIDs = new ConcurrentLinkedQueue<>();
            grpIDs.add(grpID);
            // putIfAbsent keeps only one queue per user when two threads see the same user; the
            // thread that finds a queue already present adds its group to that queue.
            Queue<Integer> existingGrpList = user2GrpMapping.putIfAbsent(userID, grpIDs);
            if (existingGrpList != null) {
                existingGrpList.add(grpID);
            }
        });

        if (logger.isDebugEnabled()) {
            for (Map.Entry<Integer, Queue<Integer>> entry : user2GrpMapping.entrySet())
                logger.debug(String.format("User ID[%s] with values: %s", entry.getKey(), entry.getValue()));
        }
        return user2GrpMapping;
    }

    /**
     * Builds an IN list from the ids and returns one [Grp_Id, User_Id] pair for each binding row.
     * On any exception it logs and returns an empty list, so that chunk adds no bindings to the
     * mapping.
     */
    private List<Integer[]> getGroupIDsbyUserIDsInternal(List<Integer> userIDList) {
        List<Integer[]> rsData = new LinkedList<>();

        String userIDString = StringUtils.join(userIDList, ",");
        String sql = String.format("select Grp_Id,User_Id from UserGrpBindings where User_Id IN (%s)", userIDString);
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            conn = DBConnectionManager.getConnection();
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sql);
            while (rs.next()) {
                rsData.add(new Integer[] { rs.getInt("Grp_Id"), rs.getInt("User_Id") });
            }
            return rsData;
        } catch (Exception e) {
            logger.error("Error on retrieving groupIDs by userIDs", e);
        } finally {
            JDBCUtils.close(conn, stmt, rs);
        }
        return Collections.emptyList();
    }

    /**
     * Uses the session's current entity manager. Returns the first group with that name, or null.
     */
    public Grp findGroupByName(String groupName) {
        String queryStr = "select g from Grp g where g.name=:name";
        TypedQuery<Grp> query = JPASession.currentEntityManager().createQuery(queryStr, Grp.class);
        List<Grp> grpList = query.setParameter("name", groupName).getResultList();
        if (CollectionUtils.isNotEmpty(grpList)) {
            return grpList.get(0);
        }
        return null;
    }

    /**
     * Returns the child group's relationships whose parent group is the group of some SUnit.
     */
    public List<GroupRelationship> getParentSUGroups(Integer childGroupId) {
        return JPASession.currentEntityManager().createQuery(
                "select rel from GroupRelationship rel , SUnit su where rel.parentGroup = su.grp.id and rel.groupID=:grp",
                GroupRelationship.class).setParameter("grp", childGroupId).getResultList();
    }

}
