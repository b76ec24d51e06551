package pt.unl.fct.di.novasys.nimbus.utils.structures.datatypes;

import java.util.Objects;

/**
 * A geographic position in degrees.
 */
public class Coordinates {

    private final double latitude;
    private final double longitude;

    public Coordinates(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Midpoint of the two positions by plain averaging of the degrees. A null side yields the other
     * one, and two nulls yield null.
     */
    public static Coordinates approxAverage(Coordinates c1, Coordinates c2) {
        if (c1 == null)
            return c2;
        if (c2 == null)
            return c1;
        return new Coordinates((c1.latitude + c2.latitude) / 2, (c1.longitude + c2.longitude) / 2);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof Coordinates))
            return false;
        Coordinates other = (Coordinates) o;
        return Double.compare(latitude, other.latitude) == 0 && Double.compare(longitude, other.longitude) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(latitude, longitude);
    }

    @Override
    public String toString() {
        return "(" + latitude + ", " + longitude + ")";
    }
}
