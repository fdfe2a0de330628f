package com.zoho.trident.lucene;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public  class SearchSessionManager {
    private static final int MAX_SESSIONS = 15;
    private final Map<String, SearchContext> sessionCache;
    private final ReadWriteLock rwl = new ReentrantReadWriteLock();

    public SearchSessionManager() {
        // The third argument true makes iteration follow access order, so adding a sixteenth
        // session evicts the least recently used one.
        sessionCache = new LinkedHashMap<String, SearchContext>(MAX_SESSIONS, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, SearchContext> eldest) {
                return size() > MAX_SESSIONS;
            }
        };
    }

    public SearchContext getSearchContext(String sessionId) {
        // In access order, get moves the entry to the end of the list, so it needs the write lock.
        rwl.writeLock().lock();
        try {
            return sessionCache.get(sessionId);
        } finally {
            rwl.writeLock().unlock();
        }
    }

    public void addSearchContext(String sessionId, SearchContext searchContext) {
        rwl.writeLock().lock();
        try {
            // Putting an id that already exists replaces its context and makes it the most
            // recently used entry.
            sessionCache.put(sessionId, searchContext);
        } finally {
            rwl.writeLock().unlock();
        }
    }

    public void closeSession(String sessionId) {
        rwl.writeLock().lock();
        try {
            // Removing an id that is not present leaves the cache unchanged.
            sessionCache.remove(sessionId);
        } finally {
            rwl.writeLock().unlock();
        }
    }

    /*
    Initialization-on-demand holder idiom.
    It eliminates the explicit synchronization of the getInstance()
    The shared instance is created when getInstance() is first called.
     */
    private static final class Holder {
        static final SearchSessionManager INSTANCE = new SearchSessionManager();
    }

    /**
     * Every caller shares this one instance and therefore one bounded cache.
     */
    public static SearchSessionManager getInstance() {
        return SearchSessionManager.Holder.INSTANCE;
    }
}
