// Stand-in for the Fabric "basic" asset-transfer chaincode that a real peer would run: its
// transactions on one world state of assets (JSON documents keyed by asset ID).
package stubs.fabric;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Transactions: CreateAsset(ID, Color, Size, Owner, AppraisedValue), ReadAsset(ID),
 * UpdateAsset(ID, Color, Size, Owner, AppraisedValue), DeleteAsset(ID), TransferAsset(ID, NewOwner)
 * (returns the old owner), AssetExists(ID) and GetAllAssets().
 */
final class AssetChaincode {

    static final class ChaincodeException extends Exception {
        ChaincodeException(String message) {
            super(message);
        }
    }

    /**
     * A transaction's view of the world state: reads see the committed state and the
     * transaction's own writes; writes are collected (a null value deletes the key) and reach the
     * state only when the transaction commits.
     */
    static final class Simulation {
        private final NavigableMap<String, String> state;
        private final Map<String, String> writes = new HashMap<>();

        Simulation(NavigableMap<String, String> state) {
            this.state = state;
        }

        /**
         * A read returns the transaction's own pending write before the committed value, so a
         * transaction sees its own writes, unlike Fabric, whose GetState reads only the committed
         * ledger state and never the uncommitted write set.
         */
        String get(String key) {
            return writes.containsKey(key) ? writes.get(key) : state.get(key);
        }

        void put(String key, String value) {
            writes.put(key, value);
        }

        Map<String, String> getWrites() {
            return writes;
        }

        /**
         * Writes go into the state as they are, with no check of what the transaction read, unlike
         * Fabric, whose validation marks a transaction whose read keys changed since endorsement
         * as an MVCC read conflict and drops its writes.
         */
        static void apply(NavigableMap<String, String> state, Map<String, String> writes) {
            writes.forEach((key, value) -> {
                if (value == null)
                    state.remove(key);
                else
                    state.put(key, value);
            });
        }
    }

    private AssetChaincode() {
    }

    static byte[] invoke(String function, List<String> args, Simulation sim) throws ChaincodeException {
        return switch (function) {
            case "CreateAsset" -> {
                arity(function, args, 5);
                if (sim.get(args.get(0)) != null)
                    throw new ChaincodeException("the asset " + args.get(0) + " already exists");
                sim.put(args.get(0), asset(args));
                yield new byte[0];
            }
            case "UpdateAsset" -> {
                arity(function, args, 5);
                existing(sim, args.get(0));
                sim.put(args.get(0), asset(args));
                yield new byte[0];
            }
            case "ReadAsset" -> {
                arity(function, args, 1);
                yield utf8(existing(sim, args.get(0)));
            }
            case "DeleteAsset" -> {
                arity(function, args, 1);
                existing(sim, args.get(0));
                sim.put(args.get(0), null);
                yield new byte[0];
            }
            case "TransferAsset" -> {
                arity(function, args, 2);
                JsonObject asset = JsonParser.parseString(existing(sim, args.get(0))).getAsJsonObject();
                String oldOwner = asset.get("Owner").getAsString();
                asset.addProperty("Owner", args.get(1));
                sim.put(args.get(0), asset.toString());
                yield utf8(oldOwner);
            }
            case "AssetExists" -> {
                arity(function, args, 1);
                yield utf8(String.valueOf(sim.get(args.get(0)) != null));
            }
            case "GetAllAssets" -> {
                arity(function, args, 0);
                JsonArray all = new JsonArray();
                for (String key : sim.state.navigableKeySet()) {
                    String value = sim.get(key);
                    if (value != null)
                        all.add(JsonParser.parseString(value));
                }
                yield utf8(all.toString());
            }
            default -> throw new ChaincodeException("undefined transaction: " + function);
        };
    }

    private static void arity(String function, List<String> args, int expected) throws ChaincodeException {
        if (args.size() != expected)
            throw new ChaincodeException(function + " takes " + expected + " arguments, got " + args.size());
    }

    private static String existing(Simulation sim, String id) throws ChaincodeException {
        String value = sim.get(id);
        if (value == null)
            throw new ChaincodeException("the asset " + id + " does not exist");
        return value;
    }

    private static String asset(List<String> args) throws ChaincodeException {
        JsonObject asset = new JsonObject();
        asset.addProperty("ID", args.get(0));
        asset.addProperty("Color", args.get(1));
        asset.addProperty("Size", number("Size", args.get(2)));
        asset.addProperty("Owner", args.get(3));
        asset.addProperty("AppraisedValue", number("AppraisedValue", args.get(4)));
        return asset.toString();
    }

    private static int number(String field, String value) throws ChaincodeException {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new ChaincodeException(field + " must be an integer, got " + value);
        }
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
