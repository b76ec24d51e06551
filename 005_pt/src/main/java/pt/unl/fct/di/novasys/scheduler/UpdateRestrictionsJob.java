package pt.unl.fct.di.novasys.scheduler;

import java.util.List;
import java.util.Properties;

import org.hipparchus.geometry.euclidean.threed.Vector3D;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;

import pt.unl.fct.di.novasys.links.manager.SatelliteLinksManager;
import pt.unl.fct.di.novasys.network.data.Host;
import pt.unl.fct.di.novasys.orbit_propagation.RungeKuttaOrbitPropagation;
import pt.unl.fct.di.novasys.utils.PropertiesLoader;

/**
 * A Quartz scheduled job that updates the restrictions for a satellite in a satellite link manager.
 * The job updates the position of the satellite based on orbit data, repropagating the orbit if necessary.
 *
 * <p>The job:
 * <ul>
 *     <li>Retrieves the orbit data, current index, satellite links manager, host, and orbit properties from the {@link JobDataMap}.</li>
 *     <li>If the current index reaches the size of the orbit data, it repropagates the orbit and resets the index to 0.</li>
 *     <li>Updates the satellite's position in the links manager based on the current orbit data.</li>
 *     <li>Increments the index for the next execution.</li>
 * </ul>
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class UpdateRestrictionsJob implements Job {

    /**
     * Executes the job that updates the restrictions for the satellite.
     *
     * <p>Steps:
     * <ul>
     *     <li>Retrieves orbit data, current index, satellite links manager, host, and orbit properties from the {@link JobDataMap}.</li>
     *     <li>If the current index reaches the size of the orbit data, it repropagates the orbit using the last known orbit data
     *         and resets the index.</li>
     *     <li>Updates the satellite's position in the satellite links manager based on the current orbit data.</li>
     *     <li>Increments the current index and writes the updated index back to the job data.</li>
     * </ul>
     *
     * @param jobExecutionContext The context of the job execution.
     * @throws JobExecutionException If an error occurs during the execution of the job.
     */
    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        // Because of @PersistJobDataAfterExecution, the puts into this map are kept for the next
        // run. Because of @DisallowConcurrentExecution, runs never overlap, so reading, advancing
        // and writing back the index cannot interleave.
        JobDataMap jobDataMap = jobExecutionContext.getJobDetail().getJobDataMap();
        // This is an unchecked cast. The list is the one stored by UpdateRestrictionsScheduler, or
        // a list stored by an earlier repropagation.
        List<Vector3D> orbitData = (List<Vector3D>) jobDataMap.get(UpdateRestrictionsScheduler.ORBIT_DATA_KEY);
        int currentIndex = jobDataMap.getInt(UpdateRestrictionsScheduler.CURRENT_INDEX_KEY);
        SatelliteLinksManager satelliteLinksManager =
                (SatelliteLinksManager) jobDataMap.get(UpdateRestrictionsScheduler.SATELLITE_LINKS_MANAGER_KEY);
        Host host = (Host) jobDataMap.get(UpdateRestrictionsScheduler.HOST_KEY);
        Properties orbitProperties = (Properties) jobDataMap.get(UpdateRestrictionsScheduler.ORBIT_PROPERTIES_KEY);


        // Every point has been used, so a new orbit is propagated from the last one. The list must
        // not be empty: an empty list makes this branch call get(-1), which throws.
        if (currentIndex >= orbitData.size()) {
            Vector3D lastOrbitData = orbitData.get(orbitData.size() - 1);
            orbitData = repropagateOrbit(orbitProperties, lastOrbitData);
            currentIndex = 0;
            // The new list is saved so later runs keep using it. The reset index is written back
            // further down.
            jobDataMap.put(UpdateRestrictionsScheduler.ORBIT_DATA_KEY, orbitData);
        }

        // The repropagated list must also hold at least one point, or get(0) throws.
        Vector3D currentOrbitData = orbitData.get(currentIndex);
        satelliteLinksManager.updatePosition(host, currentOrbitData);
        // This stores the index of the next point. With 100 points, runs use indexes 0 to 99, and
        // the 101st run sees 100 and repropagates.
        jobDataMap.put(UpdateRestrictionsScheduler.CURRENT_INDEX_KEY, currentIndex + 1);
        System.out.println("Executed update restrictions job on thread " + Thread.currentThread().getName());
    }

    private void stopJob(JobExecutionContext jobExecutionContext) {
        try {
            Scheduler scheduler = jobExecutionContext.getScheduler();
            scheduler.deleteJob(jobExecutionContext.getJobDetail().getKey());
        } catch (SchedulerException e) {
            e.printStackTrace();
        }
    }

    /**
     * overwritePosition changes the given Properties in place. The orbit properties held in the
     * job data therefore keep this last position, and later repropagations start from the updated
     * values.
     */
    private List<Vector3D> repropagateOrbit(Properties orbitProperties, Vector3D lastOrbitData) {
        Properties props = PropertiesLoader
                .overwritePosition(orbitProperties, lastOrbitData.getX(), lastOrbitData.getY(), lastOrbitData.getZ());
        RungeKuttaOrbitPropagation rungeKuttaOrbitPropagation =
                new RungeKuttaOrbitPropagation(props);
        return rungeKuttaOrbitPropagation.propagateOrbit();
    }
}
