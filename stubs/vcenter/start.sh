#!/bin/sh
# Starts the stand-in vCenter: govmomi's simulator (built here from Debian's
# golang-github-vmware-govmomi-dev) on 127.0.0.1:<simulator port>, and the HTTPS proxy that
# adapts its replies to vijava 5.1 on 127.0.0.1:<port>. Further arguments go to the simulator,
# e.g. -lun 6000d31000aa0001:10240 to present a LUN at start. Its certificate, for 127.0.0.1 and
# localhost, is in build/proxy.p12 (password changeit), the clients' trust store.
# Usage: start.sh [port] [simulator port] [simulator arguments...]
set -e
here=$(cd "$(dirname "$0")" && pwd)
port=${1:-8443}
simport=${2:-8989}
[ $# -gt 0 ] && shift
[ $# -gt 0 ] && shift
cd "$here/../.."
GOPATH=/usr/share/gocode GO111MODULE=off go build -o "$here/build/vcsim" ./stubs/vcenter
mvn -q dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile="$here/build/classpath"
"$here/build/vcsim" -l "127.0.0.1:$simport" "$@" &
sim=$!
java -cp "$(cat "$here/build/classpath")" "$here/VimProxy.java" "$port" "http://127.0.0.1:$simport" "$here/build/proxy.p12" &
proxy=$!
trap 'kill $sim $proxy 2>/dev/null' EXIT INT TERM
wait
