package com.sytetix.android.lib.storage.directory;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.sytetix.protocol.util.CollectionUtil;
import com.sytetix.protocol.util.StringUtil;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.User;
import com.sytetix.protocol.vap.datamodel.SytetixCaseInsensitiveString;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Manages directory notifications
 *  
 */
public class DirectoryNotificationManager {

    // ------------------------------------------------------------
    //
    // CONSTANTS
    //
    // ------------------------------------------------------------

    private static int      LOG_INTERVAL_LISTENER_SIZE = 20;

    private static Logger   log                        = Logger.getLogger(DirectoryNotificationManager.class.getName());

    /**
     * Static instance
     */
    private static DirectoryNotificationManager instance = null;

    /**
     * Will hold all favorites
     */
    private Set<DirectoryObjectId>      favoritesSet = Collections.synchronizedSet(new HashSet<DirectoryObjectId>());
    
    /**
     * Will hold the favorites listener
     */
    private DirectoryListener           favoritesListener;
    
    /**
     * Will hold all the active listeners
     */
    private Map<DirectoryObjectId, Set<WeakReference<DirectoryListener>>> listenersMap;

    /**
     * Will hold temp listeners.
     * Clients can register listeners for objects that they don't know the objectID of and only have the username or
     * extension
     */
    private Map<SytetixCaseInsensitiveString, Set<WeakReference<DirectoryListener>>> tempListenersMap;

    /**
     * Keeps the current active parent listener
     */
    protected WeakReference<DirectoryListener> activeParentListener;

    /**
     * Will hold a weak reference to the search listener
     */
    private WeakReference<SearchListener> searchListener;

    /**
     * Holds all directory update listeners for search, load more search & departments
     */
    private List<WeakReference<DirectoryUpdateListener>> directoryUpdateListeners;

    /**
     * Every listener callback is posted here, so listeners are always called on the main thread.
     */
    private Handler                     uiHandler;
    
    /**
     * Will post runnables to the notification manager thread 
     */
    private Handler                     notificationManagerHandler;
    
    /**
     * Owns the thread behind notificationManagerHandler. Every listener map is read and written
     * only in runnables posted to it, apart from the read in getObjectListeners.
     */
    private HandlerThread               notificationManagerThread;

    /**
     * Instance is private and should only be accessed through the <code>getInstance()</code> method
     */
    private DirectoryNotificationManager() {
        this.listenersMap = new HashMap<DirectoryObjectId, Set<WeakReference<DirectoryListener>>>();
        this.tempListenersMap = new HashMap<SytetixCaseInsensitiveString, Set<WeakReference<DirectoryListener>>>();
        this.directoryUpdateListeners = Collections.synchronizedList(new ArrayList<WeakReference<DirectoryUpdateListener>>());

        // The second argument is the priority given to the thread.
        this.notificationManagerThread = new HandlerThread("DirectoryNotificationManager", 4);
        this.notificationManagerThread.start();
        this.notificationManagerHandler = new Handler(this.notificationManagerThread.getLooper());
        this.uiHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Will return the static instance
     * 
     * @return returns a newly constructed instance
     */
    public static DirectoryNotificationManager getInstance() {
        // Created lazily. After the runnable posted by stopAndClear has run, instance is null
        // again, so the next call builds a fresh manager with a new thread.
        if (instance == null) {
            instance = new DirectoryNotificationManager();
        }
        return instance;
    }

    /**
     * Is called by the directory model and alarms the listeners about a change in the directory
     * @param notification
     */
    public void notify(final DirectoryNotificationMessage notification) {
        // A null message is dropped here and never queued, so no listener sees it, not even a
        // NODE_REMOVED one.
        if (notification.getMessage() == null) {
            log.info("Received call to notify listeners with null message");
            return;
        }

        if (this.notificationManagerHandler != null) {
            this.notificationManagerHandler.post(new Runnable() {
                
                @Override
                public void run() {
                    notifyListeners(notification);
                }
            });
        }

    }

    /**
     * Runs a runnable on the ui handler queue
     * @param r
     */
    public void runOnUiHandler(final Runnable r){
        // r is routed through the notification thread so it reaches the UI queue after every
        // notification already queued there. It therefore runs after their UI callbacks.
        this.notificationManagerHandler.post(new Runnable() {
            @Override
            public void run() {
                uiHandler.post(r);
            }
        });

    }

    /**
     * This method runs on the notification manager thread
     * 
     * Is used to decide which listener to notify on the notification manager
     * 
     * @param notification
     */
    private void notifyListeners(DirectoryNotificationMessage notification) {
        // Check notification type to see how this should be parsed
        if (this.searchListener != null
                && (notification.getType() == DirectoryNotificationMessage.SEARCH_RECEIVED_MESSAGE || notification.getType() == DirectoryNotificationMessage.LOAD_MORE_SEARCH_RECEIVED_MESSAGE)) {
            // Notify all search listeners
            this.uiHandler.post(new NotifySearchListenerRunnable(notification, searchListener));
        } else if (this.directoryUpdateListeners.size() > 0 && this.handleDirectoryUpdateListenersNotification(notification)) {
            // Returns only if at least one update listener took the notification. Otherwise
            // evaluation falls through to the branches below.
            return;
        } else if (notification.getType() >= DirectoryNotificationMessage.PARENT_NODES_ADDED_MESSAGE
                && this.activeParentListener != null) {
            // A fresh one-element set, so the parent listener is never stored in listenersMap.
            // Types 6 to 8 that get this far are posted too, but NotifyNodeListenersRunnable has
            // no case for them.
            Set<WeakReference<DirectoryListener>> parentSet = new HashSet<WeakReference<DirectoryListener>>();
            parentSet.add(this.activeParentListener);

            // Notify only parent listener
            this.uiHandler.post(new NotifyNodeListenersRunnable(notification, parentSet));
        } else if (notification.getType() < DirectoryNotificationMessage.PARENT_NODES_ADDED_MESSAGE) {
            // Get all listeners that requested this object
            Set<WeakReference<DirectoryListener>> listenersSet = this.listenersMap.remove(notification.getObjectId());
            Set<WeakReference<DirectoryListener>> filteredListeners = new HashSet<WeakReference<DirectoryListener>>();
            
            if (!CollectionUtil.isNullOrEmpty(listenersSet)) {
                filteredListeners.addAll(listenersSet);
            }
            
            // If this object is marked as a favorite add this to the list
            if(this.favoritesSet.contains(notification.getObjectId()) ){
                // Favorites are not removed after notifying, so the favorites listener hears every
                // change to them. If no favorites listener was set, the reference holds null and
                // is skipped at delivery.
                filteredListeners.add(new WeakReference<DirectoryListener>(this.favoritesListener));
            }
            
            
            if (!filteredListeners.isEmpty()) {
                // Notify the object listeners
                this.uiHandler.post(new NotifyNodeListenersRunnable(notification, filteredListeners));
            }
        }
    }

    /**
     * Handles a notification for the directory update listeners. 
     * 
     * @param notification
     * @return true if the notification was handled
     */
    private boolean handleDirectoryUpdateListenersNotification(DirectoryNotificationMessage notification) {
        // Each matching listener gets its own runnable. The result is true if any listener
        // matched, and false for an empty list or no match.
        boolean handled = false;
        synchronized (this.directoryUpdateListeners) {
            for (WeakReference<DirectoryUpdateListener> listener : this.directoryUpdateListeners) {
                NotifyListenerRunnable runnable = this.getDirectoryNotificationListener(listener, notification);
                if (runnable != null) {
                    this.uiHandler.post(runnable);
                    handled = true;
                }
            }
        }
        return handled;
    }

    /**
     * Creates the appropriate notifier runnable for the given directory update listener and notification type
     * 
     * @param reference
     * @param message
     * @return
     */
    private NotifyListenerRunnable getDirectoryNotificationListener(WeakReference<DirectoryUpdateListener> reference, DirectoryNotificationMessage message) {
        // May be null if the listener was collected, in which case no runnable is created.
        DirectoryUpdateListener listener = reference.get();
        switch (message.getType()) {
        case DirectoryNotificationMessage.DEPARTMENTS_RECEIVED_MESSAGE:
            if (listener != null && listener instanceof DepartmentsListener) {
                return new NotifyDepartmentListenerRunnable(message, reference);
            }
        case DirectoryNotificationMessage.SEARCH_RECEIVED_MESSAGE:
        case DirectoryNotificationMessage.LOAD_MORE_SEARCH_RECEIVED_MESSAGE:
            if (listener != null && listener instanceof SearchListener) {
                return new NotifySearchUpdateListenerRunnable(message, reference);
            }
        }
        return null;
    }

    /**
     * 
     * @param pl
     */
    public void registerActiveParentListener(DirectoryListener pl) {
        // Only one parent listener is kept, and a new call replaces the previous one. The field is
        // set on the calling thread, not posted.
        this.activeParentListener = new WeakReference<DirectoryListener>(pl);
    }

    /**
     * Returns the live set from the map, or null when nothing is registered for id.
     */
    public Set<WeakReference<DirectoryListener>> getObjectListeners(DirectoryObjectId id){
        return this.listenersMap.get(id);
    }

    public void unregisterActiveParentListener() {
        this.activeParentListener = null;
    }

    public DirectoryListener getActiveParentListener() {
        // Callable only while a parent listener is registered, because the field is null
        // otherwise. It returns null once the listener has been collected.
        return this.activeParentListener.get();
    }


    /**
     * Resets the favorites and sets a new favorites listener.
     * <p>
     * Should be called each time after the favorites are restored
     * <p>
     * User will be notified about changes in the favorites
     * 
     * @param favoritesListener
     */
    public void resetFavoritesListener(DirectoryListener favoritesListener){
        // Clearing before addFavorite calls means the set holds only favorites added since this
        // reset.
        this.favoritesSet.clear();
        this.favoritesListener = favoritesListener;
    }
    
    public void addFavorite(DirectoryObjectId id){
        this.favoritesSet.add(id);
    }
    
    /**
     * 
     * @param pl
     */
    @Deprecated
    public void registerSearchListener(SearchListener pl) {
        this.searchListener = new WeakReference<SearchListener>(pl);
    }

    @Deprecated
    public void unregisterSearchListener() {
        this.searchListener = null;
    }

    @Deprecated
    public SearchListener getSearchListener() {
        return this.searchListener.get();
    }

    /**
     * Registers a new directory update listener
     * 
     * @param listener
     */
    public void registerDirectoryUpdateListener(DirectoryUpdateListener listener) {
        // No duplicate check; the same listener added twice is notified twice.
        this.directoryUpdateListeners.add(new WeakReference<DirectoryUpdateListener>(listener));
    }

    /**
     * Unregisters a directory update listener
     * 
     * @param listener
     */
    public void unregisterDirectoryUpdateListener(DirectoryUpdateListener listener) {
        synchronized (this.directoryUpdateListeners) {
            Iterator<WeakReference<DirectoryUpdateListener>> iterator = this.directoryUpdateListeners.iterator();
            while (iterator.hasNext()) {
                WeakReference<DirectoryUpdateListener> directoryUpdateListener = iterator.next();
                DirectoryUpdateListener updateListener = directoryUpdateListener.get();
                // Matches by identity and also prunes any collected references it passes.
                if (updateListener == null || updateListener == listener) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * 
     * @param objectId
     * @param nl
     */
    public void registerListener(final DirectoryObjectId objectId, final DirectoryListener nl) {
        
        // Null id or listener is ignored without error.
        if(objectId==null || nl==null){
            return;
        }
        
        // Posted so listenersMap is changed only on the notification thread, in order with
        // notifications already queued.
        this.notificationManagerHandler.post(new Runnable() {
            
            @Override
            public void run() {
                if (listenersMap.containsKey(objectId)) {
                    // Determine whether this listener is already in the list
                    boolean shouldAdd = true;
                    for (WeakReference<DirectoryListener> listener : listenersMap.get(objectId)) {
                        // Duplicates are detected with equals. A cleared reference never blocks
                        // adding.
                        if (listener.get() != null && listener.get().equals(nl)) {
                            shouldAdd = false;
                            break;
                        }
                    }

                    if (shouldAdd) {
                        // Add the listener to the corresponding set
                        listenersMap.get(objectId).add(new WeakReference<DirectoryListener>(nl));
                    }
                } else {
                    Set<WeakReference<DirectoryListener>> listenersSet = new HashSet<WeakReference<DirectoryListener>>();
                    listenersSet.add(new WeakReference<DirectoryListener>(nl));
                    listenersMap.put(objectId, listenersSet);
                }
                
            }
        });

    }

    /**
     * Registers a temp listener.
     * 
     * @param nl
     */
    public void registerTempListener(final SytetixCaseInsensitiveString key, final DirectoryListener nl) {

        // Unlike registerListener there is no duplicate check, and the key itself is not checked
        // for null.
        if (nl == null) {
            return;
        }

            this.notificationManagerHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (tempListenersMap.containsKey(key)) {
                        tempListenersMap.get(key).add(new WeakReference<DirectoryListener>(nl));
                    } else {
                        Set<WeakReference<DirectoryListener>> listenersSet = new HashSet<WeakReference<DirectoryListener>>();
                        listenersSet.add(new WeakReference<DirectoryListener>(nl));
                        tempListenersMap.put(key, listenersSet);
                    }

                }
            });

    }

    /**
     * Attempts to move temp listeners of a specific objectId (comprised by the username/extension) to the regular
     * listeners map
     * 
     * @param objId
     */
    private void moveTempListenersToListenersMap(SytetixCaseInsensitiveString key, DirectoryObjectId objId) {
        // The temp entry is removed, so temp listeners move across at most once per key.
        Set<WeakReference<DirectoryListener>> tempListeners = this.tempListenersMap.remove(key);
        if (!CollectionUtil.isNullOrEmpty(tempListeners)) {
            if (listenersMap.containsKey(objId)) {
                this.listenersMap.get(objId).addAll(tempListeners);
            } else {
                Set<WeakReference<DirectoryListener>> listenersSet = new HashSet<WeakReference<DirectoryListener>>();
                listenersSet.addAll(tempListeners);
                this.listenersMap.put(objId, listenersSet);
            }
        }

    }

    /**
     * Updates the listener map with temp listeners
     * 
     * @param nodes
     */
    public void updateListenersMapWithTempListeners(final List<User> nodes) {

        if(CollectionUtil.isNullOrEmpty(nodes)){
            return;
        }

        this.notificationManagerHandler.post(new Runnable() {

            @Override
            public void run() {

                for (User user : nodes) {

                    // The key is username and domain joined with no separator, compared without
                    // case. For example username "Ann" and domain "ward" give "Annward", which
                    // matches a temp key "annward".
                    if(user.getObjId()!=null && user.getUsername()!=null && !StringUtil.isNullOrEmpty(user.getDomain())){
                        moveTempListenersToListenersMap(new SytetixCaseInsensitiveString(user.getUsername() + user.getDomain()), user.getObjId());
                    }
                    // The extension alone is a second key. A listener registered under both keys
                    // ends up in the object's set twice.
                    if(user.getObjId()!=null && user.getExtension()!=null){
                        moveTempListenersToListenersMap(new SytetixCaseInsensitiveString(user.getExtension()), user.getObjId());
                    }

                }
            }
        });

    }

    /**
     * Actually unregisters the directory listener from all events it subscribed to
     * <p>
     * Should only be called from the notification manager thread
     * 
     * @param nl
     */
    protected void performUnregister(DirectoryListener nl) {

        // If the active parent listener is this listener remove it
        if (this.activeParentListener != null) {
            // Remove this one and clear list
            DirectoryListener pl = this.activeParentListener.get();
            // A collected parent listener is cleared here as a side effect.
            if (pl == null) {
                this.activeParentListener = null;
            } else if (pl.equals(nl)) {
                log.info("Unregistering " + nl.getClass().getSimpleName() + " from being an active parent listener");
                this.activeParentListener = null;
            }
        }

        // Ids are collected first and removed after the loop, because removing from the map while
        // iterating keySet would throw ConcurrentModificationException.
        List<DirectoryObjectId> removeList = new ArrayList<DirectoryObjectId>();
        for (DirectoryObjectId objectId : this.listenersMap.keySet()) {
            Set<WeakReference<DirectoryListener>> listeners = this.listenersMap.get(objectId);
            if (CollectionUtil.isNullOrEmpty(listeners)) {
                removeList.add(objectId);
            } else {
                // Go over the listeners and determine whether to remove this one
                Iterator<WeakReference<DirectoryListener>> iterator = listeners.iterator();
                while (iterator.hasNext()) {
                    WeakReference<DirectoryListener> actual = iterator.next();
                    // Besides nl, collected references are pruned from every object's set.
                    if (actual == null || actual.get() == null || actual.get().equals(nl)) {
                        iterator.remove();
                    }
                }
                // If have no more listeners remove this id from the list
                if (listeners.isEmpty()) {
                    removeList.add(objectId);
                }
            }
        }

        for (DirectoryObjectId objectId : removeList) {
            this.listenersMap.remove(objectId);
        }

    }

    /**
     * Unregisters the directory listener from all events it subscribed to
     * 
     * @param nl
     */
    public void unregisterListener(final DirectoryListener nl) {
        
        // Posted so it runs after any registration queued before it.
        this.notificationManagerHandler.post(new Runnable() {
            
            @Override
            public void run() {
                performUnregister(nl);
            }
        });
        
    }

    /**
     * Stops the notification manager thread and clears all the listeners
     */
    public void stopAndClear() {
        this.stopAndClear(false);
    }

    /**
     * Stops the notification manager thread and clears all the listeners
     * @param removePendingNotifications if true will attempt to remove all pending notifications from the notification
     * manager handler and from the ui handler
     */
    public void stopAndClear(boolean removePendingNotifications) {
        
        if(removePendingNotifications){
            // removeCallbacksAndMessages(null) removes only what was posted through these two
            // Handler instances, not other work on the main looper.
            this.uiHandler.removeCallbacksAndMessages(null);
            this.notificationManagerHandler.removeCallbacksAndMessages(null);
        }
        
        // Quitting is posted, so queued work ahead of it still runs unless removed above. After
        // quit, further posts to this handler are not run. favoritesSet and
        // directoryUpdateListeners are not cleared.
        this.notificationManagerHandler.post(new Runnable() {
            
            @Override
            public void run() {
                notificationManagerThread.quit();
                listenersMap = null;
                tempListenersMap = null;
                searchListener = null;
                activeParentListener = null;
                
                instance = null;
            }
        });
        
    }

    // ------------------------------------------------------------
    //
    // INTERNAL CLASSES
    //
    // ------------------------------------------------------------

    /**
     * Internal runnable for delivering listener related notifications
     *  
     */
    private abstract class NotifyListenerRunnable implements Runnable {

        /**
         * Will hold the notification
         */
        protected DirectoryNotificationMessage            notification;

        /**
         * @param notification
         */
        public NotifyListenerRunnable(DirectoryNotificationMessage notification) {
            super();
            this.notification = notification;
        }

    }

    /**
     * 
     * Internal runnable for delivering node related UI updates
     *  
     */
    @SuppressWarnings("rawtypes")
    private class NotifyNodeListenersRunnable extends NotifyListenerRunnable {

        /**
         * Will hold the object listeners
         */
        private Set<WeakReference<DirectoryListener>> objectListeners;

        /**
         * @param notification
         */
        public NotifyNodeListenersRunnable(DirectoryNotificationMessage notification, Set<WeakReference<DirectoryListener>> objectListeners) {
            super(notification);
            this.objectListeners = objectListeners;
        }

        /**
         * @see java.lang.Runnable#run()
         */
        public void run() {

            // Runs on the main thread. The message is cast by type, so types 1 to 3 and 5 must
            // carry a List, and types 0 and 4 a DirectoryNode.
            Iterator<WeakReference<DirectoryListener>> iterator = this.objectListeners.iterator();
            while (iterator.hasNext()) {
                WeakReference<DirectoryListener> actual = iterator.next();
                DirectoryListener nl = ((actual == null) ? null : actual.get());
                if (nl != null) {
                    // Check the notification type
                    switch (this.notification.getType()) {
                    case DirectoryNotificationMessage.NODE_ADDED_MESSAGE:
                    case DirectoryNotificationMessage.PARENT_NODES_ADDED_MESSAGE:
                        List addedNodes = (List) this.notification.getMessage();
                        if(addedNodes!=null){
                            nl.nodesAdded(addedNodes);
                        }
                        break;
                    case DirectoryNotificationMessage.NODE_RECEIVED_MESSAGE:
                    case DirectoryNotificationMessage.PARENT_NODES_RECEIVED_MESSAGE:
                        List updatedNodes = (List) this.notification.getMessage();
                        if (updatedNodes != null) {
                            nl.nodesUpdated(updatedNodes);
                        }
                        break;
                    case DirectoryNotificationMessage.NODE_REMOVED_MESSAGE:
                    case DirectoryNotificationMessage.PARENT_NODE_REMOVED_MESSAGE:
                        DirectoryNode parentOrNode = (DirectoryNode) this.notification.getMessage();
                        nl.nodeRemoved(parentOrNode);
                        break;
                    }

                }
            }
        }

    }

    /**
     * Internal runnable for delivering the update for the search 
     */
    @Deprecated
    private class NotifySearchListenerRunnable extends NotifyListenerRunnable {

        /**
         * Will hold the search listener WeakReference
         */
        private WeakReference<SearchListener>  searchListener;

        /**
         * @param notification
         * @param searchListener
         */
        public NotifySearchListenerRunnable(DirectoryNotificationMessage notification, WeakReference<SearchListener> searchListener) {
            super(notification);
            this.searchListener = searchListener;
        }

        /**
         * @see java.lang.Runnable#run()
         */
        public void run() {
            if (this.searchListener != null) {
                SearchListener nl = this.searchListener.get();

                if (nl != null) {

                    // Notify listener of search or load more update
                    switch (this.notification.getType()) {
                    case DirectoryNotificationMessage.SEARCH_RECEIVED_MESSAGE:
                        nl.onSearchReceived(this.notification.getMessage());
                        break;
                    case DirectoryNotificationMessage.LOAD_MORE_SEARCH_RECEIVED_MESSAGE:
                        nl.onLoadMoreSearchReceived(this.notification.getMessage());
                        break;
                    }
                }
                
            }
        }

    }

    /**
     * Internal runnable for delivering the update for the DirectoryUpdateListeners
     */
    private class NotifySearchUpdateListenerRunnable extends NotifyListenerRunnable {

        /**
         * Will hold the search listener WeakReference
         */
        private WeakReference<DirectoryUpdateListener>  searchListener;

        /**
         * @param notification
         * @param searchListener
         */
        public NotifySearchUpdateListenerRunnable(DirectoryNotificationMessage notification, WeakReference<DirectoryUpdateListener> searchListener) {
            super(notification);
            this.searchListener = searchListener;
        }

        /**
         * @see java.lang.Runnable#run()
         */
        public void run() {
            if (this.searchListener != null) {
                // The cast holds because getDirectoryNotificationListener builds this runnable
                // only for a SearchListener.
                SearchListener nl = (SearchListener) this.searchListener.get();

                if (nl != null) {

                    // Notify listener of search or load more update
                    switch (this.notification.getType()) {
                    case DirectoryNotificationMessage.SEARCH_RECEIVED_MESSAGE:
                        nl.onSearchReceived(this.notification.getMessage());
                        break;
                    case DirectoryNotificationMessage.LOAD_MORE_SEARCH_RECEIVED_MESSAGE:
                        nl.onLoadMoreSearchReceived(this.notification.getMessage());
                        break;
                    }
                }

            }
        }

    }

    /**
     * Internal runnable for delivering the update for the Departments DirectoryUpdateListeners
     */
    private class NotifyDepartmentListenerRunnable extends NotifyListenerRunnable {

        /**
         * Will hold the department listener WeakReference
         */
        private WeakReference<DirectoryUpdateListener>  departmentListener;

        /**
         * @param notification
         * @param departmentListener
         */
        public NotifyDepartmentListenerRunnable(DirectoryNotificationMessage notification, WeakReference<DirectoryUpdateListener> departmentListener) {
            super(notification);
            this.departmentListener = departmentListener;
        }

        /**
         * @see java.lang.Runnable#run()
         */
        public void run() {
            if (this.departmentListener != null) {
                // The cast holds because this runnable is built only for a DepartmentsListener.
                DepartmentsListener nl = (DepartmentsListener) this.departmentListener.get();

                if (nl != null) {

                    // Notify listener of departments update
                    if (this.notification.getType() == DirectoryNotificationMessage.DEPARTMENTS_RECEIVED_MESSAGE) {
                        nl.onDepartmentsReceived(this.notification.getMessage());
                    }
                }

            }
        }

    }

}
