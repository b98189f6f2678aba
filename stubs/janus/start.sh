#!/usr/bin/env bash
# Starts Janus (Debian's janus 1.1.2) in the foreground for the SFU call, with the configuration in this folder,
# and nginx as the gateway of its WebSockets (gateway.conf) in the background: installs them if missing, makes run/ (a self-signed certificate for localhost and the Java trust store
# run/truststore.jks, password changeit) if none is there, and the configuration with absolute paths.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
run="$here/run"
command -v janus >/dev/null && command -v nginx >/dev/null ||
  { apt-get update; DEBIAN_FRONTEND=noninteractive apt-get install -y janus nginx; }
mkdir -p "$run/plugins" "$run/transports"
if [ ! -f "$run/truststore.jks" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=localhost \
    -addext "subjectAltName=DNS:localhost,IP:127.0.0.1" -keyout "$run/key.pem" -out "$run/cert.pem"
  keytool -importcert -noprompt -alias janus -file "$run/cert.pem" -keystore "$run/truststore.jks" -storepass changeit
fi
lib="$(dirname "$(ls -d /usr/lib/*/janus/plugins)")"
ln -sf "$lib"/plugins/libjanus_videoroom.so "$run/plugins/"
ln -sf "$lib"/transports/libjanus_{http,websockets}.so "$run/transports/"
for f in "$here"/*.jcfg "$here"/gateway.conf; do sed "s|@RUN@|$run|g" "$f" > "$run/$(basename "$f")"; done
nginx -c "$run/gateway.conf" &
trap 'kill $!' EXIT
janus -F "$run" -C "$run/janus.jcfg"
