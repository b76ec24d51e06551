package pt.unl.fct.di.novasys.links.manager.visibility;

import java.util.Map;

import org.hipparchus.geometry.euclidean.threed.Vector3D;
import org.orekit.bodies.GeodeticPoint;
import org.orekit.bodies.OneAxisEllipsoid;
import org.orekit.frames.FramesFactory;
import org.orekit.frames.TopocentricFrame;
import org.orekit.time.AbsoluteDate;
import org.orekit.utils.Constants;
import org.orekit.utils.IERSConventions;

import pt.unl.fct.di.novasys.data.DirectoryDataLoader;
import pt.unl.fct.di.novasys.links.manager.SatelliteLinkInfo;
import pt.unl.fct.di.novasys.network.data.Host;

/**
 * Calculator of visibility between satellites based on simple geometric distance and angle calculations.
 * This calculator only considers latitude, longitude, altitude, maximum communication distance,
 * azimuth, elevation, and beam width to determine if two satellites can communicate.
 */
public class SimpleVisibilityCalculator implements IVisibilityCalculator {

   /**
    * Relative path, so it resolves against the working directory the program is started from.
    */
   private static final String GEOPHYSICAL_DATA_PATH = "./geophysical-data";
   /**
    * Satellite altitudes and maximum distances are in kilometres; Orekit works in metres.
    */
   private static final int KM_TO_METERS = 1000;

   private final OneAxisEllipsoid earth;
   private final Map<Host, SatelliteLinkInfo> satellites;

   public SimpleVisibilityCalculator(Map<Host, SatelliteLinkInfo> satellites) {
      // Data must be loaded before generateEarth builds the ITRF frame.
      DirectoryDataLoader dataLoader = new DirectoryDataLoader(GEOPHYSICAL_DATA_PATH);
      dataLoader.loadData();
      this.earth = generateEarth();
      this.satellites = satellites;
   }

   private OneAxisEllipsoid generateEarth() {
      return new OneAxisEllipsoid(Constants.WGS84_EARTH_EQUATORIAL_RADIUS,
              Constants.WGS84_EARTH_FLATTENING, FramesFactory.getITRF(IERSConventions.IERS_2010, true));
   }

   @Override
   public boolean canCommunicate(Host senderHost, Host receiverHost) {
      SatelliteLinkInfo sender = satellites.get(senderHost);
      SatelliteLinkInfo receiver = satellites.get(receiverHost);

      // Hosts missing from the satellite map are treated as unable to communicate.
      if (sender == null || receiver == null)
         return false;

      // Same satellite can always communicate with itself
      if (sender.equals(receiver))
         return true;

      // Check maximum communication distance between the sender and receiver
      double distance = computeDistance(sender, receiver);
      // Both ends must be within range. For example, at 1200 km with sender limit 1500 and
      // receiver limit 1000, the link is refused.
      if (distance > sender.getMaxCommDistance() || distance > receiver.getMaxCommDistance())
         return false;

      // Check that the receiver is within the sender's antenna beam
      return isWithinAntennaBeam(sender, receiver);
   }

   /**
    * Computes the distance between two satellites based on their latitude, longitude, and altitude.
    *
    * @param s1 The first satellite.
    * @param s2 The second satellite.
    * @return The distance between the two satellites in kilometers.
    */
   private double computeDistance(SatelliteLinkInfo s1, SatelliteLinkInfo s2) {
      // GeodeticPoint takes radians and metres, so degrees and kilometres are converted here.
      GeodeticPoint point1 = new GeodeticPoint(Math.toRadians(s1.getLatitude()), Math.toRadians(s1.getLongitude()),
              s1.getAltitude() * KM_TO_METERS);
      GeodeticPoint point2 = new GeodeticPoint(Math.toRadians(s2.getLatitude()), Math.toRadians(s2.getLongitude()),
              s2.getAltitude() * KM_TO_METERS);
      // Straight-line distance between the two body-frame positions, in metres, not a distance
      // along the surface.
      double distance = earth.transform(point1).distance(earth.transform(point2));
      return distance / KM_TO_METERS;
   }

   /**
    * Checks if the receiver satellite is within the sender satellite antenna beam.
    *
    * @param sender   The sender satellite.
    * @param receiver The receiver satellite.
    * @return True if the receiver is within the sender satellite antenna beam, false otherwise.
    */
   private boolean isWithinAntennaBeam(SatelliteLinkInfo sender, SatelliteLinkInfo receiver) {
      // Both angles are in degrees, matching the sender's stored pointing azimuth and elevation.
      double relativeAzimuth = computeAzimuth(sender, receiver);
      double relativeElevation = computeElevation(sender, receiver);

      // The half beam width applies to each axis separately. For example, with pointing azimuth 90
      // and beam width 30, a receiver at azimuth 100 passes.
      boolean withinAzimuthRange = Math.abs(Math.IEEEremainder(sender.getAzimuth() - relativeAzimuth, 360.0)) <= (sender.getBeamWidth() / 2);
      boolean withinElevationRange = Math.abs(sender.getElevation() - relativeElevation) <= (sender.getBeamWidth() / 2);

      return withinAzimuthRange && withinElevationRange;
   }

   /**
    * Computes the azimuth angle between two satellites.
    *
    * @param sender   The sender satellite.
    * @param receiver The receiver satellite.
    * @return The azimuth angle in degrees.
    */
   private double computeAzimuth(SatelliteLinkInfo sender, SatelliteLinkInfo receiver) {
      GeodeticPoint senderPoint = new GeodeticPoint(Math.toRadians(sender.getLatitude()),
              Math.toRadians(sender.getLongitude()), sender.getAltitude() * KM_TO_METERS);
      GeodeticPoint receiverPoint = new GeodeticPoint(Math.toRadians(receiver.getLatitude()),
              Math.toRadians(receiver.getLongitude()), receiver.getAltitude() * KM_TO_METERS);
      // Frame centred on the sender; the host string only names the frame.
      TopocentricFrame senderFrame = new TopocentricFrame(earth, senderPoint, sender.getHost().toString());
      // Receiver position is expressed in the Earth body frame
      Vector3D receiverPosition = earth.transform(receiverPoint);
      // The receiver position is in the body frame this topocentric frame is fixed to, so the
      // chosen date does not affect the angle.
      return Math.toDegrees(senderFrame.getAzimuth(receiverPosition, earth.getBodyFrame(), AbsoluteDate.JAVA_EPOCH));
   }

   /**
    * Computes the elevation angle between two satellites.
    *
    * @param sender   The sender satellite.
    * @param receiver The receiver satellite.
    * @return The elevation angle in degrees.
    */
   private double computeElevation(SatelliteLinkInfo sender, SatelliteLinkInfo receiver) {
      GeodeticPoint senderPoint = new GeodeticPoint(Math.toRadians(sender.getLatitude()),
              Math.toRadians(sender.getLongitude()), sender.getAltitude() * KM_TO_METERS);
      GeodeticPoint receiverPoint = new GeodeticPoint(Math.toRadians(receiver.getLatitude()),
              Math.toRadians(receiver.getLongitude()), receiver.getAltitude() * KM_TO_METERS);
      TopocentricFrame senderFrame = new TopocentricFrame(earth, senderPoint, sender.getHost().toString());
      // Receiver position is expressed in the Earth body frame
      Vector3D receiverPosition = earth.transform(receiverPoint);
      // Measured from the sender's local horizontal plane. The date does not matter, for the same
      // reason as for azimuth.
      return Math.toDegrees(senderFrame.getElevation(receiverPosition, earth.getBodyFrame(), AbsoluteDate.JAVA_EPOCH));
   }

}
