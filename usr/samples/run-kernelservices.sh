#!/bin/sh
# Starts the kernelservices sample: the appliance stand-in on 127.0.0.1:9446 and the kernelservices
# server in the foreground (Ctrl-C stops all), which runs the storehouse with the token service
# (/storehouse/, /sts/ on https 127.0.0.1:9444) over a copy of the sample data (a cloud
# admin/clouds/cloud1.json and the deployment d-7; data in $DATA, default target/storehouse; copied
# only when the data has no d-7 yet, so a second start keeps what a first one stored). The
# servers' keys and tokens are made once by the project's own GenerateKeysAndTokens (it writes
# usr/resources/security/keysNtokens.* and the SecurityServices stanza of the servers'
# overrides.cfg), the key and trust stores once by SecurityConfigurator (usr/resources/security/
# *.jks; the server's REST front answers on https 127.0.0.1:9443), the https certificate for
# loopback once by keytool (usr/resources/security/loopback.jks, the console's trust store too).
# Run from the repository root after "mvn -B package -DskipTests".
set -e
DATA=${DATA:-target/storehouse}
CP="target/classes:$(cat target/classpath.txt)"
mkdir -p "$DATA" usr/servers/storehouse
[ -f "$DATA/user/deployments/d-7/deployment.json" ] || cp -r usr/samples/kernelservices/. "$DATA/"
[ -f usr/resources/security/keysNtokens.properties ] || \
  java -cp "$CP" com.ibm.maestro.security.utils.GenerateKeysAndTokens "$PWD/usr/resources/security"
[ -f usr/resources/security/KSKeyStore.jks ] || \
  java -cp "$CP" com.ibm.maestro.security.ca.utils.SecurityConfigurator --ks-home usr/resources/security \
    --sh-home usr/resources/security --vault-home target/vault --firmware-home target/firmware \
    --keys-password pureScale --certs-password pureScale
# the https certificate of the server's REST front and storehouse, named for loopback
[ -f usr/resources/security/loopback.jks ] || \
  keytool -genkeypair -keystore usr/resources/security/loopback.jks -storetype JKS -storepass pureScale \
    -keypass pureScale -alias loopback -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext san=dns:localhost,ip:127.0.0.1
java -cp "$CP" com.ibm.maestro.standin.StandInServer 9446 /=com.ibm.maestro.standin.wca.ApplianceServlet &
WCA=$!
trap 'kill $WCA' EXIT
# Ctrl-C: the server stops, then the script exits and so stops the stand-in
trap exit INT TERM
# the project bundle is given by -Dbundle, so that its embedded libraries are not also on the class path
java -Dsts.admin.password="${ADMIN_PASSWORD:-passw0rd}" -Dbundle=target/maestro-1.0.0-SNAPSHOT.jar \
  -cp "target/felix/*:target/classes" stubs.launcher.Launcher kernelservices
