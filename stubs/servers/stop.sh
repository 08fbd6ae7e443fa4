#!/usr/bin/env bash
# Stops the stand-in servers started by start.sh (the JVM whose pid is in target/stubs.pid).
cd "$(dirname "$0")"
P=target/stubs.pid
if [ -f "$P" ] && kill -0 "$(cat "$P")" 2>/dev/null; then
  kill "$(cat "$P")"
  for _ in $(seq 1 20); do kill -0 "$(cat "$P")" 2>/dev/null || break; sleep 0.25; done
  echo "stand-ins stopped"
else
  echo "stand-ins not running"
fi
rm -f "$P"
