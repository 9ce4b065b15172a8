#!/usr/bin/env bash
# Запускает оба stand-in на loopback по HTTPS: бэкенд Cydeno в фоне, Minecraft-сервер (stand-in) с ядром —
# в переднем плане, с консолью. Сначала соберите проект: mvn -B verify.
# Переменные: CYDENO_PORT (8443), CYDENO_TOKEN (stub-token), CYDENO_WORK (stubs/run).
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$(pwd)
PORT=${CYDENO_PORT:-8443}
TOKEN=${CYDENO_TOKEN:-stub-token}
WORK=${CYDENO_WORK:-$ROOT/stubs/run}
PASS=changeit
VERSION=$(sed -n 's:^    <version>\(.*\)</version>:\1:p' pom.xml | head -1)
mkdir -p "$WORK/server/plugins/CydenoServices"

# Одноразовый самоподписанный сертификат для localhost и хранилище доверия к нему.
if [ ! -f "$WORK/truststore.p12" ]; then
    keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -validity 365 -dname CN=localhost \
        -ext SAN=dns:localhost,ip:127.0.0.1 -storetype PKCS12 -keystore "$WORK/keystore.p12" \
        -storepass "$PASS" -keypass "$PASS"
    keytool -exportcert -alias localhost -keystore "$WORK/keystore.p12" -storepass "$PASS" -file "$WORK/localhost.crt"
    keytool -importcert -noprompt -alias localhost -file "$WORK/localhost.crt" -storetype PKCS12 \
        -keystore "$WORK/truststore.p12" -storepass "$PASS"
fi

# Бэкенд отдаёт jar ядра как обновление с версией выше текущей.
java -jar "stubs/backend/target/cydeno-backend-stub-$VERSION-all.jar" --port "$PORT" --token "$TOKEN" \
    --keystore "$WORK/keystore.p12" --keystore-password "$PASS" \
    --update-file "core/target/cydeno-services-core-$VERSION.jar" --update-version "$VERSION.1" \
    --template '<gold>{player}</gold> &7купил <yellow>{items}</yellow> &7за &a{price}' &
BACKEND=$!
trap 'kill $BACKEND 2>/dev/null' EXIT
for _ in $(seq 50); do (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null && break; sleep 0.2; done

CONFIG="$WORK/server/plugins/CydenoServices/config.yml"
if [ ! -f "$CONFIG" ]; then
    sed -e "s|^api-url:.*|api-url: \"https://localhost:$PORT\"|" \
        -e "s|^server-token:.*|server-token: \"$TOKEN\"|" \
        -e "s|^  vote-rewards: \[\]|  vote-rewards: [\"give {player} diamond 1\"]|" \
        core/src/main/resources/config.yml > "$CONFIG"
fi

cd "$WORK/server"
java -Djavax.net.ssl.trustStore="$WORK/truststore.p12" -Djavax.net.ssl.trustStorePassword="$PASS" \
    -jar "$ROOT/stubs/server/target/cydeno-server-stub-$VERSION-all.jar" "$@"
