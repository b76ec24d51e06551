/*
 * Builds one Quartz job and trigger at construction to replay a simulation for a given host, and
 * registers them with the scheduler when schedule() is called. The job data map passes the store,
 * links manager, host and simulation to UpdateRestrictionsJob under the key constants below. The
 * step index starts at INITIAL_INDEX; the job itself advances it and deletes itself when the steps
 * run out.
 */
package pt.unl.fct.di.novasys.scheduler;

import java.time.Instant;
import java.util.Date;

import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

import pt.unl.fct.di.novasys.links.manager.VehicleLinksManager;
import pt.unl.fct.di.novasys.network.data.Host;
import pt.unl.fct.di.novasys.sumo.simulation.IVehicleSimulation;
import pt.unl.fct.di.novasys.sumo.simulation.SimulationDataStore;

public class UpdateRestrictionsScheduler {

    public static final String JOB_NAME_PREFIX = "update_restrictions_job_";

    /**
     * These keys must match the lookups in UpdateRestrictionsJob; renaming one here breaks the
     * matching read there.
     */
    public static final String SIMULATION_DATA_STORE_KEY = "simulation_data_store";
    public static final String CURRENT_INDEX_KEY = "current_index";
    public static final String VEHICLE_LINKS_MANAGER_KEY = "vehicle_links_manager";
    public static final String HOST_KEY = "host";
    public static final String VEHICLE_SIMULATION_KEY = "vehicle_simulation";


    public static final int INITIAL_INDEX = 0;

    private final Scheduler scheduler;
    private final JobDetail job;
    private final Trigger trigger;

    public UpdateRestrictionsScheduler(Scheduler scheduler, String initialDate, int timeStep, SimulationDataStore simulationDataStore, VehicleLinksManager vehicleLinksManager, Host host, IVehicleSimulation vehicleSimulation) {
        this.scheduler = scheduler;

        // initialDate must be an ISO-8601 instant string that Instant.parse accepts; otherwise a
        // DateTimeParseException escapes the constructor.
        Instant initialInstant = Instant.parse(initialDate);
        Date startDate = Date.from(initialInstant);

        JobDataMap jobDataMap = new JobDataMap();
        jobDataMap.put(SIMULATION_DATA_STORE_KEY, simulationDataStore);
        jobDataMap.put(CURRENT_INDEX_KEY, INITIAL_INDEX);
        jobDataMap.put(VEHICLE_LINKS_MANAGER_KEY, vehicleLinksManager);
        jobDataMap.put(HOST_KEY, host);
        jobDataMap.put(VEHICLE_SIMULATION_KEY, vehicleSimulation);

        // The job is named after host.toString(), so one scheduler holds at most one such job per
        // host; scheduling a second one for the same host fails with a SchedulerException.
        this.job = JobBuilder.newJob(UpdateRestrictionsJob.class)
                .withIdentity(getFullJobName(host.toString()))
                .usingJobData(jobDataMap)
                .build();

        // Fires first at startDate, then every timeStep seconds with no end count; stopping is
        // left to the job.
        this.trigger = TriggerBuilder.newTrigger()
                .startAt(startDate)
                .withSchedule(SimpleScheduleBuilder.simpleSchedule()
                        .withIntervalInSeconds(timeStep)
                        .repeatForever())
                .build();
    }

    /**
     * For example, suffix "h1" gives "update_restrictions_job_h1".
     */
    public static String getFullJobName(String suffix) {
        return JOB_NAME_PREFIX + suffix;
    }

    public void schedule() {
        try {
            this.scheduler.scheduleJob(this.job, this.trigger);
        } catch (SchedulerException e) {
            // Scheduling failures, such as a duplicate job name, surface to the caller as an
            // unchecked RuntimeException.
            throw new RuntimeException(e);
        }
    }

}
