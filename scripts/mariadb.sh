#!/usr/bin/env bash
# Starts or stops the MariaDB server (Debian's mariadb-server, standing in for MySQL) that the tests use:
# database MyDb, user root with password mypassword on localhost:3306, schema from src/main/resources/sql/schema.sql.
# Usage: bash scripts/mariadb.sh start|stop   (idempotent; installs mariadb-server where it is missing)
set -euo pipefail
export PATH="$PATH:/usr/sbin:/sbin"
cd "$(dirname "$0")/.."
SUDO=""; [ "$(id -u)" = 0 ] || SUDO="sudo"
TCP=(-h127.0.0.1 -P3306 -uroot -pmypassword)

alive() { mysqladmin "${TCP[@]}" ping >/dev/null 2>&1; }

start() {
  if ! command -v mysqld >/dev/null 2>&1; then
    $SUDO apt-get update
    $SUDO env DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
  fi
  if ! alive; then
    $SUDO mkdir -p /run/mysqld
    $SUDO chown mysql:mysql /run/mysqld
    [ -d /var/lib/mysql/mysql ] || $SUDO mariadb-install-db --user=mysql >/dev/null
    $SUDO setsid nohup mysqld_safe --user=mysql >/dev/null 2>&1 < /dev/null &
    for _ in $(seq 1 60); do alive && break; sleep 1; done
    alive || { echo "mariadb did not start" >&2; exit 1; }
  fi
  if ! mysql "${TCP[@]}" -e "SELECT 1" MyDb >/dev/null 2>&1; then
    $SUDO mysql -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS MyDb;
ALTER USER 'root'@'localhost' IDENTIFIED VIA mysql_native_password USING PASSWORD('mypassword') OR unix_socket;
CREATE USER IF NOT EXISTS 'root'@'127.0.0.1' IDENTIFIED BY 'mypassword';
GRANT ALL PRIVILEGES ON *.* TO 'root'@'127.0.0.1' WITH GRANT OPTION;
FLUSH PRIVILEGES;
SQL
  fi
  mysql "${TCP[@]}" MyDb < src/main/resources/sql/schema.sql
}

stop() {
  if alive; then mysqladmin "${TCP[@]}" shutdown; fi
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
