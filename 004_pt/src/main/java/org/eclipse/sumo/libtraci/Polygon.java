/*
 * Exposes polygon queries and edits as static methods. Each method forwards its arguments to a
 * native function of the same name on libtraciJNI, and the polygon is identified by its string ID.
 * Getters that return compound values wrap the returned native pointer in a Java object built with
 * ownership true, so that object's delete() or finalizer releases the native memory. The overloads
 * of subscribe, subscribeContext, subscribeParameterWithKey, add, addDynamics and remove drop
 * trailing arguments, and each one calls its own numbered native entry. Each object argument is
 * passed twice: as a raw address from getCPtr and as the Java reference itself.
 */
package org.eclipse.sumo.libtraci;

/**
 * Methods for polygon value retrieval and manipulation.
 */
public class Polygon {
    /**
     * Address of the native object this wrapper refers to. Zero means there is none, either from
     * construction or after delete() has run.
     */
    private transient long swigCPtr;
    /**
     * True when this wrapper is responsible for freeing the native object at swigCPtr.
     */
    protected transient boolean swigCMemOwn;

    /**
     * Stores the pointer and ownership flag exactly as given and makes no native call.
     */
    protected Polygon(long cPtr, boolean cMemoryOwn) {
        swigCMemOwn = cMemoryOwn;
        swigCPtr = cPtr;
    }

    /**
     * A null wrapper maps to address 0, so passing null to a native call sends a zero address
     * instead of throwing here.
     */
    protected static long getCPtr(Polygon obj) {
        return (obj == null) ? 0 : obj.swigCPtr;
    }

    @Override
    protected void finalize() {
        // Lets the garbage collector release owned native memory when the caller never called
        // delete().
        delete();
    }

    /**
     * Synchronized so two threads cannot both see a nonzero pointer and free it twice. The pointer
     * is zeroed whether or not it was owned, so any later call does nothing.
     */
    public synchronized void delete() {
        if (swigCPtr != 0) {
            if (swigCMemOwn) {
                // Ownership is dropped before the native free, so this wrapper frees the object at
                // most once.
                swigCMemOwn = false;
                libtraciJNI.delete_Polygon(swigCPtr);
            }
            swigCPtr = 0;
        }
    }

    /**
     * Returns the type of the polygon.
     */
    public static String getType(String polygonID) {
        return libtraciJNI.Polygon_getType(polygonID);
    }

    /**
     * Returns a list of (x, y)-Positions which define the shape of the polygon in cartesian coordinates
     */
    public static TraCIPositionVector getShape(String polygonID) {
        // Each call builds a new owning wrapper around a fresh native result. The same holds for
        // every getter here that wraps a native pointer.
        return new TraCIPositionVector(libtraciJNI.Polygon_getShape(polygonID), true);
    }

    /**
     * Returns the color of the polygon.
     */
    public static TraCIColor getColor(String polygonID) {
        return new TraCIColor(libtraciJNI.Polygon_getColor(polygonID), true);
    }

    /**
     * Check if the polygon object is in a filled or unfilled representation.
     */
    public static boolean getFilled(String polygonID) {
        return libtraciJNI.Polygon_getFilled(polygonID);
    }

    /**
     * Returns the line width of the polygon.
     */
    public static double getLineWidth(String polygonID) {
        return libtraciJNI.Polygon_getLineWidth(polygonID);
    }

    /**
     * Returns the list of polygon ids
     */
    public static StringVector getIDList() {
        return new StringVector(libtraciJNI.Polygon_getIDList(), true);
    }

    /**
     * Gets the number of polygon ids
     */
    public static int getIDCount() {
        return libtraciJNI.Polygon_getIDCount();
    }

    /**
     * Returns the value of the given parameter.
     */
    public static String getParameter(String objectID, String param) {
        return libtraciJNI.Polygon_getParameter(objectID, param);
    }

    /**
     * Returns the given parameter and its value as a pair.
     */
    public static StringStringPair getParameterWithKey(String objectID, String param) {
        return new StringStringPair(libtraciJNI.Polygon_getParameterWithKey(objectID, param), true);
    }

    /**
     * Sets the value for the given parameter.
     */
    public static void setParameter(String objectID, String param, String value) {
        libtraciJNI.Polygon_setParameter(objectID, param, value);
    }

    @SuppressWarnings("all")
    public static void subscribe(String objectID, IntVector varIDs, double begin, double end, TraCIResults parameters) {
        // Fullest subscribe form, covering the variable IDs, a begin/end time window and extra
        // parameters. A null varIDs or parameters reaches native code as address 0.
        libtraciJNI.Polygon_subscribe__SWIG_0(objectID, IntVector.getCPtr(varIDs), varIDs, begin, end, TraCIResults.getCPtr(parameters), parameters);
    }

    @SuppressWarnings("all")
    public static void subscribe(String objectID, IntVector varIDs, double begin, double end) {
        // Omits parameters and uses a separate native entry, so the omitted value is supplied on
        // the native side.
        libtraciJNI.Polygon_subscribe__SWIG_1(objectID, IntVector.getCPtr(varIDs), varIDs, begin, end);
    }

    @SuppressWarnings("all")
    public static void subscribe(String objectID, IntVector varIDs, double begin) {
        // Omits end as well as parameters.
        libtraciJNI.Polygon_subscribe__SWIG_2(objectID, IntVector.getCPtr(varIDs), varIDs, begin);
    }

    @SuppressWarnings("all")
    public static void subscribe(String objectID, IntVector varIDs) {
        // Only the variable list is given, with no time window.
        libtraciJNI.Polygon_subscribe__SWIG_3(objectID, IntVector.getCPtr(varIDs), varIDs);
    }

    @SuppressWarnings("all")
    public static void subscribe(String objectID) {
        // Passes only the ID, so which variables and which window apply is decided natively.
        libtraciJNI.Polygon_subscribe__SWIG_4(objectID);
    }

    public static void unsubscribe(String objectID) {
        libtraciJNI.Polygon_unsubscribe(objectID);
    }

    @SuppressWarnings("all")
    public static void subscribeContext(String objectID, int domain, double range, IntVector varIDs, double begin, double end, TraCIResults parameters) {
        // Like subscribe, but it also passes domain and range unchanged ahead of the variable,
        // time and parameter arguments.
        libtraciJNI.Polygon_subscribeContext__SWIG_0(objectID, domain, range, IntVector.getCPtr(varIDs), varIDs, begin, end, TraCIResults.getCPtr(parameters), parameters);
    }

    @SuppressWarnings("all")
    public static void subscribeContext(String objectID, int domain, double range, IntVector varIDs, double begin, double end) {
        libtraciJNI.Polygon_subscribeContext__SWIG_1(objectID, domain, range, IntVector.getCPtr(varIDs), varIDs, begin, end);
    }

    @SuppressWarnings("all")
    public static void subscribeContext(String objectID, int domain, double range, IntVector varIDs, double begin) {
        libtraciJNI.Polygon_subscribeContext__SWIG_2(objectID, domain, range, IntVector.getCPtr(varIDs), varIDs, begin);
    }

    @SuppressWarnings("all")
    public static void subscribeContext(String objectID, int domain, double range, IntVector varIDs) {
        libtraciJNI.Polygon_subscribeContext__SWIG_3(objectID, domain, range, IntVector.getCPtr(varIDs), varIDs);
    }

    @SuppressWarnings("all")
    public static void subscribeContext(String objectID, int domain, double range) {
        // Shortest context form, passing only the ID, domain and range.
        libtraciJNI.Polygon_subscribeContext__SWIG_4(objectID, domain, range);
    }

    public static void unsubscribeContext(String objectID, int domain, double d) {
        // The third argument, named d here, sits where subscribeContext passes range.
        libtraciJNI.Polygon_unsubscribeContext(objectID, domain, d);
    }

    public static SubscriptionResults getAllSubscriptionResults() {
        // Collects results for all subscribed polygons in one owning wrapper.
        return new SubscriptionResults(libtraciJNI.Polygon_getAllSubscriptionResults(), true);
    }

    public static TraCIResults getSubscriptionResults(String objectID) {
        return new TraCIResults(libtraciJNI.Polygon_getSubscriptionResults(objectID), true);
    }

    public static ContextSubscriptionResults getAllContextSubscriptionResults() {
        return new ContextSubscriptionResults(libtraciJNI.Polygon_getAllContextSubscriptionResults(), true);
    }

    public static SubscriptionResults getContextSubscriptionResults(String objectID) {
        // Returns results for one object in SubscriptionResults, the same type that
        // getAllSubscriptionResults returns for all objects.
        return new SubscriptionResults(libtraciJNI.Polygon_getContextSubscriptionResults(objectID), true);
    }

    @SuppressWarnings("all")
    public static void subscribeParameterWithKey(String objectID, String param, double begin, double end) {
        // Subscribes to a single named parameter within a begin/end window. The shorter overloads
        // drop end and then begin.
        libtraciJNI.Polygon_subscribeParameterWithKey__SWIG_0(objectID, param, begin, end);
    }

    @SuppressWarnings("all")
    public static void subscribeParameterWithKey(String objectID, String param, double begin) {
        libtraciJNI.Polygon_subscribeParameterWithKey__SWIG_1(objectID, param, begin);
    }

    @SuppressWarnings("all")
    public static void subscribeParameterWithKey(String objectID, String param) {
        libtraciJNI.Polygon_subscribeParameterWithKey__SWIG_2(objectID, param);
    }

    public static int getDOMAIN_ID() {
        // Read through a native getter on every call rather than held in a Java constant.
        return libtraciJNI.Polygon_DOMAIN_ID_get();
    }

    /**
     * Changes the (abstract) type of the polygon.
     */
    public static void setType(String polygonID, String type) {
        libtraciJNI.Polygon_setType(polygonID, type);
    }

    /**
     * Replaces the given polygon's shape with the given list of positions.
     */
    public static void setShape(String polygonID, TraCIPositionVector shape) {
        // A null shape becomes address 0 in the native call.
        libtraciJNI.Polygon_setShape(polygonID, TraCIPositionVector.getCPtr(shape), shape);
    }

    /**
     * Sets the color of the given polygon.
     */
    public static void setColor(String polygonID, TraCIColor c) {
        libtraciJNI.Polygon_setColor(polygonID, TraCIColor.getCPtr(c), c);
    }

    /**
     * Adds a polygon of the given (colored) shape.
     */
    @SuppressWarnings("all")
    public static void add(String polygonID, TraCIPositionVector shape, TraCIColor color, boolean mode, String type, int layer, double lineWidth) {
        // Fullest add form. The overloads below drop lineWidth, then layer, type and mode, in that
        // order, each through its own native entry.
        libtraciJNI.Polygon_add__SWIG_0(polygonID, TraCIPositionVector.getCPtr(shape), shape, TraCIColor.getCPtr(color), color, mode, type, layer, lineWidth);
    }
    @SuppressWarnings("all")
    public static void add(String polygonID, TraCIPositionVector shape, TraCIColor color, boolean mode, String type, int layer) {
        libtraciJNI.Polygon_add__SWIG_1(polygonID, TraCIPositionVector.getCPtr(shape), shape, TraCIColor.getCPtr(color), color, mode, type, layer);
    }
    @SuppressWarnings("all")
    public static void add(String polygonID, TraCIPositionVector shape, TraCIColor color, boolean mode, String type) {
        libtraciJNI.Polygon_add__SWIG_2(polygonID, TraCIPositionVector.getCPtr(shape), shape, TraCIColor.getCPtr(color), color, mode, type);
    }
    @SuppressWarnings("all")
    public static void add(String polygonID, TraCIPositionVector shape, TraCIColor color, boolean mode) {
        libtraciJNI.Polygon_add__SWIG_3(polygonID, TraCIPositionVector.getCPtr(shape), shape, TraCIColor.getCPtr(color), color, mode);
    }
    @SuppressWarnings("all")
    public static void add(String polygonID, TraCIPositionVector shape, TraCIColor color) {
        libtraciJNI.Polygon_add__SWIG_4(polygonID, TraCIPositionVector.getCPtr(shape), shape, TraCIColor.getCPtr(color), color);
    }

    /**
     * Adds a triggered polygon movement
     */
    @SuppressWarnings("all")
    public static void addDynamics(String polygonID, String trackedObjectID, DoubleVector timeSpan, DoubleVector alphaSpan, boolean looped, boolean rotate){
        // Fullest addDynamics form. The overloads below drop rotate, looped, alphaSpan, timeSpan
        // and trackedObjectID, in that order.
        libtraciJNI.Polygon_addDynamics__SWIG_0(polygonID, trackedObjectID, DoubleVector.getCPtr(timeSpan), timeSpan, DoubleVector.getCPtr(alphaSpan), alphaSpan, looped, rotate);
    }
    @SuppressWarnings("all")
    public static void addDynamics(String polygonID, String trackedObjectID, DoubleVector timeSpan, DoubleVector alphaSpan, boolean looped){
        libtraciJNI.Polygon_addDynamics__SWIG_1(polygonID, trackedObjectID, DoubleVector.getCPtr(timeSpan), timeSpan, DoubleVector.getCPtr(alphaSpan), alphaSpan, looped);
    }
    @SuppressWarnings("all")
    public static void addDynamics(String polygonID, String trackedObjectID, DoubleVector timeSpan, DoubleVector alphaSpan){
        libtraciJNI.Polygon_addDynamics__SWIG_2(polygonID, trackedObjectID, DoubleVector.getCPtr(timeSpan), timeSpan, DoubleVector.getCPtr(alphaSpan), alphaSpan);
    }
    @SuppressWarnings("all")
    public static void addDynamics(String polygonID, String trackedObjectID, DoubleVector timeSpan){
        libtraciJNI.Polygon_addDynamics__SWIG_3(polygonID, trackedObjectID, DoubleVector.getCPtr(timeSpan), timeSpan);
    }
    @SuppressWarnings("all")
    public static void addDynamics(String polygonID, String trackedObjectID){
        libtraciJNI.Polygon_addDynamics__SWIG_4(polygonID, trackedObjectID);
    }
    @SuppressWarnings("all")
    public static void addDynamics(String polygonID){
        libtraciJNI.Polygon_addDynamics__SWIG_5(polygonID);
    }

    /**
     * Removes the given polygon.
     */
    @SuppressWarnings("all")
    public static void remove(String polygonID, int layer) {
        // Passes layer through, while the one-argument form below leaves it to the native side.
        libtraciJNI.Polygon_remove__SWIG_0(polygonID, layer);
    }
    @SuppressWarnings("all")
    public static void remove(String polygonID) {
        libtraciJNI.Polygon_remove__SWIG_1(polygonID);
    }

    /**
     * Sets a new filling of the given polygon object.
     */
    public static void setFilled(String polygonID, boolean filled) {
        libtraciJNI.Polygon_setFilled(polygonID, filled);
    }

    /**
     * Sets a new line thickness of the outer polygon line
     */
    public static void setLineWidth(String polygonID, double lineWidth) {
        libtraciJNI.Polygon_setLineWidth(polygonID, lineWidth);
    }

}
