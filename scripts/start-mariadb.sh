#!/usr/bin/env bash
# Starts a local MariaDB for the tests and the example, on 127.0.0.1:3307 with its data under
# target/mariadb, and creates the database and user that ingest-xl.properties names.
set -eu
cd "$(dirname "$0")/.."
PATH=$PATH:/usr/sbin
dir=$PWD/target/mariadb
sql() { mariadb --protocol=socket --socket="$dir/mysqld.sock" -uroot "$@"; }
sql -e 'select 1' >/dev/null 2>&1 && exit 0
if ! command -v mariadbd >/dev/null; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
mkdir -p "$dir"
[ -d "$dir/data/mysql" ] || mariadb-install-db --user=root --datadir="$dir/data" --auth-root-authentication-method=normal >"$dir/install.log"
nohup mariadbd --user=root --datadir="$dir/data" --bind-address=127.0.0.1 --port=3307 \
  --socket="$dir/mysqld.sock" --pid-file="$dir/mysqld.pid" >"$dir/server.log" 2>&1 &
for i in $(seq 60); do sql -e 'select 1' >/dev/null 2>&1 && break; sleep 1; done
sql <<'SQL'
create database if not exists ingest;
create user if not exists 'ingest'@'localhost' identified by 'ingest';
create user if not exists 'ingest'@'127.0.0.1' identified by 'ingest';
grant all on ingest.* to 'ingest'@'localhost';
grant all on ingest.* to 'ingest'@'127.0.0.1';
SQL
