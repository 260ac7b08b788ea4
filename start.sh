#!/usr/bin/env bash
# Starts ElreTia under Robolectric, its host here, and reads page messages from standard input,
# one JSON per line, for example {"id":1,"op":"state","arg":{}}. Prints every reply and event.
set -e
cd "$(dirname "$0")"
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED -Drobolectric.logging=stderr \
  -cp "target/test-classes:target/classes:target/monitor/classes.jar:$(cat target/cp.txt)" app.elretia.Start
