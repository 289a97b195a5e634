#!/usr/bin/env bash
# Starts the local PostgreSQL cluster and creates the role and database that
# 002_dunes/src/main/resources/ch/dunes/util/jdbc/datasource.xml points at.
set -euo pipefail
pg_ctlcluster 15 main start 2>/dev/null || pg_ctlcluster 15 main status >/dev/null
psql_() { su postgres -c "psql -tAc \"$1\""; }
psql_ "SELECT 1 FROM pg_roles WHERE rolname='vmo'" | grep -q 1 || psql_ "CREATE ROLE vmo LOGIN PASSWORD 'vmo'"
psql_ "SELECT 1 FROM pg_database WHERE datname='vmo'" | grep -q 1 || su postgres -c "createdb -O vmo vmo"
# the licence table JdbcLicenseWarden reads
PGPASSWORD=vmo psql -h localhost -U vmo -d vmo -tAc "SELECT to_regclass('vmo_licenseitem')" | grep -q . \
  || PGPASSWORD=vmo psql -h localhost -U vmo -d vmo -v ON_ERROR_STOP=1 -f "$(dirname "$0")/../001_ch/src/main/resources/ch/dunes/model/license/jdbc/VMO_LicenseItem.sql"
# the keystore table JdbcKeystore reads (the keystores of the SSL service offered to plug-ins)
PGPASSWORD=vmo psql -h localhost -U vmo -d vmo -tAc "SELECT to_regclass('vmo_keystore')" | grep -q . \
  || PGPASSWORD=vmo psql -h localhost -U vmo -d vmo -v ON_ERROR_STOP=1 -f "$(dirname "$0")/../004_sdk/src/main/resources/ch/dunes/crypto/jdbc/VMO_Keystore.sql"
