#!/usr/bin/env bash
# Makes the backend stand-in's TLS files, only if missing: target/tls/server.p12 (a self-signed key
# pair whose certificate names the app's four hosts) and target/tls/trust.p12 (that certificate;
# surefire's argLine gives it as javax.net.ssl.trustStore).
# Usage: build/tls.sh [java.home]
set -euo pipefail
cd "$(dirname "$0")/.."
JH=${1:-${JAVA_HOME:-}}
KT=keytool; [ -n "$JH" ] && [ -x "$JH/bin/keytool" ] && KT=$JH/bin/keytool
D=target/tls P=changeit
[ -f $D/server.p12 ] && [ -f $D/trust.p12 ] && exit 0
rm -rf $D && mkdir -p $D
"$KT" -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
  -keystore $D/server.p12 -storepass $P -keypass $P -dname "CN=audiolibrary.example, O=Backend stand-in" \
  -ext SAN=dns:audiobook-service.example,dns:audiolibrary.example,dns:audiobooks.example,dns:service.example
"$KT" -exportcert -alias backend -keystore $D/server.p12 -storepass $P -rfc -file $D/server.crt
"$KT" -importcert -noprompt -alias backend -file $D/server.crt -keystore $D/trust.p12 -storetype PKCS12 -storepass $P
