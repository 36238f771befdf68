#!/usr/bin/env bash
# The start: builds if needed, starts the stub link server, runs the example under Robolectric
# (stubs/server/stubserver/StartExample.java) and stops the server.
#   bash stubs/start.sh             lists the live links, saves target/launcher.png
#   bash stubs/start.sh ROW         then taps that row (1 is the first), saves target/player.png
#   bash stubs/start.sh URL TITLE   opens the player for that track as the host app does
set -eo pipefail
cd "$(dirname "$0")/.."
mvn -q test-compile
java -cp target/test-classes stubserver.LinkServer &
trap 'kill $!' EXIT
for i in $(seq 50); do (echo > /dev/tcp/localhost/8443) 2>/dev/null && break; sleep 0.2; done
if [ $# -ge 2 ]; then ARGS=("-Dexample.url=$1" "-Dexample.title=$2"); else ARGS=("-Dexample.row=${1:-}"); fi
# Robolectric 4.18.1 prints every broadcast it delivers; those lines are left out.
mvn -q surefire:test -Dtest=StartExample "${ARGS[@]}" 2>&1 | grep -v -e '^Intent = Intent' -e 'WARN: Android SDK 3[67]'
