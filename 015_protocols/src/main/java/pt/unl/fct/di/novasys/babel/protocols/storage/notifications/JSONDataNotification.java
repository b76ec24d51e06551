/*
 * Carries the result of a storage operation as JSON text. Each constructor serializes the value
 * with the shared Gson instance and records the value's runtime class, so a receiver can read the
 * string back with getResult and getResultType. That Gson instance writes any Map.Entry as an
 * object with "key" and "value" members and reads it back as a SimpleEntry.
 */
package pt.unl.fct.di.novasys.babel.protocols.storage.notifications;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.AbstractMap;
import java.util.Map;

import pt.unl.fct.di.novasys.babel.protocols.storage.notifications.common.CommonDataNotification;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationType;

public class JSONDataNotification extends CommonDataNotification {
    public final static short NOTIFICATION_ID = 600;

    /**
     * registerTypeHierarchyAdapter makes the adapter apply to every Map.Entry implementation, not
     * only the interface type; for example, an entry ("a", 1) is written as {"key":"a","value":1}.
     */
    public final static Gson gson = new GsonBuilder()
            .registerTypeHierarchyAdapter(Map.Entry.class, new MapEntryAdapter())
            .create();
    private String jsonString;
    private Class<? extends Object> resultType;

    public JSONDataNotification(CommonOperationType type, String keySpaceID, String collectionID, String objectID,
            Object value) {
        super(keySpaceID, collectionID, objectID, type, NOTIFICATION_ID);
        this.jsonString = gson.toJson(value);

        // getClass is called after serialization, so a null value throws NullPointerException
        // here; the class kept is the concrete one (for example HashMap, not Map), and generic
        // arguments are not recorded.
        this.resultType = value.getClass();
    }


    public JSONDataNotification(CommonOperationType type, String keySpaceID, String collectionID, String objectID, Object value, String responseID){
        // Same as the other constructor, except that responseID is also handed to the superclass.
        super(keySpaceID, collectionID, objectID, type, responseID, NOTIFICATION_ID);
        this.jsonString = gson.toJson(value);

        this.resultType = value.getClass();
    }

    public String getResult() {
        return jsonString;
    }

    public Class<? extends Object> getResultType() {
        return resultType;
    }

    private static class MapEntryAdapter implements JsonSerializer<Map.Entry<?, ?>>, JsonDeserializer<Map.Entry<?, ?>> {
        @Override
        public JsonElement serialize(Map.Entry<?, ?> src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject obj = new JsonObject();
            obj.add("key", context.serialize(src.getKey()));
            obj.add("value", context.serialize(src.getValue()));
            return obj;
        }
    
        @Override
        public Map.Entry<?, ?> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            // Key and value are read as Object.class, so Gson rebuilds them as generic JSON types
            // (numbers as Double, nested objects as maps) rather than their original classes.
            JsonObject obj = json.getAsJsonObject();
            Object key = context.deserialize(obj.get("key"), Object.class);
            Object value = context.deserialize(obj.get("value"), Object.class);
            return new AbstractMap.SimpleEntry<>(key, value);
        }
    }
    
}
