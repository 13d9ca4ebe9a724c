#!/bin/sh
# Starts the applet in its host: serves target/applet (built by mvn package) on 127.0.0.1:8642,
# the codebase that LunarPhases.jnlp names, and runs it in IcedTea-Web's javaws.
cd "$(dirname "$0")/target/applet" || exit 1
python3 -m http.server 8642 --bind 127.0.0.1 >/dev/null 2>&1 &
server=$!
trap 'kill $server' EXIT
sleep 1
javaws -Xnofork http://127.0.0.1:8642/LunarPhases.jnlp
