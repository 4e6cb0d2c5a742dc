/*
 * Reads cluster membership from ClusterNode rows to tell whether this instance runs in a cluster
 * and whether it is the admin node. The node list is loaded once into a static field and reloaded
 * only when initHANode is called again, while the admin checks query the database on every call.
 * The local node is found by the system identity from SystemGlobalSetting; outside a cluster the
 * instance counts as admin and no mode change is written.
 */
package com.sap.businessone.sld.system;

import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.sld.model.ClusterNode;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CacheRetrieveMode;
import javax.persistence.CacheStoreMode;
import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HASetting {
	private static List<ClusterNode> clusterNodes;
	private static final Logger logger =  LoggerFactory.getLogger(HASetting.class);
	
	public static void initHANode(){
		// Assigned before the query so a failed query leaves an empty list, which isClustering
		// then reports as not clustering instead of failing on null.
		clusterNodes =new ArrayList<ClusterNode>();
	    EntityManager entityManager = JPASession.currentEntityManager();		
		try{
			TypedQuery<ClusterNode> q=
					entityManager.createQuery("select nodes from ClusterNode nodes",ClusterNode.class);
			clusterNodes = q.getResultList();
		}catch (Exception e) {
		   logger.error("Error on retrieving cluster configuration from DB", e);
		}
		
	    if(logger.isDebugEnabled()){
	    	logger.debug("clusterNodes   :"+clusterNodes.toString());
	    }		
	}
	
	
	public static boolean isClustering(){

		if(clusterNodes ==null){
			initHANode();
		}
		
		// Clustering means more than one row; a single registered node is treated as standalone.
		if(clusterNodes.size()>1){
			logger.info("SLD is running in the cluster....");
			return true;	
		}else{
			logger.info("SLD is not running in the cluster....");
			return false;
		}	
	}
     
	public static boolean isAdminMode(){

		// With no cluster there is no other node to defer to, so the instance is admin.
		if (!isClustering()){
			return true;
		}

		String localUUID = null;
		
		localUUID=SystemGlobalSetting.getSystemIdentity();
		if(localUUID == null){
			logger.error("Error on fetch SLD system Identity. ");
			logger.info("Run in  Worker Mode...");
			return false;
		}
		
		if(logger.isInfoEnabled()){
			logger.info("SLD instance identity: "+ localUUID );
		}
		
		EntityManager entityManager = JPASession.currentEntityManager();
		TypedQuery<ClusterNode> q =
				entityManager.createQuery("select node from ClusterNode node where node.id = :nodeID and node.mode = :nodeMode",ClusterNode.class);
		// The hints skip the shared cache on read and refresh it, so a mode written by another
		// node is seen at once.
		List<ClusterNode>nodes =q.setHint("javax.persistence.cache.retrieveMode",CacheRetrieveMode.BYPASS)
				   .setHint("javax.persistence.cache.storeMode",CacheStoreMode.REFRESH)
				   .setParameter("nodeID",localUUID)
				   .setParameter("nodeMode",ClusterNode.Modes.Admin)
				   .getResultList();
        // Repeats the id condition of the where clause as a check on the first returned row.
        if(nodes.size()>0 && localUUID.equals(nodes.get(0).getId())){
        	logger.info("Run in  Admin Mode...");
			return true;
		}
    
		logger.info("Run in  Worker Mode...");
		return false;
	}

	public static String getAdminNodeUrl(){
		if (!isClustering()){
			return null;
		}

		EntityManager entityManager = JPASession.currentEntityManager();
		TypedQuery<ClusterNode> q =
				entityManager.createQuery("select node from ClusterNode node where node.mode = :nodeMode",ClusterNode.class);
		List<ClusterNode>nodes =q.setParameter("nodeMode",ClusterNode.Modes.Admin)
				.getResultList();
        // With several Admin rows the first one returned is used; the query sets no ordering.
        if(nodes.size()>0){
        	logger.debug("Get Admin Node Url :  "+nodes.get(0).getSldurl());
			return  nodes.get(0).getSldurl();
		}
        
		return null;
	}
	
	public static boolean setToAdminMode(){
		return changeMode(ClusterNode.Modes.Admin);
	}
	
	
	/**
	 * Writes only this node's row and leaves other nodes unchanged; JPA executeUpdate needs an
	 * active transaction from the caller. A missing identity throws here, whereas isAdminMode
	 * falls back to worker mode.
	 */
	private static boolean changeMode(ClusterNode.Modes mode) {
		if (!isClustering()){
			return false;
		}
		
		String localUUID=null;	
		
		localUUID=SystemGlobalSetting.getSystemIdentity();
		if(localUUID == null){
			throw new RuntimeException("Error on fetch SLD system Identity during change SLD work mode");
		}
	    
		EntityManager entityManager = JPASession.currentEntityManager();
		entityManager.createQuery("Update ClusterNode cn SET cn.mode= :nodeMode where cn.id = :nodeID",ClusterNode.class)
				   .setParameter("nodeMode",mode)
				   .setParameter("nodeID",localUUID)
				   .executeUpdate();

		return true;
	}
}
