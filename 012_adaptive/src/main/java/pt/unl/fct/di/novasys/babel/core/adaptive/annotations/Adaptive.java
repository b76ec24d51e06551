package pt.unl.fct.di.novasys.babel.core.adaptive.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of an {@link pt.unl.fct.di.novasys.babel.core.adaptive.AdaptiveProtocol} that can be
 * changed at run time. The protocol must declare a public setter "set" + FieldName taking the field's
 * type (its wrapper type for primitives).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Adaptive {
}
