/*
 * Holds a counter that can rise and fall as two maps from replica id to that replica's running
 * total of increments or of decrements, each paired with the timestamp of its last change. Updates
 * tick the clock in state and overwrite one entry. Merge keeps, per replica, the entry with the
 * later timestamp and merges every received timestamp into the clock. Value subtracts the
 * decrement totals from the increment totals, and the serializer writes the type, the replica id
 * and both maps.
 */
package pt.unl.fct.di.novasys.babel.crdts.state.implementations;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import pt.unl.fct.di.novasys.babel.crdts.exceptions.CRDTNotValidException;
import pt.unl.fct.di.novasys.babel.crdts.generic.GenericCRDT;
import pt.unl.fct.di.novasys.babel.crdts.state.generic.StateBasedCRDT;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTsTypes;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.crdts.utils.ValueTsPair;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.IntegerType;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.Timestamp;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.VVState;
import pt.unl.fct.di.novasys.network.ISerializer;

public class StatePNCounter extends StateBasedCRDT {

  public final static CRDTsTypes TYPE = CRDTsTypes.SPNCOUNTER;

  /**
   * Entries hold cumulative totals, never deltas, so replacing an entry with a newer one loses
   * nothing and merging the same counter twice leaves the maps unchanged.
   */
  protected ConcurrentMap<ReplicaID, ValueTsPair<IntegerType>> incs;
  protected ConcurrentMap<ReplicaID, ValueTsPair<IntegerType>> decs;

  public StatePNCounter(ReplicaID replicaID) {
    super(TYPE, replicaID);
    this.incs = new ConcurrentHashMap<>();
    this.decs = new ConcurrentHashMap<>();
  }

  @Override
  public GenericCRDT copy() {
    // The copy uses the same state object, so clock ticks on either counter are seen by both; the
    // maps are new but hold the same pair objects.
    StatePNCounter copy = new StatePNCounter(state);
    copy.incs.putAll(incs);
    copy.decs.putAll(decs);
    return copy;
  }

  public StatePNCounter(VVState state) {
    super(TYPE, state);
    this.incs = new ConcurrentHashMap<>();
    this.decs = new ConcurrentHashMap<>();
  }

  public StatePNCounter(ReplicaID replicaID, int initialValue) {
    super(TYPE, replicaID);
    this.incs = new ConcurrentHashMap<>();
    this.decs = new ConcurrentHashMap<>();
    // Zero takes the increment branch, which returns without ticking the clock; -4 becomes
    // decrement(4).
    if (initialValue >= 0) {
      increment(initialValue);
    } else {
      decrement(-initialValue);
    }
  }

  public StatePNCounter(VVState state, int initialValue) {
    super(TYPE, state);
    this.incs = new ConcurrentHashMap<>();
    this.decs = new ConcurrentHashMap<>();
    if (initialValue >= 0) {
      increment(initialValue);
    } else {
      decrement(-initialValue);
    }
  }

  public int value() {

    // Both sums use int arithmetic. For example, incs {A:5, B:2} and decs {A:1} give 7 - 1 = 6.
    return incs.values().stream().mapToInt(e -> e.getValue().getValue()).sum() -
      decs.values().stream().mapToInt(e -> e.getValue().getValue()).sum();
  }

  /**
   * Negative amounts are redirected to decrement and zero is a no-op, so the clock only ticks for
   * a real change.
   */
  public void increment(int amount) {
    if (amount < 0) {
      decrement(-amount);
      return;
    }
    if (amount == 0)
      return;

    // The entry is keyed by the new timestamp's replica id and its total grows: increment(3) then
    // increment(2) leaves 5 with the second timestamp.
    Timestamp ts = state.incClock();
    ValueTsPair<IntegerType> oldPair = incs.get(ts.getReplicaID());

    Integer newValue;
    if (oldPair == null) {
      newValue = amount;
    } else {
      newValue = amount + oldPair.getValue().getValue();
    }
    ValueTsPair<IntegerType> pair = new ValueTsPair<>(new IntegerType(newValue), ts);
    incs.put(ts.getReplicaID(), pair);
  }

  /**
   * Mirrors increment on the decs map, with negative amounts redirected to increment.
   */
  public void decrement(int amount) {
    if (amount < 0) {
      increment(-amount);
      return;
    }
    if (amount == 0)
      return;

    Timestamp ts = state.incClock();

    ValueTsPair<IntegerType> oldPair = decs.get(ts.getReplicaID());
    Integer newValue;
    if (oldPair == null) {
      newValue = amount;
    } else {
      newValue = amount + oldPair.getValue().getValue();
    }
    ValueTsPair<IntegerType> pair = new ValueTsPair<>(new IntegerType(newValue), ts);
    decs.put(ts.getReplicaID(), pair);
  }

  @Override
  public boolean merge(StateBasedCRDT other) {
    // Only another StatePNCounter can be merged. CRDTNotValidException must be unchecked, since
    // this override declares no throws.
    if (!(other instanceof StatePNCounter pn))
      throw new CRDTNotValidException(other.getType().toString());

    boolean changed = false;

    for (Map.Entry<ReplicaID, ValueTsPair<IntegerType>> entry : pn.incs.entrySet()) {
      ReplicaID replicaID = entry.getKey();
      ValueTsPair<IntegerType> otherMetadata = entry.getValue();

      // Every timestamp of other, in both maps, is recorded, whichever replica made it.
      state.mergeTs(otherMetadata.getTs());

      ValueTsPair<IntegerType> myMetadata = incs.get(replicaID);

      // The other entry wins only if the local timestamp isSmaller; otherwise the local entry
      // stays. Entries are replaced, not added, because each holds a running total.
      if (myMetadata == null || myMetadata.getTs().isSmaller(otherMetadata.getTs())) {
        incs.put(replicaID,
          new ValueTsPair<>(otherMetadata.getValue(), otherMetadata.getTs()));
        changed = true;
      }
    }

    for (Map.Entry<ReplicaID, ValueTsPair<IntegerType>> entry : pn.decs.entrySet()) {
      ReplicaID replicaID = entry.getKey();
      ValueTsPair<IntegerType> otherMetadata = entry.getValue();

      // Same rule as for incs, applied to decs.
      state.mergeTs(otherMetadata.getTs());

      ValueTsPair<IntegerType> myMetadata = decs.get(replicaID);

      if (myMetadata == null || myMetadata.getTs().isSmaller(otherMetadata.getTs())) {
        decs.put(replicaID,
          new ValueTsPair<>(otherMetadata.getValue(), otherMetadata.getTs()));
        changed = true;
      }
    }
    // True only when some entry was replaced; clock merges alone do not count.
    return changed;
  }

  public static ISerializer<StatePNCounter> serializer = new ISerializer<>() {
    @Override public void serialize(StatePNCounter pn, ByteBuf out) throws IOException {
      CRDTsTypes.serializer.serialize(pn.getType(), out);
      // Only the replica id is taken from the state; the clock itself is not written.
      ReplicaID.serializer.serialize(pn.getReplicaState().getReplicaID(), out);

      // Each map is written as a count followed by that many (replica id, value, timestamp)
      // triples.
      out.writeInt(pn.incs.entrySet().size());
      for (Map.Entry<ReplicaID, ValueTsPair<IntegerType>> entry : pn.incs.entrySet()) {
        ReplicaID.serializer.serialize(entry.getKey(), out);
        entry.getValue().getValue().serialize(out);
        Timestamp.serializer.serialize(entry.getValue().getTs(), out);
      }

      out.writeInt(pn.decs.entrySet().size());
      for (Map.Entry<ReplicaID, ValueTsPair<IntegerType>> entry : pn.decs.entrySet()) {
        ReplicaID.serializer.serialize(entry.getKey(), out);
        entry.getValue().getValue().serialize(out);
        Timestamp.serializer.serialize(entry.getValue().getTs(), out);
      }
    }

    @Override
    public StatePNCounter deserialize(ByteBuf in) throws IOException, CRDTNotValidException {
      CRDTsTypes type = CRDTsTypes.serializer.deserialize(in);
      ReplicaID replicaID = ReplicaID.serializer.deserialize(in);
      // Both header fields are read before the type check, so a mismatch has already consumed them
      // from the buffer.
      if (type != TYPE)
        throw new CRDTNotValidException(type.toString());
      // The counter gets a new VVContext for the written id, so the timestamps read below go into
      // the maps but are not merged into its clock.
      StatePNCounter pn = new StatePNCounter(replicaID);
      ConcurrentMap<ReplicaID, ValueTsPair<IntegerType>> incs = new ConcurrentHashMap<>();
      ConcurrentMap<ReplicaID, ValueTsPair<IntegerType>> decs = new ConcurrentHashMap<>();
      int sizeIncs = in.readInt();
      for (int i = 0; i < sizeIncs; i++) {
        ReplicaID replicaId = ReplicaID.serializer.deserialize(in);
        IntegerType value = IntegerType.serializer.deserialize(in);
        Timestamp ts = Timestamp.serializer.deserialize(in);
        incs.put(replicaId, new ValueTsPair<>(value, ts));
      }
      int sizeDecs = in.readInt();
      for (int i = 0; i < sizeDecs; i++) {
        ReplicaID replicaId = ReplicaID.serializer.deserialize(in);
        IntegerType value = IntegerType.serializer.deserialize(in);
        Timestamp ts = Timestamp.serializer.deserialize(in);
        decs.put(replicaId, new ValueTsPair<>(value, ts));
      }
      // The built maps replace the empty ones the constructor made.
      pn.incs = incs;
      pn.decs = decs;
      return pn;
    }
  };

  @Override
  public void serialize(ByteBuf in) throws IOException {
    // Delegates to the static serializer, writing into the given buffer.
    serializer.serialize(this, in);
  }
}
