/*
 * Builds fixture objects for unit tests: users, directory objects, locations, persons, assignments
 * and deep-link URIs for the app. When no id is given, ids come from one static counter shared by
 * every caller, so a value depends on how many ids were handed out earlier in the same process.
 * The client-type helpers create a user, set its client type and append that same capabilities
 * object to the user's licensed capabilities list. The URI builders read the scheme and authority,
 * and for calls the action path, from string resources, then append only the query parameters that
 * are not null.
 */
package com.sytetix.android.ui;

import android.content.Context;
import android.net.Uri;

import com.sytetix.android.R;
import com.sytetix.android.ui.util.SytetixTextFormatUtil;
import com.sytetix.protocol.util.MockUtil;
import com.sytetix.protocol.vap.datamodel.Assignment;
import com.sytetix.protocol.vap.datamodel.DirectoryObject;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.LicensedCapabilities;
import com.sytetix.protocol.vap.datamodel.Location;
import com.sytetix.protocol.vap.datamodel.Person;
import com.sytetix.protocol.vap.datamodel.PositionalPageInfo;
import com.sytetix.protocol.vap.datamodel.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that contains common methods that are needed for Unit tests
 */
@SuppressWarnings("PublicMethod")
public abstract class TestUtil
{

    /**
     * Process-wide counter behind createId; it is never reset, so ids keep rising across tests run
     * in one JVM.
     */
    private static int ID;

    private static String createId()
    {
        // Pre-increment means the first id handed out is "1", the next "2", and so on.
        return String.valueOf(++ID);
    }

    /**
     * Takes a fresh counter id, so two calls with the same type still give different ids.
     */
    private static DirectoryObjectId createDirectoryObjectId(final String type)
    {
        return createDirectoryObjectId(createId(), type);
    }

    private static DirectoryObjectId createDirectoryObjectId(final String id, final String type)
    {
        return new DirectoryObjectId(id, type);
    }

    public static DirectoryObject createDirectoryObject(final String displayName, final String id, final String type)
    {
        // Only the id, type and display name vary; every other constructor argument gets the same
        // null, zero or empty page-info value.
        return new DirectoryObject(createDirectoryObjectId(id, type), displayName, null, null, 0, 0, new PositionalPageInfo(),
                new PositionalPageInfo(), new PositionalPageInfo());
    }

    public static User createUserForDirectoryObject(final String displayName, final String id, final String type)
    {
        return new User(createDirectoryObject(displayName, id, type));
    }

    public static User createUserObjectForLocation(final String displayName, final String id, final String subtype)
    {
        // Wraps a Location rather than a plain DirectoryObject, so the user's object carries the
        // fixed "location" type plus the given subtype.
        return new User(createLocation(displayName, id, subtype));
    }

    public static Location createLocation(final String displayName, final String id, final String subtype)
    {
        // The type is always "location"; the caller's id is used as is, and the counter is not
        // touched.
        final Location location = new Location(createDirectoryObjectId(id, "location"));
        location.setSubtype(subtype);
        location.setDisplayName(displayName);
        return location;
    }

    public static Person createPerson(final String displayName, final String id, final String subtype)
    {
        final Person person = new Person();
        final DirectoryObjectId objId = createDirectoryObjectId(id, "person");
        person.setObjId(objId);
        // The display name is stored as the given name only; no other name field is set.
        person.setGivenName(displayName);
        person.setSubtype(subtype);
        return person;
    }

    public static DirectoryObject generateRoom(final String roomDisplayName)
    {
        // Delegates to MockUtil with type "location" and subtype "room"; the two trailing
        // arguments are left null.
        return MockUtil.generateDirectoryObj("location", "room", roomDisplayName, null,
                null);
    }

    public static DirectoryObject generatePatient(final String patientDisplayName)
    {
        // Same as generateRoom, with type "person" and subtype "patient".
        return MockUtil.generateDirectoryObj("person", "patient", patientDisplayName, null,
                null);
    }

    public static User createUser(final String id)
    {
        // The id is wrapped through DirectoryObjectId.createUserObjId, not the plain constructor
        // used by the other factories.
        final DirectoryObjectId userDirectoryObjectId = DirectoryObjectId.createUserObjId(id);
        return new User(userDirectoryObjectId);
    }

    public static User createUser()
    {
        return createUser(createId());
    }

    public static User createSytetixOneUser()
    {
        // Each of these three helpers gives a new user with a counter id and one licence entry of
        // the named client type.
        return setClientType(createUser(), LicensedCapabilities.ClientType.SYTETIX_ONE);
    }

    public static User createSytetixMeUser()
    {
        return setClientType(createUser(), LicensedCapabilities.ClientType.SYTETIX_ME);
    }

    public static User createSytetixMessengerUser()
    {
        return setClientType(createUser(), LicensedCapabilities.ClientType.SYTETIX_MESSENGER);
    }

    public static User createPhoneNumberUser(final String number)
    {
        // With no display name, the name falls back to the formatted phone number; see the
        // two-argument overload.
        return createPhoneNumberUser(null, number);
    }

    public static User createPhoneNumberUser(final String displayName, final String number)
    {
        final User user = createUser();
        // Offline presence, a disconnected state and an extension equal to the number make the
        // user look like a bare phone number rather than an app user.
        user.setOfflinePresence();
        user.setConnected(false);
        user.setExtension(number);
        user.setPhoneNum(number);
        // A null displayName gives the formatted number as the name; any non-null value, even an
        // empty one, is kept unchanged.
        final String nameToUse = displayName == null ? SytetixTextFormatUtil.getFormattedPhoneNumber(number) : displayName;
        user.setDisplayName(nameToUse);
        return user;
    }

    private static User setClientType(final User user, final LicensedCapabilities.ClientType clientType)
    {
        final LicensedCapabilities licensedCapabilities = new LicensedCapabilities(clientType);
        user.setClientType(licensedCapabilities);
        // The same LicensedCapabilities instance becomes both the client type and an entry in the
        // licence list.
        return addClientLicense(user, licensedCapabilities);
    }

    private static User addClientLicense(final User user, final LicensedCapabilities licensedCapabilities)
    {
        List<LicensedCapabilities> capabilities = user.getLicensedCapabilities();
        // A user with no list yet gets a new one; an existing list is appended to, so repeated
        // calls add duplicate entries.
        if (capabilities == null)
        {
            capabilities = new ArrayList<>();
        }
        capabilities.add(licensedCapabilities);
        // The list is set back even when it was already the user's, so both the null and the
        // non-null case leave the user holding it.
        user.setLicensedCapabilities(capabilities);
        return user;
    }

    public static String getStringResource(final Context context, final int resourceId)
    {
        return context.getString(resourceId);
    }

    public static Uri createVoiceUri(final Context context, final String number, final String username, final String domain, final String uuid)
    {
        final String scheme = getStringResource(context, R.string.sytetix_scheme);
        final String authority = getStringResource(context, R.string.sytetix_scheme_authority);
        final String action = getStringResource(context, R.string.sytetix_scheme_call_action);
        final Uri.Builder builder = new Uri.Builder();
        builder.scheme(scheme);
        builder.authority(authority);
        // The action string from resources is a single path segment under the authority.
        builder.appendPath(action);

        // Parameters are appended in the order number, username, domain, uuid, and nulls are
        // skipped; for example, number "100" with all others null gives a URI whose only query is
        // number=100.
        if (number != null)
        {
            builder.appendQueryParameter("number", number);
        }

        if (username != null)
        {
            builder.appendQueryParameter("username", username);
        }

        if (domain != null)
        {
            builder.appendQueryParameter("domain", domain);
        }

        if (uuid != null)
        {
            builder.appendQueryParameter("uuid", uuid);
        }

        return builder.build();
    }

    public static Uri createChatUri(final Context context, final String user, final String domain, final String subject, final String textContent,
            final String imageUrl, final String appUrl, final String callbackButtonLabel)
    {
        final String scheme = getStringResource(context, R.string.sytetix_scheme);
        final String authority = getStringResource(context, R.string.sytetix_scheme_authority);
        final Uri.Builder builder = new Uri.Builder();
        builder.scheme(scheme);
        builder.authority(authority);
        // Unlike createVoiceUri, the path segment here is the literal "chat", not a resource
        // string.
        builder.appendPath("chat");

        if (user != null)
        {
            // The user argument goes out under the query key "username".
            builder.appendQueryParameter("username", user);
        }

        if (subject != null)
        {
            builder.appendQueryParameter("subject", subject);
        }

        if (textContent != null)
        {
            builder.appendQueryParameter("textContent", textContent);
        }

        if (imageUrl != null)
        {
            builder.appendQueryParameter("imageUrl", imageUrl);
        }

        if (appUrl != null)
        {
            builder.appendQueryParameter("appUrl", appUrl);
        }
        if (callbackButtonLabel != null)
        {
            builder.appendQueryParameter("callbackButtonLabel", callbackButtonLabel);
        }

        // Domain is appended last, after every content parameter, so the built URI string lists it
        // at the end.
        if (domain != null)
        {
            builder.appendQueryParameter("domain", domain);
        }
        return builder.build();
    }

    public static Assignment createAssignment(final String fromId, final String fromName, final String toId, final String toName, final String toType)
    {
        // The sending side is always typed "role"; only the receiving side's type is chosen by the
        // caller.
        final User fromUser = TestUtil.createUserForDirectoryObject(fromName, fromId, "role");
        final User toUser = TestUtil.createUserForDirectoryObject(toName, toId, toType);
        return new Assignment(fromUser, toUser);
    }
}
