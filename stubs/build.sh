#!/usr/bin/env bash
# Builds the app, the tests and the stand-ins once for the start scripts (run.sh): again only when a
# source changed, and one at a time when a hub and a device start together. Writes the class path.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target
exec 9> target/.build.lock
flock 9
if [ ! -f target/.built ] || [ -n "$(find src stubs build pom.xml -newer target/.built -type f | head -1)" ]; then
  mvn -B -q test-compile -DskipTests < /dev/null
  mvn -B -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test-classpath.txt < /dev/null
  touch target/.built
fi
