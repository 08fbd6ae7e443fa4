#!/usr/bin/env bash
# Starts the stand-in servers (event server, HTTPS, WebSocket, NTP) in one background JVM.
# Builds if needed; at first start writes target/stubs-cert.pem and target/truststore.p12.
# Log: target/stubs.log; pid: target/stubs.pid; WebSocket input: the FIFO target/ws.in.
set -euo pipefail
cd "$(dirname "$0")"
T=target
if [ -f "$T/stubs.pid" ] && kill -0 "$(cat "$T/stubs.pid")" 2>/dev/null; then
  echo "stand-ins already running (pid $(cat "$T/stubs.pid"))"; exit 0
fi
if [ ! -d "$T/lib" ] || [ -n "$(find src pom.xml -newer "$T/lib" -print -quit)" ]; then
  mvn -q -B package </dev/null
  touch "$T/lib"
fi
[ -p "$T/ws.in" ] || mkfifo "$T/ws.in"
touch "$T/stubs.log"
from=$(( $(wc -l < "$T/stubs.log") + 1 ))
# Opening the FIFO read-write keeps it from blocking or reaching end of file between writers.
nohup java -cp "$T/classes:$T/lib/*" stubs.Main data "$T" ../hosts 0<>"$T/ws.in" >>"$T/stubs.log" 2>&1 &
echo $! > "$T/stubs.pid"
# Main prints "stand-ins ready" once every port is bound.
for _ in $(seq 1 60); do
  if tail -n +"$from" "$T/stubs.log" | grep -q 'stand-ins ready'; then
    echo "stand-ins up (pid $(cat "$T/stubs.pid")); log $PWD/$T/stubs.log"
    exit 0
  fi
  kill -0 "$(cat "$T/stubs.pid")" 2>/dev/null || break
  sleep 0.5
done
kill "$(cat "$T/stubs.pid")" 2>/dev/null || true
rm -f "$T/stubs.pid"
echo "stand-ins failed to start; see $PWD/$T/stubs.log" >&2
tail -n +"$from" "$T/stubs.log" | tail -20 >&2
exit 1
