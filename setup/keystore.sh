#!/usr/bin/env bash
# Makes the server's self-signed key, if it is missing: a PKCS12 keystore with one RSA key pair for
# localhost, which serves HTTPS, signs packages and is what clients on this machine trust.
# Usage: setup/keystore.sh [keystore file] (default server/conf/keystore.p12); the password is
# $KEYSTORE_PASSWORD (default "changeit"), the one the start command passes to the server.
set -euo pipefail
cd "$(dirname "$0")/.."
KEYSTORE="${1:-server/conf/keystore.p12}"
[ -f "$KEYSTORE" ] && exit 0
mkdir -p "$(dirname "$KEYSTORE")"
keytool -genkeypair -keystore "$KEYSTORE" -storetype PKCS12 -storepass "${KEYSTORE_PASSWORD:-changeit}" \
  -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=localhost" \
  -ext "SAN=dns:localhost,ip:127.0.0.1" -noprompt
chmod 600 "$KEYSTORE"
