/*
 * Hands out ascending integer IDs per table name by reserving blocks in IDMap rows. Each row's
 * NextIdentity is persisted ahead as an upper bound, while a copy in maxIds holds the last ID
 * issued and consumeIds counts how many reserved IDs remain. getNextIds draws from the cached copy
 * and, when the remaining count reaches zero, pushes the stored bound up by another block. Every
 * public method is synchronized, so the two maps are only touched under the instance lock. Each
 * database read or write opens and closes its own EntityManager.
 */
package com.sap.businessone.sld.jpa;

import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.producer.jpa.IdGenerator;
import com.sap.businessone.sld.model.IDMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

public class DBIdGenerator extends IdGenerator{
	
	private Map<String,IDMap> maxIds  = new HashMap<String, IDMap>();
	
	private Map<String,Integer> consumeIds  = new HashMap<String, Integer>();
	
	/**
	 * Block size: how far the stored bound is pushed ahead on each reservation.
	 */
	private static int MAX_AUTO_CACHE_NUMBER = 20;	
	
	private EntityManager entityManager;
	
	/**
	 * Returns the stored bound, not the last ID issued; after the first reservation for a table
	 * whose maximum is 100 it is 120.
	 */
	public synchronized Integer getCurrentMaxId(String entityName){
		IDMap idmap = getIDMapFromTable(entityName);		
		if(idmap == null){
			throw new ODataServiceException(813, "", new Object[]{entityName});
		}
		return idmap.getNextIdentity();
	}
	
	@Override
	public synchronized Integer getNextId(Class<?> clazz) {
		return getNextIds(clazz, null)[0];
	}

	public synchronized Integer getNextId(String name) {
		return getNextIds(name, null)[0];
	}

	@Override
	public synchronized Integer[] getNextIds(Class<?> clazz,
			Integer count) {
		return getNextIds(clazz.getSimpleName(), count);
	}
	
	
	/**
	 * Get next available IDs. The IDs will be unique and ascendant for that table.
	 * 
	 * @param name the name of the table.
	 * @param count the number of IDs, 1 if null.
	 * @return The ID numbers.
	 */
	@Override
	@SuppressWarnings("boxing")
	public synchronized Integer[] getNextIds(String name,
			Integer count) {
		if(count==null) count = 1;
		Integer[] ids = new Integer[count];
		
		// A request larger than one block first adds the whole count to the reservation, so the
		// loop below draws it without hitting zero part way.
		if(count > MAX_AUTO_CACHE_NUMBER){
			increaseCacheCapacity(name,count);
		}
		IDMap cacheIdmap = getIDMapFromCache(name);
		// Example: cache at 100 with 20 remaining; one draw yields 101 and leaves 19; the
		// twentieth draw yields 120 and leaves 0, which moves the stored bound from 120 to 140.
		for(int i=0;i<count;i++){
			int nextIdentity =cacheIdmap.getNextIdentity()+1;
			cacheIdmap.setNextIdentity(nextIdentity);
			ids[i]=nextIdentity;
			int tempIds = consumeIds.get(name)-1;
			consumeIds.put(name, tempIds);
			if(tempIds == 0){
				increaseCacheCapacity(name, MAX_AUTO_CACHE_NUMBER);
			}
		}
		return ids;
	}
	
	private void increaseCacheCapacity(String name,int num) {
		@SuppressWarnings("unused")
		IDMap cacheIdMap = getIDMapFromCache(name) ;
		IDMap idmap = getIDMapFromTable(name);
		idmap.setNextIdentity(idmap.getNextIdentity() + num );
		persist(idmap);
		consumeIds.put( name, consumeIds .get (name) + num );
	}
	
	
	private IDMap getIDMapFromCache(final String name){
		 IDMap idmap = getIDMapFromTable(name);
		 IDMap cacheIdMap = maxIds.get(name);
		 
		 if (null == idmap){
		 	// ID map is not in table, add a ID map, and should set current
		 	// table max ID to local cache and idmap, the consume count is full.
		 	idmap = new IDMap ();
		 	idmap.setName(name) ;
		 	// Example: a table maximum of 100 gives a stored row of 120, a cached last ID of 100
		 	// and 20 remaining.
		 	int tableMax = getCurrentMaxIdOfTable(name);
		 	idmap.setNextIdentity(tableMax + MAX_AUTO_CACHE_NUMBER);
		 	persist (idmap);
		 	
		 	cacheIdMap = new IDMap();
		 	cacheIdMap.setId(idmap.getId());
		 	cacheIdMap.setName(idmap.getName());
		 	cacheIdMap.setNextIdentity(tableMax);
		 	maxIds.put(idmap.getName(), cacheIdMap);
		 	consumeIds.put(idmap.getName(), MAX_AUTO_CACHE_NUMBER );
		 } else if (cacheIdMap == null) {	 	
		 	cacheIdMap = new IDMap() ;
		 	cacheIdMap.setId(idmap.getId()) ;
		 	cacheIdMap.setName(idmap.getName()) ;
		 	cacheIdMap.setNextIdentity(idmap.getNextIdentity()) ;
		 	
		 	idmap.setNextIdentity(idmap.getNextIdentity() + MAX_AUTO_CACHE_NUMBER) ;
		 	persist(idmap);
		 	maxIds.put(idmap.getName(), cacheIdMap);
		 	consumeIds.put(idmap.getName(), MAX_AUTO_CACHE_NUMBER );
		 }
		 
		 return cacheIdMap;
	}
	
	/**
	 * A null maximum, as for an empty table, counts as 0; any failure while reading it is reported
	 * as service error 813 with the table name.
	 */
	private int getCurrentMaxIdOfTable(String name) {
		Integer tableMax ;
		 try {
		 tableMax = getMaxIdFromTable(name);
		 if (null == tableMax){
			 tableMax = 0 ;
		 }
		 } catch (Exception e) {
		 	throw new ODataServiceException( 813, "", new Object[]{name});
		 }
		 return tableMax;
	}
	
	
	/**
	 * Returns the first row with that name, or null; the EntityManager is closed before returning,
	 * so the row comes back detached.
	 */
	private IDMap getIDMapFromTable(final String name){
		EntityManager em = getEntityManager();
		List<IDMap> idmaps;
		try {
			idmaps = em.createQuery("select m from IDMap m where m.name = :name",IDMap.class).setParameter("name", name).getResultList();
		} finally {
			em.close();
		}
		if (idmaps.isEmpty()){
			return null ;
		}
		
		return idmaps.get(0);
	}
	
	/**
	 * Inserts when the row has no id yet, otherwise merges the detached row, each in its own
	 * committed transaction.
	 */
	private void persist(IDMap idmap){
		EntityManager em = getEntityManager();
		try {
		em.getTransaction().begin();
		if(idmap.getId()==null){
			em.persist(idmap);
		}else{
			em.merge(idmap);
		}	
		em.getTransaction().commit(); 
		} finally {
			em.close();
		}
	}
	
	private EntityManager getEntityManager(){
		EntityManager entityManager =JPASession.getEntityManagerFactory().createEntityManager();
		return entityManager;
	}
}
