/*
 * Command-line launcher for EnckeOrbitPropagation that reads properties from the file given as the
 * first argument, constructs the propagator and calls propagateOrbitToFile once.
 */
package pt.unl.fct.di.novasys.main;

import pt.unl.fct.di.novasys.orbit_propagation.EnckeOrbitPropagation;
import pt.unl.fct.di.novasys.utils.ArgsChecker;
import pt.unl.fct.di.novasys.utils.PropertiesLoader;

public class EnckeOrbitPropagationMain {

   public static void main(String[] args) {
      if (!ArgsChecker.check(args, 1)) {
         System.err.println("Usage: java " + EnckeOrbitPropagationMain.class.getSimpleName() + " <path-to-config-file>");
         // Without this exit, args[0] below would be read regardless of the check.
         System.exit(1);
      }

      EnckeOrbitPropagation propagator = new EnckeOrbitPropagation(PropertiesLoader.load(args[0]));
      propagator.propagateOrbitToFile();
   }
}
