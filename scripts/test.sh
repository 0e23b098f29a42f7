#!/usr/bin/env bash
# Builds the project and runs its tests on this machine: starts the servers the tests need first.
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/mariadb.sh start
bash scripts/kafka.sh start
status=0
mvn -B verify "$@" || status=$?
bash scripts/kafka.sh stop || true
exit $status
