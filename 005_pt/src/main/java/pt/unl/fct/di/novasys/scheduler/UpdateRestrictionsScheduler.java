package pt.unl.fct.di.novasys.scheduler;

import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.hipparchus.geometry.euclidean.threed.Vector3D;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

import pt.unl.fct.di.novasys.links.manager.SatelliteLinksManager;
import pt.unl.fct.di.novasys.network.data.Host;

/**
 * Scheduler responsible for scheduling the {@link UpdateRestrictionsJob}.
 * This class creates a Quartz job that periodically updates the restrictions for a satellite.
 *
 * <p>The job is scheduled to run at a fixed time interval and updates the satellite's position
 * based on orbital data and the satellite links manager.</p>
 */
public class UpdateRestrictionsScheduler {

    /**
     * The job name is this prefix plus host.toString(). A second scheduler for the same host gets
     * the same job key, and Quartz refuses to schedule a duplicate.
     */
    public static final String JOB_NAME_PREFIX = "update_restrictions_job_";
    /**
     * UpdateRestrictionsJob reads these keys back. Both sides must use the same constants.
     */
    public static final String ORBIT_DATA_KEY = "orbit_data";
    public static final String CURRENT_INDEX_KEY = "current_index";
    public static final String SATELLITE_LINKS_MANAGER_KEY = "satellite_links_manager";
    public static final String HOST_KEY = "host";
    public static final String ORBIT_PROPERTIES_KEY = "orbit_properties";
    /**
     * The first run uses the first orbit point.
     */
    private static final int INITIAL_INDEX = 0;

    private final Scheduler scheduler;
    private final JobDetail job;
    private final Trigger trigger;

    /**
     * Constructs a new {@code UpdateRestrictionsScheduler} to schedule the {@link UpdateRestrictionsJob}.
     *
     * @param scheduler A reference to the Quartz scheduler used to schedule jobs.
     * @param initialDate The initial date when the job should start.
     * @param timeStep The time interval between each job execution (in seconds).
     * @param orbitData A list of orbital data points that the job will use to update the satellite's position.
     * @param satelliteLinksManager The satellite links manager that will be updated with the satellite's new position.
     * @param host The host representing the satellite.
     * @param orbitProperties The properties used for orbital calculations and updates.
     */
    public UpdateRestrictionsScheduler(Scheduler scheduler, String initialDate, int timeStep, List<Vector3D> orbitData,
                                       SatelliteLinksManager satelliteLinksManager, Host host, Properties orbitProperties) {
        this.scheduler = scheduler;
        // initialDate must be an ISO-8601 instant with a zone designator such as a trailing "Z".
        // Any other form throws DateTimeParseException.
        Instant initialInstant = Instant.parse(initialDate);
        Date startDate = Date.from(initialInstant);

        JobDataMap jobDataMap = new JobDataMap();
        jobDataMap.put(ORBIT_DATA_KEY, orbitData);
        jobDataMap.put(CURRENT_INDEX_KEY, INITIAL_INDEX);
        jobDataMap.put(SATELLITE_LINKS_MANAGER_KEY, satelliteLinksManager);
        jobDataMap.put(HOST_KEY, host);
        jobDataMap.put(ORBIT_PROPERTIES_KEY, orbitProperties);

        this.job = JobBuilder.newJob(UpdateRestrictionsJob.class)
                .withIdentity(getFullJobName(host.toString()))
                .usingJobData(jobDataMap)
                .build();

        // Each run advances one orbit point, so the list is walked at one point every timeStep
        // seconds. timeStep must be positive, because Quartz rejects a zero interval on a
        // repeating trigger. No trigger identity is given, so Quartz generates one.
        this.trigger = TriggerBuilder.newTrigger()
                .startAt(startDate)
                .withSchedule(
                        SimpleScheduleBuilder.simpleSchedule()
                                .withIntervalInSeconds(timeStep)
                                .repeatForever()
                )
                .build();
    }

    /**
     * Returns the full job name by appending the host name to a predefined job name prefix.
     *
     * @param hostName The name of the host.
     * @return The full job name.
     */
    public static String getFullJobName(String hostName) {
        return JOB_NAME_PREFIX + hostName;
    }

    /**
     * Schedules the {@link UpdateRestrictionsJob} on the Quartz scheduler.
     * This method will trigger the job according to the configured start date and interval.
     */
    public void schedule() {
        try {
            scheduler.scheduleJob(job, trigger);
        } catch (SchedulerException e) {
            // Scheduling errors, including a duplicate job key, become unchecked exceptions.
            throw new RuntimeException(e);
        }
    }
}
