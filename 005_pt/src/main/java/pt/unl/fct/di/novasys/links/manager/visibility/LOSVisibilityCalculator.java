package pt.unl.fct.di.novasys.links.manager.visibility;

import java.util.Map;

import org.hipparchus.geometry.euclidean.threed.Vector3D;
import org.orekit.bodies.OneAxisEllipsoid;
import org.orekit.frames.FramesFactory;
import org.orekit.orbits.CartesianOrbit;
import org.orekit.propagation.SpacecraftState;
import org.orekit.propagation.events.InterSatDirectViewDetector;
import org.orekit.time.AbsoluteDate;
import org.orekit.time.TimeScalesFactory;
import org.orekit.utils.Constants;
import org.orekit.utils.IERSConventions;
import org.orekit.utils.PVCoordinates;
import org.orekit.utils.PVCoordinatesProvider;

import pt.unl.fct.di.novasys.data.DirectoryDataLoader;
import pt.unl.fct.di.novasys.links.manager.SatelliteLinkInfo;
import pt.unl.fct.di.novasys.network.data.Host;
import pt.unl.fct.di.novasys.utils.CoordinatesUtils;

/**
 * Calculator of visibility between satellites based on Line of Sight (LOS) detection.
 * This calculator can in addition to latitude, longitude, altitude,
 * also consider interventions of the Earth in the line of sight between satellites.
 */
public class LOSVisibilityCalculator implements IVisibilityCalculator {

   /**
    * Relative path, so it resolves against the working directory the program is started from.
    */
   private static final String GEOPHYSICAL_DATA_PATH = "./geophysical-data";
   /**
    * CartesianOrbit needs a velocity to exist, but the line-of-sight check at the reference date
    * reads only positions, so this fixed value never changes the result.
    */
   private static final Vector3D DUMMY_VELOCITY = new Vector3D(0, 7.5, 0);
   /**
    * Satellite altitudes are stored in kilometres; Orekit works in metres.
    */
   private static final int KM_TO_METERS = 1000;

   private final AbsoluteDate referenceDate;
   private final Map<Host, SatelliteLinkInfo> satellites;

   public LOSVisibilityCalculator(Map<Host, SatelliteLinkInfo> satellites) {
      // Data must be loaded before the UTC time scale and Earth frames are requested below.
      DirectoryDataLoader dataLoader = new DirectoryDataLoader(GEOPHYSICAL_DATA_PATH);
      dataLoader.loadData();
      // Both orbits share this fixed epoch, so the detector compares the two positions at the same
      // instant.
      this.referenceDate = new AbsoluteDate(2000, 1, 1, 0, 0, 0.0, TimeScalesFactory.getUTC());
      this.satellites = satellites;
   }

   private OneAxisEllipsoid generateEarth() {
      return new OneAxisEllipsoid(Constants.WGS84_EARTH_EQUATORIAL_RADIUS, Constants.WGS84_EARTH_FLATTENING,
              FramesFactory.getITRF(IERSConventions.IERS_2010, true));
   }

   @Override
   public boolean canCommunicate(Host senderHost, Host receiverHost) {
      SatelliteLinkInfo sender = satellites.get(senderHost);
      SatelliteLinkInfo receiver = satellites.get(receiverHost);

      // Hosts missing from the satellite map are treated as unable to communicate.
      if (sender == null || receiver == null)
         return false;

      // Convert latitude, longitude, and altitude to position coordinates
      PVCoordinates senderPVCoordinates = computePVCoordinates(sender);
      PVCoordinates receiverPVCoordinates = computePVCoordinates(receiver);

      // The detector evaluates a sender state, while the receiver only needs to provide positions.
      SpacecraftState senderState = new SpacecraftState(
              new CartesianOrbit(senderPVCoordinates, FramesFactory.getEME2000(), referenceDate,
                      Constants.WGS84_EARTH_MU));
      PVCoordinatesProvider receiverPVProvider = new CartesianOrbit(receiverPVCoordinates, FramesFactory.getEME2000(),
              referenceDate, Constants.WGS84_EARTH_MU);

      // Detects if the Earth blocks the LOS between the two satellites
      InterSatDirectViewDetector detector = new InterSatDirectViewDetector(generateEarth(), receiverPVProvider);
      // A positive g value means the Earth does not block the line between the satellites; zero or
      // below means it does.
      return detector.g(senderState) > 0.0;
   }

   /**
    * Converts latitude, longitude, and altitude of a satellite to position coordinates (position and velocity).
    * This method is for local computation only, and does not affect the position of the real satellites.
    *
    * @param satellite The satellite to convert.
    * @return The position coordinates of the satellite.
    */
   private PVCoordinates computePVCoordinates(SatelliteLinkInfo satellite) {
      Vector3D satellitePos = CoordinatesUtils.geographicToCartesian(satellite.getLatitude(),
              satellite.getLongitude(), satellite.getAltitude() * KM_TO_METERS);
      return new PVCoordinates(satellitePos, DUMMY_VELOCITY);
   }

}
