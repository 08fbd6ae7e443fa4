#!/bin/bash
# Builds the app and runs every test against the stand-in servers (started here, stopped at the end).
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/servers/start.sh
trap 'bash stubs/servers/stop.sh' EXIT
mvn -B verify
