/*
 * Gson deserializer that reads the dataType field and maps it to a concrete class through
 * SerializableType.getClass. It then has the context decode the same object as that class.
 */
package pt.unl.fct.di.novasys.babel.crdts.utils.datatypes;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import pt.unl.fct.di.novasys.babel.crdts.utils.DataTypes;

public class SerializableTypeSerializer implements JsonDeserializer<SerializableType> {
    private static final String TYPE = "dataType";

    @Override
    public SerializableType deserialize(JsonElement json, Type typeOfT,
            JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObj = json.getAsJsonObject();
        // A missing field makes get return null, so the call throws; an unknown name makes valueOf
        // throw IllegalArgumentException.
        DataTypes dateType = DataTypes.valueOf(jsonObj.get(TYPE).getAsString());
        Class<? extends SerializableType> type = SerializableType.getClass(dateType);
        return context.deserialize(jsonObj, type);
    }
}
