/*
 * Starts and stops the stand-ins for the operator's servers, all on the loopback address at the
 * ports the code names (host names point there through stubs/hosts, -Djdk.net.hosts.file):
 * - HTTP API and operator API (ApiServer): port 80 (MyApp.API_ADDRESS, MyApp.OPERATOR_API_ADDRESS)
 *   and 8080 (RateActivity.API_ADDRESS);
 * - SIP server (SipServer): UDP 5060 (MyApp.SERVER_SIP_PORT);
 * - tunnel server (com.beldenia.voiptunnel.TunnelServerStandIn): TCP 5243 (MyApp.SERVER_TUNNEL_PORT).
 * They share one Store, seeded from stubs/data.json (relative to the working directory).
 */
package com.beldenia.stubs;

import com.beldenia.voiptunnel.TunnelServerStandIn;

import java.io.File;

public final class StandIns {
    public static final int API_PORT = 80, RATES_PORT = 8080, SIP_PORT = 5060, TUNNEL_PORT = 5243;
    /** Each Robolectric sandbox loads its own copy of this class: the running one is kept here. */
    private static final String RUNNING = StandIns.class.getName();
    private static final Runnable STOP = StandIns::stop;
    private static Store store;
    private static ApiServer api;
    private static SipServer sip;
    private static TunnelServerStandIn tunnel;

    private StandIns() {
    }

    /** Starts every stand-in once; stand-ins another class loader started are stopped first. */
    public static synchronized void start() {
        if (store != null)
            return;
        Object other = System.getProperties().get(RUNNING);
        if (other instanceof Runnable)
            ((Runnable) other).run();
        try {
            store = new Store(new File("stubs", "data.json"));
            api = new ApiServer(store, API_PORT, RATES_PORT);
            sip = new SipServer(store, SIP_PORT);
            tunnel = new TunnelServerStandIn(TUNNEL_PORT, sip.address());
        } catch (Exception e) {
            stop();
            throw new IllegalStateException("stand-ins failed to start", e);
        }
        System.getProperties().put(RUNNING, STOP);
    }

    public static synchronized void stop() {
        System.getProperties().remove(RUNNING, STOP);
        if (api != null)
            api.stop();
        if (sip != null)
            sip.stop();
        if (tunnel != null)
            tunnel.stop();
        api = null;
        sip = null;
        tunnel = null;
        store = null;
    }

    /** The store the running stand-ins share; null before start(). */
    public static synchronized Store store() {
        return store;
    }
}
