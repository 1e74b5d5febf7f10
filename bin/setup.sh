#!/usr/bin/env bash
# Prepares this machine for the program: installs MariaDB from Debian's packages when it is
# missing, starts it on 127.0.0.1:3306 with a data folder of its own, loads the system database
# (src/main/sql), and makes the key store of the application home when there is none.
set -euo pipefail
cd "$(dirname "$0")/.."
DATA=${COMPASS_DB_HOME:-/tmp/compass-mariadb}

if ! command -v mariadbd >/dev/null 2>&1; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server mariadb-client
fi

if ! mariadb-admin --socket="$DATA/mysqld.sock" ping >/dev/null 2>&1; then
  if [ ! -d "$DATA/mysql" ]; then
    mkdir -p "$DATA"
    mariadb-install-db --user=root --datadir="$DATA" --auth-root-authentication-method=socket >/dev/null
  fi
  mariadbd --user=root --datadir="$DATA" --socket="$DATA/mysqld.sock" --pid-file="$DATA/mysqld.pid" \
    --bind-address=127.0.0.1 --port=3306 --transaction-isolation=READ-COMMITTED \
    --character-set-server=utf8mb4 --log-error="$DATA/error.log" &
  for _ in $(seq 1 60); do
    mariadb-admin --socket="$DATA/mysqld.sock" ping >/dev/null 2>&1 && break
    sleep 1
  done
fi

mariadb --socket="$DATA/mysqld.sock" -u root <<'SQL'
DROP DATABASE IF EXISTS compass;
CREATE DATABASE compass DEFAULT CHARACTER SET utf8mb4;
DROP DATABASE IF EXISTS compass_split;
CREATE DATABASE compass_split DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'compass'@'127.0.0.1' IDENTIFIED BY 'compass';
CREATE USER IF NOT EXISTS 'compass'@'localhost' IDENTIFIED BY 'compass';
GRANT ALL ON compass.* TO 'compass'@'127.0.0.1';
GRANT ALL ON compass.* TO 'compass'@'localhost';
GRANT ALL ON compass_split.* TO 'compass'@'127.0.0.1';
GRANT ALL ON compass_split.* TO 'compass'@'localhost';
SQL
cat src/main/sql/schema.sql src/main/sql/data.sql | mariadb --socket="$DATA/mysqld.sock" -u root compass

KEYSTORE=src/main/home/security/.keystore
if [ ! -f "$KEYSTORE" ]; then
  mkdir -p "$(dirname "$KEYSTORE")"
  keytool -genkeypair -keystore "$KEYSTORE" -storetype jks -storepass changeit -alias compass \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=compass >/dev/null
fi
