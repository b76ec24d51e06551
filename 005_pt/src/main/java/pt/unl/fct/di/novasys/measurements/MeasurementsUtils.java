/*
 * Declares a final, member-less class whose private constructor blocks outside instantiation.
 */
package pt.unl.fct.di.novasys.measurements;

public final class MeasurementsUtils {
    private MeasurementsUtils() { }
}
