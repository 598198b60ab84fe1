#!/bin/sh
# Starts the sample: the storehouse (with the token service under /sts/ holding the deployment's
# keys), deployment service and ITM OS agent stand-ins over a copy of the sample deployment d-1
# (data in $DATA, default target/storehouse; copied only when the data has no d-1 yet), makes the
# agent's token with the project's own token code, and runs the agent server in the foreground
# (Ctrl-C stops it). The token service's keys are made once by the project's own
# GenerateKeysAndTokens, the agent's token once (when overrides.cfg has none). Run from the
# repository root after "mvn -B package -DskipTests".
set -e
DATA=${DATA:-target/storehouse}
CP="target/classes:$(cat target/classpath.txt)"
mkdir -p "$DATA/user/deployments/d-1" "$DATA/admin/files" usr/servers/storehouse
# a second start is a reboot: the stored deployment documents are kept
[ -f "$DATA/user/deployments/d-1/deployment.json" ] || cp usr/samples/d-1/*.json "$DATA/user/deployments/d-1/"
cp -R usr/samples/admin/registry "$DATA/admin/"
tar -C usr/samples/sample-part -czf "$DATA/admin/files/sample-part.tgz" .
[ -f usr/resources/security/keysNtokens.properties ] || \
  java -cp "$CP" com.ibm.maestro.security.utils.GenerateKeysAndTokens "$PWD/usr/resources/security"
# the deployment's keys and agent token are made once: a reboot keeps them (agent.1 holds a copy)
grep -qs ADMIN_TOKEN usr/servers/agent/overrides.cfg || java -cp "$CP" stubs.launcher.MakeAgentToken usr agent d-1
# the deployment's ADMIN and AGENT key pairs (from MakeAgentToken), as the token service reads them
keys() { sed -n "s/^[[:space:]]*\(ADMIN\|AGENT\)_$1_KEY=\(.*\)/\"\1\":\"\2\"/p" usr/servers/agent/overrides.cfg | paste -sd, - | sed 's/.*/{&}/'; }
keys PUBLIC > "$DATA/user/deployments/d-1/virtualid.json"
keys PRIVATE > "$DATA/user/deployments/d-1/virtualidprivate.json"
java -cp "$CP" com.ibm.maestro.standin.sts.TokenServiceHandler "$DATA" 9080 usr/resources/security/keysNtokens.properties 9081 &
STANDINS=$!
java -cp "$CP" com.ibm.maestro.standin.itm.OSAgentServer 1920 &
ITM=$!
trap 'kill $STANDINS $ITM' EXIT
# Ctrl-C: the server stops, then the script exits and so stops the stand-ins
trap exit INT TERM
java -Dalpine.server.dir="$PWD/usr/servers/agent/" -cp "target/felix/*:target/maestro-1.0.0-SNAPSHOT.jar" stubs.launcher.Launcher agent
