#!/bin/sh
# Starts the stand-in update server (UpdateServer.java) as vendor.example on 127.0.0.1:443 (needs root).
# Makes under target/update-server/: keystore.p12 (the server's key; also the client's trust store,
# password changeit) and hosts ("127.0.0.1 vendor.example"). Arguments go on to the server:
# [package file] [--tamper]. Start the program with
#   -Djdk.net.hosts.file=target/update-server/hosts -Djavax.net.ssl.trustStore=target/update-server/keystore.p12 -Djavax.net.ssl.trustStorePassword=changeit
set -e
cd "$(dirname "$0")/../.."
d=target/update-server
mkdir -p $d
[ -f $d/keystore.p12 ] || keytool -genkeypair -noprompt -keystore $d/keystore.p12 -storetype PKCS12 -storepass changeit \
  -alias vendor -keyalg RSA -keysize 2048 -validity 3650 -dname CN=vendor.example -ext SAN=dns:vendor.example
echo "127.0.0.1 vendor.example" > $d/hosts
exec java stubs/update-server/UpdateServer.java $d "$@"
