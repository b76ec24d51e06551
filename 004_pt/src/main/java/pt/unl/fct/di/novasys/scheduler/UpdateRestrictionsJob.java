/*
 * A Quartz job that advances a simulation replay by one timestep per firing. Each run reads the
 * shared objects and the current index from the job's data map. On the first step it computes and
 * hands over the predicted route of this host's own vehicle. It then pushes the position of every
 * vehicle mapped to a host at that timestep to the links manager, and stores index+1 back. Runs
 * never overlap and the map persists between them, so each firing sees the index left by the
 * previous one; once the index passes the last timestep, the job deletes itself.
 */
package pt.unl.fct.di.novasys.scheduler;

import java.util.List;
import java.util.Map;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;

import pt.unl.fct.di.novasys.links.manager.VehicleLinksManager;
import pt.unl.fct.di.novasys.network.data.Host;
import pt.unl.fct.di.novasys.sumo.routes.PredictedRouteIterator;
import pt.unl.fct.di.novasys.sumo.routes.RouteInfo;
import pt.unl.fct.di.novasys.sumo.simulation.IVehicleSimulation;
import pt.unl.fct.di.novasys.sumo.simulation.SimulationDataStore;
import pt.unl.fct.di.novasys.sumo.simulation.SimulationEntry;
import pt.unl.fct.di.novasys.utils.VehicleToHostMapperUtils;

/**
 * Persisting the data map keeps the incremented index between firings; without it, every run would
 * start again at the initial index. Disallowing concurrent runs keeps two firings from reading the
 * same index.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class UpdateRestrictionsJob implements Job {

    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        try {
            System.out.println("Executing update restrictions job on thread " + Thread.currentThread().getName() + " at time " + jobExecutionContext.getFireTime() + " with job key " + jobExecutionContext.getJobDetail().getKey());

            JobDataMap jobDataMap = jobExecutionContext.getJobDetail().getJobDataMap();

            SimulationDataStore simulationDataStore = (SimulationDataStore) jobDataMap.get(UpdateRestrictionsScheduler.SIMULATION_DATA_STORE_KEY);
            int currentIndex = jobDataMap.getInt(UpdateRestrictionsScheduler.CURRENT_INDEX_KEY);
            VehicleLinksManager vehicleLinksManager = (VehicleLinksManager) jobDataMap.get(UpdateRestrictionsScheduler.VEHICLE_LINKS_MANAGER_KEY);
            Host host = (Host) jobDataMap.get(UpdateRestrictionsScheduler.HOST_KEY);
            IVehicleSimulation vehicleSimulation = (IVehicleSimulation) jobDataMap.get(UpdateRestrictionsScheduler.VEHICLE_SIMULATION_KEY);

            // For example, with 3 stored timesteps, firings at index 0, 1 and 2 process them, and
            // the fourth firing (index 3) removes the job.
            if (currentIndex >= simulationDataStore.size()) {
                // the job finished execution, and we should stop it
                System.out.println("Simulation finished. Stopping job...");
                stopJob(jobExecutionContext);
                return;
            }

            // The index selects from the sorted timestep list, so steps replay in ascending time
            // order whatever the actual firing time is.
            int currentTime = simulationDataStore.getSortedTimesteps().get(currentIndex);
            List<SimulationEntry> currentSimulationEntries = simulationDataStore.getEntriesAtTime(currentTime).stream().toList();

            Map<String, Host> vehicleToHostMapper = vehicleLinksManager.getVehicleToHostMapper(simulationDataStore);

            if (currentIndex == 0) {
                // first entry of simulation. Compute the predicted route for the current process's vehicle.

                String vehicleId = VehicleToHostMapperUtils.mapHostToVehicle(vehicleToHostMapper, host);

                // The route is computed against the whole data store and delivered once, together
                // with an iterator over it.
                List<RouteInfo> predictedRoute = vehicleSimulation.computeRouteForVehicle(simulationDataStore, vehicleId);

                PredictedRouteIterator predictedRouteIterator = vehicleSimulation.getPredictedRouteIterator(predictedRoute);

                vehicleLinksManager.deliverPredictedRoute(vehicleId, predictedRoute, predictedRouteIterator);
            }

            for (SimulationEntry entry : currentSimulationEntries) {
                String vehicleId = entry.getVehicleId();
                Host vehicleHost = vehicleToHostMapper.get(vehicleId);

                if (vehicleHost != null) { // it was not one of the computer controlled vehicles (NPC)
                    System.out.println("Updating position for host " + vehicleHost + " with vehicle id " + vehicleId + " at time " + currentTime);
                    vehicleLinksManager.updatePosition(vehicleHost, entry.getPosition());
                } else {
                    System.out.println("Vehicle " + vehicleId + " is controlled by the computer (NPC). Ignoring...");
                }
            }

            // This line is reached only when nothing above threw. On failure, the catch below just
            // logs and the index stays unchanged, so the next firing retries the same timestep.
            jobDataMap.put(UpdateRestrictionsScheduler.CURRENT_INDEX_KEY, currentIndex + 1);

            System.out.println("Executed update restrictions job on thread " + Thread.currentThread().getName());

        } catch (Exception e) {
            System.err.println("Error executing job: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * In Quartz, deleting the job also removes its triggers, which ends the repeat-forever
     * schedule; a failure here is only printed.
     */
    private void stopJob(JobExecutionContext jobExecutionContext) {
        try {
            Scheduler scheduler = jobExecutionContext.getScheduler();
            scheduler.deleteJob(jobExecutionContext.getJobDetail().getKey());
        } catch (SchedulerException e) {
            e.printStackTrace();
        }
    }

}
