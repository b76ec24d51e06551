/*
 * Wraps one Gson instance, built in the constructor, and sends all JSON conversion through it.
 * Every constructor registers a SerializableTypeSerializer for SerializableType, and the other two
 * also register the adapters the caller passes in. parse turns an object into JSON. The unparse
 * overloads read JSON back through a Class or a TypeToken. unparseCollection, unparseSet and
 * unparseList build a parameterized type so the element class is kept despite erasure. The static
 * helpers compare classes by assignability or identity.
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

public class NimbusParser {

	private Gson gson;

	public NimbusParser() {
		GsonBuilder builder = new GsonBuilder();
		builder.registerTypeAdapter(SerializableType.class, new SerializableTypeSerializer());
		gson = builder.create();

		gson = builder.create();
	}
	
	public NimbusParser(Type type, Object typeAdapter) {
		GsonBuilder builder = new GsonBuilder();
		builder.registerTypeAdapter(SerializableType.class, new SerializableTypeSerializer());
		builder.registerTypeAdapter(type, typeAdapter);
		gson = builder.create();

		gson = builder.create();
	
	}

	/**
	 * Types and adapters are paired by position, and the loop stops at the end of the shorter
	 * list. For example, three types with two adapters registers only the first two types.
	 */
	public NimbusParser(List<Type> types, List<Object> typeAdpters) {
		GsonBuilder builder = new GsonBuilder();
		builder.registerTypeAdapter(SerializableType.class, new SerializableTypeSerializer());
		
		Iterator<Type> itTypes = types.iterator();
		Iterator<Object> itTypeAdapters = typeAdpters.iterator();
		
		while(itTypes.hasNext() && itTypeAdapters.hasNext()) {
			builder.registerTypeAdapter(itTypes.next(), itTypeAdapters.next());
		}
		gson = builder.create();

		gson = builder.create();
	}

	public String parse(Object element) {
		return gson.toJson(element);
	}

	public <T> T unparse(String json, Class<T> type) {
		return gson.fromJson(json, type);
	}
	
	public <T>T unparse(String json, TypeToken<T> typeT ) {
		return gson.fromJson(json, typeT);
	}
	
	public <T> T unparse(String json, Class<T> expectedType, TypeToken<T> typeT ) {
		return gson.fromJson(json, typeT);
	}
	
	public <T> T unparse(String json, Class<T> type, Class<T> expectedType) {
		return gson.fromJson(json, type);
	}

	public <T> Collection<T> unparseCollection(String json, Class<T> type) {
		// With Class<Foo>, the result is the Type Collection<Foo>, so Gson builds Foo elements
		// instead of generic maps.
		Type typeOfT = TypeToken.getParameterized(Collection.class, type).getType();
		return gson.fromJson(json, typeOfT);
	}

	public <T> Set<T> unparseSet(String json, Class<T> type) {
		Type typeOfT = TypeToken.getParameterized(Set.class, type).getType();
		return gson.fromJson(json, typeOfT);
	}

	public <T> List<T> unparseList(String json, Class<T> type) {
		Type typeOfT = TypeToken.getParameterized(List.class, type).getType();
		return gson.fromJson(json, typeOfT);
	}

	/**
	 * Also true for implementing classes such as ArrayList, because assignability is checked
	 * rather than equality.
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
	 * Requires an exact class match, so a subclass instance gives false; object must not be null,
	 * or getClass throws.
	 */
	public static boolean isType(Class<? extends Object> class1, Object object) {
		return class1 == object.getClass();
	}

	public static boolean isEqualType(Class<? extends Object> class1, Class<? extends Object> class2) {
		return class1 == class2;
	}
}
