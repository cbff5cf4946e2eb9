#!/usr/bin/env bash
# The WildFly in target/, used by scripts/start.sh and by `mvn verify`.
#   prepare  unpack WildFly (copied into target/wildfly-dist by `mvn package`) and
#            configure it with src/main/wildfly/configure.cli; done again only when that file changes
#   run      deploy target/LifeEremita.war and run WildFly in the foreground
#   start    deploy, start WildFly in the background and wait for the deployment (pre-integration-test)
#   stop     stop the WildFly that 'start' started (post-integration-test)
# WildFly runs with its home as working directory and listens on 127.0.0.1 (8080, management 9990).
set -euo pipefail

ROOT=$(cd "$(dirname "$0")/.." && pwd)
TARGET=$ROOT/target
export JBOSS_HOME=$TARGET/wildfly-26.1.3.Final
CLI=$ROOT/src/main/wildfly/configure.cli
WAR=$TARGET/LifeEremita.war
DEPLOYED=$JBOSS_HOME/standalone/deployments/LifeEremita.war
PIDFILE=$TARGET/wildfly.pid
LOG=$TARGET/wildfly.log
TIMEOUT=${WILDFLY_TIMEOUT:-300}

die() { echo "wildfly.sh: $*" >&2; exit 1; }

prepare() {
  if cmp -s "$CLI" "$JBOSS_HOME/.configured"; then
    echo "WildFly already configured in $JBOSS_HOME"
    return
  fi
  [ -f "$TARGET/wildfly-dist/wildfly-dist.tar.gz" ] || die "no target/wildfly-dist: run mvn package first"
  rm -rf "$JBOSS_HOME"
  tar -xzf "$TARGET/wildfly-dist/wildfly-dist.tar.gz" -C "$TARGET"
  "$JBOSS_HOME/bin/jboss-cli.sh" -Dpostgresql.jar="$TARGET/wildfly-dist/postgresql.jar" --file="$CLI"
  cp "$CLI" "$JBOSS_HOME/.configured"
  echo "WildFly configured in $JBOSS_HOME"
}

check_free() {
  [ -d "$JBOSS_HOME" ] || die "WildFly not prepared: run mvn package first"
  [ -f "$WAR" ] || die "no $WAR: run mvn package first"
  for port in 8080 9990; do
    if (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then
      die "port $port is already taken (a WildFly left running? see $PIDFILE)"
    fi
  done
}

deploy() {
  rm -f "$DEPLOYED" "$DEPLOYED".*
  cp "$WAR" "$DEPLOYED"
}

run() {
  check_free
  deploy
  cd "$JBOSS_HOME"
  exec bin/standalone.sh -b 127.0.0.1 -bmanagement 127.0.0.1
}

start() {
  check_free
  deploy
  cd "$JBOSS_HOME"
  rm -f "$PIDFILE"
  LAUNCH_JBOSS_IN_BACKGROUND=1 JBOSS_PIDFILE=$PIDFILE \
    setsid nohup bin/standalone.sh -b 127.0.0.1 -bmanagement 127.0.0.1 >"$LOG" 2>&1 </dev/null &
  echo "WildFly starting, log in $LOG"
  for ((i = 0; i < TIMEOUT; i++)); do
    if [ -f "$DEPLOYED.deployed" ]; then
      for ((j = 0; j < 10; j++)); do grep -q WFLYSRV0010 "$LOG" && break; sleep 1; done
      grep -E "WFLYJCA0001|WFLYSRV0010|WFLYUT0021" "$LOG" || true
      echo "LifeEremita.war deployed"
      return
    fi
    if [ -f "$DEPLOYED.failed" ]; then
      tail -n 60 "$LOG"; cat "$DEPLOYED.failed"; echo
      stop
      die "deployment of LifeEremita.war failed"
    fi
    if [ $i -gt 5 ] && ! { [ -f "$PIDFILE" ] && kill -0 "$(cat "$PIDFILE")" 2>/dev/null; }; then
      tail -n 60 "$LOG"
      die "WildFly exited while starting"
    fi
    sleep 1
  done
  tail -n 60 "$LOG"
  stop
  die "LifeEremita.war not deployed after ${TIMEOUT}s"
}

stop() {
  [ -f "$PIDFILE" ] || { echo "no WildFly started by wildfly.sh"; return; }
  pid=$(cat "$PIDFILE")
  kill "$pid" 2>/dev/null || true
  for ((i = 0; i < 60; i++)); do
    kill -0 "$pid" 2>/dev/null || break
    sleep 1
  done
  kill -0 "$pid" 2>/dev/null && kill -9 "$pid" 2>/dev/null || true
  rm -f "$PIDFILE"
  echo "WildFly stopped"
}

case "${1:-}" in
  prepare | run | start | stop) "$1" ;;
  *) die "usage: wildfly.sh prepare|run|start|stop" ;;
esac
