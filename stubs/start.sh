#!/bin/sh
# Starts the stand-in server (stubs/server.js) as its own process on port 443, for the host names that the code calls.
# It writes, under target/stub: hosts (the names mapped to this machine, for -Djdk.net.hosts.file), a TLS key and
# certificate for those names, stub.jks (the certificate as a trust store for the app's JVM), server.pid, server.out
# and requests.log. A server started earlier is stopped first. STUB_IP (default 127.0.0.1) picks the loopback
# address, so that two checkouts can each run their own.
set -e
root=$(cd "$(dirname "$0")/.." && pwd)
out="$root/target/stub"
mkdir -p "$out"
names=$(grep -rIhoE 'https?://[a-z0-9.-]+\.[a-z]+' "$root/src/main/java" "$root/stubs/data" | sed 's|.*://||' | sort -u | tr '\n' ' ')
ip="${STUB_IP:-127.0.0.1}"
echo "$ip $names" > "$out/hosts.new"
if ! cmp -s "$out/hosts.new" "$out/hosts" || [ ! -f "$out/stub.jks" ]; then
  san=$(for n in $names; do printf 'DNS:%s,' "$n"; done)
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=stand-in -addext "subjectAltName=${san%,}" \
    -keyout "$out/key.pem" -out "$out/cert.pem" 2>/dev/null
  rm -f "$out/stub.jks"
  keytool -importcert -noprompt -alias stand-in -file "$out/cert.pem" -keystore "$out/stub.jks" -storepass changeit >/dev/null
fi
mv "$out/hosts.new" "$out/hosts"
if [ -f "$out/server.pid" ]; then kill "$(cat "$out/server.pid")" 2>/dev/null || true; sleep 0.5; fi
[ -d "$root/stubs/node_modules" ] || npm ci --prefix "$root/stubs" --no-audit --no-fund >/dev/null
: > "$out/requests.log"
STUB_IP="$ip" nohup node "$root/stubs/server.js" > "$out/server.out" 2>&1 &
echo $! > "$out/server.pid"
for i in $(seq 50); do
  grep -q listening "$out/server.out" 2>/dev/null && exit 0
  sleep 0.2
done
cat "$out/server.out"; exit 1
