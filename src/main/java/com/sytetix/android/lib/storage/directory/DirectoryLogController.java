/*
 * Gates log output per tag on top of java.util.logging: a line is written only if its tag maps to
 * TRUE. One lazily created shared controller holds the tag map, and every tag starts disabled.
 * includeTag and excludeTag switch tags on and off at runtime. All log overloads funnel into the
 * four-argument one, defaulting the level to INFO and the tag to TAG_DEFAULT.
 */
package com.sytetix.android.lib.storage.directory;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

class DirectoryLogController {

    /**
     * Tag used by the overloads that take no tag.
     */
    public static final String TAG_DEFAULT = "dirCache";
    public static final String TAG_CONSTRUCTOR = "constructor";
    public static final String TAG_ADD_NODE = "addNode";
    public static final String TAG_INIT = "init";
    public static final String TAG_PROCESS_DIRECTORY_RESPONSE = "processDirectoryResponse";
    public static final String TAG_SET_CHILD_RELATIONSHIP = "setChildRelationship";
    public static final String TAG_CANCEL_NODE = "cancelNode";
    public static final String TAG_ACTIVATE_NODE = "activateNode";
    public static final String TAG_DEACTIVATE_NODE = "deactivateNode";
    public static final String TAG_CACHE_NODE = "cacheNode";
    public static final String TAG_GET_SAFE_CACHED_NODE = "getSafeCachedNode";
    public static final String TAG_GET_CACHED_NODE = "getCachedNode";
    public static final String TAG_GET_UPDATED_NODE = "getUpdatedNode";
    public static final String TAG_UPDATE_SUBSCRIPTION_INTERVAL = "updateSubscriptionInterval";
    public static final String TAG_TRIM_CACHE = "trimCache";
    public static final String TAG_CALCULATE_SUBSCRIPTION_INTERVAL = "calculateSubscriptionInterval";
    public static final String TAG_GET_DIRECTORY = "getDirectory";
    public static final String TAG_GET_CACHED_CHILDREN = "getCachedChildren";
    /**
     * Label for the timing lines from DirectoryCacheWrapper. Enable the value "runtime" to see
     * them.
     */
    public static final String TAG_DURATION = "runtime";
    public static final String TAG_CLEAR = "clear";
    public static final String TAG_REMOVE_NODE = "removeNode";
    public static final String TAG_ERASE_NODE_AND_CHILDREN = "eraseNodeAndChildren";
    public static final String TAG_ERASE_NODE = "eraseNode";
    public static final String TAG_UPDATE_NODE = "updateNode";
    public static final String TAG_ADD_NODES = "addNodes";




    /**
     * Maps each tag to whether its lines are printed. setupLogTagEnableMap fills it, and
     * includeTag and excludeTag change it.
     */
    private Map<String, Boolean> logTagEnableMap;
    private static DirectoryLogController _instance;
    private static Logger logger = Logger.getLogger(DirectoryLogController.class.getSimpleName());

    private DirectoryLogController() {
        logTagEnableMap = new HashMap<String, Boolean>();
        setupLogTagEnableMap();
    }

    /**
     * Creates the controller on the first call and returns the same one afterwards, so tags
     * changed through includeTag affect every caller that shares it.
     */
    public static DirectoryLogController getInstance(){
        if (_instance == null) {
            _instance = new DirectoryLogController();
        }
        return _instance;
    }

    /**
     * Every tag starts disabled, so nothing is logged until includeTag is called. Putting
     * TAG_DURATION twice leaves a single FALSE entry.
     */
    private void setupLogTagEnableMap() {
        logTagEnableMap.put(TAG_CONSTRUCTOR, Boolean.FALSE);
        logTagEnableMap.put(TAG_ADD_NODE, Boolean.FALSE);
        logTagEnableMap.put(TAG_INIT, Boolean.FALSE);
        logTagEnableMap.put(TAG_SET_CHILD_RELATIONSHIP, Boolean.FALSE);
        logTagEnableMap.put(TAG_CANCEL_NODE, Boolean.FALSE);
        logTagEnableMap.put(TAG_CACHE_NODE, Boolean.FALSE);
        logTagEnableMap.put(TAG_GET_SAFE_CACHED_NODE, Boolean.FALSE);
        logTagEnableMap.put(TAG_GET_CACHED_NODE, Boolean.FALSE);
        logTagEnableMap.put(TAG_GET_UPDATED_NODE, Boolean.FALSE);
        logTagEnableMap.put(TAG_UPDATE_SUBSCRIPTION_INTERVAL, Boolean.FALSE);
        logTagEnableMap.put(TAG_TRIM_CACHE, Boolean.FALSE);
        logTagEnableMap.put(TAG_CALCULATE_SUBSCRIPTION_INTERVAL, Boolean.FALSE);
        logTagEnableMap.put(TAG_GET_CACHED_CHILDREN, Boolean.FALSE);
        logTagEnableMap.put(TAG_DURATION, Boolean.FALSE);

        logTagEnableMap.put(TAG_CLEAR, Boolean.FALSE);
        logTagEnableMap.put(TAG_ERASE_NODE, Boolean.FALSE);
        logTagEnableMap.put(TAG_ERASE_NODE_AND_CHILDREN, Boolean.FALSE);
        logTagEnableMap.put(TAG_REMOVE_NODE, Boolean.FALSE);
        logTagEnableMap.put(TAG_UPDATE_NODE, Boolean.FALSE);

        logTagEnableMap.put(TAG_ACTIVATE_NODE, Boolean.FALSE);
        logTagEnableMap.put(TAG_DEACTIVATE_NODE, Boolean.FALSE);

        logTagEnableMap.put(TAG_DURATION, Boolean.FALSE);
        logTagEnableMap.put(TAG_ADD_NODES, Boolean.FALSE);
        logTagEnableMap.put(TAG_PROCESS_DIRECTORY_RESPONSE, Boolean.FALSE);


        logTagEnableMap.put(TAG_DEFAULT, Boolean.FALSE);
    }


    /**
     * Accepts any string, including tags not declared as constants here.
     */
    public void excludeTag(String tag){
        logTagEnableMap.put(tag, Boolean.FALSE);
    }


    /**
     * Affects every later log call with this tag, on the shared instance.
     */
    public void includeTag(String tag) {
        logTagEnableMap.put(tag, Boolean.TRUE);
    }


    public void log(String info) {
        log(Level.INFO, TAG_DEFAULT, info);
    }


    public void log(String tag, String info) {
        log(Level.INFO, tag, info);
    }


    public void log(Level level, String info) {
        log(level, TAG_DEFAULT, info);
    }


    /**
     * info always goes through String.format, even with no args, so a literal '%' must be written
     * as '%%'. For example, log(Level.INFO, "runtime", "trimCache:%d", 3) with that tag enabled
     * writes "runtime: trimCache:3". The Logger may still filter the line by level.
     */
    public void log(Level level, String tag, String info, Object... args) {
        // Tags missing from the map count as disabled
        if (logTagEnableMap != null && Boolean.TRUE.equals(logTagEnableMap.get(tag))) {
            logger.log(level, tag + ": " + String.format(info, args));
        }
    }


    /**
     * Uses the same test as log, so callers can skip building a costly message when the tag is
     * off.
     */
    public boolean isLogEnable(String tag){
        return (logTagEnableMap != null && Boolean.TRUE.equals(logTagEnableMap.get(tag)));
    }

}
