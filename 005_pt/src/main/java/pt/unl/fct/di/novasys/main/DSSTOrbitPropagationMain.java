/*
 * Starts a DSSTOrbitPropagation from the configuration file path passed as the first argument and
 * calls propagateOrbitToFile on it.
 */
package pt.unl.fct.di.novasys.main;

import pt.unl.fct.di.novasys.orbit_propagation.DSSTOrbitPropagation;
import pt.unl.fct.di.novasys.utils.ArgsChecker;
import pt.unl.fct.di.novasys.utils.PropertiesLoader;

public class DSSTOrbitPropagationMain {

	public static void main(String[] args) {
		if (!ArgsChecker.check(args, 1)) {
			System.err.println("Usage: java " + DSSTOrbitPropagationMain.class.getSimpleName() + " <path-to-config-file>");
			// Stops before args[0] is accessed when the check rejects the arguments.
			System.exit(1);
		}

		DSSTOrbitPropagation propagator = new DSSTOrbitPropagation(PropertiesLoader.load(args[0]));
		propagator.propagateOrbitToFile();
	}
}
