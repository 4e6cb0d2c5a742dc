/*
 * Keeps short-lived locks in a concurrent map keyed by the locked object, each stamped with its
 * creation time and optionally with exceptions. Locks older than ten seconds count as gone: the
 * read methods drop them on access, and a daemon thread sweeps the map every two minutes.
 * checkContainsEntityLock throws the caller's exception when a live lock holds one with the same
 * error code.
 */
package com.sap.businessone.sld;

import com.sap.businessone.odata4j.enhance.ODataServiceException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

@Service
public class EntityLockManagerImpl implements EntityLockManager {

	private Map<Object, CacheEntity> locks = new ConcurrentHashMap<>();
	/**
	 * Lock lifetime in milliseconds, so 10000 is ten seconds; age is compared with strict
	 * greater-than.
	 */
	private static final Long TIMEOUT = 10000L;

	/**
	 * Every construction starts its own sweeper thread, marked as a daemon so it never keeps the
	 * JVM alive.
	 */
	public EntityLockManagerImpl() {
		// Background daemon that periodically purges expired locks
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				while (true) {
					for (Map.Entry<Object, CacheEntity> entry : locks.entrySet()) {
						Long time = entry.getValue().createTime;
						if (System.currentTimeMillis() - time > TIMEOUT) {
							locks.remove(entry.getKey());
						}
					}
					try {
						// Between sweeps an expired entry can linger for up to two minutes past
						// its timeout, so the read methods check age themselves rather than
						// relying on the sweep.
						Thread.sleep(120000);
					} catch (InterruptedException e) {
					}
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	@Override
	public void addEntityLock(Object object) {
		
		// Adding a lock again for an equal key replaces the entry and restarts its ten-second
		// window.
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
	public boolean containsEntityLock(Object object) {

		CacheEntity ce = locks.get(object);
		if (ce == null)
			return false;
		// Worked case: a lock created at t=0 is still live at t=10000, since that is not greater
		// than TIMEOUT, but is removed and reported absent at t=10001.
		if (System.currentTimeMillis() - ce.createTime > TIMEOUT) {
			locks.remove(object);
			return false;
		}
		
		return true;
	}

	@Override
	public void checkContainsEntityLock(Object object, ODataServiceException exception) {

		CacheEntity ce = locks.get(object);
		if (ce == null)
			return;
		if (System.currentTimeMillis() - ce.createTime > TIMEOUT) {
			locks.remove(object);
			return;
		}
		// Locks added without exceptions have nothing to match
		if (ce.exeptions == null)
			return;
		for (ODataServiceException e : ce.exeptions) {
			// Only the error codes are compared, using ==; the exception thrown is the caller's
			// instance, not the stored one.
			if (e.getErrorCode() == exception.getErrorCode())
				throw exception;
		}
	}

	/**
	 * Value stored for each lock; equality and hash use only the locked object and ignore the
	 * exceptions and creation time.
	 */
	private class CacheEntity {

		public CacheEntity(Object object, ODataServiceException... exeptions) {

			this.object = object;
			this.exeptions = exeptions;
			this.createTime = System.currentTimeMillis();
		}
		
		public CacheEntity(Object object) {

			this.object = object;
			this.createTime = System.currentTimeMillis();
		}

		private Object object;
		private ODataServiceException[] exeptions;
		private Long createTime;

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
