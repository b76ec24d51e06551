#!/usr/bin/env bash
# Stops the Cassandra server that start.sh started (by its pid) and removes its data.
set -uo pipefail
work="$(cd "$(dirname "$0")" && pwd)/target"
[ -f "$work/cassandra.pid" ] || exit 0
pid=$(cat "$work/cassandra.pid")
kill "$pid" 2>/dev/null
for _ in $(seq 1 30); do kill -0 "$pid" 2>/dev/null || break; sleep 1; done
kill -9 "$pid" 2>/dev/null
rm -rf "$work/cassandra.pid" "$work/storage"
exit 0
