/*
 * Contract for a preference store covering favorites (users, units and teams), personal and system
 * contacts, quick messages, presence settings, unavailable-notification options and mute-override
 * volumes. processPreferenceChange takes a PrefResponse, and subscribeToFavorites registers a
 * DirectoryListener. Favorites can be read as DirectoryNodes, raw DirectoryObjects, ids or Users,
 * selected by FavoriteType.
 */
package com.sytetix.android.lib.storage.preference;

import com.sytetix.android.lib.storage.directory.DirectoryListener;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.protocol.vap.datamodel.Contact;
import com.sytetix.protocol.vap.datamodel.DirectoryObject;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.Presence;
import com.sytetix.protocol.vap.datamodel.User;
import com.sytetix.protocol.vap.message.PrefResponse;

import java.util.List;
import java.util.Map;

public interface IPreferenceStorage {

    public enum FavoriteType {
        USER, UNIT, TEAM, ALL
    }

    void subscribeToFavorites(DirectoryListener listener);

    void processPreferenceChange(PrefResponse prefResponse);

    // Favorites
    boolean hasFavoritesUnitsOrTeams();
    boolean isFavorite(DirectoryObjectId objectId);
    List<DirectoryNode> getFavorites(FavoriteType type);
    List<DirectoryObject> getFavoriteObjs(FavoriteType type);
    List<DirectoryObjectId> getFavoriteIds(FavoriteType type);
    List<User> getFavoriteUsers();
    void addFavorite(DirectoryObjectId id, FavoriteType favoriteType);
    /**
     * There are two ways to set the favorites of one type: this method takes resolved
     * DirectoryNode objects, while setFavoriteObjsById takes only ids.
     */
    void setFavoriteObjs(FavoriteType favoriteType, List<DirectoryNode> objects);
    void removeFromFavorites(DirectoryObjectId objId, FavoriteType favoriteType);
    void setFavoriteObjsById(FavoriteType favoriteType, List<DirectoryObjectId> objectIds);

    // Contacts
    List<Contact> getContacts(boolean system);
    void addContact(boolean system, Contact contact);
    void removeContact(boolean system, Contact contact);
    List<Contact> getUnitContacts();
    boolean isUserContact(Contact contact);
    boolean isSystemContact(Contact contact);
    Contact getMyContact(String phoneNum);
    Contact getSystemContact(String phoneNum);
    void resetContacts();

    // Quick Messages
    void resetQuickMessages();
    void updateUserQuickMessages(List<String> quickMessages);
    /**
     * getSystem chooses which quick-message list is read, but only the user list has an update
     * method here.
     */
    List<String> getQuickMessages(boolean getSystem);

    // Presence
    void setPresenceSettings(Map<String, Presence> presenceSettings);
    Map<String, Presence> getPresenceSettings();

    // Unavailable notification
    boolean isUnavailableCallToneEnabled();
    boolean isUnavailableAlarmToneEnabled();
    String getUnavailableTextSettings();
    Presence getUnavailablePresenceSettings();
    void setUnavailableCallSettings(boolean callToneEnabled);
    void setUnavailableTextSettings(String textSettings);
    void setUnavailableAlarmSettings(boolean alarmToneEnabled);

    // Volume Mute Settings
    float getOverrideMuteVolumeModifier();
    boolean isOverrideMuteSwitch();
    boolean isOverrideMuteText();
    boolean isOverrideMutePriorityText();
    boolean isOverrideMuteAlarm();
    void setOverrideMuteSwitch(boolean isOverride);
    void setOverrideMuteText(boolean isOverride);
    void setOverrideMutePriorityText(boolean isOverride);
    void setOverrideMuteAlarm(boolean isOverride);
    void setOverrideMuteVolumeModifier(float modifier);
    /**
     * The Sys-prefixed mute values and flags have no setters in this interface, unlike the user
     * override flags above them.
     */
    float getSysOverrideMuteIncomingVolume();
    float getSysOverrideMuteTextVolume();
    float getSysOverrideMutePriorityTextVolume();
    float getSysOverrideMuteAlarmHighVolume();
    float getSysOverrideMuteAlarmMedVolume();
    float getSysOverrideMuteAlarmLowVolume();
    boolean isSysOverrideMuteIncoming();
    boolean isSysOverrideMuteText();
    boolean isSysOverrideMutePriorityText();
    boolean isSysOverrideMuteAlarmHigh();
    boolean isSysOverrideMuteAlarmLow();
    boolean isSysOverrideMuteAlarmMed();

    boolean hasGmPermission();

}
