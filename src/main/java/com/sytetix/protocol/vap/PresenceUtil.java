/*
 * Builds default presence types, reconciles presence types sent by a server with them, and turns
 * types into concrete presences used to decide whether to notify. A type holds a
 * CapabilityFlagRange of allowed-value lists for each of alarm, text and voice. Reconciling keeps
 * only the values both sides allow, and converting picks the first of none, priority or all from
 * each list. Defaults are built lazily and cached in static fields, and their voice ranges depend
 * on whether the client is sytetix_me.
 */
package com.sytetix.protocol.vap;

import com.sytetix.protocol.util.StringUtil;
import com.sytetix.protocol.vap.datamodel.AvailablePresenceType;
import com.sytetix.protocol.vap.datamodel.CapabilityFlag;
import com.sytetix.protocol.vap.datamodel.CapabilityFlagRange;
import com.sytetix.protocol.vap.datamodel.Presence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PresenceUtil
{
    private static List<AvailablePresenceType> defaultAvailablePresenceTypes;
    private static AvailablePresenceType defaultUnavailable;
    private static AvailablePresenceType offline;
    /**
     * Shared value lists; the same instances are passed into many ranges.
     */
    private static List<String> all = Arrays.asList("all");
    private static List<String> none = Arrays.asList("none");
    /**
     * A one-element list whose only entry is null; used as the fifth argument of every default
     * range except the unavailable text range.
     */
    private static List<Date> stealth = new ArrayList<Date>();
    static
    {
        stealth.add(null);
    }

    public static List<AvailablePresenceType> getDefaultAvailablePresenceTypes(
            String serverClient)
    {
        // Filled by the first build and returned afterwards whatever serverClient is passed, so
        // the sytetix_me voice variant depends on that first caller.
        if(defaultAvailablePresenceTypes != null)
        {
            return defaultAvailablePresenceTypes;
        }

        return createDefaultAvailablePresence(serverClient);
    }

    private static List<AvailablePresenceType> createDefaultAvailablePresence(
            String serverClient)
    {
        AvailablePresenceType available = new AvailablePresenceType();
        available.setPresenceName("available");
        available.setPresenceStyle("available");
        // Every list here is just all, so each part of these ranges converts to all.
        available.setAlarm(new CapabilityFlagRange(all, all, all, all, stealth));
        available.setText(new CapabilityFlagRange(all, all, all, all, stealth));
        available
                .setVoice(new CapabilityFlagRange(all, all, all, all, stealth));

        AvailablePresenceType busy = new AvailablePresenceType();
        busy.setPresenceName("busy");
        busy.setPresenceStyle("busy");
        // Listing priority first matters: computeDefaultCapability picks the first recognized
        // value, so these lists default to priority while still allowing none and all.
        busy.setAlarm(new CapabilityFlagRange(all, all, Arrays.asList(
                "priority", "none", "all"), Arrays.asList("priority", "none",
                "all"), stealth));
        busy.setText(new CapabilityFlagRange(all, all, Arrays.asList("priority",
                "none", "all"), Arrays.asList("priority", "none", "all"),
                stealth));
        busy.setVoice(new CapabilityFlagRange(all, all, Arrays.asList(
                "priority", "none", "all"), Arrays.asList("priority", "none",
                "all"), stealth));

        // sytetix_me replaces the voice ranges. Available voice gets none for the first two ranges
        // and all for the next two; busy voice is none throughout.
        if(serverClient.equals("sytetix_me"))
        {
            available.setVoice(new CapabilityFlagRange(none, none, all, all,
                    stealth));
            busy.setVoice(new CapabilityFlagRange(none, none, none, none,
                    stealth));
        }

        defaultAvailablePresenceTypes = new ArrayList<AvailablePresenceType>();
        defaultAvailablePresenceTypes.add(available);
        defaultAvailablePresenceTypes.add(busy);

        return defaultAvailablePresenceTypes;
    }

    public static Presence getDefaultPresence(String serverClient,
            String presenceStyle)
    {
        if(defaultAvailablePresenceTypes == null)
        {
            // Needed because the one-argument overload reads the cached list without building it.
            createDefaultAvailablePresence(serverClient);
        }
        return getDefaultPresence(presenceStyle);
    }

    public static Presence getDefaultPresence(String presenceStyle)
    {
        // Null, empty and offline all map to the all-none offline presence, which is built once.
        if(StringUtil.isNullOrEmpty(presenceStyle)
                || presenceStyle.equals("offline"))
        {
            if(offline == null)
            {
                offline = new AvailablePresenceType();
                offline.setPresenceName("offline");
                offline.setPresenceStyle("offline");
                offline.setAlarm(new CapabilityFlagRange(none, none, none,
                        none, stealth));
                offline.setText(new CapabilityFlagRange(none, none, none, none,
                        stealth));
                offline.setVoice(new CapabilityFlagRange(none, none, none, none,
                        stealth));
            }
            return availablePresenceTypeToPresence(offline);
        }
        // Requires the defaults to be built already; returns null for a style with no default,
        // such as anything other than available or busy.
        return getPresenceType(defaultAvailablePresenceTypes, presenceStyle);

    }

    private static AvailablePresenceType getDefaultUnavailablePresenceType()
    {
        if(defaultUnavailable == null)
        {
            defaultUnavailable = new AvailablePresenceType();
            defaultUnavailable.setPresenceName("unavailable");
            // This type is named unavailable but styled offline, which is the style
            // filterAvailablePresenceTypes matches for sytetix_me.
            defaultUnavailable.setPresenceStyle("offline");

            defaultUnavailable.setAlarm(new CapabilityFlagRange(all, all,
                    Arrays.asList("all", "none"), none, stealth));
            defaultUnavailable.setVoice(new CapabilityFlagRange(none, none,
                    Arrays.asList("none", "all"), none, stealth));

            // The last list holds null and the time of the first build, which stays fixed because
            // the type is cached.
            defaultUnavailable.setText(new CapabilityFlagRange(all, all,
                    Arrays.asList("none", "priority", "all"), none, Arrays
                            .asList(null, Calendar.getInstance().getTime())));
        }
        return defaultUnavailable;
    }

    public static Presence getDefaultUnavailablePresence()
    {
        return availablePresenceTypeToPresence(getDefaultUnavailablePresenceType());
    }

    public static List<AvailablePresenceType> filterAvailablePresenceTypes(
            List<AvailablePresenceType> presenceList, String serverClient)
    {
        List<AvailablePresenceType> filteredList = new ArrayList<AvailablePresenceType>();

        // Each server type is intersected with the default of the same style. An unmatched
        // "offline" type on sytetix_me uses the unavailable defaults; any other unmatched type is
        // dropped.
        for(AvailablePresenceType sub : presenceList)
        {
            boolean found = false;
            for(AvailablePresenceType available : getDefaultAvailablePresenceTypes(serverClient))
            {
                if(sub.getPresenceStyle().equals(available.getPresenceStyle()))
                {
                    found = true;
                    // The intersection mutates the server type in place, so the caller's objects
                    // change as well.
                    filteredList
                            .add(computeMixedServerClientAvailablePresence(sub,
                                    available));
                }

            }
            // The unavailable defaults are not in the default list, so an offline type never
            // matches in the loop above; on other clients it is dropped.
            if(!found && sub.getPresenceStyle().equals("offline")
                    && serverClient.equals("sytetix_me"))
            {
                filteredList.add(computeMixedServerClientAvailablePresence(sub,
                        getDefaultUnavailablePresenceType()));

            }

        }
        return filteredList;
    }

    private static AvailablePresenceType computeMixedServerClientAvailablePresence(
            AvailablePresenceType server, AvailablePresenceType client)
    {

        // Only vap, push and tone are intersected for text, alarm and voice; other parts of each
        // range, alert included, keep the server's values.
        server.getText().setVap(
                computeMixedServerClientCapability(server.getText().getVap(),
                        client.getText().getVap()));
        server.getText().setPush(
                computeMixedServerClientCapability(server.getText().getPush(),
                        client.getText().getPush()));
        server.getText().setTone(
                computeMixedServerClientCapability(server.getText().getTone(),
                        client.getText().getTone()));

        server.getAlarm().setVap(
                computeMixedServerClientCapability(server.getAlarm().getVap(),
                        client.getAlarm().getVap()));
        server.getAlarm().setPush(
                computeMixedServerClientCapability(server.getAlarm().getPush(),
                        client.getAlarm().getPush()));
        server.getAlarm().setTone(
                computeMixedServerClientCapability(server.getAlarm().getTone(),
                        client.getAlarm().getTone()));

        server.getVoice().setVap(
                computeMixedServerClientCapability(server.getVoice().getVap(),
                        client.getVoice().getVap()));
        server.getVoice().setPush(
                computeMixedServerClientCapability(server.getVoice().getPush(),
                        client.getVoice().getPush()));
        server.getVoice().setTone(
                computeMixedServerClientCapability(server.getVoice().getTone(),
                        client.getVoice().getTone()));
        return server;

    }

    private static List<String> computeMixedServerClientCapability(
            List<String> server, List<String> client)
    {
        List<String> commonPermission = new ArrayList<String>();
        // Keeps the server's order and any repeats. Example: server [priority, all] with client
        // [priority, none, all] gives [priority, all]; server [all] with client [none] gives
        // [none].
        for(String value : server)
        {
            if(client.contains(value))
                commonPermission.add(value);
        }
        // An empty intersection becomes none, so no result list is empty.
        if(commonPermission.isEmpty())
            commonPermission.add("none");
        return commonPermission;
    }

    public static Presence availablePresenceTypeToPresence(
            AvailablePresenceType ap)
    {
        Presence presence = new Presence();
        presence.setPresenceName(ap.getPresenceName());
        presence.setPresenceStyle(ap.getPresenceStyle());
        presence.setAlarm(capabilityFlagFromCapabilityFlagRange(ap.getAlarm()));
        presence.setText(capabilityFlagFromCapabilityFlagRange(ap.getText()));
        presence.setVoice(capabilityFlagFromCapabilityFlagRange(ap.getVoice()));
        return presence;
    }

    public static Presence getPresenceType(
            List<AvailablePresenceType> presenceList, String presenceStyle)
    {
        Presence presence = null;

        // Returns the first type with an equal style; null when none matches or the list is empty.
        for(AvailablePresenceType presenceType : presenceList)
        {
            if(presenceType.getPresenceStyle().equals(presenceStyle))
            {
                presence = availablePresenceTypeToPresence(presenceType);
                break;
            }
        }

        return presence;
    }

    public static CapabilityFlag capabilityFlagFromCapabilityFlagRange(
            CapabilityFlagRange cfr)
    {
        String vap = computeDefaultCapability(cfr.getVap());
        String push = computeDefaultCapability(cfr.getPush());
        String tone = computeDefaultCapability(cfr.getTone());
        String alert = computeDefaultCapability(cfr.getAlert());

        return new CapabilityFlag(vap, push, tone, alert);
    }

    private static String computeDefaultCapability(List<String> rangeValue)
    {
        // Example: [priority, none, all] yields priority, [all, none] yields all, and an empty
        // list or one with no recognized value yields none.
        for(String val : rangeValue)
        {
            if(val.equals("none") || val.equals("priority") || val.equals("all"))
                return val;
        }
        return "none";
    }

    /**
     * True when either rule below allows text notification on the chosen channel, push or vap.
     */
    public static boolean canNotifyAboutTextMessages(Presence presence,
            boolean isPush)
    {
        return canNotifyAllTextMessages(presence, isPush)
                || canNotifyOnlyPriorityTextMessages(presence, isPush);
    }

    public static boolean canNotifyAllTextMessages(Presence presence,
            boolean isPush)
    {
        // Needs tone all and the chosen channel all; tone all with push priority gives false for
        // push.
        if(presence.getText().getTone().equals("all"))
        {
            if(isPush)
            {
                return presence.getText().getPush().equals("all");
            }
            else
            {
                return presence.getText().getVap().equals("all");
            }
        }

        return false;
    }

    public static boolean canNotifyOnlyPriorityTextMessages(Presence presence,
            boolean isPush)
    {
        // Needs tone priority, with the chosen channel priority or all. Example: tone priority,
        // push all and vap none give true for push and false for vap.
        if(presence.getText().getTone().equals("priority"))
        {
            boolean pNotify = presence.getText().getPush().equals("priority")
                    || presence.getText().getPush().equals("all");
            boolean vNotify = presence.getText().getVap().equals("priority")
                    || presence.getText().getVap().equals("all");

            return isPush ? pNotify : vNotify;
        }

        return false;
    }

    public static boolean canNotifyAboutAlarms(Presence presence, boolean isPush)
    {
        // Alarms follow the all-only rule of text messages; a priority value never allows alarm
        // notification.
        if(presence.getAlarm().getTone().equals("all"))
        {
            if(isPush)
            {
                return presence.getAlarm().getPush().equals("all");
            }
            else
            {
                return presence.getAlarm().getVap().equals("all");
            }
        }

        return false;
    }
}
