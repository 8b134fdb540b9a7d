#!/usr/bin/env bash
# Starts the app in its host, Robolectric: starts the servers, launches the launcher activity with
# a GPS fix at the given place (default York, NE), prints what the screen shows and writes
# target/screenshot.png, then stops the servers.
# Usage: ./start.sh [latitude longitude]
set -eu
cd "$(dirname "$0")"
backend/servers.sh start
trap 'backend/servers.sh stop' EXIT
mvn -B -q test -Dtest=StartApp -Dlat="${1:-40.8300}" -Dlng="${2:--97.5950}"
