/*
 * Integer tags that DirectoryCacheMessageHandler stores in each DirectoryCacheMessage to mark
 * which request a queued task carries.
 */
package com.sytetix.android.lib.storage.directory;

/**
 * These are plain int constants, not an enum. Their values are not in declaration order and skip
 * some numbers (there is no 8 or 18), so they cannot serve as array indices or as one unbroken
 * range.
 */
public class DirectoryCacheMessageType {

    public static final int SET_ACTIVE_NODES_BY_ID = 1;
    public static final int SET_ACTIVE_NODES_BY_OBJECT = 2;
    public static final int SET_ACTIVE_NODE_BY_ID = 3;
    public static final int SET_ACTIVE_PARENT_NODE = 4;
    public static final int SET_ACTIVE_NODE_BY_OBJECT = 5;
    public static final int SET_ACTIVE_CHILDREN_BY_PARENT_OBJECT = 6;
    public static final int SET_ACTIVE_CHILDREN_BY_PARENT_ID = 7;
    /**
     * Values in the thirties and forties sit next to related types instead of at the end. All 39
     * values are distinct, so a new type must take a number not yet used.
     */
    public static final int SET_ACTIVE_NODES_BY_ID_WITH_CHILDREN_TYPE = 33;
    public static final int SET_ACTIVE_NODES_BY_OBJECT_WITH_CHILDREN_TYPE = 34;
    public static final int GET_UPDATED_NODE_BY_OBJECT_ID = 9;
    public static final int GET_UPDATED_NODE_BY_ID = 10;
    public static final int GET_UPDATED_NODE_BY_OBJECT = 11;
    public static final int GET_UPDATED_NODE_BY_OBJECT_FORCE_UPDATE = 12;
    public static final int REMOVE_NODE = 13;
    public static final int REQUEST_MORE_USERS = 14;
    public static final int GET_UPDATED_NODE_BY_USERNAME_DOMAIN = 15;
    /**
     * 41 is the largest value in use.
     */
    public static final int GET_UPDATED_NODE_BY_USERNAMES_DOMAIN = 41;
    public static final int GET_UPDATED_NODE_BY_EXTN = 16;
    public static final int SET_PRESENCE = 17;
    public static final int SET_STATUS = 19;
    public static final int SET_PRESENCE_STATUS = 20;
    public static final int UPDATE_PROFILE = 21;
    public static final int CLEAR = 22;
    public static final int DEACTIVATE_ALL_NODES = 32;
    public static final int DEACTIVATE_ALL_NODES_AND_CHILDREN_TYPES = 35;
    public static final int CACHE_NODE = 23;
    public static final int CACHE_MULTIPLE_NODES = 37;
    public static final int CANCEL_NODES = 24;
    public static final int PROCESS_DIRECTORY_RESPONSE = 25;
    public static final int PROCESS_CHAT_MESSAGE = 26;
    public static final int PROCESS_DIRECTORY_UPDATE = 27;
    public static final int PROCESS_DIRECTORY_REMOVE = 28;
    public static final int PROCESS_DIRECTORY_CANCEL = 29;
    public static final int PROCESS_SEARCH_RESPONSE = 30;
    public static final int PROCESS_PREF_RESPONSE = 31;
    public static final int RESET_CACHED_NODES = 36;
    public static final int INVALIDATE_PERSON_SUB = 38;
    public static final int REFRESH_LOGGED_IN_USER = 39;
    public static final int REFRESH_TEAMS = 40;
}
