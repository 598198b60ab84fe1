#!/bin/sh
# Starts the sample: the storehouse, deployment service and ITM OS agent stand-ins over a copy of the sample
# deployment d-1 (data in $DATA, default target/storehouse), makes the agent's token with the
# project's own token code, and runs the agent server in the foreground (Ctrl-C stops it).
# Run from the repository root after "mvn -B package -DskipTests".
set -e
DATA=${DATA:-target/storehouse}
CP="target/classes:$(cat target/classpath.txt)"
mkdir -p "$DATA/user/deployments/d-1" "$DATA/admin/files"
cp usr/samples/d-1/deployment.json usr/samples/d-1/topology.json "$DATA/user/deployments/d-1/"
tar -C usr/samples/sample-part -czf "$DATA/admin/files/sample-part.tgz" .
java -cp "$CP" com.ibm.maestro.storehouse.server.StorehouseHttpServer "$DATA" 9080 9081 &
STANDINS=$!
java -cp "$CP" com.ibm.maestro.standin.itm.OSAgentServer 1920 &
ITM=$!
trap 'kill $STANDINS $ITM' EXIT
java -cp "$CP" stubs.launcher.MakeAgentToken usr agent d-1
java -Dalpine.server.dir="$PWD/usr/servers/agent/" -cp "target/felix/*:target/maestro-1.0.0-SNAPSHOT.jar" stubs.launcher.Launcher agent
