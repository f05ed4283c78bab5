/*
 * Converts VAP messages to and from JSON text through a Gson instance kept by JsonUtil. The
 * constructor registers instance creators that fill pooled message objects and builds a first
 * Gson. Each call to setProtocolVersion with a new version rebuilds it, adding adapters chosen by
 * the server protocol version. Decoding scans the raw text for msgtype to choose the target class,
 * rewrites a string sort value for directory requests, and rejects results lacking msgkey or
 * msgtime. Encoding moves msgtype to the front so that this text scan finds the outer message's
 * type.
 */
package com.sytetix.protocol.vap.codecs;

import com.google.gson.Gson;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.sytetix.protocol.client.Configuration;
import com.sytetix.protocol.util.CollectionUtil;
import com.sytetix.protocol.util.ExceptionUtil;
import com.sytetix.protocol.util.JsonUtil;
import com.sytetix.protocol.vap.PresenceUtil;
import com.sytetix.protocol.vap.ProtocolUtil;
import com.sytetix.protocol.vap.datamodel.CapabilityFlag;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectSpecifierType;
import com.sytetix.protocol.vap.datamodel.Presence;
import com.sytetix.protocol.vap.datamodel.User;
import com.sytetix.protocol.vap.message.AbstractPositionalPageRequest;
import com.sytetix.protocol.vap.message.ChatMessage;
import com.sytetix.protocol.vap.message.ChatStatus;
import com.sytetix.protocol.vap.message.DirectoryRequest;
import com.sytetix.protocol.vap.message.ErrorMessage;
import com.sytetix.protocol.vap.message.Heartbeat;
import com.sytetix.protocol.vap.message.ReadReceipt;
import com.sytetix.protocol.vap.message.UserActivityUpdate;
import com.sytetix.protocol.vap.message.VapMessage;
import com.sytetix.protocol.vap.message.VapMessagePool;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Implementation of an app data codec that uses JSON.
 * <p>
 * One codec serves every connection of a messenger and its date formats are not thread-safe, so
 * encoding, decoding and protocol version changes take turns.
 */
public class JsonAppDataCodec implements AppDataCodec
{
    /**
     * Static, so every codec instance writes to the same logger.
     */
    private static Logger log = Logger.getLogger(JsonAppDataCodec.class.getName());
    /**
     * When true, encode and decode log the full JSON text at info level; setLogRawJson can change
     * it at any time.
     */
    private boolean logRawJson;
    /**
     * Holds the Gson builder, the current Gson and the date formats; every conversion in this
     * codec goes through it.
     */
    private JsonUtil jsonUtil;
    /**
     * Sent as return_children in place of the whole set when a directory request names more than
     * one child kind, for protocols below 3.5.0.
     */
    private static final String RETURN_CHILDREN_ALL = "all";
    /**
     * Key of the plain-string presence field that pre-3.6.0 servers send inside user objects.
     */
    private static final String PRESENCE = "presence";

    /**
     * The current server protocol version
     */
    private List<Integer> protocolVersion;

    /**
     * Raw JSON logging is on unless the two-argument constructor is used.
     */
    public JsonAppDataCodec(final String dateFormat)
    {
        this(dateFormat, true);
    }

    /**
     *
     * @param logRawJson
     *            whether to log the encoded and decoded JSON for debugging
     */
    public JsonAppDataCodec(final String dateFormat, final boolean logRawJson)
    {
        log.info("Codec initialized to logging raw JSON: " + logRawJson);
        // Must exist before registerGsonAdapterType runs, because that method registers on it.
        jsonUtil = new JsonUtil(dateFormat);
        // protocolVersion is still null here, so the Gson built now has only the instance creators
        // and none of the version adapters.
        registerGsonAdapterType();
        this.logRawJson = logRawJson;
    }

    /**
     * Called both here and in setProtocolVersion after the builder is recreated, so the instance
     * creators are present in every Gson this codec builds.
     */
    private void registerGsonAdapterType()
    {
        // Each creator borrows an object from VapMessagePool and resets it, and Gson then writes
        // the JSON fields into it rather than into a new object.
        jsonUtil.registerTypeAdapter(ChatMessage.class, new ChatInstanceCreator())
                .registerTypeAdapter(ReadReceipt.class, new ReadReceiptInstanceCreator())
                .registerTypeAdapter(ErrorMessage.class, new ErrorMessageInstanceCreator())
                .registerTypeAdapter(Heartbeat.class, new HeartbeatInstanceCreator())
                .registerTypeAdapter(ChatStatus.class, new ChatStatusInstanceCreator())
                .registerTypeAdapter(UserActivityUpdate.class, new UserActivityUpdateInstanceCreator());
        // In setProtocolVersion more adapters are registered after this build and createGson runs
        // again; that second Gson is the one used afterwards.
        jsonUtil.createGson();
    }

    /* (non-Javadoc)
     * @see com.sytetix.protocol.vap.codecs.AppDataCodec#encode(com.sytetix.protocol.vap.message.VapMessage)
     */
    @Override
    public synchronized <T extends VapMessage> byte[] encode(final T msg)
    {
        // Uses the Gson built most recently, so the output depends on the last protocol version
        // set. The type is written first: decode takes the first msgtype in the text, and nested
        // messages, such as history items, carry their own.
        JsonObject json = jsonUtil.getGson().toJsonTree(msg).getAsJsonObject();
        JsonObject typeFirst = new JsonObject();
        // JsonObject keeps insertion order, so removing msgtype and adding it first to a new
        // object puts it at the front. Example: {"msgkey":"k","msgtype":"heartbeat"} becomes
        // {"msgtype":"heartbeat","msgkey":"k"}.
        typeFirst.add(VapMessage.MSG_TYPE_KEY, json.remove(VapMessage.MSG_TYPE_KEY));
        // The remaining fields follow in their original order.
        json.entrySet().forEach(field -> typeFirst.add(field.getKey(), field.getValue()));
        String jsonStr = typeFirst.toString();
        if (logRawJson)
        {
            log.info("Encoded " + msg.getClass().getName() + " into JSON: " + jsonStr);
        }
        // Uses the platform default charset, which is also what decode(byte[]) uses to turn bytes
        // back into text.
        return jsonStr.getBytes();
    }

    /* (non-Javadoc)
     * @see com.sytetix.protocol.vap.codecs.AppDataCodec#decode(byte[])
     */
    @Override
    public VapMessage decode(final byte[] msg) throws DecodeException
    {
        // Not synchronized itself; the lock is taken by the String overload it calls.
        return decode(new String(msg));
    }

    /**
     * Decodes the String representation of some JSON data into a {@link VapMessage}.
     *
     * @param jsonData the JSON data
     * @return a {@link VapMessage}
     *
     * @throws DecodeException in case of a JSON decode error
     */
    public synchronized VapMessage decode(final String jsonData) throws DecodeException
    {
        if (logRawJson)
        {
            log.info("Decoding JSON string: " + jsonData);
        }
        // The type is read by a text scan before any JSON parsing. The first "msgtype" anywhere in
        // the text wins, nested objects included. Malformed text after the name can make
        // extractJsonField throw an unchecked exception instead of returning null.
        String msgType = extractJsonField(jsonData, "msgtype");
        // Null only when the quoted name "msgtype" does not occur in the text at all.
        if (msgType == null)
        {
            throw new DecodeException("The incoming data does not appear to be valid JSON VAP message;" +
                " it is missing the 'msgtype' field: " + jsonData);
        }
        String jsonStrToParse = jsonData;
        // Only directory requests are rewritten; a comma-separated sort string becomes a JSON
        // array before Gson reads it.
        if (msgType.equals("directory_req"))
        {
            jsonStrToParse = checkDirReqSort(jsonData);
        }
        // The Gson in use decides which adapters apply. Below 3.5.0, for example, DirectoryRequest
        // goes through DirectoryRequestReturnChildrenDeserializer.
        VapMessage ret = jsonUtil.getClassFromJsonString(jsonStrToParse, VapMessage.getClassForMessageType(msgType));
        // msgkey is checked before msgtime, so a message lacking both is reported as missing
        // msgkey.
        if (ret.getMsgKey() == null)
        {
            throw new DecodeException("VAP Message is missing the 'msgkey' field");
        }
        else if (ret.getMsgTime() == null)
        {
            throw new DecodeException("VAP Message is missing the 'msgtime' field");
        }
        return ret;
    }

    /**
     * If the sort field is sent as a string, transform it into a JSON array
     *
     * @param jsonStr
     *            a JSON string
     * @return
     *            a JSON string
     */
    private static String checkDirReqSort(final String jsonStr)
    {
        // The returned value has its quotes stripped. Example: {"sort":"name,age"} yields
        // name,age, which this method rewrites to ["name","age"].
        String sort = extractJsonField(jsonStr, "sort");
        String ret = jsonStr;
        // An empty value is left alone. A value starting with [ is already an array, and its
        // extracted text stops at the first comma, so it must not be rebuilt.
        if (sort != null && !sort.isEmpty() && !sort.startsWith("["))
        {
            String[] sortArr = sort.split(",");
            int sortLength = sortArr.length;
            String sortList = "[";
            for (int i = 0; i < sortLength; i++)
            {
                // Pieces are quoted exactly as split, so spaces are kept: "a, b" gives ["a"," b"].
                sortList += "\"" + sortArr[i] + "\",";
            }
            // Drops the comma after the last piece before closing the bracket.
            sortList = sortList.substring(0, sortList.length() - 1) + "]";
            log.info("Replacing existing sort field {" + sort + "} with new one: {" + sortList + "}");
            // Only the quoted value following the sort key is replaced. Other occurrences of the
            // same text are left as they are.
            int sortValueIdx = jsonStr.indexOf("\"" + sort + "\"", jsonStr.indexOf("\"sort\"") + "\"sort\"".length());
            // The two extra characters skip the opening and closing quotes. Example: for name,age
            // (8 characters), the 10-character span "name,age" including its quotes is replaced by
            // the array text.
            ret = jsonStr.substring(0, sortValueIdx) + sortList + jsonStr.substring(sortValueIdx + sort.length() + 2);
            log.info("New json:\n" + ret);
        }
        return ret;
    }

    /**
     * Extract the value of a JSON field
     *
     * @param jsonStr
     *            a JSON string
     * @param fieldName
     *            the name of the field (without the quotes)
     * @return
     *            the field value or null if the provided field name could not be found in the JSON string
     */
    public static String extractJsonField(final String jsonStr, final String fieldName)
    {
        // Example string:
        // {
        //    "msgtype": "heartbeat",
        //    "msgkey": "02daa36e-a43f-4dd0-94ec-3cbd36d1f93e",
        //    "msgtime": "2015-02-25T10:33:57",
        //    "interval": "PT1M"
        // }
        //
        String fieldNameWithQuotes = "\"" + fieldName + "\"";
        // A plain text match, so the name can also be found inside a value or a nested object. The
        // first match is used.
        int fieldNameStartIdx = jsonStr.indexOf(fieldNameWithQuotes);
        if (fieldNameStartIdx > -1)
        {
            // First check if the value is surrounded by double quotes.
            // Start looking at the characters after the field name
            int charIdx = jsonStr.indexOf(":", fieldNameStartIdx + fieldNameWithQuotes.length());
            // Make sure there's a value after the field name (in case of a badly formed JSON string)
            boolean found = false;
            while (!found)
            {
                charIdx++;
                // Only spaces and newlines are skipped; a tab or carriage return would be taken as
                // the start of the value. Running off the end of the text throws
                // StringIndexOutOfBoundsException.
                if (!jsonStr.substring(charIdx, charIdx + 1).equals(" ") &&
                    !jsonStr.substring(charIdx, charIdx + 1).equals("\n"))
                {
                    found = true;
                }
            }
            // If we found a double quote, look for the closing double-quote
            int fieldValueEndIdx;
            // For a quoted value, the returned text lies between the quotes, without them.
            if (jsonStr.substring(charIdx, charIdx + 1).equals("\""))
            {
                fieldValueEndIdx = jsonStr.indexOf("\"", ++charIdx);
            }
            else
            {
                // An unquoted value ends at the next comma after it, wherever that comma is.
                // Example: "max": 60, gives 60. Spaces before the comma stay part of the value.
                fieldValueEndIdx = jsonStr.indexOf(",", charIdx);
                if (fieldValueEndIdx == -1)
                {
                   // With no later comma, the value runs to the next closing brace.
                   fieldValueEndIdx = jsonStr.indexOf("}", charIdx);
                   if (fieldValueEndIdx == -1)
                   {
                       throw new RuntimeException("Couldn't find end of value for field '" + fieldName +
                           "' in JSON string:\n" + jsonStr);
                   }
                }
            }
            // Returns raw text: numbers and booleans come back as their literal text, and nothing
            // is unescaped.
            return jsonStr.substring(charIdx, fieldValueEndIdx);
        }
        return null;
    }

    /**
     *
     * @return a SimpleDateFormat used to format dates in UTC
     */
    public SimpleDateFormat getDateFormatUtcSerialize()
    {
        // Returns whatever format object JsonUtil holds. Callers use it outside this codec's
        // synchronized methods.
        return jsonUtil.getDateFormatUtcSerialize();
    }

    /**
     * Gson calls this for each UserActivityUpdate it builds. Reset runs first, so any field the
     * JSON lacks keeps whatever value reset leaves.
     */
    private class UserActivityUpdateInstanceCreator implements InstanceCreator<UserActivityUpdate>
    {
        @Override
        public UserActivityUpdate createInstance(final Type type)
        {
            UserActivityUpdate msg = VapMessagePool.borrowUserActivityUpdate();
            msg.reset();
            return msg;
        }
    }

    private class ChatStatusInstanceCreator implements InstanceCreator<ChatStatus>
    {
        @Override
        public ChatStatus createInstance(final Type type)
        {
            final ChatStatus msg = VapMessagePool.borrowChatStatus();
            msg.reset();
            return msg;
        }
    }

    /**
     * Heartbeat is the only pooled type reset through a two-argument reset, here with both
     * arguments null.
     */
    private class HeartbeatInstanceCreator implements InstanceCreator<Heartbeat>
    {
        @Override
        public Heartbeat createInstance(final Type type)
        {
            final Heartbeat msg = VapMessagePool.borrowHeartbeatMessage();
            msg.reset(null, null);
            return msg;
        }
    }

    private class ErrorMessageInstanceCreator implements InstanceCreator<ErrorMessage>
    {
        @Override
        public ErrorMessage createInstance(final Type type)
        {
            final ErrorMessage msg = VapMessagePool.borrowErrorMessage();
            msg.reset();
            return msg;
        }
    }

    private class ReadReceiptInstanceCreator implements InstanceCreator<ReadReceipt>
    {
        @Override
        public ReadReceipt createInstance(final Type type)
        {
            final ReadReceipt msg = VapMessagePool.borrowReadReceipt();
            msg.reset();
            return msg;
        }
    }

    private class ChatInstanceCreator implements InstanceCreator<ChatMessage>
    {
        @Override
        public ChatMessage createInstance(final Type type)
        {
            final ChatMessage msg = VapMessagePool.borrowChat();
            msg.reset();
            return msg;
        }
    }

    /**
     * GSON deserializer of {@link DirectoryRequest} instances.
     * <p>
     * Handles the "return_children" value.
     */
    private class DirectoryRequestReturnChildrenDeserializer implements JsonDeserializer<DirectoryRequest>
    {
        /**
         * Registered only below 3.5.0. It builds the request through
         * VapMessage.borrowDirectoryRequest rather than by reflection. It uses the first obj_specs
         * entry, a one-element set for the return_children string, and a date parsed by
         * jsonUtil.parseDate.
         */
        @Override
        public DirectoryRequest deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context)
            throws JsonParseException
        {
            try
            {
                final JsonObject jsonObj = json.getAsJsonObject();
                log.info("Deserializing directory request.");
                final JsonElement returnChildrenEl = jsonObj.get("return_children");
                final JsonArray objSpecs = jsonObj.get("obj_specs").getAsJsonArray();
                // Entries after the first in obj_specs are ignored, and an empty array throws
                // IndexOutOfBoundsException. getGson() returns the Gson current at call time.
                final DirectoryObjectSpecifierType objSpec =  jsonUtil.getGson().fromJson(objSpecs.get(0), DirectoryObjectSpecifierType.class);
                // A missing msgkey, msgtime or obj_specs makes get return null and the chained
                // call throws NullPointerException, which the catch below does not take.
                final DirectoryRequest ret = VapMessage.borrowDirectoryRequest(jsonObj.get("msgkey").getAsString(), jsonUtil.parseDate(jsonObj.get("msgtime").getAsString()), objSpec.getId(),
                    returnChildrenEl != null ? Collections.singleton(returnChildrenEl.getAsString()) : null,
                    jsonObj.get("subscription_update_interval") != null ? jsonObj.get("subscription_update_interval").getAsString() : null);
                JsonElement maxEl = jsonObj.get("max");
                if (maxEl != null)
                {
                    ret.setMax(maxEl.getAsInt());
                }
                JsonElement getByPositionEl = jsonObj.get("start_at_position");
                if (getByPositionEl != null)
                {
                    ret.setStartAtPosition(getByPositionEl.getAsInt());
                }
                JsonElement updateEl = jsonObj.get("update");
                if (updateEl != null)
                {
                    ret.setUpdate(updateEl.getAsBoolean());
                }
                if (jsonObj.get("sort") != null)
                {
                    Type listType = new TypeToken<ArrayList<String>>() {}.getType();
                    // Arrives here as an array because decode has already rewritten a
                    // comma-separated string.
                    ret.setSort(jsonUtil.getGson().fromJson(jsonObj.get("sort"), listType));
                }
                JsonElement reverseSort = jsonObj.get("reverse_sort");
                if (reverseSort != null)
                {
                    ret.setReverseSort(reverseSort.getAsBoolean());
                }
                return ret;
            }
            catch (IllegalArgumentException e)
            {
                // Catches only IllegalArgumentException and its subclasses, such as
                // NumberFormatException from "max":"ten". These are logged and rethrown unchanged.
                log.severe("Error while trying to deserialize DirectoryRequest [" + json + "]: " + e);
                log.severe(ExceptionUtil.toString(e));
                throw e;
            }
        }
    }

    /**
     * GSON serializer of {@link DirectoryRequest} instances.
     * <p>
     * Handles the "return_children" value.
     */
    private class DirectoryRequestReturnChildrenSerializer implements JsonSerializer<DirectoryRequest> {
        /**
         * Registered only below 3.5.0.
         */
        @Override
        public JsonElement serialize(final DirectoryRequest src, final Type typeOfSrc, final JsonSerializationContext context)
        {
            try
            {
                // Serializing as the parent type gives the base positional-page fields without
                // recursing into this serializer. The fields specific to DirectoryRequest are then
                // added back by hand.
                final JsonElement posEl = context.serialize(src, AbstractPositionalPageRequest.class);
                final JsonObject posElObj = posEl.getAsJsonObject();
                // Add "obj_specs" field back
                posElObj.add("obj_specs", context.serialize(src.getObjSpecs()));
                // Handle "return_children" field
                final Set<String> returnChildren = src.getReturnChildren();
                // A null or empty set leaves return_children out. More than one entry is sent as
                // "all", e.g. {"users","groups"} becomes "all". A single entry is sent as its own
                // value.
                if (!CollectionUtil.isNullOrEmpty(returnChildren))
                {
                    if (returnChildren.size() > 1)
                    {
                        posElObj.addProperty("return_children", RETURN_CHILDREN_ALL);
                    }
                    else
                    {
                        posElObj.addProperty("return_children", returnChildren.iterator().next());
                    }
                }
                posElObj.add("sort", context.serialize(src.getSort()));
                posElObj.addProperty("reverse_sort", src.getReverseSort());
                posElObj.addProperty("subscription_update_interval", src.getSubscriptionUpdateInterval());
                posElObj.addProperty("update", src.getUpdate());
                return posElObj;
            }
            catch (IllegalArgumentException e)
            {
                log.severe("Error while trying to serialize DirectoryRequest [" + src + "]: " + e);
                log.severe(ExceptionUtil.toString(e));
                throw e;
            }
        }
    }

    /**
     * GSON serializer of {@link Presence} instances
     * <p>
     * Writes the presence style of a {@link Presence} as parsed JSON.
     */
    private class PresenceSerializer implements JsonSerializer<Presence>
    {

        /**
         * Registered only below 3.6.0. The presence style text must itself be JSON; a parse
         * failure raises JsonSyntaxException, which is not an IllegalArgumentException and so is
         * not logged here.
         */
        @Override
        public JsonElement serialize(final Presence src, final Type typeOfSrc, final JsonSerializationContext context)
        {
            try
            {
                return new JsonParser().parse(src.getPresenceStyle());
            }
            catch (IllegalArgumentException e)
            {
                log.severe("Error while trying to serialize Presence [" + src + "]: " + e);
                log.severe(ExceptionUtil.toString(e));
                throw e;
            }
        }

    }

    /**
     * GSON serializer of {@link DirectoryObjectId} instances
     * <p>
     * Writes the ID of a {@link DirectoryObjectId} as an integer value.
     */
    private class IntegerIdDirectoryObjectIdSerializer implements JsonSerializer<DirectoryObjectId> {
        /**
         * Registered only below 3.4.0.
         */
        @Override
        public JsonElement serialize(final DirectoryObjectId src, final Type typeOfSrc, final JsonSerializationContext context)
        {
            try
            {
                final JsonObject el = new JsonObject();
                if (src.getId() != null)
                {
                    // The string id is sent as a JSON number, so "42" becomes 42. A non-numeric id
                    // throws NumberFormatException, which the catch logs and rethrows. A null id
                    // leaves the field out.
                    el.addProperty("id", Integer.valueOf(src.getId()));
                }
                el.addProperty("obj_type", src.getObjType());
                return el;
            }
            catch (IllegalArgumentException e)
            {
                log.severe("Error while trying to serialize DirectoryObjectid [" + src + "]: " + e);
                log.severe(ExceptionUtil.toString(e));
                throw e;
            }
        }
    }

    /**
     * Custom adaptor for {@link CapabilityFlag}. If {@link CapabilityFlag#stealth} is null, explicitly set null value.
     */
    private class CapabilityFlagAdapterFactory implements TypeAdapterFactory
    {
        /* (non-Javadoc)
         * @see com.google.gson.TypeAdapterFactory#create(com.google.gson.Gson, com.google.gson.reflect.TypeToken)
         */
        @Override
        public <T> TypeAdapter<T> create(final Gson gson, final TypeToken<T> type)
        {
            // Apply only for adapter for type CapabilityFlag. Otherwise return null
            if (!CapabilityFlag.class.equals(type.getRawType()))
            {
                // Returning null makes Gson ask the next factory, so other types are unaffected.
                return null;
            }
            // getDelegateAdapter skips this factory and returns the next adapter Gson has for
            // CapabilityFlag; reading goes through it.
            final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
            return new TypeAdapter<T>()
            {

                @Override
                public void write(final JsonWriter out, final T value) throws IOException
                {
                    if (value == null)
                    {
                        out.nullValue();
                        return;
                    }
                    CapabilityFlag  src = (CapabilityFlag) value;
                    out.beginObject();
                    out.name("vap").value(src.getVap());
                    out.name("push").value(src.getPush());
                    out.name("tone").value(src.getTone());
                    out.name("alert").value(src.getAlert());
                    if (src.getStealth() == null)
                    {
                        // Null stealth must appear in the output as "stealth":null. Null writing
                        // is switched on for this one name only, then set to false, not to its
                        // previous value.
                        out.setSerializeNulls(true);
                        out.name("stealth").nullValue();
                        out.setSerializeNulls(false);
                    }
                    else
                    {
                        // Stealth is formatted with the UTC serialize format rather than Gson's
                        // own date handling.
                        out.name("stealth").value(jsonUtil.getDateFormatUtcSerialize().format(src.getStealth()));
                    }
                    out.endObject();
                }

                @Override
                public T read(final JsonReader in) throws IOException
                {
                    // Only writing is customised; reading uses the delegate, so stealth is parsed
                    // by whatever that adapter does.
                    return delegate.read(in);
                }

            };
        }
    }

    /**
     * Custom adaptor for {@link User}
     *
     */
    private class RoleSearchUserAdapterFactory implements TypeAdapterFactory {
        /* (non-Javadoc)
         * @see com.google.gson.TypeAdapterFactory#create(com.google.gson.Gson, com.google.gson.reflect.TypeToken)
         */
        @Override
        public <T> TypeAdapter<T> create(final Gson gson, final TypeToken<T> type) {
            // Apply only for adapter for type User. Otherwise return null
            if (!User.class.equals(type.getRawType())) {
                return null;
            }
            // The whole value is first read into a tree so that fields can be inspected and
            // removed before binding.
            final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
            final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
            return new TypeAdapter<T>() {

                @Override
                public void write(final JsonWriter out, final T value) throws IOException
                {
                    // Writing passes straight through to the delegate.
                    delegate.write(out, value);
                }

                @Override
                public T read(final JsonReader in) throws IOException
                {
                    JsonElement tree = elementAdapter.read(in);
                    User user = null;
                    // A JSON null yields a null User. A non-object value makes getAsJsonObject
                    // throw IllegalStateException.
                    if (!tree.isJsonNull()) {
                        JsonObject jsonObject = tree.getAsJsonObject();
                        Presence presence = null;
                        // Reads the codec's current protocolVersion on each read. Below 3.6.0
                        // presence arrives as a plain string, not an object.
                        if (ProtocolUtil.isVersionSmaller(protocolVersion, "3.6.0"))
                        {
                            if (jsonObject.get(PRESENCE) != null)
                            {
                                presence = PresenceUtil.getDefaultPresence(Configuration.clientType, jsonObject.get(PRESENCE).getAsString());
                                presence = presence != null ? presence : new Presence();
                                // A default presence for Configuration.clientType is used when one
                                // exists, otherwise an empty Presence. The original string is kept
                                // as its style either way.
                                presence.setPresenceStyle(jsonObject.get(PRESENCE).getAsString());
                                // Removed so that the delegate does not try to bind a string into
                                // the Presence field.
                                jsonObject.remove(PRESENCE);
                            }
                        }
                        // Binds the remaining fields; the presence built above then replaces
                        // whatever the delegate set.
                        user = (User) delegate.fromJsonTree(jsonObject);
                        if (presence != null)
                        {
                            user.setPresence(presence);
                        }
                        // Children are re-read only for roles with a current value. gson.fromJson
                        // routes each child back through this factory, so nested users get the
                        // same presence handling.
                        if (user.isRole() && user.getCurrent() != null)
                        {
                            JsonElement prop = jsonObject.get("children");
                            if (prop != null)
                            {
                                Type listType = new TypeToken<ArrayList<User>>() {}.getType();
                                List<User> childUsers = gson.fromJson(prop, listType);
                                user.resetChildren(childUsers);
                            }
                        }
                    }
                    // Unchecked cast; this adapter is created only when T is User.
                    return (T) user;
                }
            };
        }
    }

    /**
     * Setter of the Protocol version; rebuilds the GSON instance with the adapters matching that version.
     *
     * @param protocolVersion
     *            the currentProtocolVersion
     */
    @Override
    public synchronized void setProtocolVersion(final List<Integer> protocolVersion)
    {
        // An equal version list skips the rebuild. The first call always rebuilds, because the
        // field starts out null.
        if (this.protocolVersion != null && this.protocolVersion.equals(protocolVersion))
        {
            return;
        }
        if (this.protocolVersion != null)
        {
            // No log on the first call, since there is no earlier version to report.
            log.info("Creating a new GSON builder on server protocol change from " + ProtocolUtil.getVersionString(this.protocolVersion) + " to " +  ProtocolUtil.getVersionString(protocolVersion));
        }
        // Stored before the adapters are built, because RoleSearchUserAdapterFactory reads this
        // field on every read.
        this.protocolVersion = protocolVersion;
        // Each rebuild starts from a basic builder. The instance creators are then re-added, and
        // registerGsonAdapterType builds an intermediate Gson that the final createGson replaces.
        // Encode and decode cannot run in between because all three methods share the codec lock.
        jsonUtil.createBasicGsonBuilder();
        registerGsonAdapterType();
        // The checks nest, so lower versions collect more adapters. A version that
        // isVersionSmaller ranks below 3.5.0 but not below 3.4.0 gets the Presence serializer and
        // both DirectoryRequest adapters, but not the integer-id serializer.
        if (ProtocolUtil.isVersionSmaller(this.protocolVersion, "3.6.0"))
        {
            jsonUtil.registerTypeAdapter(Presence.class, new PresenceSerializer());
            if (ProtocolUtil.isVersionSmaller(this.protocolVersion, "3.5.0"))
            {
                // The serializer and deserializer are separate Gson interfaces, so both can be
                // registered for the same class.
                jsonUtil.registerTypeAdapter(DirectoryRequest.class, new DirectoryRequestReturnChildrenSerializer())
                    .registerTypeAdapter(DirectoryRequest.class, new DirectoryRequestReturnChildrenDeserializer());
                if (ProtocolUtil.isVersionSmaller(this.protocolVersion, "3.4.0"))
                {
                    jsonUtil.registerTypeAdapter(DirectoryObjectId.class, new IntegerIdDirectoryObjectIdSerializer());
                }
            }
        } else
        {
            // Only versions not below 3.6.0 get the CapabilityFlag adapter, so stealth is sent
            // even when null.
            jsonUtil.registerTypeAdapterFactory(new CapabilityFlagAdapterFactory());
        }
        // Ensure that we handle role search for all versions
        jsonUtil.registerTypeAdapterFactory(new RoleSearchUserAdapterFactory());
        // This Gson is the one encode, decode and the adapters' getGson() calls use until the
        // version changes again.
        jsonUtil.createGson();
    }

    /**
     * Set the logging raw JSON property
     *
     * @param logRawJson
     *            boolean to log raw JSON strings in this codec or not
     */
    public void setLogRawJson(final boolean logRawJson)
    {
        // Not synchronized; encode and decode read the flag on each call.
        log.info("Set logging raw JSON to " + logRawJson);
        this.logRawJson = logRawJson;
    }

    /**
     * Does nothing.
     *
     * @param version
     *            the version of the newly authenticated endpoint
     */
    public void changeProtocol(final List<Integer> version)
    {

    }
}
