#!/usr/bin/env bash
# Brings up the local MariaDB that the driver and its tests use; safe to run again.
# Installs mariadb-server from Debian's packages when missing, starts it with the settings the
# driver needs, lets root@localhost in over TCP with an empty password and creates database test.
set -eu
SUDO=""
[ "$(id -u)" = 0 ] || SUDO="sudo"
if ! command -v mariadbd >/dev/null 2>&1 && [ ! -x /usr/sbin/mariadbd ]; then
  $SUDO apt-get update
  DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y mariadb-server
fi
printf '[mysqld]\nlower_case_table_names=1\nexplicit_defaults_for_timestamp=0\nbind-address=127.0.0.1\n' \
  | $SUDO tee /etc/mysql/mariadb.conf.d/99-xml-driver.cnf >/dev/null
if ! mariadb-admin ping --silent >/dev/null 2>&1; then
  $SUDO mkdir -p /run/mysqld
  $SUDO chown mysql:mysql /run/mysqld
  if [ ! -d /var/lib/mysql/mysql ]; then
    $SUDO mariadb-install-db --user=mysql --datadir=/var/lib/mysql >/dev/null
  fi
  $SUDO sh -c 'nohup mariadbd-safe >/dev/null 2>&1 &'
  for i in $(seq 1 60); do
    mariadb-admin ping --silent >/dev/null 2>&1 && break
    sleep 1
  done
fi
$SUDO mariadb -uroot <<'SQL'
ALTER USER 'root'@'localhost' IDENTIFIED VIA mysql_native_password USING PASSWORD('');
CREATE DATABASE IF NOT EXISTS test;
SQL
mariadb -uroot -h127.0.0.1 -e "SELECT @@lower_case_table_names, @@explicit_defaults_for_timestamp" test
