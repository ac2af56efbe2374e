#!/usr/bin/env bash
# Starts the hub stand-in: bash stubs/hub/run.sh ROOMS_FILE [HUB_VERSION]
set -euo pipefail
cd "$(dirname "$0")/../.."
bash stubs/build.sh
exec java -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" si.ralvelix.hhone.hub.Hub "$@"
