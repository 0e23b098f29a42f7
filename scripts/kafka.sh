#!/usr/bin/env bash
# Starts (start) or stops (stop) the single-node KRaft Kafka broker on localhost:9092 that the tests
# and the README's Kafka commands use. The broker is Maven's org.apache.kafka:kafka_2.13 of the
# kafka-clients version in pom.xml, resolved through scripts/kafka/pom.xml; its data lives in a
# temporary folder that stop removes.
set -euo pipefail
cd "$(dirname "$0")/.."
DIR="${TMPDIR:-/tmp}/cs-engine-kafka"
PORT=9092

answers() { (exec 3<>"/dev/tcp/localhost/$PORT") 2>/dev/null; }
running() { [ -f "$DIR/pid" ] && kill -0 "$(cat "$DIR/pid")" 2>/dev/null; }

start() {
  if answers; then echo "Kafka already answers on localhost:$PORT"; return 0; fi
  if running; then stop; fi
  rm -rf "$DIR"; mkdir -p "$DIR/data"
  local version
  version=$(sed -n 's:.*<kafka.version>\(.*\)</kafka.version>.*:\1:p' pom.xml | head -1)
  mvn -q -B -f scripts/kafka/pom.xml dependency:build-classpath -Dkafka.version="$version" \
    -Dmdep.outputFile="$DIR/classpath"
  cat > "$DIR/server.properties" <<PROPS
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@localhost:9093
listeners=PLAINTEXT://localhost:$PORT,CONTROLLER://localhost:9093
advertised.listeners=PLAINTEXT://localhost:$PORT
controller.listener.names=CONTROLLER
listener.security.protocol.map=PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT
log.dirs=$DIR/data
num.partitions=1
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
group.initial.rebalance.delay.ms=0
PROPS
  cat > "$DIR/log4j.properties" <<PROPS
log4j.rootLogger=INFO, stdout
log4j.appender.stdout=org.apache.log4j.ConsoleAppender
log4j.appender.stdout.layout=org.apache.log4j.PatternLayout
log4j.appender.stdout.layout.ConversionPattern=[%d] %p %m (%c)%n
PROPS
  local java=(java -Xmx512m -cp "$(cat "$DIR/classpath")" -Dlog4j.configuration="file:$DIR/log4j.properties")
  local id
  id=$("${java[@]}" kafka.tools.StorageTool random-uuid 2>/dev/null | tail -1)
  "${java[@]}" kafka.tools.StorageTool format -t "$id" -c "$DIR/server.properties" > "$DIR/format.log" 2>&1
  nohup "${java[@]}" kafka.Kafka "$DIR/server.properties" > "$DIR/server.log" 2>&1 &
  echo $! > "$DIR/pid"
  for _ in $(seq 120); do
    if grep -q "Kafka Server started" "$DIR/server.log" && answers; then
      echo "Kafka started on localhost:$PORT (data in $DIR)"; return 0
    fi
    if ! running; then break; fi
    sleep 0.5
  done
  echo "Kafka did not start; see $DIR/server.log" >&2
  tail -20 "$DIR/server.log" >&2
  return 1
}

stop() {
  if running; then
    local pid; pid=$(cat "$DIR/pid")
    kill "$pid"
    for _ in $(seq 60); do kill -0 "$pid" 2>/dev/null || break; sleep 0.5; done
    kill -9 "$pid" 2>/dev/null || true
    echo "Kafka stopped"
  fi
  rm -rf "$DIR"
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
