/*
 * Makes a deep copy by serializing an object to JSON with one shared Gson instance and parsing it
 * back into the given class.
 */
package pt.unl.fct.di.novasys.utils;

import com.google.gson.Gson;

public final class CloningUtils {
    private static final Gson GSON = new Gson();

    private CloningUtils() {}

    public static <T> T deepCopy(T object, Class<T> clazz) {
        String data = GSON.toJson(object);
        return GSON.fromJson(data, clazz);
    }
}
