/*
 * Holds the client's in-memory preferences: favorites split into user, team and unit id lists,
 * contacts, quick messages, presence settings, conversation font size, dictation and mute-override
 * settings. processPreferenceChange is the inbound path: it merges whichever fields a server
 * PrefResponse carries into this state and passes the message on to the directory cache, while the
 * send methods build a PrefUpdate holding one slice of state and hand it to the service proxy.
 * Favorites are kept only as ids and are resolved through the directory cache when nodes or users
 * are asked for. subscribeToFavorites makes this object the directory listener for all favorite
 * nodes and forwards node events to one UI listener, pruning team and unit favorites when their
 * node is removed. Several getters return the stored lists themselves, so callers that change them
 * change this state.
 */
package com.sytetix.android.lib.storage.preference;

import com.sytetix.android.lib.service.SytetixServiceProxy;
import com.sytetix.android.lib.storage.directory.DirectoryCacheMessageHandler;
import com.sytetix.android.lib.storage.directory.DirectoryListener;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.lib.storage.directory.DirectoryNotificationManager;
import com.sytetix.android.util.ConversationFontUtilsKt;
import com.sytetix.protocol.util.CollectionUtil;
import com.sytetix.protocol.util.LangUtil;
import com.sytetix.protocol.vap.PresenceUtil;
import com.sytetix.protocol.vap.datamodel.Contact;
import com.sytetix.protocol.vap.datamodel.DirectoryObject;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.Pref;
import com.sytetix.protocol.vap.datamodel.PrefUnit;
import com.sytetix.protocol.vap.datamodel.Presence;
import com.sytetix.protocol.vap.datamodel.User;
import com.sytetix.protocol.vap.message.PrefResponse;
import com.sytetix.protocol.vap.message.PrefUpdate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class PreferenceStorage implements IPreferenceStorage, DirectoryListener {

    public static final int MIN_CHAT_FONT_PERCENTAGE       = 0;

    public static final int MAX_CHAT_FONT_PERCENTAGE       = 100;

    /**
     * Upper end of the scale used by getLogarithmicVolume for every system override volume;
     * incoming values are rounded and mapped against it.
     */
    public static final int MAX_SYS_OVERRIDE_VOLUME        = 10;

    /**
     * Starting value for the user override volume modifier and for every system override volume
     * until a preference message supplies one.
     */
    public static final float DEFAULT_VOLUME_MODIFIER       = 1.0f;

    public static final boolean KEYBOARD_DICTATION_DEFAULT_PREF = false;

    protected static Logger log = Logger.getLogger(PreferenceStorage.class.getName());

    private DirectoryCacheMessageHandler dir;

    private DirectoryNotificationManager directoryNotificationManager;

    /**
     * The three favorite lists keep insertion order with the most recently added id last;
     * addFavorite keeps each id at most once per list.
     */
    private List<DirectoryObjectId> userFavorites;

    private List<DirectoryObjectId> teamFavorites;

    private List<DirectoryObjectId> unitFavorites;

    /**
     * User and system contacts come from the user and system preference sections; unit contacts
     * are the merged contacts of every unit in the latest message that carried any.
     */
    private List<Contact> userContacts;

    private List<Contact> systemContacts;

    private List<Contact> unitContacts;

    private List<String> userQuickMessages;

    private List<String> systemQuickMessages;

    private List<String> unitQuickMessages;

    /**
     * Keyed by presence style; null until the first processPreferenceChange or
     * setPresenceSettings, after which processPreferenceChange ensures an "offline" entry exists.
     */
    private Map<String, Presence> presenceSettings;

    /**
     * Receiver of forwarded directory events; set by subscribeToFavorites and cleared by
     * unsubscribe, and each forwarding method skips it while null.
     */
    private DirectoryListener uiListener;

    /**
     * Only changed when a system preference section carries an explicit executive GM value; starts
     * as false.
     */
    private boolean hasGmPermission;

    /**
     * Stored in font-size form, not the server's percentage form; the constructor starts it at 17
     * and setConversationFontSize passes every later value through getInRangeFontSize.
     */
    private int conversationFontSize;

    private boolean keyboardDictationEnabled;

    /** Override switch enabling the user override mute settings below **/
    private boolean isOverrideMuteSwitch;

    /** Override mute value for alarms **/
    private boolean isOverrideMuteAlarm;

    /** Override mute value for priority text **/
    private boolean isOverrideMutePriorityText;

    /** Override mute value for normal text **/
    private boolean isOverrideMuteText;

    /** Volume modifier value used when overriding mute. **/
    private float overrideMuteVolumeModifier;

    /** System override mute flag and volume for incoming calls **/
    boolean isSysOverrideMuteIncoming;

    /**
     * Holds the value already mapped by getLogarithmicVolume, not the raw server number; the same
     * holds for the other system override volume fields below.
     */
    float sysOverrideMuteIncomingVolume;

    /** System override mute flag and volume for normal text **/
    boolean isSysOverrideMuteText;

    float sysOverrideMuteTextVolume;

    /** System override mute flag and volume for priority text **/
    boolean isSysOverrideMutePriorityText;

    float sysOverrideMutePriorityTextVolume;

    /** System override mute flag and volume for low alarms **/
    boolean isSysOverrideMuteAlarmLow;

    float sysOverrideMuteAlarmLowVolume;

    /** System override mute flag and volume for medium alarms **/
    boolean isSysOverrideMuteAlarmMed;

    float sysOverrideMuteAlarmMedVolume;

    /** System override mute flag and volume for high alarms **/
    boolean isSysOverrideMuteAlarmHigh;

    float sysOverrideMuteAlarmHighVolume;

    /**
     * Maps a directory object type to a favorite list kind: "team" and "user" map directly, and
     * "location" maps to UNIT only when the subtype is "unit". Any other location falls through to
     * the default and, like unknown types, yields null. objectType must be non-null, since
     * switching on a null String throws NullPointerException.
     */
    public static FavoriteType getFavoriteType(final String objectType, final String objectSubType) {
        switch (objectType) {
        case "team":
            return FavoriteType.TEAM;
        case "user":
            return FavoriteType.USER;
        case "location":
            if (LangUtil.safeEquals("unit", objectSubType)) {
                return FavoriteType.UNIT;
            }
        default:
            return null;
        }
    }

    /**
     * Starts with every list empty, no GM permission, font size 17, dictation off, all override
     * flags off and every volume at the default modifier. The notification manager is given this
     * instance through resetFavoritesListener before any favorite is added, and presenceSettings
     * stays null until preferences arrive.
     */
    public PreferenceStorage(final DirectoryCacheMessageHandler dir, final DirectoryNotificationManager directoryNotificationManager) {
        this.dir = dir;
        this.directoryNotificationManager = directoryNotificationManager;
        directoryNotificationManager.resetFavoritesListener(this);

        userFavorites = new ArrayList<>();
        teamFavorites = new ArrayList<>();
        unitFavorites = new ArrayList<>();
        userContacts = new ArrayList<>();
        systemContacts = new ArrayList<>();
        unitContacts = new ArrayList<>();
        userQuickMessages = new ArrayList<>();
        systemQuickMessages = new ArrayList<>();
        unitQuickMessages = new ArrayList<>();
        hasGmPermission = false;
        conversationFontSize = 17;
        keyboardDictationEnabled = KEYBOARD_DICTATION_DEFAULT_PREF;

        isOverrideMuteSwitch = false;
        isOverrideMuteAlarm = false;
        isOverrideMutePriorityText = false;
        isOverrideMuteText = false;
        overrideMuteVolumeModifier = DEFAULT_VOLUME_MODIFIER;

        isSysOverrideMuteIncoming = false;
        sysOverrideMuteIncomingVolume = DEFAULT_VOLUME_MODIFIER;
        isSysOverrideMuteText = false;
        sysOverrideMuteTextVolume = DEFAULT_VOLUME_MODIFIER;
        isSysOverrideMutePriorityText = false;
        sysOverrideMutePriorityTextVolume = DEFAULT_VOLUME_MODIFIER;
        isSysOverrideMuteAlarmLow = false;
        sysOverrideMuteAlarmLowVolume = DEFAULT_VOLUME_MODIFIER;
        isSysOverrideMuteAlarmMed = false;
        sysOverrideMuteAlarmMedVolume = DEFAULT_VOLUME_MODIFIER;
        isSysOverrideMuteAlarmHigh = false;
        sysOverrideMuteAlarmHighVolume = DEFAULT_VOLUME_MODIFIER;
    }

    @Override
    public boolean isFavorite(final DirectoryObjectId id) {
        // Checks all three lists, so an id counts as a favorite whatever kind it was stored under;
        // matching relies on DirectoryObjectId equality.
        return userFavorites.contains(id) || teamFavorites.contains(id) || unitFavorites.contains(id);
    }

    /**
     * Returns the stored list itself, not a copy, so callers change state directly; USER, TEAM and
     * UNIT select their lists and any other value, ALL included, yields null.
     */
    private List<DirectoryObjectId> getValidFavoriteList(final FavoriteType type) {
        return LangUtil.safeEquals(type, FavoriteType.USER) ?
                userFavorites : LangUtil.safeEquals(type, FavoriteType.TEAM) ?
                teamFavorites : LangUtil.safeEquals(type, FavoriteType.UNIT) ?
                unitFavorites : null;
    }

    @Override
    public void addFavorite(final DirectoryObjectId id, final FavoriteType type) {
        // An invalid kind is only logged and nothing is stored or notified.
        final List<DirectoryObjectId> favoriteList = getValidFavoriteList(type);
        if (favoriteList == null) {
            log.severe("Trying to favorite an invalid object type");
        } else {
            // Removing an existing entry before appending moves it to the end, so adding [a, b]
            // then a again gives [b, a] rather than a duplicate.
            if (favoriteList.contains(id)) {
                // Remove and place at the end of the list
                favoriteList.remove(id);
            }
            favoriteList.add(id);
            // The notification manager is told about every add, including re-adds of an id already
            // present.
            directoryNotificationManager.addFavorite(id);
        }
    }

    @Override
    public void removeFromFavorites(final DirectoryObjectId id, final FavoriteType type) {

        // If favorite type is null or equal to ALL we don't know which list the id is in
        if (type == null || type.equals(FavoriteType.ALL)) {
            // The && chain stops at the first list that removes the id, so an id stored under two
            // kinds is removed only from the first of user, team, unit; the warning fires only
            // when no list held it.
            if (!userFavorites.remove(id) && !teamFavorites.remove(id) && !unitFavorites.remove(id)) {
                log.warning("Trying to remove an invalid object " + id + " from favorites list");
            }
        }
        else {
            final List<DirectoryObjectId> favoriteList = getValidFavoriteList(type);
            if (favoriteList == null) {
                log.warning("Trying to remove an invalid object type from favorites list");
            } else {
                // List.remove drops the first equal entry and silently does nothing when the id is
                // absent.
                favoriteList.remove(id);
            }
        }
    }

    @Override
    public List<DirectoryObjectId> getFavoriteIds(final FavoriteType type) {
        final List<DirectoryObjectId> favorites;
        // ALL builds a fresh list ordered user, then team, then unit favorites; any other kind
        // returns the stored list itself, or null for a kind getValidFavoriteList does not know.
        if (LangUtil.safeEquals(type, FavoriteType.ALL)) {
            favorites = new ArrayList<>();
            favorites.addAll(userFavorites);
            favorites.addAll(teamFavorites);
            favorites.addAll(unitFavorites);
        } else {
            favorites = getValidFavoriteList(type);
        }
        return favorites;
    }

    @Override
    public List<User> getFavoriteUsers() {
        final List<User> favorites = new ArrayList<>();
        for (DirectoryObjectId id : userFavorites) {
            // Each id is resolved through the directory cache and wrapped in a User, so the result
            // reflects cached node data at call time.
            favorites.add(new User(dir.getSafeCachedNode(id)));
        }

        return favorites;
    }

    @Override
    public List<DirectoryObject> getFavoriteObjs(final FavoriteType type) {
        final List<DirectoryObject> favorites = new ArrayList<>();
        for (DirectoryObjectId id : getFavoriteIds(type)) {
            // Only the id is carried over; these bare objects are what sendFavoritesToServer sends
            // for teams and units.
            favorites.add(new DirectoryObject(id));
        }

        return favorites;
    }

    @Override
    public void setFavoriteObjs(final FavoriteType type, final List<DirectoryNode> objs) {
        // Converts the nodes to their ids and delegates, so this behaves exactly like
        // setFavoriteObjsById.
        setFavoriteObjsById(type,
                            CollectionUtil.transform(objs, new CollectionUtil.Transformer<DirectoryNode, DirectoryObjectId>() {
                                @Override
                                public DirectoryObjectId transform(final DirectoryNode obj) {
                                    return obj.getObjId();
                                }
                            }));
    }

    @Override
    public void setFavoriteObjsById(final FavoriteType type, final List<DirectoryObjectId> objs) {
        // type must be USER, TEAM or UNIT. The list is cleared and refilled in place, so
        // references earlier returned by getFavoriteIds see the new contents; unlike addFavorite,
        // this neither notifies the notification manager nor removes duplicates.
        final List<DirectoryObjectId> currentFavorites = getValidFavoriteList(type);
        currentFavorites.clear();
        currentFavorites.addAll(objs); // Add the new favorites
    }

    @Override
    public List<DirectoryNode> getFavorites(final FavoriteType type) {
        final List<DirectoryNode> favorites = new ArrayList<>();
        for (DirectoryObjectId id : getFavoriteIds(type)) {
            // Order follows getFavoriteIds, so ALL yields user nodes first, then teams, then
            // units.
            favorites.add(dir.getSafeCachedNode(id));
        }

        return favorites;
    }

    @Override
    public void subscribeToFavorites(final DirectoryListener listener) {
        // Takes a snapshot of all favorite ids at this moment; favorites added later are not
        // passed to setActiveNodesById by this call.
        final List<DirectoryObjectId> favoriteIds = getFavoriteIds(FavoriteType.ALL);
        log.info("Subscribing to favorites size " + favoriteIds.size());

        // Keep the listener so directory notifications received here can be forwarded to it
        uiListener = listener;
        // This object, not the UI listener, is registered with the directory, so every node event
        // passes through nodesAdded, nodeRemoved or nodesUpdated here first; uiListener is set
        // beforehand so an event delivered during this call is already forwarded.
        dir.setActiveNodesById(favoriteIds, this);
    }

    @Override
    public boolean hasFavoritesUnitsOrTeams() {
        // User favorites are ignored here; only team or unit entries make this true.
        return unitFavorites.size() > 0 || teamFavorites.size() > 0;
    }

    @Override
    public void addContact(final boolean system, final Contact contact) {
        // Same move-to-end rule as addFavorite: an equal contact already present is removed and
        // the new one appended, so each list holds one copy of it.
        if (system) {
            if (systemContacts.contains(contact)) {
                systemContacts.remove(contact);
            }
            systemContacts.add(contact);
        } else {
            if (userContacts.contains(contact)) {
                userContacts.remove(contact);
            }
            userContacts.add(contact);
        }
    }

    @Override
    public void removeContact(final boolean system, final Contact contact) {
        // Removes the first equal contact; an absent contact is ignored.
        if (system) {
            systemContacts.remove(contact);
        } else {
            userContacts.remove(contact);
        }
    }

    @Override
    public boolean isSystemContact(final Contact contact) {
        return systemContacts.contains(contact);
    }

    @Override
    public boolean isUserContact(final Contact contact) {
        return userContacts.contains(contact);
    }

    @Override
    public List<Contact> getContacts(final boolean system) {
        // Returns the stored list, not a copy; unit contacts are never included here and are
        // reached through getUnitContacts.
        return system ? systemContacts : userContacts;
    }

    @Override
    public List<Contact> getUnitContacts() {
        return unitContacts;
    }

    @Override
    public Contact getSystemContact(final String phoneNum) {
        // Linear scan returning the first system contact with an equal phone number, or null;
        // phoneNum must be non-null because equals is called on it.
        for (Contact contact : systemContacts) {
            if (phoneNum.equals(contact.getPhoneNum())) {
                return contact;
            }
        }

        return null;
    }

    @Override
    public Contact getMyContact(final String phoneNum) {
        // Same first-match scan as getSystemContact, over the user's own contacts.
        for (Contact contact : userContacts) {
            if (phoneNum.equals(contact.getPhoneNum())) {
                return contact;
            }
        }

        return null;
    }

    @Override
    public void resetContacts() {
        // Clears the lists in place rather than replacing them, so any list reference a caller
        // holds is emptied too.
        unitContacts.clear();
        systemContacts.clear();
        userContacts.clear();
    }

    @Override
    public List<String> getQuickMessages(final boolean system) {
        // The system view is a new list of system messages followed by unit messages; the user
        // view is the stored list itself.
        final List<String> combinedQuickMessages = new ArrayList<>();
        if (system) {
            combinedQuickMessages.addAll(systemQuickMessages);
            combinedQuickMessages.addAll(unitQuickMessages);
        }
        return system ? combinedQuickMessages : userQuickMessages;
    }

    @Override
    public void updateUserQuickMessages(final List<String> quickMessages) {
        // Replaces the list reference; later changes to the passed list show up here and in
        // sendQuickMessagesToServer.
        userQuickMessages = quickMessages;
    }

    @Override
    public void resetQuickMessages() {
        // Clears in place, so lists adopted from an earlier preference message are emptied as
        // well.
        userQuickMessages.clear();
        systemQuickMessages.clear();
        unitQuickMessages.clear();
    }

    @Override
    public boolean hasGmPermission() {
        return hasGmPermission;
    }

    /**
     * Processes a preference change.
     * @param pref the pref message to process
     */
    @Override
    public void processPreferenceChange(final PrefResponse pref) {
        // Called before any favorite is re-added below, so the notification manager has this
        // instance when addFavorite reports each id.
        directoryNotificationManager.resetFavoritesListener(this);

        // Update system prefs
        if (pref.getSystem() != null) {
            // Every field is applied only when the message carries it, so a partial update leaves
            // all other stored values untouched.
            if (pref.getSystem().getExecutiveGm() != null) {
                hasGmPermission = pref.getSystem().getExecutiveGm();
            }

            if (pref.getSystem().getContacts() != null) {
                // The message's list is adopted as is, replacing the previous list object.
                systemContacts = pref.getSystem().getContacts();
                log.info("Received " + systemContacts.size() + " system contacts");
            }

            if (pref.getSystem().getQuickMessage() != null) {
                systemQuickMessages = pref.getSystem().getQuickMessage();
                log.info("Received " + systemQuickMessages.size() + " system quick messages");
            }

            // System override mute flags and volumes
            if (pref.getSystem().isSysOverrideMuteIncoming() != null) {
                this.isSysOverrideMuteIncoming = pref.getSystem().isSysOverrideMuteIncoming();
            }
            if (pref.getSystem().getSysOverrideMuteIncomingVolume() != null) {
                // The server value is rounded and mapped on the log scale; for example 5 becomes 1
                // - ln(5)/ln(10), about 0.30.
                this.sysOverrideMuteIncomingVolume =
                        getLogarithmicVolume(MAX_SYS_OVERRIDE_VOLUME, Math.round(pref.getSystem().getSysOverrideMuteIncomingVolume().floatValue()));
            }

            if (pref.getSystem().isSysOverrideMuteText() != null) {
                this.isSysOverrideMuteText = pref.getSystem().isSysOverrideMuteText();
            }
            if (pref.getSystem().getSysOverrideMuteTextVolume() != null) {
                this.sysOverrideMuteTextVolume =
                        getLogarithmicVolume(MAX_SYS_OVERRIDE_VOLUME, Math.round(pref.getSystem().getSysOverrideMuteTextVolume().floatValue()));
            }

            if (pref.getSystem().isSysOverrideMutePriorityText() != null) {
                this.isSysOverrideMutePriorityText = pref.getSystem().isSysOverrideMutePriorityText();
            }
            if (pref.getSystem().getSysOverrideMutePriorityTextVolume() != null) {
                this.sysOverrideMutePriorityTextVolume =
                        getLogarithmicVolume(MAX_SYS_OVERRIDE_VOLUME, Math.round(pref.getSystem().getSysOverrideMutePriorityTextVolume().floatValue()));
            }

            if (pref.getSystem().isSysOverrideMuteAlarmLow() != null) {
                this.isSysOverrideMuteAlarmLow = pref.getSystem().isSysOverrideMuteAlarmLow();
            }
            if (pref.getSystem().getSysOverrideMuteAlarmLowVolume() != null) {
                this.sysOverrideMuteAlarmLowVolume =
                        getLogarithmicVolume(MAX_SYS_OVERRIDE_VOLUME, Math.round(pref.getSystem().getSysOverrideMuteAlarmLowVolume().floatValue()));
            }

            if (pref.getSystem().isSysOverrideMuteAlarmMed() != null) {
                this.isSysOverrideMuteAlarmMed = pref.getSystem().isSysOverrideMuteAlarmMed();
            }
            if (pref.getSystem().getSysOverrideMuteAlarmMedVolume() != null) {
                this.sysOverrideMuteAlarmMedVolume =
                        getLogarithmicVolume(MAX_SYS_OVERRIDE_VOLUME, Math.round(pref.getSystem().getSysOverrideMuteAlarmMedVolume().floatValue()));
            }

            if (pref.getSystem().isSysOverrideMuteAlarmHigh() != null) {
                this.isSysOverrideMuteAlarmHigh = pref.getSystem().isSysOverrideMuteAlarmHigh();
            }
            if (pref.getSystem().getSysOverrideMuteAlarmHighVolume() != null) {
                this.sysOverrideMuteAlarmHighVolume =
                        getLogarithmicVolume(MAX_SYS_OVERRIDE_VOLUME, Math.round(pref.getSystem().getSysOverrideMuteAlarmHighVolume().floatValue()));
            }
        }

        // Update user prefs
        if (pref.getUser() != null) {
            if (pref.getUser().getFavoriteUser() != null) {
                // Cleared and rebuilt through addFavorite so each id is reported to the
                // notification manager and duplicates in the message collapse to one entry, kept
                // at the position of its last occurrence.
                userFavorites.clear();
                for (User user : pref.getUser().getFavoriteUser()) {
                    // Call addFavorite to add the notification listener
                    addFavorite(user.getObjId(), FavoriteType.USER);
                }
                log.info("Received " + userFavorites.size() + " user favorites");
            }

            if (pref.getUser().getFavoriteTeam() != null) {
                teamFavorites.clear();
                for (DirectoryObject team : CollectionUtil.safeList(pref.getUser().getFavoriteTeam())) {
                    // Call addFavorite to add the notification listener
                    addFavorite(team.getObjId(), FavoriteType.TEAM);
                }
                log.info("Received " + teamFavorites.size() + " favorite teams");
            }

            if (pref.getUser().getFavoriteUnit() != null) {
                unitFavorites.clear();
                for (DirectoryObject unit : CollectionUtil.safeList(pref.getUser().getFavoriteUnit())) {
                    // Call addFavorite to add the notification listener
                    addFavorite(unit.getObjId(), FavoriteType.UNIT);
                }
                log.info("Received " + unitFavorites.size() + " favorite units");
            }

            if (pref.getUser().getContacts() != null) {
                userContacts = pref.getUser().getContacts();
                log.info("Received " + userContacts.size() + " user contacts");
            }

            if (pref.getUser().getQuickMessage() != null) {
                userQuickMessages = pref.getUser().getQuickMessage();
                log.info("Received " + userQuickMessages.size() + " user quick messages");
            }

            if (pref.getUser().getPresenceSettings() != null) {
                // A new map replaces the old one; if two entries share a presence style, the later
                // one wins.
                presenceSettings = new HashMap<>();
                for (Presence presence : pref.getUser().getPresenceSettings()) {
                    presenceSettings.put(presence.getPresenceStyle(), presence);
                }
            }

            if (pref.getUser().getConversationFontSize() != null) {
                // The server stores a percentage increase, which is converted to a font size and
                // then clamped by setConversationFontSize.
                final int serverFontSize = pref.getUser().getConversationFontSize();
                final int convertedFontSize = ConversationFontUtilsKt.convertFontSizeFromStoredPercentageIncreaseToMinFont(serverFontSize);
                log.info("The server stored preference for conversation font is " + serverFontSize + ", " +
                        "which is a percentage of how much to increase the font in the range between 12 - 34, which is converted to a font size of " +
                        convertedFontSize + ".");
                setConversationFontSize(convertedFontSize);
            }

            if (pref.getUser().getEnableKeyboardDictation() != null) {
                // Unboxing is safe here because the null check above guards it.
                keyboardDictationEnabled = pref.getUser().getEnableKeyboardDictation();
            }

            // The individual mute override flags and modifier are read only when the message also
            // carries the switch; without it they are ignored even if present.
            if (pref.getUser().getOverrideMuteSwitch() != null) {
                this.isOverrideMuteSwitch = pref.getUser().getOverrideMuteSwitch();
                if (pref.getUser().getOverrideMuteAlarm() != null) {
                    this.isOverrideMuteAlarm = pref.getUser().getOverrideMuteAlarm();
                }
                if (pref.getUser().getOverrideMuteText() != null) {
                    this.isOverrideMuteText = pref.getUser().getOverrideMuteText();
                }
                if (pref.getUser().getOverrideMutePriorityText() != null) {
                    this.isOverrideMutePriorityText = pref.getUser().getOverrideMutePriorityText();
                }
                if (pref.getUser().getOverrideMuteVolumeModifier() != null) {
                    this.overrideMuteVolumeModifier = pref.getUser().getOverrideMuteVolumeModifier();
                }
            }
        }

        // Update the directory
        dir.processDirectoryChange(pref);

        // Ensure some in code defaults are set

        if (presenceSettings == null) {
            // If we have no presence settings then create an empty map
            presenceSettings = new HashMap<>();
        }

        // Runs after both paths above, so the unavailable presence accessors can always find an
        // "offline" entry once any preference message has been processed.
        if (presenceSettings.get("offline") == null) {
            // We need the unavailable presence settings - we can't allow them to be missing
            presenceSettings.put("offline", PresenceUtil.getDefaultUnavailablePresence());
        }

        // Process in memory units
        if (pref.getUnit() != null) {
            if (pref.getUnit() != null) {
                // Contacts and quick messages from every unit in the message are merged, in unit
                // order, into one list each.
                final List<Contact> assembledUnitContacts = new ArrayList<>();
                final List<String> assembledUnitQuickMessages = new ArrayList<>();

                // These flags let the stored unit lists be replaced only when at least one unit
                // carried that field; a message whose units carry none leaves the old lists in
                // place, while a field present but empty clears them.
                boolean containsAssembledUnitContacts = false;
                boolean containsAssembledUnitQuickMessages = false;

                for (PrefUnit unit : pref.getUnit()) {
                    final Pref data = unit.getData();
                    // Units without data are skipped.
                    if (data != null) {
                        if (data.getContacts() != null) {
                            // combine all of the unit contacts into a big list
                            assembledUnitContacts.addAll(unit.getData().getContacts());
                            containsAssembledUnitContacts = true;
                        }
                        if (data.getQuickMessage() != null) {
                            assembledUnitQuickMessages.addAll(data.getQuickMessage());
                            containsAssembledUnitQuickMessages = true;
                        }
                    }
                }

                if (containsAssembledUnitContacts) {
                    unitContacts = assembledUnitContacts;
                    log.info("Received " + unitContacts.size() + " unit contacts");
                }

                if (containsAssembledUnitQuickMessages) {
                    unitQuickMessages = assembledUnitQuickMessages;
                    log.info("Received " + unitQuickMessages.size() + " unit quick messages");
                }
            }
        }
    }

    /**
     * Maps a slider value onto 0..1 as 1 - ln(max - value)/ln(max): with max 10, value 0 gives 0,
     * value 5 gives about 0.30, and value 9 gives 1.0, so the steps grow near the top.
     */
    private float getLogarithmicVolume(final int maxSoundValue, final int currentValue) {
        // Formula for logarithmic scale customized by supplied max and value
        return 1.0f - (float) (Math.log(maxSoundValue - currentValue) / Math.log(maxSoundValue));
    }

    @Override
    public Map<String, Presence> getPresenceSettings() {
        // Returns the stored map itself, or null before any preferences have been set.
        return presenceSettings;
    }

    @Override
    public void setPresenceSettings(final Map<String, Presence> presenceSettings) {
        // Replaces the whole map; the "offline" default is added back only on the next
        // processPreferenceChange.
        this.presenceSettings = presenceSettings;
    }

    @Override
    public Presence getUnavailablePresenceSettings() {
        // The unavailable accessors below all read this "offline" entry and expect
        // presenceSettings to be non-null.
        return presenceSettings.get("offline");
    }

    @Override
    public boolean isUnavailableCallToneEnabled() {
        // Only the exact tone "all" counts as enabled; any other value, including "none", yields
        // false.
        return getUnavailablePresenceSettings().getVoice().getTone().equals("all");
    }

    @Override
    public boolean isUnavailableAlarmToneEnabled() {
        return getUnavailablePresenceSettings().getAlarm().getTone().equals("all");
    }

    @Override
    public String getUnavailableTextSettings() {
        return getUnavailablePresenceSettings().getText().getTone();
    }

    @Override
    public void setUnavailableTextSettings(final String setting) {
        // Changes the stored Presence object in place; nothing is sent to the server here.
        getUnavailablePresenceSettings().getText().setTone(setting);
    }

    @Override
    public void setUnavailableCallSettings(final boolean enabled) {
        // true stores "all" and false stores "none", the values isUnavailableCallToneEnabled tests
        // for.
        getUnavailablePresenceSettings().getVoice().setTone(enabled ? "all" : "none");
    }

    @Override
    public void setUnavailableAlarmSettings(final boolean enabled) {
        getUnavailablePresenceSettings().getAlarm().setTone(enabled ? "all" : "none");
    }

    public int getConversationFontSize() {
        return conversationFontSize;
    }

    public void setConversationFontSize(final int conversationFontSize) {
        // Every stored size goes through getInRangeFontSize, whether it comes from the server or
        // the UI.
        this.conversationFontSize = ConversationFontUtilsKt.getInRangeFontSize(conversationFontSize);
    }

    /**
     * Updates local state first, then sends a preference update whose Pref carries only the font
     * size.
     */
    public void setAndSendConversationFontSize(final SytetixServiceProxy serverProxy, final int conversationFontSize) {
        setConversationFontSize(conversationFontSize);
        // Converts the requested size into the percentage-increase form, the form
        // processPreferenceChange reads back from the server.
        final int convertedFontSize = ConversationFontUtilsKt.convertFontSizeToPercentageIncreaseFromMin(conversationFontSize);
        log.info("Saving the text size of " + conversationFontSize + " as " + convertedFontSize +
                ", which is an increase percentage from the minimum font size of 12.");

        final Pref pref = new Pref();
        pref.setConversationFontSize(convertedFontSize);
        final PrefUpdate prefUpdate = new PrefUpdate(pref);
        serverProxy.sendPreferenceUpdate(prefUpdate);
    }

    public boolean isKeyboardDictationEnabled() {
        return keyboardDictationEnabled;
    }

    public void setKeyboardDictationEnabled(final boolean keyboardDictationEnabled) {
        // Local only; no preference update is sent.
        this.keyboardDictationEnabled = keyboardDictationEnabled;
    }

    @Override
    public boolean isOverrideMuteSwitch() {
        return isOverrideMuteSwitch;
    }

    @Override
    public void setOverrideMuteSwitch(final boolean isOverrideMuteSwitch) {
        // The override setters below change local state only; processPreferenceChange may
        // overwrite them when a message carries the switch field.
        this.isOverrideMuteSwitch = isOverrideMuteSwitch;
    }

    @Override
    public boolean isOverrideMuteAlarm() {
        return isOverrideMuteAlarm;
    }

    @Override
    public void setOverrideMuteAlarm(final boolean isOverrideMuteAlarm) {
        this.isOverrideMuteAlarm = isOverrideMuteAlarm;
    }

    @Override
    public boolean isOverrideMuteText() {
        return isOverrideMuteText;
    }

    @Override
    public void setOverrideMuteText(final boolean isOverrideMuteText) {
        this.isOverrideMuteText = isOverrideMuteText;
    }

    @Override
    public boolean isOverrideMutePriorityText() {
        return isOverrideMutePriorityText;
    }

    @Override
    public void setOverrideMutePriorityText(final boolean isOverrideMutePriorityText) {
        this.isOverrideMutePriorityText = isOverrideMutePriorityText;
    }

    @Override
    public float getOverrideMuteVolumeModifier() {
        return overrideMuteVolumeModifier;
    }

    @Override
    public void setOverrideMuteVolumeModifier(final float overrideMuteVolumeModifier) {
        this.overrideMuteVolumeModifier = overrideMuteVolumeModifier;
    }

    @Override
    public boolean isSysOverrideMuteIncoming() {
        return isSysOverrideMuteIncoming;
    }

    @Override
    public float getSysOverrideMuteIncomingVolume() {
        // The system volume getters return the log-mapped value, already in the 0..1 range for
        // inputs 0 to 9.
        return sysOverrideMuteIncomingVolume;
    }

    @Override
    public boolean isSysOverrideMuteText() {
        return isSysOverrideMuteText;
    }

    @Override
    public float getSysOverrideMuteTextVolume() {
        return sysOverrideMuteTextVolume;
    }

    @Override
    public boolean isSysOverrideMutePriorityText() {
        return isSysOverrideMutePriorityText;
    }

    @Override
    public float getSysOverrideMutePriorityTextVolume() {
        return sysOverrideMutePriorityTextVolume;
    }

    @Override
    public boolean isSysOverrideMuteAlarmLow() {
        return isSysOverrideMuteAlarmLow;
    }

    @Override
    public float getSysOverrideMuteAlarmLowVolume() {
        return sysOverrideMuteAlarmLowVolume;
    }

    @Override
    public boolean isSysOverrideMuteAlarmMed() {
        return isSysOverrideMuteAlarmMed;
    }

    @Override
    public float getSysOverrideMuteAlarmMedVolume() {
        return sysOverrideMuteAlarmMedVolume;
    }

    @Override
    public boolean isSysOverrideMuteAlarmHigh() {
        return isSysOverrideMuteAlarmHigh;
    }

    @Override
    public float getSysOverrideMuteAlarmHighVolume() {
        return sysOverrideMuteAlarmHighVolume;
    }

    @Override
    public void nodesAdded(final List<DirectoryNode> nodes) {
        // Events reach here because subscribeToFavorites registered this object with the
        // directory; they are dropped while no UI listener is set.
        if (uiListener != null) {
            uiListener.nodesAdded(nodes);
        }
    }

    @Override
    public void nodeRemoved(final DirectoryNode node) {
        log.info("Favorite node " + node.getObjId().getPrintableIdTag() + " has been removed");

        // Only team and unit favorites are pruned; a removed user node stays in userFavorites.
        if (node.isTeam()) {
            reconcileRemovedNodes(teamFavorites, node.getObjId());
        } else if (node.isUnit()) {
            reconcileRemovedNodes(unitFavorites, node.getObjId());
        }
        // Forwarded after pruning, so the UI listener already sees the updated favorite lists.
        if (uiListener != null) {
            uiListener.nodeRemoved(node);
        }
    }

    private void reconcileRemovedNodes(final List<DirectoryObjectId> nodesToCheck, final DirectoryObjectId nodeToRemove) {
        // Compares the inner getId values rather than the DirectoryObjectId objects; any entry
        // whose id is null is dropped too, and a null nodeToRemove drops only those.
        CollectionUtil.removeIf(nodesToCheck, new CollectionUtil.Predicate<DirectoryObjectId>() {
            // Remove any entries without an id plus the removed node
            @Override
            public boolean apply(final DirectoryObjectId item) {
                return item.getId() == null || nodeToRemove != null && item.getId().equals(nodeToRemove.getId());
            }
        });
    }

    @Override
    public void nodesUpdated(final List<DirectoryNode> nodes) {
        if (uiListener != null) {
            uiListener.nodesUpdated(nodes);
        }
    }

    /**
     * Removes the UI listener. The active nodes set on the directory are left as they are.
     */
    public void unsubscribe() {
        uiListener = null;
    }

    public void sendUserContactsToServer(final SytetixServiceProxy proxy) {
        final Pref pref = new Pref();
        // Sends the stored user contact list; unit and system contacts are not included.
        pref.setContacts(getContacts(false));
        proxy.sendPreferenceUpdate(new PrefUpdate(pref));
    }

    public void sendQuickMessagesToServer(final SytetixServiceProxy proxy) {
        final Pref pref = new Pref();
        // Only the user's own quick messages are sent, never the system or unit ones merged by
        // getQuickMessages.
        pref.setQuickMessage(userQuickMessages);
        proxy.sendPreferenceUpdate(new PrefUpdate(pref));
    }

    public void sendFavoritesToServer(final SytetixServiceProxy proxy) {
        final Pref pref = new Pref();
        // User favorites are resolved to User objects through the directory cache, while team and
        // unit favorites go as bare id wrappers from getFavoriteObjs.
        pref.setFavoriteUser(getFavoriteUsers());
        pref.setFavoriteTeam(getFavoriteObjs(FavoriteType.TEAM));
        pref.setFavoriteUnit(getFavoriteObjs(FavoriteType.UNIT));
        proxy.sendPreferenceUpdate(new PrefUpdate(pref));
    }
}
