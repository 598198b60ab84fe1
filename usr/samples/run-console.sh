#!/bin/sh
# Starts the console sample: the kernelservices server, whose TokenService runs the storehouse
# with the token service (/storehouse/, /sts/ on https 127.0.0.1:9444; users sign in through its
# FileUserRegistry; the storehouse logs its requests to target/logs) and whose REST front answers
# on https 127.0.0.1:9443, over target/storehouse, into which the console's sample data is copied
# (usr/samples/console: user cbadmin (u-0, the console's own token's user, password passw0rd, all
# roles), deployment d-2 with its keys, master node and ACL (its owner cbadmin, R for its agent; the metadata in
# .meta/), pattern type webapp 1.0 with its plug-in web 1.0, PDK and icon files, the LCAS registry
# document) and, for ClientExample, the kernelservices sample (cloud1, d-7); the WCA appliance
# stand-in on 127.0.0.1:9446, the LCAS collector stand-in on https 127.0.0.1:10055 over target/logs, and the
# console on http://127.0.0.1:8080 in the foreground (Ctrl-C stops all; the script's arguments are
# settings files the console reads last). The servers' keys and
# tokens are made once by the project's own GenerateKeysAndTokens, the key and trust stores once
# by SecurityConfigurator, the collector's key, the loopback https certificate and the console's
# trust store once by keytool.
# Run from the repository root after "mvn -B package -DskipTests".
set -e
CP="target/classes:$(cat target/classpath.txt)"
mkdir -p target/storehouse target/logs usr/servers/console/config usr/servers/storehouse
cp -r usr/samples/console/. target/storehouse/
[ -f target/storehouse/user/deployments/d-7/deployment.json ] || cp -r usr/samples/kernelservices/. target/storehouse/
[ -f usr/resources/security/keysNtokens.properties ] || \
  java -cp "$CP" com.ibm.maestro.security.utils.GenerateKeysAndTokens "$PWD/usr/resources/security"
[ -f usr/resources/security/KSKeyStore.jks ] || \
  java -cp "$CP" com.ibm.maestro.security.ca.utils.SecurityConfigurator --ks-home usr/resources/security \
    --sh-home usr/resources/security --vault-home target/vault --firmware-home target/firmware \
    --keys-password pureScale --certs-password pureScale
cp usr/resources/security/keysNtokens.properties usr/servers/console/config/
if [ ! -f target/lcas.p12 ]; then
  keytool -genkeypair -keystore target/lcas.p12 -storetype PKCS12 -storepass changeit -alias lcas -keyalg RSA \
    -dname CN=127.0.0.1 -ext san=ip:127.0.0.1,dns:localhost -validity 365
  keytool -exportcert -keystore target/lcas.p12 -storetype PKCS12 -storepass changeit -alias lcas -file target/lcas.cer
  keytool -importcert -noprompt -keystore target/console-trust.p12 -storetype PKCS12 -storepass changeit -alias lcas -file target/lcas.cer
fi
# the https certificate of the kernelservices server's REST front and storehouse (as
# run-kernelservices.sh makes it), trusted by the console
[ -f usr/resources/security/loopback.jks ] || \
  keytool -genkeypair -keystore usr/resources/security/loopback.jks -storetype JKS -storepass pureScale \
    -keypass pureScale -alias loopback -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext san=dns:localhost,ip:127.0.0.1
if ! keytool -list -keystore target/console-trust.p12 -storetype PKCS12 -storepass changeit -alias loopback >/dev/null 2>&1; then
  keytool -exportcert -keystore usr/resources/security/loopback.jks -storepass pureScale -alias loopback -file target/loopback.cer
  keytool -importcert -noprompt -keystore target/console-trust.p12 -storetype PKCS12 -storepass changeit -alias loopback -file target/loopback.cer
fi
java -Dbundle=target/maestro-1.0.0-SNAPSHOT.jar -cp "target/felix/*:target/classes" stubs.launcher.Launcher kernelservices &
KS=$!
java -cp "$CP" com.ibm.maestro.standin.StandInServer 9446 /=com.ibm.maestro.standin.wca.ApplianceServlet &
WCA=$!
java -cp "$CP" com.ibm.maestro.standin.lcas.LCASCollectorServer target/logs 10055 target/lcas.p12 changeit &
LCAS=$!
trap 'kill $KS $WCA $LCAS' EXIT
# the console's agent token (owner AGENT) from the token service, and d-2's AGENT keys
until curl -sk -o /dev/null https://127.0.0.1:9444/sts/; do sleep 1; done
D2=target/storehouse/user/deployments/d-2
{ curl -sk -u cbadmin:passw0rd 'https://127.0.0.1:9444/sts/ts/d-2/agentToken?owner=AGENT' | sed 's/.*"token":"\([^"]*\)".*/\/config\/agentToken = "\1"/'
  echo; sed -n 's/.*"AGENT": *\("[^"]*"\).*/\/config\/agentPrivateKey = \1/p' $D2/virtualidprivate.json
  sed -n 's/.*"AGENT": *\("[^"]*"\).*/\/config\/agentPublicKey = \1/p' $D2/virtualid.json; } > target/console-agent.config
java --add-exports java.base/sun.net.util=ALL-UNNAMED -Dzero.app.dir=usr/servers/console \
  -Djavax.net.ssl.trustStore=target/console-trust.p12 -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12 \
  -cp "$CP" zero.core.Main usr/servers/console/zero.config target/console-agent.config "$@"
