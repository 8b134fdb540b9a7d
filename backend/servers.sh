#!/usr/bin/env bash
# Starts or stops what the app talks to on this machine: PostgreSQL, the Parse backend (npm's
# parse-server, config.json beside this file) on 127.0.0.1:1337, and the stand-in of Google's
# Places and Directions web services (stubs/webservices) on 127.0.0.1:8090.
# Usage: backend/servers.sh start|stop
set -e
here=$(cd "$(dirname "$0")" && pwd)
top=$(dirname "$here")
run=$here/run
cluster=$(pg_lsclusters -h | awk 'NR == 1 {print $1 " " $2}')

wait_for() {
    for i in $(seq 1 120); do
        curl -s -o /dev/null "$1" && return 0
        sleep 0.5
    done
    echo "servers.sh: $1 did not answer" >&2
    return 1
}

case "$1" in
start)
    mkdir -p "$run"
    [ -d "$here/node_modules/parse-server" ] || (cd "$here" && npm ci --no-audit --no-fund)
    pg_ctlcluster $cluster status > /dev/null || pg_ctlcluster $cluster start
    su postgres -c "psql -tAc \"SELECT 1 FROM pg_roles WHERE rolname = 'parse'\"" | grep -q 1 \
        || su postgres -c "psql -c \"CREATE ROLE parse LOGIN PASSWORD 'parse'\""
    su postgres -c "psql -tAc \"SELECT 1 FROM pg_database WHERE datname = 'parse'\"" | grep -q 1 \
        || su postgres -c "createdb -O parse parse"
    (cd "$here" && exec node node_modules/parse-server/bin/parse-server config.json > "$run/parse-server.log" 2>&1) &
    echo $! > "$run/parse-server.pid"
    java "$top/stubs/webservices/WebServices.java" 8090 "$top/stubs/webservices/places.tsv" > "$run/webservices.log" 2>&1 &
    echo $! > "$run/webservices.pid"
    wait_for http://127.0.0.1:1337/parse/health
    wait_for http://127.0.0.1:8090/
    ;;
stop)
    for name in parse-server webservices; do
        [ -f "$run/$name.pid" ] && kill "$(cat "$run/$name.pid")" 2> /dev/null || true
        rm -f "$run/$name.pid"
    done
    pg_ctlcluster $cluster stop || true
    ;;
*)
    echo "usage: $0 start|stop" >&2
    exit 2
    ;;
esac
