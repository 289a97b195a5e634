#!/usr/bin/env bash
# Stops the server started by server/start.sh and waits until it has ended (running workflows are
# given 15 seconds to stop).
set -euo pipefail
cd "$(dirname "$0")"
[ -f tmp/server.pid ] || { echo "No server started from here"; exit 0; }
pid=$(cat tmp/server.pid)
if kill "$pid" 2>/dev/null; then
  while kill -0 "$pid" 2>/dev/null; do sleep 1; done
  echo "Server stopped"
fi
rm -f tmp/server.pid
