#!/usr/bin/env bash
# Creates (anew) the PostgreSQL role and database of the application and loads
# src/main/resources/sql/schema.sql into it. Run as root (or as a user that can run psql as postgres).
set -euo pipefail
cd "$(dirname "$0")/.."

DB_HOST=${EREMITA_DB_HOST:-localhost}
DB_PORT=${EREMITA_DB_PORT:-5432}
DB_NAME=${EREMITA_DB_NAME:-eremita}
DB_USER=${EREMITA_DB_USER:-eremita}
DB_PASSWORD=${EREMITA_DB_PASSWORD:-eremita}

if [ "$(id -un)" = postgres ]; then
  as_postgres() { "$@"; }
elif command -v runuser >/dev/null && [ "$(id -u)" = 0 ]; then
  as_postgres() { runuser -u postgres -- "$@"; }
else
  as_postgres() { sudo -u postgres "$@"; }
fi

# psql as superuser over the local socket, with the names passed as psql variables
as_postgres psql -X -q -v ON_ERROR_STOP=1 -p "$DB_PORT" -d postgres \
  -v db="$DB_NAME" -v usr="$DB_USER" -v pwd="$DB_PASSWORD" <<'SQL'
SELECT format('CREATE ROLE %I LOGIN', :'usr')
  WHERE NOT EXISTS (SELECT FROM pg_roles WHERE rolname = :'usr') \gexec
SELECT format('ALTER ROLE %I LOGIN PASSWORD %L', :'usr', :'pwd') \gexec
SELECT format('DROP DATABASE IF EXISTS %I WITH (FORCE)', :'db') \gexec
SELECT format('CREATE DATABASE %I OWNER %I', :'db', :'usr') \gexec
SQL

PGPASSWORD=$DB_PASSWORD psql -X -q -v ON_ERROR_STOP=1 -h "$DB_HOST" -p "$DB_PORT" -U "$DB_USER" -d "$DB_NAME" \
  -f src/main/resources/sql/schema.sql
echo "database $DB_NAME ready on $DB_HOST:$DB_PORT (role $DB_USER)"
