/*
 * Stand-in replacement of the app's market backend, for running and testing the app; it is not
 * the real server. This part is the bridge to the chat server (XMPP, Debian's prosody in
 * stubs/chat): every market user gets a chat account named by its userid with the password the
 * app logs in with (the login password, or the uid after a WeChat/QQ/Weibo login), and the order
 * messages of reminddelivery are sent to the receiver as a chat message whose body is the
 * OrderMessage JSON, from the customer-service account.
 *
 * Accounts are written with prosodyctl: a new user's account is first deleted with its stored
 * data (an earlier run of the server may have left one under the same userid, with offline
 * messages), then registered; a password change overwrites the password. The messages go over
 * XMPP with Smack. Enabled by MarketServer.start when the system property market.xmpp
 * ("host:port"; the host is also the XMPP domain) is set. Further settings: market.xmpp.ctl (the
 * prosodyctl command, default "prosodyctl --config stubs/chat/prosody.cfg.lua"),
 * market.service.id / market.service.password (the sending account, as in Users).
 */
package market;

import com.google.gson.JsonObject;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Chat {
    private static String host, domain;
    private static int port;
    private static XMPPTCPConnection sender;

    private Chat() { }

    /** Installs the hooks (once); the first time, also writes the accounts a running server already has. */
    public static synchronized void enable(String hostPort, MarketServer running) {
        boolean fresh = host == null;
        if (fresh) {
            int c = hostPort.lastIndexOf(':');
            host = c < 0 ? hostPort : hostPort.substring(0, c);
            port = c < 0 ? 5222 : Integer.parseInt(hostPort.substring(c + 1));
            domain = host;
            MarketServer.onUserCreated = (u, p) -> {
                ctl("deluser", u + "@" + domain);
                ctl("register", u, domain, p);
            };
            MarketServer.onPasswordChanged = (u, p) -> ctl("register", u, domain, p);
            MarketServer.onOrderMessage = (to, msg) -> send(to, msg);
        }
        if (fresh && running != null) {
            synchronized (running) {
                running.users.passwords.forEach(MarketServer.onUserCreated);
            }
        }
    }

    /** Runs prosodyctl with the arguments; its complaints (e.g. deluser of no such user) are only logged. */
    private static void ctl(String... args) {
        String ctl = System.getProperty("market.xmpp.ctl",
                "prosodyctl --config " + new File("stubs/chat/prosody.cfg.lua").getAbsolutePath());
        List<String> cmd = new ArrayList<>(Arrays.asList(ctl.trim().split("\\s+")));
        cmd.addAll(Arrays.asList(args));
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes());
            if (p.waitFor() != 0 && !args[0].equals("deluser")) System.err.println("chat: prosodyctl " + args[0] + " " + args[1] + ": " + out);
        } catch (Exception e) {
            System.err.println("chat: prosodyctl " + args[0] + ": " + e);
        }
    }

    /** Sends the OrderMessage JSON (one line, as the app's order pattern needs) to the user. */
    static synchronized void send(String to, JsonObject orderMessage) {
        try {
            if (sender == null || !sender.isAuthenticated()) {
                if (sender != null) sender.disconnect();
                sender = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                        .setHost(host).setPort(port).setServiceName(domain)
                        .setSecurityMode(SecurityMode.disabled).build());
                sender.connect();
                sender.login(System.getProperty("market.service.id", "10000"),
                        System.getProperty("market.service.password", "service123"), "market");
            }
            Message m = new Message(to + "@" + domain, Message.Type.chat);
            m.setBody(MarketServer.GSON.toJson(orderMessage));
            sender.sendStanza(m);
        } catch (Exception e) {
            System.err.println("chat message to " + to + ": " + e);
        }
    }
}
