/*
 * Assigns hosts to vehicle ids taken from a SimulationDataStore, and later finds the vehicle for a
 * given host. mapHostsToVehicles pairs the i-th distinct vehicle id, sorted as strings, with the
 * i-th host in hash-code order. mapHostToVehicle reverses that map with a linear search over its
 * entries.
 */
package pt.unl.fct.di.novasys.utils;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.unl.fct.di.novasys.network.data.Host;
import pt.unl.fct.di.novasys.sumo.simulation.SimulationDataStore;
import pt.unl.fct.di.novasys.sumo.simulation.SimulationEntry;

public final class VehicleToHostMapperUtils {

    private VehicleToHostMapperUtils() {

    }

    /**
     * Throws NoSuchElementException when no entry maps to the host; if several vehicles map to it,
     * the first one met in the map's iteration is returned.
     */
    public static String mapHostToVehicle(Map<String, Host> vehicleToHostMapper, Host host) {
        return vehicleToHostMapper.entrySet().stream()
                .filter(entry -> entry.getValue().equals(host))
                .map(Map.Entry::getKey)
                .findFirst()
                .orElseThrow();
    }

    public static Map<String, Host> mapHostsToVehicles(List<Host> hosts, SimulationDataStore simulationDataStore) {
        var vehicleIds = getVehicleIds(simulationDataStore);

        // Extra vehicles stay unmapped; e.g. 3 hosts and 5 distinct ids use only the first three
        // ids in string order.
        if (hosts.size() > vehicleIds.size()) {
            throw new IllegalArgumentException("Not enough vehicles for all hosts");
        }

        var sortedHosts = sortHosts(hosts);

        Map<String, Host> result = new HashMap<>();
        for (int i = 0; i < sortedHosts.size(); i++) {
            result.put(vehicleIds.get(i), sortedHosts.get(i));
        }

        return result;
    }

    /**
     * distinct collapses ids repeated across entries, and string sorting puts v10 before v2.
     */
    private static List<String> getVehicleIds(SimulationDataStore simulationDataStore) {
        return simulationDataStore.getEntries().stream()
                .map(SimulationEntry::getVehicleId)
                .distinct()
                .sorted()
                .toList();
    }

    /**
     * Orders hosts by hashCode and breaks ties with toString.
     */
    private static List<Host> sortHosts(List<Host> hosts) {
        return hosts.stream()
                .sorted(Comparator.comparingInt(Host::hashCode).thenComparing(Host::toString))
                .toList();
    }
}
