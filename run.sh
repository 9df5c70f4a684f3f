#!/usr/bin/env bash
# Builds what is missing, then starts the stand-in Paper server (stubs/) with the plugin in run/plugins.
# Flags: --vault and --papi load the Vault and PlaceholderAPI stand-ins; --root DIR picks another folder.
set -euo pipefail
cd "$(dirname "$0")"
server=stubs/target/standin-server-1.0-server.jar
if [ ! -f "$server" ] || [ -n "$(find stubs/src stubs/pom.xml -newer "$server" 2>/dev/null)" ]; then
  mvn -B -q -f stubs/pom.xml install -DskipTests
fi
if [ ! -f target/BotchedEconomy.jar ] || [ -n "$(find src/main pom.xml -newer target/BotchedEconomy.jar 2>/dev/null)" ]; then
  mvn -B -q package -DskipTests
fi
root=run
args=()
while [ $# -gt 0 ]; do
  case "$1" in --root) root="$2"; shift 2 ;; *) args+=("$1"); shift ;; esac
done
mkdir -p "$root/plugins"
cp target/BotchedEconomy.jar "$root/plugins/"
exec java -jar "$server" --root "$root" "${args[@]}"
