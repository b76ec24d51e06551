// Stand-in for PeerNet's peernet.core.CommonState, not served anywhere: the simulation's shared
// random source (seeded by the engine) and its clock.
package peernet.core;

import java.util.Random;

public class CommonState {

	public static Random r = new Random();

	static long time;

	public static long getTime() {
		return time;
	}
}
