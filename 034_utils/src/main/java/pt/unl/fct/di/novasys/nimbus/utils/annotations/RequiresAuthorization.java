/*
 * Marker annotation with no elements, kept at runtime and allowed only on methods.
 */
package pt.unl.fct.di.novasys.nimbus.utils.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RequiresAuthorization {}
