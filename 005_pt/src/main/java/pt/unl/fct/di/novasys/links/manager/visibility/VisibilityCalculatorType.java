/*
 * Maps configuration names to visibility calculator kinds and builds the matching calculator for a
 * satellite map. LOOKUP is filled from values() when the class loads, keyed by each kind's
 * lowercase id.
 */
package pt.unl.fct.di.novasys.links.manager.visibility;

import java.util.HashMap;
import java.util.Map;

import pt.unl.fct.di.novasys.links.manager.SatelliteLinkInfo;
import pt.unl.fct.di.novasys.network.data.Host;

public enum VisibilityCalculatorType {

   SIMPLE("simple"),       // Simple geometric distance and angle checks
   LOS("los");             // Line of Sight (LOS) detection

   private static final Map<String, VisibilityCalculatorType> LOOKUP;

   static {
      LOOKUP = new HashMap<>();
      for (VisibilityCalculatorType visCalc : VisibilityCalculatorType.values()) {
         LOOKUP.put(visCalc.id, visCalc);
      }
   }

   private final String id;

   VisibilityCalculatorType(String id) {
      this.id = id;
   }

   /**
    * The input is lowercased first, so "LOS" gives LOS, and an unknown name returns null.
    */
   public static VisibilityCalculatorType fromString(String identifier) {
      return LOOKUP.get(identifier.toLowerCase());
   }

   /**
    * Each call constructs a new calculator, which loads the geophysical data again.
    */
   public IVisibilityCalculator getCalculator(Map<Host, SatelliteLinkInfo> satellites) {
      return switch (this) {
         case SIMPLE -> new SimpleVisibilityCalculator(satellites);
         case LOS -> new LOSVisibilityCalculator(satellites);
      };
   }

}
