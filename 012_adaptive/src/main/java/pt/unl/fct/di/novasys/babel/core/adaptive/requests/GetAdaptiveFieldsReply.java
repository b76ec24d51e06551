/*
 * Holds an adaptive protocol's field values in a read-only map. The map is filled through a
 * builder, which collects name-value pairs and copies them into each reply it builds.
 */
package pt.unl.fct.di.novasys.babel.core.adaptive.requests;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import pt.unl.fct.di.novasys.babel.generic.ProtoReply;

/**
 * The current values of an adaptive protocol's adaptive fields, by field name.
 */
public class GetAdaptiveFieldsReply extends ProtoReply {

    public static final short REPLY_ID = 706;

    private final Map<String, Object> fields;

    private GetAdaptiveFieldsReply(Map<String, Object> fields) {
        super(REPLY_ID);
        this.fields = Collections.unmodifiableMap(fields);
    }

    public Map<String, Object> getFields() {
        return fields;
    }

    @Override
    public String toString() {
        return "GetAdaptiveFieldsReply" + fields;
    }

    /**
     * Collects the fields one by one and builds the reply.
     */
    public static class GetAdaptiveFieldsReplyBuilder {
        /**
         * This is a HashMap, so reported fields come back in no fixed order; adding a name again
         * replaces its value.
         */
        private final Map<String, Object> fields = new HashMap<>();

        public GetAdaptiveFieldsReplyBuilder addField(String fieldName, Object value) {
            fields.put(fieldName, value);
            return this;
        }

        public GetAdaptiveFieldsReply build() {
            // Copying lets the builder keep collecting without changing replies it has already
            // built.
            return new GetAdaptiveFieldsReply(new HashMap<>(fields));
        }
    }
}
