#!/usr/bin/env bash
# Starts the stand-in server from stubs/ on a free local port and runs the example against it.
# Extra init params may be given as the first argument, e.g. start_after_upgrade=1.
set -eu
cd "$(dirname "$0")/.."
mvn -q -B -Pexample test-compile
work=$(mktemp -d)
cp -r stubs/server-data "$work/data"
java -cp target/test-classes com.braroto.cmf.server.StubServer 0 "$work/data" "$work/out" > "$work/server.log" &
server=$!
trap 'kill $server' EXIT
for i in $(seq 100); do grep -q listening "$work/server.log" && break; sleep 0.1; done
port=$(sed -n 's/.*127\.0\.0\.1:\([0-9]*\).*/\1/p' "$work/server.log")
mvn -B -Pexample test -Dcmf.params="app_id=demo&log_type=7&domain=http://127.0.0.1:$port${1:+&$1}" \
    | grep -aE '(example|server): |Tests run|BUILD'
cat "$work/server.log"
