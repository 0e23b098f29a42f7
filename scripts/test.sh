#!/usr/bin/env bash
# Builds the project and runs its tests on this machine: starts the servers the tests need first.
set -euo pipefail
cd "$(dirname "$0")/.."
for s in scripts/mariadb.sh scripts/kafka.sh; do
  if [ -f "$s" ]; then bash "$s" start; fi
done
status=0
mvn -B verify "$@" || status=$?
if [ -f scripts/kafka.sh ]; then bash scripts/kafka.sh stop || true; fi
exit $status
