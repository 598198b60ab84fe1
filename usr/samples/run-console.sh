#!/bin/sh
# Starts the console sample: the kernelservices server, whose TokenService runs the storehouse
# with the token service (/storehouse/, /sts/ on 127.0.0.1:9444; users sign in through its
# FileUserRegistry) over target/storehouse, into which the console's sample data is copied
# (usr/samples/console: user cbadmin (u-0, the console's own token's user, password passw0rd, all
# roles), deployment d-2 with its keys and master node, PDK and icon files, the LCAS registry
# document); the kernel services stand-in on 127.0.0.1:9443, the LCAS collector stand-in on https
# 127.0.0.1:10055 over the storehouse's logs (target/logs), and the console on
# http://127.0.0.1:8080 in the foreground (Ctrl-C stops all). The servers' keys and tokens are
# made once by the project's own GenerateKeysAndTokens; the collector's key and the console's
# trust store once by keytool. Run from the repository root after "mvn -B package -DskipTests".
set -e
DATA=target/storehouse
CP="target/classes:$(cat target/classpath.txt)"
mkdir -p "$DATA" usr/servers/console/config usr/servers/storehouse
cp -r usr/samples/console/. "$DATA/"
[ -f usr/resources/security/keysNtokens.properties ] || \
  java -cp "$CP" com.ibm.maestro.security.utils.GenerateKeysAndTokens "$PWD/usr/resources/security"
cp usr/resources/security/keysNtokens.properties usr/servers/console/config/
if [ ! -f target/lcas.p12 ]; then
  keytool -genkeypair -keystore target/lcas.p12 -storetype PKCS12 -storepass changeit -alias lcas -keyalg RSA \
    -dname CN=127.0.0.1 -ext san=ip:127.0.0.1,dns:localhost -validity 365
  keytool -exportcert -keystore target/lcas.p12 -storetype PKCS12 -storepass changeit -alias lcas -file target/lcas.cer
  keytool -importcert -noprompt -keystore target/console-trust.p12 -storetype PKCS12 -storepass changeit -alias lcas -file target/lcas.cer
fi
# the kernelservices server runs the storehouse and token service (its TokenService stanza) over target/storehouse
java -Dbundle=target/maestro-1.0.0-SNAPSHOT.jar -cp "target/felix/*:target/classes" stubs.launcher.Launcher kernelservices &
STS=$!
java -cp "$CP" com.ibm.maestro.standin.kernel.KernelServicesServer "$DATA" 9443 http://127.0.0.1:9444 &
KS=$!
mkdir -p "$DATA/../logs"
java -cp "$CP" com.ibm.maestro.standin.lcas.LCASCollectorServer "$DATA/../logs" 10055 target/lcas.p12 changeit &
LCAS=$!
trap 'kill $STS $KS $LCAS' EXIT
java --add-exports java.base/sun.net.util=ALL-UNNAMED -Dzero.app.dir=usr/servers/console \
  -Djavax.net.ssl.trustStore=target/console-trust.p12 -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12 \
  -cp "$CP" zero.core.Main usr/servers/console/zero.config
