#!/usr/bin/env bash
# Stops the server that bin/start-server.sh started (same SERVER_HOME).
set -euo pipefail

MODULE="$(cd "$(dirname "$0")/.." && pwd)"
SERVER_HOME="${SERVER_HOME:-$MODULE/target/server}"
export CATALINA_HOME="$SERVER_HOME/tomcat" CATALINA_BASE="$SERVER_HOME/tomcat" CATALINA_PID="$SERVER_HOME/tomcat.pid"

if [ ! -f "$CATALINA_PID" ]; then
    echo "No server started from $SERVER_HOME is running."
    exit 0
fi
"$CATALINA_HOME/bin/catalina.sh" stop 20 -force > /dev/null
echo "Stopped."
