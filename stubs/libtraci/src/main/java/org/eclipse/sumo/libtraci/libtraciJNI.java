// Stand-in for the SWIG-generated Java half of SUMO's libtraci binding (org.eclipse.sumo.libtraci,
// not served by any registry). The native half is Debian's liblibtracijni.so (package sumo),
// loaded by System.loadLibrary("libtracijni"); only the natives the project's classes call are
// declared here, with the types the SWIG wrapper of SUMO 1.15 gives them.
package org.eclipse.sumo.libtraci;

public class libtraciJNI {

  // StringVector (std::vector<std::string>)
  public final static native long new_StringVector__SWIG_0();
  public final static native long new_StringVector__SWIG_1(long jarg1, StringVector jarg1_);
  public final static native long StringVector_capacity(long jarg1, StringVector jarg1_);
  public final static native void StringVector_reserve(long jarg1, StringVector jarg1_, long jarg2);
  public final static native boolean StringVector_isEmpty(long jarg1, StringVector jarg1_);
  public final static native void StringVector_clear(long jarg1, StringVector jarg1_);
  public final static native long new_StringVector__SWIG_2(int jarg1, String jarg2);
  public final static native int StringVector_doSize(long jarg1, StringVector jarg1_);
  public final static native void StringVector_doAdd__SWIG_0(long jarg1, StringVector jarg1_, String jarg2);
  public final static native void StringVector_doAdd__SWIG_1(long jarg1, StringVector jarg1_, int jarg2, String jarg3);
  public final static native String StringVector_doRemove(long jarg1, StringVector jarg1_, int jarg2);
  public final static native String StringVector_doGet(long jarg1, StringVector jarg1_, int jarg2);
  public final static native String StringVector_doSet(long jarg1, StringVector jarg1_, int jarg2, String jarg3);
  public final static native void StringVector_doRemoveRange(long jarg1, StringVector jarg1_, int jarg2, int jarg3);
  public final static native void delete_StringVector(long jarg1);

  // StringDoublePair (std::pair<std::string, double>)
  public final static native long new_StringDoublePair__SWIG_0();
  public final static native long new_StringDoublePair__SWIG_1(String jarg1, double jarg2);
  public final static native long new_StringDoublePair__SWIG_2(long jarg1, StringDoublePair jarg1_);
  public final static native void StringDoublePair_first_set(long jarg1, StringDoublePair jarg1_, String jarg2);
  public final static native String StringDoublePair_first_get(long jarg1, StringDoublePair jarg1_);
  public final static native void StringDoublePair_second_set(long jarg1, StringDoublePair jarg1_, double jarg2);
  public final static native double StringDoublePair_second_get(long jarg1, StringDoublePair jarg1_);
  public final static native void delete_StringDoublePair(long jarg1);

  // StringDoublePairVector (std::vector<std::pair<std::string, double>>)
  public final static native long new_StringDoublePairVector__SWIG_0();
  public final static native long new_StringDoublePairVector__SWIG_1(long jarg1, StringDoublePairVector jarg1_);
  public final static native long StringDoublePairVector_capacity(long jarg1, StringDoublePairVector jarg1_);
  public final static native void StringDoublePairVector_reserve(long jarg1, StringDoublePairVector jarg1_, long jarg2);
  public final static native boolean StringDoublePairVector_isEmpty(long jarg1, StringDoublePairVector jarg1_);
  public final static native void StringDoublePairVector_clear(long jarg1, StringDoublePairVector jarg1_);
  public final static native long new_StringDoublePairVector__SWIG_2(int jarg1, long jarg2, StringDoublePair jarg2_);
  public final static native int StringDoublePairVector_doSize(long jarg1, StringDoublePairVector jarg1_);
  public final static native void StringDoublePairVector_doAdd__SWIG_0(long jarg1, StringDoublePairVector jarg1_, long jarg2, StringDoublePair jarg2_);
  public final static native void StringDoublePairVector_doAdd__SWIG_1(long jarg1, StringDoublePairVector jarg1_, int jarg2, long jarg3, StringDoublePair jarg3_);
  public final static native long StringDoublePairVector_doRemove(long jarg1, StringDoublePairVector jarg1_, int jarg2);
  public final static native long StringDoublePairVector_doGet(long jarg1, StringDoublePairVector jarg1_, int jarg2);
  public final static native long StringDoublePairVector_doSet(long jarg1, StringDoublePairVector jarg1_, int jarg2, long jarg3, StringDoublePair jarg3_);
  public final static native void StringDoublePairVector_doRemoveRange(long jarg1, StringDoublePairVector jarg1_, int jarg2, int jarg3);
  public final static native void delete_StringDoublePairVector(long jarg1);

  // StringStringPair (std::pair<std::string, std::string>)
  public final static native long new_StringStringPair__SWIG_0();
  public final static native long new_StringStringPair__SWIG_1(String jarg1, String jarg2);
  public final static native long new_StringStringPair__SWIG_2(long jarg1, StringStringPair jarg1_);
  public final static native void StringStringPair_first_set(long jarg1, StringStringPair jarg1_, String jarg2);
  public final static native String StringStringPair_first_get(long jarg1, StringStringPair jarg1_);
  public final static native void StringStringPair_second_set(long jarg1, StringStringPair jarg1_, String jarg2);
  public final static native String StringStringPair_second_get(long jarg1, StringStringPair jarg1_);
  public final static native void delete_StringStringPair(long jarg1);

  // IntStringPair (std::pair<int, std::string>, returned by Simulation.start)
  public final static native void delete_IntStringPair(long jarg1);

  // TraCIPosition (held through std::shared_ptr)
  public final static native double TraCIPosition_x_get(long jarg1, TraCIPosition jarg1_);
  public final static native double TraCIPosition_y_get(long jarg1, TraCIPosition jarg1_);
  public final static native void delete_TraCIPosition(long jarg1);

  // Simulation
  public final static native long Simulation_start__SWIG_7(long jarg1, StringVector jarg1_);
  public final static native void Simulation_step__SWIG_0(double jarg1);
  public final static native void Simulation_close__SWIG_1();

  // Vehicle
  public final static native long Vehicle_getIDList();
  public final static native String Vehicle_getTypeID(String jarg1);
  public final static native long Vehicle_getPosition__SWIG_1(String jarg1);

  // Person
  public final static native long Person_getIDList();
  public final static native long Person_getPosition__SWIG_1(String jarg1);

  // Polygon
  public final static native String Polygon_getType(String jarg1);
  public final static native long Polygon_getShape(String jarg1);
  public final static native long Polygon_getColor(String jarg1);
  public final static native boolean Polygon_getFilled(String jarg1);
  public final static native double Polygon_getLineWidth(String jarg1);
  public final static native long Polygon_getIDList();
  public final static native int Polygon_getIDCount();
  public final static native String Polygon_getParameter(String jarg1, String jarg2);
  public final static native long Polygon_getParameterWithKey(String jarg1, String jarg2);
  public final static native void Polygon_setParameter(String jarg1, String jarg2, String jarg3);
  public final static native void Polygon_subscribe__SWIG_0(String jarg1, long jarg2, IntVector jarg2_, double jarg3, double jarg4, long jarg5, TraCIResults jarg5_);
  public final static native void Polygon_subscribe__SWIG_1(String jarg1, long jarg2, IntVector jarg2_, double jarg3, double jarg4);
  public final static native void Polygon_subscribe__SWIG_2(String jarg1, long jarg2, IntVector jarg2_, double jarg3);
  public final static native void Polygon_subscribe__SWIG_3(String jarg1, long jarg2, IntVector jarg2_);
  public final static native void Polygon_subscribe__SWIG_4(String jarg1);
  public final static native void Polygon_unsubscribe(String jarg1);
  public final static native void Polygon_subscribeContext__SWIG_0(String jarg1, int jarg2, double jarg3, long jarg4, IntVector jarg4_, double jarg5, double jarg6, long jarg7, TraCIResults jarg7_);
  public final static native void Polygon_subscribeContext__SWIG_1(String jarg1, int jarg2, double jarg3, long jarg4, IntVector jarg4_, double jarg5, double jarg6);
  public final static native void Polygon_subscribeContext__SWIG_2(String jarg1, int jarg2, double jarg3, long jarg4, IntVector jarg4_, double jarg5);
  public final static native void Polygon_subscribeContext__SWIG_3(String jarg1, int jarg2, double jarg3, long jarg4, IntVector jarg4_);
  public final static native void Polygon_subscribeContext__SWIG_4(String jarg1, int jarg2, double jarg3);
  public final static native void Polygon_unsubscribeContext(String jarg1, int jarg2, double jarg3);
  public final static native long Polygon_getAllSubscriptionResults();
  public final static native long Polygon_getSubscriptionResults(String jarg1);
  public final static native long Polygon_getAllContextSubscriptionResults();
  public final static native long Polygon_getContextSubscriptionResults(String jarg1);
  public final static native void Polygon_subscribeParameterWithKey__SWIG_0(String jarg1, String jarg2, double jarg3, double jarg4);
  public final static native void Polygon_subscribeParameterWithKey__SWIG_1(String jarg1, String jarg2, double jarg3);
  public final static native void Polygon_subscribeParameterWithKey__SWIG_2(String jarg1, String jarg2);
  public final static native int Polygon_DOMAIN_ID_get();
  public final static native void Polygon_setType(String jarg1, String jarg2);
  public final static native void Polygon_setShape(String jarg1, long jarg2, TraCIPositionVector jarg2_);
  public final static native void Polygon_setColor(String jarg1, long jarg2, TraCIColor jarg2_);
  public final static native void Polygon_add__SWIG_0(String jarg1, long jarg2, TraCIPositionVector jarg2_, long jarg3, TraCIColor jarg3_, boolean jarg4, String jarg5, int jarg6, double jarg7);
  public final static native void Polygon_add__SWIG_1(String jarg1, long jarg2, TraCIPositionVector jarg2_, long jarg3, TraCIColor jarg3_, boolean jarg4, String jarg5, int jarg6);
  public final static native void Polygon_add__SWIG_2(String jarg1, long jarg2, TraCIPositionVector jarg2_, long jarg3, TraCIColor jarg3_, boolean jarg4, String jarg5);
  public final static native void Polygon_add__SWIG_3(String jarg1, long jarg2, TraCIPositionVector jarg2_, long jarg3, TraCIColor jarg3_, boolean jarg4);
  public final static native void Polygon_add__SWIG_4(String jarg1, long jarg2, TraCIPositionVector jarg2_, long jarg3, TraCIColor jarg3_);
  public final static native void Polygon_addDynamics__SWIG_0(String jarg1, String jarg2, long jarg3, DoubleVector jarg3_, long jarg4, DoubleVector jarg4_, boolean jarg5, boolean jarg6);
  public final static native void Polygon_addDynamics__SWIG_1(String jarg1, String jarg2, long jarg3, DoubleVector jarg3_, long jarg4, DoubleVector jarg4_, boolean jarg5);
  public final static native void Polygon_addDynamics__SWIG_2(String jarg1, String jarg2, long jarg3, DoubleVector jarg3_, long jarg4, DoubleVector jarg4_);
  public final static native void Polygon_addDynamics__SWIG_3(String jarg1, String jarg2, long jarg3, DoubleVector jarg3_);
  public final static native void Polygon_addDynamics__SWIG_4(String jarg1, String jarg2);
  public final static native void Polygon_addDynamics__SWIG_5(String jarg1);
  public final static native void Polygon_remove__SWIG_0(String jarg1, int jarg2);
  public final static native void Polygon_remove__SWIG_1(String jarg1);
  public final static native void Polygon_setFilled(String jarg1, boolean jarg2);
  public final static native void Polygon_setLineWidth(String jarg1, double jarg2);
  public final static native void delete_Polygon(long jarg1);
}
