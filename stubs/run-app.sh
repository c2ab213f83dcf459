#!/usr/bin/env bash
# The start command: builds the app if needed, starts the broker's server stand-in on port 443
# (or the port given), launches the app under Robolectric and reads commands from standard input.
#   stubs/run-app.sh [port]
set -euo pipefail
cd "$(dirname "$0")/.."
if [ ! -f target/classpath.txt ] || [ -n "$(find src stubs pom.xml -newer target/classpath.txt -print -quit)" ]; then
  mvn -q -B test-compile </dev/null >&2
  mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt </dev/null >&2
fi
exec java -Drobolectric.usePreinstrumentedJars=false \
  -cp "target/test-classes:target/classes:target/monitor/classes.jar:$(cat target/classpath.txt)" \
  stub.host.AppHost "$@"
