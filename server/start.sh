#!/usr/bin/env bash
# Builds the server, makes its key if missing (setup/keystore.sh) and starts it in the background,
# with this folder as its home (conf/, content/, plugins/, tmp/). Returns once the server has
# started; its log is tmp/server.log. Stop it with server/stop.sh. $KEYSTORE_PASSWORD is the
# keystore's password (default "changeit"); $JAVA_OPTS adds settings, e.g. "-Dch.dunes.https-server.port=8282".
set -euo pipefail
cd "$(dirname "$0")/.."
if [ -f server/tmp/server.pid ] && kill -0 "$(cat server/tmp/server.pid)" 2>/dev/null; then
  echo "The server runs already (pid $(cat server/tmp/server.pid))"; exit 1
fi
mvn -B -q install -DskipTests 2>&1 | sed 's/\x1b\[[0-9;]*m//g'
mkdir -p server/tmp server/plugins
mvn -B -q dependency:build-classpath -pl 004_sdk -Dmdep.includeScope=runtime -Dmdep.outputFile="$PWD/server/tmp/classpath" \
  2>&1 | sed 's/\x1b\[[0-9;]*m//g'
bash setup/keystore.sh
cd server
rm -f tmp/server.log
nohup java --add-exports java.base/sun.security.x509=ALL-UNNAMED --add-exports java.desktop/sun.awt.image=ALL-UNNAMED \
  -Dorg.jboss.logging.provider=slf4j -Dserver.temp.dir="$PWD/tmp" \
  -Dch.dunes.https-server.keystore="$PWD/conf/keystore.p12" \
  -Dch.dunes.https-server.keystore.password="${KEYSTORE_PASSWORD:-changeit}" ${JAVA_OPTS:-} \
  -cp "../004_sdk/target/classes:$(cat tmp/classpath)" com.vmware.o11n.service.spring.bootstrap.Bootstrap \
  > tmp/server.log 2>&1 &
echo $! > tmp/server.pid
until grep -qs "Server started" tmp/server.log; do
  if ! kill -0 "$(cat tmp/server.pid)" 2>/dev/null; then
    tail -30 tmp/server.log; echo "The server did not start (log: server/tmp/server.log)"; exit 1
  fi
  sleep 1
done
echo "Server started (pid $(cat tmp/server.pid)); log: server/tmp/server.log"
