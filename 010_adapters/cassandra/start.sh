#!/usr/bin/env bash
# Starts a one-node Apache Cassandra server (org.apache.cassandra:cassandra-all from Maven Central) on
# 127.0.0.1:9042 in its own JVM on the machine's JDK 17, with cassandra.yaml beside this script, and waits
# until it accepts CQL connections. Data and logs go to target/ beside this script. Stop it with stop.sh.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
work="$here/target"
java17="${JAVA17_HOME:-$(ls -d /usr/lib/jvm/java-17-openjdk* 2>/dev/null | head -1)}/bin/java"
if [ -f "$work/cassandra.pid" ] && kill -0 "$(cat "$work/cassandra.pid")" 2>/dev/null; then
  echo "Cassandra already running (pid $(cat "$work/cassandra.pid"))"; exit 0
fi
mkdir -p "$work/storage" "$work/logs"
mvn -B -q -f "$here/pom.xml" dependency:build-classpath -Dmdep.outputFile="$work/classpath.txt" >/dev/null
opens=""
for p in java.base/java.io java.base/java.lang java.base/java.lang.module java.base/java.lang.reflect java.base/java.math \
         java.base/java.net java.base/java.nio java.base/java.util java.base/java.util.concurrent \
         java.base/java.util.concurrent.atomic java.base/jdk.internal.loader java.base/jdk.internal.math \
         java.base/jdk.internal.module java.base/jdk.internal.ref java.base/jdk.internal.reflect \
         java.base/jdk.internal.util.jar java.base/sun.nio.ch jdk.management/com.sun.management.internal; do
  opens="$opens --add-opens $p=ALL-UNNAMED"
done
for p in java.base/jdk.internal.misc java.base/jdk.internal.ref java.base/sun.nio.ch java.base/java.lang.ref \
         java.management.rmi/com.sun.jmx.remote.internal.rmi java.rmi/sun.rmi.registry java.rmi/sun.rmi.server \
         java.sql/java.sql jdk.unsupported/sun.misc; do
  opens="$opens --add-exports $p=ALL-UNNAMED"
done
# shellcheck disable=SC2086
nohup "$java17" -Xms512m -Xmx1g -Djava.net.preferIPv4Stack=true -Djdk.attach.allowAttachSelf=true $opens \
  -Dcassandra.config="file://$here/cassandra.yaml" -Dcassandra.storagedir="$work/storage" \
  -Dcassandra.logdir="$work/logs" -Dlogback.configurationFile="$here/logback.xml" \
  -Dcassandra-foreground=yes -Dcassandra.skip_wait_for_gossip_to_settle=0 -Dcassandra.ring_delay_ms=1000 \
  -cp "$(cat "$work/classpath.txt")" org.apache.cassandra.service.CassandraDaemon \
  >"$work/logs/stdout.log" 2>&1 </dev/null &
echo $! >"$work/cassandra.pid"
for _ in $(seq 1 180); do
  if (exec 3<>/dev/tcp/127.0.0.1/9042) 2>/dev/null; then echo "Cassandra up on 127.0.0.1:9042"; exit 0; fi
  if ! kill -0 "$(cat "$work/cassandra.pid")" 2>/dev/null; then
    echo "Cassandra exited; see $work/logs" >&2; tail -20 "$work/logs/stdout.log" >&2; exit 1
  fi
  sleep 1
done
echo "Cassandra did not open 127.0.0.1:9042 within 180 s; see $work/logs" >&2
exit 1
