#!/usr/bin/env bash
# Builds the WAR (tests skipped), prepares WildFly 26.1.3.Final in target/ (datasource EremitaDS,
# PostgreSQL driver), deploys the WAR and runs WildFly in the foreground on http://127.0.0.1:8080/.
# Needs the database made by scripts/setup-db.sh. Stop it with Ctrl-C.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q -DskipTests package
exec bash scripts/wildfly.sh run
