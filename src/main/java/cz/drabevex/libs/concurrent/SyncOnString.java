/*
 * Serializes work per string id: each id gets its own single-permit semaphore, created on first
 * use and dropped from the map once every caller holding or waiting on it has released. Callers
 * must pair each acquire with a release of the same id.
 */
package cz.drabevex.libs.concurrent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * It can synchronize transaction on id eg login name or user id
 */
public class SyncOnString {

	private final Map<String, IdSemaphore> idMap = new HashMap<String, IdSemaphore>();

	public SyncOnString() {
	}

	/**
	 * Enter critical part
	 */
	public boolean acquire(String id) {
		boolean ret;
		IdSemaphore is = getIdSemaphore(id);
		try {
			// Blocks until no other caller holds this id; on interruption the method returns
			// false.
			is.acquire();
			ret = true;
		} catch (InterruptedException e) {
			ret = false;
		}
		return ret;
	}

	/**
	 * get semaphore of this id and increase its reference
	 */
	private synchronized IdSemaphore getIdSemaphore(String id) {
		IdSemaphore sem = idMap.get(id);
		if (sem == null) {
			sem = new IdSemaphore();
			idMap.put(id, sem);
		} else {
			// The reference count tracks callers that hold or wait on this semaphore, so release
			// knows when the map entry can be removed.
			sem.addRef();
		}
		return sem;
	}

	/**
	 *  finish critical part
	 */
	public synchronized void release(String id) {
		IdSemaphore sem = idMap.get(id);
		if (sem != null) {
			sem.releaseRef();
			if (sem.getRefCount() == 0) {
				idMap.remove(id);
			}
			sem.release();
		}
	}

	private static class IdSemaphore {
		private int refCount;
		private final Semaphore sem;

		IdSemaphore() {
			refCount = 1;
			sem = new Semaphore(1);
		}

		void acquire() throws InterruptedException {
			sem.acquire();
		}

		void release() {
			sem.release();
		}

		void addRef() {
			refCount++;
		}

		void releaseRef() {
			refCount--;
		}

		public int getRefCount() {
			return refCount;
		}
	}
}
