#!/usr/bin/env bash
# The phone stand-in's start (the host part that Android would be, not part of the app):
# builds once, starts the backend replacement on 127.0.0.1:18080 with the data file
# (default stubs/server/data.json), then runs the app in the phone (device.Phone) with this
# terminal's standard input; the server stops when the phone ends.
# Standard output carries only the phone's screens; the build, the server (its text messages
# included) and Robolectric write to standard error.
#   usage: stubs/device/start.sh [DATAFILE]
set -euo pipefail
cd "$(dirname "$0")/../.."
DATA="${1:-stubs/server/data.json}"
[ -f "$DATA" ] || { echo "no data file: $DATA" >&2; exit 2; }

mvn -B -q -DskipTests test-compile </dev/null >&2
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test </dev/null >&2
CP="$(cat target/cp.txt)"

if (exec 3<>/dev/tcp/127.0.0.1/18080) 2>/dev/null; then
	echo "port 18080 is already taken: stop that program first" >&2
	exit 2
fi
java -cp "target/classes:$CP" backend.Server "$DATA" >&2 &
SERVER=$!
trap 'kill "$SERVER" 2>/dev/null || true; wait "$SERVER" 2>/dev/null || true' EXIT
for i in $(seq 1 150); do
	if (exec 3<>/dev/tcp/127.0.0.1/18080) 2>/dev/null; then
		break
	fi
	kill -0 "$SERVER" 2>/dev/null || { echo "the server ended before it listened" >&2; exit 1; }
	[ "$i" -lt 150 ] || { echo "the server does not answer on 127.0.0.1:18080" >&2; exit 1; }
	sleep 0.2
done

set +e
java -Drobolectric.usePreinstrumentedJars=false -cp "target/test-classes:target/classes:$CP" device.Phone
exit $?
