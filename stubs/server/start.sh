#!/bin/bash
# Starts the tour-data server stand-in (stubs/server/TourDataServer.java, for development and tests) in the
# background, unless something already listens on the port, and waits until it answers.
# Usage: stubs/server/start.sh [port]   (default 18080). Log: target/server.log, process id: target/server.pid.
cd "$(dirname "$0")/../.." || exit 1
PORT="${1:-18080}"
JAVA=/usr/lib/jvm/temurin-25-jdk-amd64/bin/java
[ -x "$JAVA" ] || JAVA=java

# 0 when an HTTP answer comes back from 127.0.0.1:$PORT
antwortet() {
	{ exec 3<>"/dev/tcp/127.0.0.1/$PORT"; } 2>/dev/null || return 1
	printf 'GET /MobileApi01.aspx?cmd=GetNothing HTTP/1.0\r\nHost: www.tourdata-server.example\r\n\r\n' >&3
	local zeile
	read -r -t 5 zeile <&3
	exec 3<&-
	[[ "$zeile" == HTTP/* ]]
}

if (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; then
	echo "port $PORT already in use; server stand-in not started"
	exit 0
fi

mkdir -p target
nohup "$JAVA" stubs/server/TourDataServer.java "$PORT" stubs/server/data target/server-store >> target/server.log 2>&1 &
echo $! > target/server.pid
for i in $(seq 1 120); do
	if antwortet; then
		echo "server stand-in running on 127.0.0.1:$PORT (pid $(cat target/server.pid), log target/server.log)"
		exit 0
	fi
	if ! kill -0 "$(cat target/server.pid)" 2>/dev/null; then
		echo "server stand-in did not start:"; tail -n 20 target/server.log
		exit 1
	fi
	sleep 0.5
done
echo "server stand-in does not answer on port $PORT; see target/server.log"
exit 1
