#!/usr/bin/env bash
# Starts the app on the device stand-in: bash stubs/device/run.sh [TvActivity|MainActivity] [STORAGE_FOLDER]
# Commands are read from standard input (see DeviceLauncher); the app's log goes to standard error.
set -euo pipefail
cd "$(dirname "$0")/../.."
bash stubs/build.sh
exec java -Djava.library.path=target/native -Dhhone.multicast=127.0.0.1 -Drobolectric.usePreinstrumentedJars=false \
  -Ddevice.activity="${1:-TvActivity}" -Ddevice.storage="${2:-target/device-storage}" \
  -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" si.ralvelix.hhone.device.DeviceLauncher
