// Stand-in for the Salesforce Mobile SDK's LoginServerManager (com.salesforce.androidsdk), which no
// registry here serves: the list of login servers and the selected one (no server is contacted).
package com.salesforce.androidsdk.config;

import java.util.ArrayList;
import java.util.List;

public class LoginServerManager {
    /**
     * The list starts empty, while the library's manager starts with the servers from the app's
     * configuration, so getLoginServerFromURL returns null here until addCustomLoginServer is
     * called.
     */
    private final List<LoginServer> servers = new ArrayList<LoginServer>();
    private LoginServer selected;

    public synchronized LoginServer getLoginServerFromURL(String url) {
        for (LoginServer server : servers) {
            if (server.url.equals(url)) {
                return server;
            }
        }
        return null;
    }

    /** Adds the server and selects it. */
    public synchronized void addCustomLoginServer(String name, String url) {
        LoginServer server = new LoginServer(name, url);
        servers.add(server);
        selected = server;
    }

    public synchronized void setSelectedLoginServer(LoginServer server) {
        selected = server;
    }

    public static class LoginServer {
        public final String name;
        public final String url;

        public LoginServer(String name, String url) {
            this.name = name;
            this.url = url;
        }
    }
}
