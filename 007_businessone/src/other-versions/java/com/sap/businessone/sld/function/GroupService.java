/*
 * Lists the users who belong to a group or to any group below it, where the hierarchy is stored as
 * GroupRelationship rows linking a group to its parents. Each non-deleted user's groups are tested
 * with a recursive ancestor check that queries the current JPA entity manager.
 */
package com.sap.businessone.sld.function;

import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.complextype.UserParam;
import com.sap.businessone.sld.model.GroupRelationship;
import com.sap.businessone.sld.model.Grp;
import com.sap.businessone.sld.model.OSUserBinding;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;

import org.springframework.stereotype.Service;

@Service("GroupService")
public class GroupService {
	@WebMethod(name = "GetAllUsers", parameters = "Group", isBindable = true, isSideEffecting = false)
	public List<UserParam> getAllUsers(Grp group) {
		if (group == null) {
			// A null bound group is rejected with 502.
			throw new ODataServiceException(502);
		}

		EntityManager em = JPASession.currentEntityManager();

		int groupId = group.getId();

		List<UserParam> list = new ArrayList<UserParam>();
		// Only operating-system user bindings whose user is not deleted are read, with the user
		// fetched together with each binding.
		List<OSUserBinding> osusers = em.createQuery("select osuser from OSUserBinding osuser left join FETCH osuser.user where osuser.user.deleted=false", OSUserBinding.class)
				.getResultList();
		for (OSUserBinding osuser : osusers) {
			for (Grp grp : osuser.getUser().getGrps()) {
				if (checkAncestor(grp.getId(), groupId, em)) {
					UserParam user = new UserParam();
					user.setSystemUsername(osuser.getOsUser());
					user.setStatus(osuser.getUser().getStatus());
					user.setId(osuser.getUser().getId());
					list.add(user);
					// Stops at the first matching group, so a user appears once even when several
					// of their groups lie under the target.
					break;
				}
			}
		}
		
		return list;
	}
	
	/**
	 * True when grp2 equals grp1 or is reached by following parent links upward; with 7 under 4
	 * under 1, checkAncestor(7, 1, em) follows 7 to 4 to 1 and matches, one query per step.
	 */
	private static boolean checkAncestor(int grp1, int grp2, EntityManager em) {
		if (grp1 == grp2) {
			//exactly the same group
			return true;
		}

		List<GroupRelationship> parents = em.createQuery("select gr from GroupRelationship gr where gr.groupID=:grp", GroupRelationship.class).setParameter("grp", grp1).getResultList();
		if (parents == null || parents.isEmpty()) {
			//null parent, so no ancestor
			return false;
		}

		for (GroupRelationship grp : parents) {
			int grpid = grp.getParentGroup();
			if (checkAncestor(grpid, grp2, em)) {
				return true;
			}
		}
		
		return false;
	}
}
