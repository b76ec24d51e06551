/*
 * Wraps one Gson instance that turns objects into JSON and back. Each constructor registers
 * SerializableTypeSerializer for SerializableType and may add custom type adapters before building
 * Gson. The parse and unparse methods then delegate to that instance. The static helpers compare
 * classes for callers choosing how to unparse.
 */
package pt.unl.fct.di.novasys.nimbus.utils.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.SerializableType;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.SerializableTypeSerializer;

public class NimbusJSONParser {

    /**
     * Built in the constructor and shared by every parse and unparse call.
     */
    private Gson gson;

    public NimbusJSONParser() {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(SerializableType.class, new SerializableTypeSerializer());
        gson = builder.create();

        gson = builder.create();
    }

    public NimbusJSONParser(Type type, Object typeAdapter) {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(SerializableType.class, new SerializableTypeSerializer());
        builder.registerTypeAdapter(type, typeAdapter);
        gson = builder.create();

        gson = builder.create();
    }

    /**
     * Types and adapters are paired by position. The loop stops at the end of the shorter list, so
     * surplus entries on either side are ignored.
     */
    public NimbusJSONParser(List<Type> types, List<Object> typeAdpters) {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(SerializableType.class, new SerializableTypeSerializer());
        Iterator<Type> itTypes = types.iterator();
        Iterator<Object> itTypeAdapters = typeAdpters.iterator();
        while (itTypes.hasNext() && itTypeAdapters.hasNext()) {
            builder.registerTypeAdapter(itTypes.next(), itTypeAdapters.next());
        }
        gson = builder.create();

        gson = builder.create();
    }

    public String parse(Object element) {
        return this.gson.toJson(element);
    }

    public <T> T unparse(String json, Class<T> type) {
        return this.gson.fromJson(json, type);
    }

    public <T> T unparse(String json, TypeToken<T> typeT) {
        return this.gson.fromJson(json, typeT);
    }

    /**
     * expectedType is not used; the TypeToken alone sets the result type.
     */
    public <T> T unparse(String json, Class<T> expectedType, TypeToken<T> typeT) {
        return this.gson.fromJson(json, typeT);
    }

    /**
     * expectedType is not used; decoding goes by type.
     */
    public <T> T unparse(String json, Class<T> type, Class<T> expectedType) {
        return this.gson.fromJson(json, type);
    }

    /**
     * TypeToken.getParameterized builds Collection<type>, so Gson decodes each element as type
     * rather than as a generic map. For example, type Foo yields a Collection of Foo.
     */
    public <T> Collection<T> unparseCollection(String json, Class<T> type) {
        Type typeOfT = TypeToken.getParameterized(Collection.class, type).getType();
        return this.gson.fromJson(json, typeOfT);
    }

    public <T> Set<T> unparseSet(String json, Class<T> type) {
        Type typeOfT = TypeToken.getParameterized(Set.class, type).getType();
        return this.gson.fromJson(json, typeOfT);
    }

    public <T> List<T> unparseList(String json, Class<T> type) {
        Type typeOfT = TypeToken.getParameterized(List.class, type).getType();
        return this.gson.fromJson(json, typeOfT);
    }


    /**
     * True for List and any subtype, such as ArrayList.class.
     */
    public static boolean isList(Class<? extends Object> class1) {
        return List.class.isAssignableFrom(class1);
    }

    public static boolean isSet(Class<? extends Object> class1) {
        return Set.class.isAssignableFrom(class1);
    }

    public static boolean isCollection(Class<? extends Object> class1) {
        return Collection.class.isAssignableFrom(class1);
    }

    /**
     * Exact class match only: an instance of a subclass gives false, and a null object throws
     * NullPointerException.
     */
    public static boolean isType(Class<? extends Object> class1, Object object) {
        return class1 == object.getClass();
    }

    public static boolean isEqualType(Class<? extends Object> class1, Class<? extends Object> class2) {
        return class1 == class2;
    }
}
