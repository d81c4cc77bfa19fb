#!/usr/bin/env bash
# Starts the chat server (Debian's prosody) on 127.0.0.1:5222 with stubs/chat/prosody.cfg.lua.
set -e
here="$(cd "$(dirname "$0")" && pwd)"
mkdir -p /tmp/susugo-prosody/data
chown -R prosody /tmp/susugo-prosody 2>/dev/null || true
if ! (echo > /dev/tcp/127.0.0.1/5222) 2>/dev/null; then
  nohup prosody --config "$here/prosody.cfg.lua" > /tmp/susugo-prosody/stdout.log 2>&1 &
  for i in $(seq 50); do (echo > /dev/tcp/127.0.0.1/5222) 2>/dev/null && exit 0; sleep 0.2; done
  cat /tmp/susugo-prosody/stdout.log /tmp/susugo-prosody/prosody.log 2>/dev/null; exit 1
fi
