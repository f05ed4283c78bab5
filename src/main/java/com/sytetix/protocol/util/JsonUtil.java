/*
 * Wraps a Gson configured for one date pattern. The constructor stores the pattern, builds a
 * GsonBuilder with UTC Date adapters and SytetixCaseInsensitiveString adapters, then creates Gson
 * from it. Adapters added later through registerTypeAdapter or registerTypeAdapterFactory only
 * change the builder. They reach getGson and the JSON helpers after createGson is called again.
 * Dates are written through dateFormatUtcSerialize and read through dateFormatUtcDeserialize,
 * which have the same pattern and zone, and parseDate reuses the reading one outside Gson.
 */
package com.sytetix.protocol.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.TypeAdapterFactory;
import com.sytetix.protocol.vap.datamodel.SytetixCaseInsensitiveString;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.logging.Logger;

public class JsonUtil
{
    private static Logger log = Logger.getLogger(JsonUtil.class.getName());
    private String dateFormat;
    private Gson gson;
    private SimpleDateFormat dateFormatUtcSerialize;
    private SimpleDateFormat dateFormatUtcDeserialize;
    private GsonBuilder gsonBuilder;

    public JsonUtil(String dateFormat)
    {
        this.dateFormat = dateFormat;
        createBasicGsonBuilder();
        createGson();
    }

    /**
     * An inner, non-static class, so it reads the outer instance's current
     * dateFormatUtcDeserialize field at each call.
     */
    private class DateDeserializer implements JsonDeserializer<Date>
    {
        @Override
        public Date deserialize(JsonElement je, Type type, JsonDeserializationContext context) throws JsonParseException
        {
            try {
                // getAsJsonPrimitive throws IllegalStateException for an array or object; a
                // ParseException becomes JsonParseException, so Gson callers see Gson's own
                // exception type.
                String dateStr = je.getAsJsonPrimitive().getAsString();
                return dateFormatUtcDeserialize.parse(dateStr);
            }
            catch (ParseException e) {
                throw new JsonParseException(e);
            }

        }
    }

    private class DateSerializer implements JsonSerializer<Date>
    {
        @Override
        public JsonElement serialize(Date date, Type type, JsonSerializationContext context)
        {
            try {
        	return new JsonPrimitive(dateFormatUtcSerialize.format(date));
            }
            catch (IllegalArgumentException e)
            {
        	// Logs the date and the full stack trace, then rethrows the same exception, so the
        	// failure still reaches the caller.
        	log.severe("Error while trying to serialize date [" + date + "]: " + e);
        	log.severe(ExceptionUtil.toString(e));
        	throw e;
            }
        }
    }

    private class SytetixCaseInsensitiveStringDeserializer implements JsonDeserializer<SytetixCaseInsensitiveString>
    {
        @Override
        public SytetixCaseInsensitiveString deserialize(JsonElement je, Type type, JsonDeserializationContext context) throws JsonParseException
        {
            return new SytetixCaseInsensitiveString(je.getAsJsonPrimitive().getAsString());
        }
    }

    private class SytetixCaseInsensitiveStringSerializer implements JsonSerializer<SytetixCaseInsensitiveString>
    {
        @Override
        public JsonElement serialize(SytetixCaseInsensitiveString caseInsensitiveString, Type type, JsonSerializationContext context)
        {
            try
            {
                // Emits the wrapper's toString through the context, so it appears in JSON as a
                // plain string.
                return context.serialize(caseInsensitiveString.toString());
            }
            catch (IllegalArgumentException e)
            {
        	log.severe("Error while trying to serialize SytetixCaseInsensitiveString [" + caseInsensitiveString + "]: " + e);
        	log.severe(ExceptionUtil.toString(e));
        	throw e;
            }
        }
    }

    /**
     * Calling this again replaces both formatters and the builder, dropping any adapters
     * registered since; the existing Gson keeps its old adapters until createGson runs.
     */
    public GsonBuilder createBasicGsonBuilder()
    {
        dateFormatUtcSerialize = new SimpleDateFormat(dateFormat);
        dateFormatUtcSerialize.setTimeZone(TimeZone.getTimeZone("UTC"));

        dateFormatUtcDeserialize = new SimpleDateFormat(dateFormat);
        dateFormatUtcDeserialize.setTimeZone(TimeZone.getTimeZone("UTC"));

        this.dateFormat = dateFormat;
        gsonBuilder = new GsonBuilder().setDateFormat(dateFormat)
                .registerTypeAdapter(Date.class, new DateDeserializer()).registerTypeAdapter(Date.class, new DateSerializer())
		.registerTypeAdapter(SytetixCaseInsensitiveString.class, new SytetixCaseInsensitiveStringDeserializer())
		.registerTypeAdapter(SytetixCaseInsensitiveString.class, new SytetixCaseInsensitiveStringSerializer());
        return gsonBuilder;
    }

    /**
     * Returns the builder for chaining; the change is invisible until createGson rebuilds gson.
     */
    public GsonBuilder registerTypeAdapter(Type type, Object typeAdapter)
    {
        return gsonBuilder.registerTypeAdapter(type, typeAdapter);
    }

    public GsonBuilder registerTypeAdapterFactory(TypeAdapterFactory factory)
    {
        return gsonBuilder.registerTypeAdapterFactory(factory);
    }

    public void createGson()
    {
        gson = gsonBuilder.create();
    }

    public Gson getGson()
    {
        return gson;
    }

    /**
     * Returns the live formatter, so changes to it alter all later date serialization.
     */
    public SimpleDateFormat getDateFormatUtcSerialize()
    {
        return dateFormatUtcSerialize;
    }

    /**
     * Uses the UTC deserialize formatter and wraps a ParseException in the unchecked
     * JsonParseException.
     */
    public Date parseDate(String dateTimeString)
    {
        try
        {
            return dateFormatUtcDeserialize.parse(dateTimeString);
        }
        catch (ParseException e)
        {
            throw new JsonParseException(e);
        }
    }

    /* Returns the JSON string */
    public <T> String getJsonStringFromClass(T object)
    {
        return gson.toJson(object);
    }

    /* Parses the JSON string into an object of the given type */
    public <T> T getClassFromJsonString(String jsonString , Type type)
    {
        return gson.fromJson(jsonString, type);
    }
}
