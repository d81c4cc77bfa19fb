#!/usr/bin/env bash
# Starts the app: the chat server (prosody, stubs/chat), then the app from its launcher under
# Robolectric with the market server replacement (stubs/server) in the same process.
# Usage: ./start.sh [seconds to keep the app running, default 0]
set -e
cd "$(dirname "$0")"
bash stubs/chat/start-prosody.sh
mvn -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false -Dapp.seconds="${1:-0}" -Dmarket.xmpp=localhost:5222 -DtrimStackTrace=true
