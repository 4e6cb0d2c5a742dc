/*
 * Keeps a short-lived in-memory registry of locked objects, each of which can carry the exceptions
 * recorded when it was locked. Entries expire TIMEOUT milliseconds after they are created. Expiry
 * is enforced lazily by containsEntityLock and checkContainsEntityLock, and also by a background
 * sweeper started in the constructor. checkContainsEntityLock rethrows the caller's exception when
 * a live entry recorded one with the same error code, so a repeated failure on the same object is
 * reported again.
 */
package com.sap.businessone.sld;

import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.utils.LogUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class EntityLockManagerImpl implements EntityLockManager {
	
	private final static Logger logger = LoggerFactory.getLogger(EntityLockManagerImpl.class);
	
	/**
	 * Keyed by the locked object itself, so lookups depend on that object's equals and hashCode. A
	 * concurrent map lets the sweeper thread iterate and remove while requests read and write.
	 */
	private Map<Object, CacheEntity> locks = new ConcurrentHashMap<Object, EntityLockManagerImpl.CacheEntity>();
	
	/**
	 * Lifetime of an entry in milliseconds: an entry created at t=0 is still live at t=10000 and
	 * is dropped from t=10001 on.
	 */
	private static final Long TIMEOUT = 10000l;
	
	public EntityLockManagerImpl(){
		Thread t = new Thread(new Runnable(){
			public void run(){
				while(true){
					for(Map.Entry<Object, CacheEntity> entry : locks.entrySet()){
						Long time = entry.getValue().createTime;
						if(System.currentTimeMillis() - time > TIMEOUT){
							locks.remove(entry.getKey());
						}
					}
					try {
						// The sweep runs only every two minutes, so stale entries stay in the map
						// between sweeps until a lookup evicts them.
						Thread.sleep(2*60*1000);
					} catch (InterruptedException e) {
						logger.warn(LogUtils.getCurMethod() + "thread sleep interrupted::", e);
					}
				}
			}
		});
		// Daemon, so the endless sweep loop does not keep the JVM from exiting.
		t.setDaemon(true);
		t.start();
	}
	
	@Override
	public void addEntityLock(Object object){
		// Replaces any existing entry for the same object, which restarts its timeout and drops
		// the exceptions it recorded.
		locks.put(object, new CacheEntity(object));
	}
	
	@Override
	public void addEntityLock(Object object, ODataServiceException e) {
		locks.put(object, new CacheEntity(object, e));
	}
	
	@Override
	public void removeEntityLock(Object object) {
		locks.remove(object);
	}
	
	@Override
	public boolean containsEntityLock(Object object){
		CacheEntity ce = locks.get(object);
		if(ce == null){
			return false;
		}
		else{
			if(System.currentTimeMillis() - ce.createTime > TIMEOUT){
				locks.remove(object);
				return false;
			}
			return true;
		}
	}
	
	@Override
	public void checkContainsEntityLock(Object object, ODataServiceException exception){
		CacheEntity ce = locks.get(object);
		if(ce == null){
			return;
		}
		else{
			if(System.currentTimeMillis() - ce.createTime > TIMEOUT){
				locks.remove(object);
				return;
			}
			else{
				for(ODataServiceException e : ce.exeptions){
					if(e.getErrorCode() == exception.getErrorCode()){
						throw exception;
					}
				}
				return;
			}
		}
	}
	
	private class CacheEntity{
		private Object object;
		private ODataServiceException[] exeptions;
		private Long createTime;
		
		public CacheEntity(Object object, ODataServiceException ... exeptions){
			this.object = object;
			this.exeptions = exeptions;
			this.createTime = System.currentTimeMillis();
		}
		
		public CacheEntity(Object object){
			this.object = object;
			this.exeptions = new ODataServiceException[0];
			this.createTime = System.currentTimeMillis();
		}
		
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((object == null) ? 0 : object.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			CacheEntity other = (CacheEntity) obj;
			if (object == null) {
				if (other.object != null)
					return false;
			} else if (!object.equals(other.object))
				return false;
			return true;
		}
	}
}
