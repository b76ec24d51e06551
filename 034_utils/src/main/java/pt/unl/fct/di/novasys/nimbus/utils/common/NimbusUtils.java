/*
 * Static helpers for Nimbus identifiers, collection configuration, operation encoding and location
 * checks; no mutable state is shared between calls. Object IDs are "#"-joined strings of key
 * space, collection, CRDT flavor, data type and pure ID. Nested keys are "/"-joined paths.
 * Creation configs are read from Properties, with defaults for absent entries. serializeOperation
 * writes a CommonOperation to a ByteBuf in a layout that deserializeOperation must read back field
 * for field in the same order.
 */
package pt.unl.fct.di.novasys.nimbus.utils.common;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.netty.buffer.ByteBuf;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTTypeKeyPair;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTsTypes;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTsTypes.FLAVOR;
import pt.unl.fct.di.novasys.babel.crdts.utils.DataTypes;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.Serializable;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.SerializableType;
import pt.unl.fct.di.novasys.babel.protocols.membership.Peer;
import pt.unl.fct.di.novasys.babel.protocols.storage.datatypes.ReplicatedStructuresOperations;
import pt.unl.fct.di.novasys.babel.protocols.storage.datatypes.ReplicatedStructuresOperations.ReplicatedDataTypes;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.ReplicatedCreateStructOperation;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.ReplicatedDelStructOperation;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.ReplicatedOperation;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.common.CommonOperation;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationType;
import pt.unl.fct.di.novasys.babel.protocols.storage.utils.Utils;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusAccessPolicies;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusMetadataMergePolicies;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusMetadataTags;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusReplicationAccessPolicies;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusReplicationDeletePolicies;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusReplicationReadPolicies;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusReplicationUpWritePolicies;
import pt.unl.fct.di.novasys.nimbus.utils.structures.datatypes.Coordinates;
import pt.unl.fct.di.novasys.nimbus.utils.structures.reconfiguration.NimbusCollectionCreationConfig;
import pt.unl.fct.di.novasys.nimbus.utils.structures.reconfiguration.NimbusKeySpaceCreationConfig;

public class NimbusUtils {
  private static final Logger logger = LogManager.getLogger(NimbusUtils.class);
  /**
   * Mean Earth radius in meters; isWithinRadiusApprox multiplies angular distance by it.
   */
  private static final double EARTH_RADIUS = 6371000; // meters

  /**
   * The pattern finds any character that is not a letter, digit or space, and CASE_INSENSITIVE
   * lets uppercase letters pass too: "My Space1" is valid, "a-b" is not. An empty string contains
   * no such character, so it passes.
   */
  public static boolean isValidKeySpaceAndCollectionID(String id) {
    Pattern p = Pattern.compile("[^a-z0-9 ]", Pattern.CASE_INSENSITIVE);
    return !p.matcher(id).find();
  }

  /**
   * Rejects null, blank and any ID holding '#' or '|'; '#' is the separator generateNimbusID
   * places between ID parts.
   */
  public static boolean isValidObjectID(String id) {
    if (id == null || id.isBlank()) return false;
    return !id.contains("#") && !id.contains("|");
  }

  /**
   * A key is composite when it holds a '/', as keys built by composeKey or composeEmbeddedKey with
   * at least one ancestor do.
   */
  public static boolean isCompositeID(CRDTTypeKeyPair objectID) {
    return objectID.getKey().contains("/");
  }

  /**
   * Always uses FLAVOR.DELTA; the result has the form
   * keySpace#collectionID#flavor#dataType#pureID, where flavor and type come from their toString.
   */
  public static String generateNimbusID(
      String keySpace,
      String collectionID,
      ReplicatedDataTypes dataType,
      String pureID) {
    return keySpace
        + "#"
        + collectionID
        + "#"
        + generateCRDTID(FLAVOR.DELTA, dataType, pureID);
  }

  /**
   * Same layout as the DELTA overload, but the caller picks the flavor.
   */
  public static String generateNimbusID(
      String keySpace,
      String collectionID,
      FLAVOR flavor,
      ReplicatedDataTypes dataType,
      String pureID) {
    return keySpace
        + "#"
        + collectionID
        + "#"
        + generateCRDTID(flavor, dataType, pureID);
  }

  /**
   * Builds the ID from separate parts rather than parsing a string; flavor comes from the CRDT
   * type, and extractReplicatedType reduces that type to its replicated category.
   */
  public static NimbusID extractNimbusID(
      String keySpaceID, String collectionID, String pureID, CRDTsTypes crdtType) {
    return new NimbusID(
        keySpaceID, collectionID, crdtType.getFlavor(), extractReplicatedType(crdtType), pureID);
  }

  /**
   * Ancestors are written outermost first, each followed by '/', then the key: ("k", "a", "b")
   * gives "a/b/k"; with no ancestors the key alone is returned.
   */
  public static String composeEmbeddedKey(String key, String... ancestors) {
    StringBuilder appender = new StringBuilder();
    for (String ancestor : ancestors) {
      appender.append(ancestor + "/");
    }
    appender.append(key);

    return appender.toString();
  }

  /**
   * The parent key is everything before the last '/': "a/b/k" gives "a/b". The parent is always
   * typed DOORMAP, whatever the child's type.
   */
  public static CRDTTypeKeyPair extractAncestorID(CRDTTypeKeyPair childID) {
    int lastCharacterPos = childID.getKey().lastIndexOf("/");

    if (lastCharacterPos == -1) {
      // A key with no '/' has no parent, so the same instance is returned.
      return childID; // returns the original value
    }
    return new CRDTTypeKeyPair(childID.getKey().substring(0, lastCharacterPos), CRDTsTypes.DOORMAP);
  }

  /**
   * Appends the child key under the ancestor key and keeps the child's type: "a" and "k" give
   * "a/k".
   */
  public static CRDTTypeKeyPair composeKey(CRDTTypeKeyPair ancestorID, CRDTTypeKeyPair childID) {
    String ancestorKey = ancestorID.getKey();
    return new CRDTTypeKeyPair(ancestorKey + "/" + childID.getKey(), childID.getType());
  }

  /**
   * Keeps only the last path segment and the original type: "a/b/k" gives "k".
   */
  public static CRDTTypeKeyPair decomposeKey(CRDTTypeKeyPair objectID) {
    String[] tokens = objectID.getKey().split("/");
    String key = tokens[tokens.length - 1];
    return new CRDTTypeKeyPair(key, objectID.getType());
  }

  public static String byteArrayToString(byte[] array) {
    return new String(array, StandardCharsets.UTF_8);
  }

  /**
   * Masking with 0xff turns the signed byte into 0..255, and single digits are zero-padded, so
   * each byte yields two lowercase hex characters: -1 gives "ff", 10 gives "0a".
   */
  public static String bytesToHex(byte[] hash) {
    StringBuilder hexString = new StringBuilder(2 * hash.length);
    for (int i = 0; i < hash.length; i++) {
      String hex = Integer.toHexString(0xff & hash[i]);
      if (hex.length() == 1) {
        hexString.append('0');
      }
      hexString.append(hex);
    }
    return hexString.toString();
  }

  /**
   * Arrays.equals compares element by element; two nulls count as equal.
   */
  public static boolean compareByteArrays(byte[] array1, byte[] array2) {
    return Arrays.equals(array1, array2);
  }

  /**
   * Maps each replicated category to one concrete delta CRDT type. LIST, and any constant not
   * listed here, yields null.
   */
  public static CRDTTypeKeyPair generateCRDTTypeKeyPair(
      String key, ReplicatedDataTypes dataType) {
    switch (dataType) {
      case COUNTER -> {
        return new CRDTTypeKeyPair(key, CRDTsTypes.DCCOUNTER);
      }
      case FLAG -> {
        return new CRDTTypeKeyPair(key, CRDTsTypes.DEWFLAG);
      }
      case MAP -> {
        return new CRDTTypeKeyPair(key, CRDTsTypes.DOORMAP);
      }
      case REGISTER -> {
        return new CRDTTypeKeyPair(key, CRDTsTypes.DMVREGISTER);
      }
      case SET -> {
        return new CRDTTypeKeyPair(key, CRDTsTypes.DAWORSET);
      }
    }
    return null;
  }

  public static byte[] encodeUTF8(String str) {
    byte[] stringBytes = str.getBytes(StandardCharsets.UTF_8);
    return stringBytes;
  }

  /**
   * num is uniform in [0, size); the loop counts it down and picks the element at that iteration
   * position. With size 3 and num 1, the first element leaves num at 0 and the second drives it to
   * -1, so the second is taken. Returning right after remove means the iteration never continues
   * past the change. The AssertionError cannot be reached, because num is always below size.
   */
  public static <T> T randomAndRemove(Collection<T> coll) {
    if (coll.isEmpty()) return null;

    int num = (int) (Math.random() * coll.size());
    for (T t : coll) if (--num < 0) {
      coll.remove(t);
      return t;
    }
    throw new AssertionError();
  }

  /**
   * Works on a copy, so the caller's collection is unchanged. ArrayList.remove drops only the
   * first element equal to value, so when duplicates exist a later copy can still be picked; that
   * case returns null rather than the value.
   */
  public static <T> T randomExcept(Collection<T> coll, T value) {
    ArrayList<T> validTargets = new ArrayList<>(coll);
    validTargets.remove(value);

    if (validTargets.isEmpty()) return null;

    int num = (int) (Math.random() * validTargets.size());
    for (T t : validTargets) if (--num < 0) {
      if (t.equals(value)) {
        return null;
      } else {
        return t;
      }
    }
    throw new AssertionError();
  }

  /**
   * Same position-countdown pick as randomAndRemove, without removing anything.
   */
  public static <T> T random(Collection<T> coll) {
    if (coll.isEmpty()) return null;

    int num = (int) (Math.random() * coll.size());
    for (T t : coll) if (--num < 0) {
      return t;
    }
    throw new AssertionError();
  }

  /**
   * Properties.get is used rather than getProperty because entries hold objects such as a Peer and
   * enum constants; an entry of another type fails its cast with ClassCastException. Without a
   * "creator" entry, the local replica becomes creator. Absent policies fall back to LWW merge,
   * AUTHORIZED replication, ALL access, REMOTE_READ, REMOTE_WRITE and LOCAL_DELETE.
   */
  public static NimbusCollectionCreationConfig extractCollectionConfig(
      ReplicaID myself, Properties props) {
    Peer peer = (Peer) props.get("creator");
    ReplicaID creator = (peer != null) ? new ReplicaID(peer) : myself;
    NimbusMetadataMergePolicies mergePolicy =
        (NimbusMetadataMergePolicies)
            props.getOrDefault("mergePolicy", NimbusMetadataMergePolicies.LWW);
    NimbusReplicationAccessPolicies replicationPolicy =
        (NimbusReplicationAccessPolicies)
            props.getOrDefault("replicationPolicy", NimbusReplicationAccessPolicies.AUTHORIZED);
    NimbusAccessPolicies accessPolicy =
        (NimbusAccessPolicies) props.getOrDefault("accessPolicy", NimbusAccessPolicies.ALL);
    NimbusReplicationReadPolicies readPolicy =
        (NimbusReplicationReadPolicies)
            props.getOrDefault("readPolicy", NimbusReplicationReadPolicies.REMOTE_READ);
    NimbusReplicationUpWritePolicies upwritePolicy =
        (NimbusReplicationUpWritePolicies)
            props.getOrDefault("upwritePolicy", NimbusReplicationUpWritePolicies.REMOTE_WRITE);
    NimbusReplicationDeletePolicies deletePolicy =
        (NimbusReplicationDeletePolicies)
            props.getOrDefault("deletePolicy", NimbusReplicationDeletePolicies.LOCAL_DELETE);
    // Only the recognised tag entries present in props end up in this map.
    Map<NimbusMetadataTags, String> tags = extractTags(props);
    return new NimbusCollectionCreationConfig(
        creator,
        mergePolicy,
        accessPolicy,
        replicationPolicy,
        readPolicy,
        upwritePolicy,
        deletePolicy,
        tags);
  }

  /**
   * Key spaces carry only creator, access and replication policy, with the same fallbacks as
   * collections.
   */
  public static NimbusKeySpaceCreationConfig extractKeySpaceConfig(
      ReplicaID myself, Properties props) {
    Peer peer = (Peer) props.get("creator");
    ReplicaID creator = (peer != null) ? new ReplicaID(peer) : myself;
    NimbusReplicationAccessPolicies replicationPolicy =
        (NimbusReplicationAccessPolicies)
            props.getOrDefault("replicationPolicy", NimbusReplicationAccessPolicies.AUTHORIZED);
    NimbusAccessPolicies accessPolicy =
        (NimbusAccessPolicies) props.getOrDefault("accessPolicy", NimbusAccessPolicies.ALL);
    return new NimbusKeySpaceCreationConfig(creator, accessPolicy, replicationPolicy);
  }

  /**
   * Groups concrete CRDT types into replicated categories. Any type not listed falls through to
   * MAP, including DOORMAP, which generateCRDTTypeKeyPair and extractAncestorID produce.
   */
  public static ReplicatedDataTypes extractReplicatedType(CRDTsTypes crdtType) {
    switch (crdtType) {
      case DMVREGISTER, DLWWREGISTER -> {
        return ReplicatedDataTypes.REGISTER;
      }
      case DAWORSET, DLWWSET -> {
        return ReplicatedDataTypes.SET;
      }
      case DCCOUNTER, OCOUNTER, SPNCOUNTER, DPNCOUNTER -> {
        return ReplicatedDataTypes.COUNTER;
      }
      case DEWFLAG -> {
        return ReplicatedDataTypes.FLAG;
      }
      case DLWWMAP, DLWWMAPCRDT, DORMAP, DMVMAP -> {
        return ReplicatedDataTypes.MAP;
      }
      case DRGA -> {
        return ReplicatedDataTypes.LIST;
      }
    }
    return ReplicatedDataTypes.MAP;
  }

  /**
   * Each element is cast without a check, so an element of the wrong type only fails where the set
   * is later used. HashSet collapses elements that are equal.
   */
  public static <T extends SerializableType>
      Set<T> serializableCollectionToSet(
          Collection<SerializableType> collection, DataTypes dataType) {
    Set<T> set = new HashSet<>();
    collection.forEach(c -> set.add((T) c));
    return set;
  }

  /**
   * Standard Java serialization. The flush happens before toByteArray so that data buffered inside
   * ObjectOutputStream is included. Any failure, such as a non-serializable field, is rethrown
   * wrapped in a RuntimeException.
   */
  public static byte[] serializeToByteArray(Object obj) {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bos)) {
      out.writeObject(obj);
      out.flush();
      return bos.toByteArray();
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Accepts null, primitive wrappers and String, or instances of the imported babel Serializable
   * interface (not java.io.Serializable).
   */
  public static boolean isValueSerializable(Object value) {
    return value == null
        || isPrimitiveOrPrimitiveWrapperOrString(value.getClass())
        || value instanceof Serializable
        || Serializable.class.isInstance(value);
  }

  /**
   * The operation type is always written first. After it, the fields written depend on which
   * operation class op belongs to.
   */
  public static void serializeOperation(CommonOperation op, ByteBuf out) throws IOException {
    CommonOperationType.serializer.serialize(op.getOperationType(), out);

    // Create layout: object ID, data type, a has-value flag, then the value's DataTypes tag and
    // its own encoding. The value must implement both SerializableType and Serializable, or a cast
    // fails.
    if (op instanceof ReplicatedCreateStructOperation rOp) {
      Utils.encodeUTF8(rOp.getObjectID(), out);
      ReplicatedDataTypes.serializer.serialize(rOp.getDataType(), out);
      boolean hasValue = rOp.getInitialValue() != null;
      out.writeBoolean(hasValue);
      if (hasValue) {
        DataTypes.serializer.serialize(((SerializableType) rOp.getInitialValue()).getDataType(), out);
        ((Serializable) rOp.getInitialValue()).serialize(out);
      }
    }

    // Update/read layout: object ID, structure operation, has-value flag, then tag and value, in
    // the same way as create.
    if (op instanceof ReplicatedOperation rOp) {
      Utils.encodeUTF8(rOp.getObjectID(), out);
      ReplicatedStructuresOperations.serializer.serialize(rOp.getStructureOperation(), out);
      boolean hasValue = rOp.getValue() != null;
      out.writeBoolean(hasValue);
      if (hasValue) {
        DataTypes.serializer.serialize(((SerializableType) rOp.getValue()).getDataType(), out);
        ((Serializable) rOp.getValue()).serialize(out);
      }
    }

    // Delete layout carries only object ID and data type.
    if (op instanceof ReplicatedDelStructOperation rOp) {
      Utils.encodeUTF8(rOp.getObjectID(), out);
      ReplicatedDataTypes.serializer.serialize(rOp.getDataType(), out);
    }
  }

  /**
   * Every layout starts with type then object ID, so both are read before branching. The decoded
   * type, not the class, picks the layout, so each type must have been written by the matching
   * operation class. A type outside these cases returns null.
   */
  public static CommonOperation deserializeOperation(ByteBuf in) throws IOException {
    CommonOperationType type = CommonOperationType.serializer.deserialize(in);
    String objectID = Utils.decodeUTF8(in);
    switch (type) {
      case CREATE_OBJECT -> {
        ReplicatedDataTypes replicatedDataType =
            ReplicatedDataTypes.serializer.deserialize(in);
        boolean hasCreateValue = in.readBoolean();
        // Stays null when the has-value flag was false.
        SerializableType type1 = null;
        if (hasCreateValue) {
          DataTypes dataType = DataTypes.serializer.deserialize(in);
          type1 = SerializableType.deserializeDataType(dataType, in);
        }
        return new ReplicatedCreateStructOperation(type, replicatedDataType, type1, objectID);
      }
      case UPDATE, UPSERT, READ -> {
        ReplicatedStructuresOperations structOp =
            ReplicatedStructuresOperations.serializer.deserialize(in);
        boolean hasUpsertValue = in.readBoolean();
        SerializableType type1 = null;
        if (hasUpsertValue) {
          DataTypes dataType = DataTypes.serializer.deserialize(in);
          type1 = SerializableType.deserializeDataType(dataType, in);
        }
        return new ReplicatedOperation(type, objectID, structOp, type1);
      }
      // Both delete types share the short object-ID-plus-data-type layout.
      case DELETE_OBJECT, DELETE -> {
        ReplicatedDataTypes dataType = ReplicatedDataTypes.serializer.deserialize(in);
        return new ReplicatedDelStructOperation(type, objectID, dataType);
      }
    }
    return null;
  }

  /**
   * Asks the public ip-api.com service to geolocate this host's public address and reads the whole
   * JSON body. The connection is closed in finally even if reading fails. Any failure, including a
   * missing "lat" or "lon" field, prints the stack trace and returns null.
   */
  public static Coordinates getLocation() {
    try {
      URL url = new URI("http://ip-api.com/json").toURL();
      HttpURLConnection con = (HttpURLConnection) url.openConnection();
      con.setRequestMethod("GET");

      StringBuilder jsonResponse = new StringBuilder();
      try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
        String line;
        while ((line = in.readLine()) != null) {
          jsonResponse.append(line);
        }
      } finally {
        con.disconnect();
      }

      JsonObject json = JsonParser.parseString(jsonResponse.toString()).getAsJsonObject();
      Coordinates point =
          new Coordinates(
              json.get("lat").getAsDouble(),
              json.get("lon").getAsDouble());
      return point;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Equirectangular approximation: the longitude difference is scaled by the cosine of the mean
   * latitude, then treated as flat Pythagorean distance. Two equator points 0.01° of longitude
   * apart give about 6371000 × 0.0001745 ≈ 1112 m, so a radius of 1200 returns true. A null
   * coordinate always returns false.
   */
  public static boolean isWithinRadiusApprox(
      Coordinates c1, Coordinates c2, double radiusMeters) {
    if (c1 == null || c2 == null) return false;

    double lat1 = Math.toRadians(c1.getLatitude());
    double lat2 = Math.toRadians(c2.getLatitude());
    double dLat = lat2 - lat1;
    double dLon = Math.toRadians(c2.getLongitude() - c1.getLongitude());

    double x = dLon * Math.cos((lat1 + lat2) / 2);
    double y = dLat;
    double distance = EARTH_RADIUS * Math.sqrt(x * x + y * y);

    return distance <= radiusMeters;
  }

  /**
   * Timestamp and ttl are both in milliseconds, because the sum is compared with
   * currentTimeMillis. The strict comparison means a timestamp of 1000 with ttl 500 is still live
   * at 1500 and expired from 1501.
   */
  public static boolean hasExpired(long modificationTimestamp, int ttl){
    return modificationTimestamp + ttl < System.currentTimeMillis();
  }

  /**
   * void counts as primitive in reflection, so it is excluded explicitly.
   */
  private static boolean isPrimitiveOrPrimitiveWrapperOrString(Class<?> type) {
    return (type.isPrimitive() && type != void.class)
        || type == Double.class
        || type == Float.class
        || type == Long.class
        || type == Integer.class
        || type == Short.class
        || type == Character.class
        || type == Byte.class
        || type == Boolean.class
        || type == String.class;
  }

  /**
   * Inner part of a Nimbus ID: flavor#dataType#crdtID.
   */
  private static String generateCRDTID(FLAVOR flavor, ReplicatedDataTypes dataType, String crdtID) {
    return flavor.toString() + "#" + dataType.toString() + "#" + crdtID;
  }

  /**
   * Six known property names map to metadata tags, each value stored via toString. Absent names
   * are skipped, so the map may be empty.
   */
  private static Map<NimbusMetadataTags, String> extractTags(Properties props) {
    Map<NimbusMetadataTags, String> tags = new HashMap<>();
    Object value = null;

    value = props.get("expireEntries");
    if (value != null) {
      tags.put(NimbusMetadataTags.EXPIRE_ENTRIES, value.toString());
    }

    value = props.get("maxEntries");
    if (value != null) {
      tags.put(NimbusMetadataTags.MAX_ENTRIES, value.toString());
    }

    value = props.get("priority");
    if (value != null) {
      tags.put(NimbusMetadataTags.PRIORITY, value.toString());
    }

    value = props.get("position");
    if (value != null) {
      tags.put(NimbusMetadataTags.POSITION, value.toString());
    }

    value = props.get("staleEntries");
    if (value != null) {
      tags.put(NimbusMetadataTags.STALE_ENTRIES, value.toString());
    }

    value = props.get("spatialEntries");
    if (value != null) {
      tags.put(NimbusMetadataTags.SPATIAL_ENTRIES, value.toString());
    }
    return tags;
  }
}
