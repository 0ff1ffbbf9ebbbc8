#!/usr/bin/env bash
# Runs example/VcfCommonExample.java against the stand-ins of stubs/: builds what is missing, starts the Kubernetes
# API stand-in and the VSP stand-in (port 443, so as root) on loopback, runs the example, then stops both.
set -euo pipefail
cd "$(dirname "$0")/.."
JAVA=$(ls -d /usr/lib/jvm/temurin-* | sort -V | tail -n 1)/bin/java
JAVA_HOME=${JAVA%/bin/java} mvn -q -B -DskipTests test-compile dependency:build-classpath \
    -Dmdep.outputFile=target/classpath.txt >/dev/null
CLASSPATH=target/classes:$(cat target/classpath.txt)

"$JAVA" -cp "target/test-classes:$CLASSPATH" KubernetesApiStandIn 18080 > target/k8s-stand-in.log 2>&1 &
K8S_PID=$!
"$JAVA" -cp "target/test-classes:$CLASSPATH" VspApiStandIn stubs/vsp-data.json target/vsp-stand-in.p12 > target/vsp-stand-in.log 2>&1 &
VSP_PID=$!
trap 'kill $K8S_PID $VSP_PID' EXIT
for _ in $(seq 100); do
    grep -q listening target/k8s-stand-in.log && grep -q listening target/vsp-stand-in.log && break
    sleep 0.2
done

KUBERNETES_API_BASE_PATH=http://localhost:18080 "$JAVA" -cp "example:$CLASSPATH" \
    -Djavax.net.ssl.trustStore=target/vsp-stand-in.p12 -Djavax.net.ssl.trustStorePassword=changeit \
    -Dorg.slf4j.simpleLogger.defaultLogLevel=warn example/VcfCommonExample.java
