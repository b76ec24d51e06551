package pt.unl.fct.di.novasys.babel.core.adaptive.requests;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;

/**
 * Asks an adaptive protocol to set the given adaptive fields to the given values. Values must have
 * the type of the field's setter parameter (the wrapper type for primitive fields).
 */
public class Reconfigure extends ProtoRequest {

    public static final short REQUEST_ID = 704;

    private final Map<String, Object> fields;

    public Reconfigure(Map<String, Object> fields) {
        super(REQUEST_ID);
        this.fields = Collections.unmodifiableMap(new LinkedHashMap<>(fields));
    }

    public Map<String, Object> getFields() {
        return fields;
    }

    public Iterator<Map.Entry<String, Object>> iterator() {
        return fields.entrySet().iterator();
    }

    @Override
    public String toString() {
        return "Reconfigure" + fields;
    }
}
