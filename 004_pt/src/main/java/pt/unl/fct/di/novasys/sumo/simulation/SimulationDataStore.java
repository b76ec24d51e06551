package pt.unl.fct.di.novasys.sumo.simulation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kotlin.Triple;

/**
 * Stores and manages simulation data.
 * The data is stored as a nested Map with the timestep as the key and a Map of vehicle IDs to SimulationEntry as the value.
 * This allows for efficient storage and retrieval of simulation data at different timesteps for different vehicles.
 */
public class SimulationDataStore {

    private final Map<Integer, Map<String, SimulationEntry>> data;

    public SimulationDataStore() {
        data = new HashMap<>();
    }

    /**
     * Keeps at most one entry per (time, vehicleId). Adding a second entry with the same pair
     * replaces the first.
     */
    public void addEntry(final SimulationEntry entry) {
        data
                .computeIfAbsent(entry.getTime(), t -> new HashMap<>())
                .put(entry.getVehicleId(), entry);
    }

    public void addAll(final Collection<SimulationEntry> entries) {
        for (SimulationEntry entry : entries) {
            addEntry(entry);
        }
    }

    /**
     * When the timestep exists, this returns a live view of its inner map. An unknown time gives
     * an empty collection instead of null.
     */
    public Collection<SimulationEntry> getEntriesAtTime(final int time) {
        return data.getOrDefault(time, Collections.emptyMap()).values();
    }

    /**
     * Copies all entries into a new list. The order follows HashMap iteration, not time.
     */
    public Collection<SimulationEntry> getEntries() {
        final List<SimulationEntry> allEntries = new ArrayList<>();
        for (final Map<String, SimulationEntry> entries : data.values()) {
            allEntries.addAll(entries.values());
        }
        return allEntries;
    }

    public Optional<SimulationEntry> getEntry(final int time, final String vehicleId) {
        final Map<String, SimulationEntry> vehiclesAtTime = data.get(time);
        if (vehiclesAtTime == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(vehiclesAtTime.get(vehicleId));
    }

    public Set<Integer> getTimesteps() {
        // This is the backing map's live key set, so removing a timestep from it also drops that
        // timestep's entries.
        return data.keySet();
    }

    public List<Integer> getSortedTimesteps() {
        final List<Integer> sorted = new ArrayList<>(data.keySet());
        Collections.sort(sorted);
        return sorted;
    }

    /**
     * Sorted by time only. Within one timestep, vehicles keep HashMap iteration order, because
     * List.sort is stable.
     */
    public List<Triple<Integer, String, SimulationEntry>> getFlattenedEntries() {
        final List<Triple<Integer, String, SimulationEntry>> allEntries = new ArrayList<>();

        // Iterate through each timestep
        for (final Map.Entry<Integer, Map<String, SimulationEntry>> timestepEntry : data.entrySet()) {
            final Integer time = timestepEntry.getKey();
            final Map<String, SimulationEntry> vehicles = timestepEntry.getValue();

            // Iterate through each vehicle entry at the current timestep
            for (final Map.Entry<String, SimulationEntry> vehicleEntry : vehicles.entrySet()) {
                final String vehicleId = vehicleEntry.getKey();
                final SimulationEntry vehicleSimulationEntry = vehicleEntry.getValue();

                // Add a new Triple with the timestep, vehicle ID, and data entry to the list
                allEntries.add(new Triple<>(time, vehicleId, vehicleSimulationEntry));
            }
        }

        allEntries.sort(Comparator.comparingInt(Triple::getFirst));

        return allEntries;
    }

    public void clear() {
        data.clear();
    }

    public int size() {
        // Counts distinct timesteps, not entries; toString reports the entry total separately.
        return data.size();
    }

    @Override
    public String toString() {
        return "SimulationDataStore{" +
                "timesteps=" + data.keySet().size() +
                ", totalEntries=" + data.values().stream().mapToInt(Map::size).sum() +
                '}';
    }

}
