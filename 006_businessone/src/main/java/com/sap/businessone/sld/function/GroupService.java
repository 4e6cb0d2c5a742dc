/*
 * Serves two bound OData operations on a group: listing the operating-system user bindings of
 * non-deleted users whose groups lie in that group's subtree, and turning on security-code
 * authentication for each of them. getAllUsers loads all bindings and all group relationships up
 * front, and asks the group DAO for each user's group ids. It then walks parent links in memory
 * through checkAncestor for every user-group pair. enableAllUsersSecurityCodeAuthentication reuses
 * that list, reloads each binding by user id and merges it back.
 */
package com.sap.businessone.sld.function;

import com.sap.businessone.odata4j.annotation.WebInvoke;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.complextype.UserParam;
import com.sap.businessone.sld.constants.ErrorConstant;
import com.sap.businessone.sld.dao.impl.GrpDAOImpl;
import com.sap.businessone.sld.dao.impl.OSUserBindingDaoImpl;
import com.sap.businessone.sld.model.GroupRelationship;
import com.sap.businessone.sld.model.Grp;
import com.sap.businessone.sld.model.OSUserBinding;
import com.sap.businessone.sld.model.User;

import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;

@Service("GroupService")
public class GroupService {

	private static final Logger logger = LoggerFactory
			.getLogger(GroupService.class);
	
	@Autowired
	private OSUserBindingDaoImpl osuserDAO;
	@Autowired
	private GrpDAOImpl grpDAO;

	/**
	 * The result holds one UserParam per user-group pair that matches. For example, with target
	 * group 5 and a user in groups 7 and 9, each with parent 5, the user is added twice.
	 */
	@WebMethod(name = "GetAllUsers", parameters = { "Group" }, isBindable = true, isSideEffecting = false)
	public List<UserParam> getAllUsers(Grp group) {
		// A null group is rejected with ParameterNotFound before any query runs.
		if(group == null){
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		}
		int currentGroupId = group.getId();
		long startStamp = System.currentTimeMillis();
		EntityManager em = JPASession.currentEntityManager();
		//left join Fetch: get all osuser with associated user.
		List<OSUserBinding> allOSusers = em
				.createQuery("select osuser from OSUserBinding osuser left join FETCH osuser.user where osuser.user.deleted=false",
						OSUserBinding.class).getResultList();
		
		// Every relationship row is read once, so the ancestor walks below need no further
		// queries.
		List<GroupRelationship> allGrpList = em.createQuery("select gr from GroupRelationship gr", GroupRelationship.class).getResultList();
		//get user-group mapping to know which group a certain user blongs to.
		List<Integer> userIDList = allOSusers.stream().map(OSUserBinding::getUser).map(User::getId).collect(Collectors.toList());
		// The ids passed in come only from bindings whose user passed the deleted=false filter of
		// the query above; each maps to the ids of that user's groups.
		ConcurrentMap<Integer,Queue<Integer>> user2GrpMapping = grpDAO.getUser2GrpMapping(userIDList);
		
		if(logger.isDebugEnabled()) logger.debug(String.format("%s spent for osUser,user+group, group relationship info", System.currentTimeMillis() - startStamp));
		
		startStamp = System.currentTimeMillis();
		
		ConcurrentLinkedQueue<UserParam> userContainer = new ConcurrentLinkedQueue<>();	
		allOSusers.stream().forEach(osuser ->{
			//prepare the data structure for result
			Queue<Integer> grpList = user2GrpMapping.get(osuser.getUser().getId());
			// A user with no group mapping adds nothing to the result.
			if(grpList == null){
				if(logger.isInfoEnabled())logger.info("Can't find group mapping for user: " + osuser.getUser().getId());
				return;
			}
			//iterate all the group that user belongs to, check if any of them is under current group.
			grpList.stream().forEach(grpID ->{
				//check if a current grp is in current user's group tree
				boolean underCurrentGrp = checkAncestor(grpID, currentGroupId, allGrpList);
				// checkAncestor is true when grpID equals the target or when some chain of parent
				// links from grpID reaches it; otherwise this group adds no entry.
				if(!underCurrentGrp)return;
				UserParam user = new UserParam();
				user.setSystemUsername(osuser.getOsUser());
				user.setStatus(osuser.getUser().getStatus());
				user.setId(osuser.getUser().getId());
				// Null flags on the binding are reported as false, never null.
				user.setEnableSecurityCodeAuthentication(osuser.getEnableSecurityCodeAuthentication() == null ? false : osuser.getEnableSecurityCodeAuthentication());
				user.setSecretKeyGenerated(osuser.getSecretKeyGenerated()==null?false:osuser.getSecretKeyGenerated());
				userContainer.add(user);
			});
		});
		// The concurrent queue is copied into a plain list, keeping the order in which entries
		// were added.
		List<UserParam> finalResult = userContainer.stream().collect(Collectors.toList());
		if(logger.isDebugEnabled()) logger.debug(String.format("%s spent for populating user info", System.currentTimeMillis() - startStamp));
		return finalResult;
	}
	
	@WebInvoke(method=HttpMethod.POST)
	@WebMethod(name = "EnableAllUsersSecurityCodeAuthentication", parameters = {"Group"}, isBindable = true, isSideEffecting = true)
	public boolean enableAllUsersSecurityCodeAuthentication(Grp group){
		// Only users returned by getAllUsers are changed, so the same subtree and non-deleted
		// rules apply, and a null group already fails there.
		List<UserParam> users = getAllUsers(group);
		
		for(UserParam userParam: users){
			// The binding is looked up again by user id rather than taken from getAllUsers. If
			// none exists, error 1007 carrying that id ends the loop.
			OSUserBinding osUserBinding = osuserDAO.queryOSUserBindingbyUserId(userParam.getId());
			if(osUserBinding==null){
				throw new ODataServiceException(1007,new Object[] {userParam.getId()+""});
			}
			osUserBinding.setEnableSecurityCodeAuthentication(true);
			osuserDAO.merge(osUserBinding);
		}
		// Returns true whenever the loop completes, including when the group has no users.
		return true;
	}
	
	/**
	 * Picks the rows whose child id is groupID, which are that group's parent links. A null or
	 * empty list gives an empty result.
	 */
	private static List<GroupRelationship> getGroupRelationship(List<GroupRelationship> grpList, int groupID) {
		if(grpList == null || grpList.isEmpty())return Collections.emptyList();
		return grpList.stream().filter(grp -> grp.getGroupID().intValue() == groupID).collect(Collectors.toList());
	}
	
    /**
     * Depth-first walk up the parent links that returns true as soon as any path from groupId
     * reaches ancestorId. For example, with rows 7→5 and 5→2, checking 7 against 2 visits 7, 5, 2
     * and returns true. It relies on the links having no cycle that avoids ancestorId.
     */
    private static boolean checkAncestorIteratively(int groupId, int ancestorId, List<GroupRelationship>grpList){
		if (groupId == ancestorId) {
			return true;
		}
		List<GroupRelationship> parents = getGroupRelationship(grpList, groupId);
		if(parents == null || parents.isEmpty())return false;
		for(GroupRelationship grp:parents) {
			int grpid = grp.getParentGroup();
			if(checkAncestorIteratively(grpid, ancestorId, grpList)) {
				return true;
			}
		}
		return false;
	}
    
    //method checks each group's ancestors to find out if current group is in sub-tree of group.
  	private static boolean checkAncestor(int groupId, int ancestorId, List<GroupRelationship>allGrpList) {
  		// Handles the first level itself, then follows each parent's chain through
  		// checkAncestorIteratively.
  		if (groupId == ancestorId) {
  			return true;
  		}
  		List<GroupRelationship> parents = getGroupRelationship(allGrpList, groupId);
  		if(parents == null || parents.isEmpty())return false;
  		for(GroupRelationship grp:parents) {
  			int grpid = grp.getParentGroup();
  			if(checkAncestorIteratively(grpid, ancestorId, allGrpList)) {
  				return true;
  			}
  		}
  		return false;
  	}    
}
