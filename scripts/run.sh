#!/bin/bash
# Runs the app from its launcher activity under Robolectric against the stand-in servers.
# Usage: bash scripts/run.sh ['step;step;...']  (steps: see src/test/java/run/AppRun.java)
# Prints what each screen shows; PNGs of the screens go to target/run/ ($BUILD_DIR/run if set).
set -euo pipefail
cd "$(dirname "$0")/.."
B=${BUILD_DIR:-$PWD/target}
bash stubs/servers/start.sh
rm -rf "$B/run"
args=(-B -q test -Dbuild.dir="$B" -Drun.out="$B/run" -Dtest=AppRun -Dsurefire.failIfNoSpecifiedTests=false)
[ $# -gt 0 ] && args+=("-Drun.steps=$1")
mvn "${args[@]}"
