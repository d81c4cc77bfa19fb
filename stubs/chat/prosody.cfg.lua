-- Chat server for running and testing the app: Debian's prosody on loopback, plain logins, no TLS.
-- The market server replacement (stubs/server) creates an account here for each user it creates.
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_enabled = { "roster"; "saslauth"; "disco"; "ping"; "register" }
run_as_root = true
certificates = "/tmp/susugo-prosody"
modules_disabled = { "s2s" }
daemonize = false
pidfile = "/tmp/susugo-prosody/prosody.pid"
data_path = "/tmp/susugo-prosody/data"
authentication = "internal_plain"
allow_registration = true
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
log = { info = "/tmp/susugo-prosody/prosody.log" }
VirtualHost "localhost"
