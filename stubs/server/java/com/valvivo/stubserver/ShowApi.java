package com.valvivo.stubserver;

/**
 * Stand-in for the app's backend: the show (live lessons) module: show/*. Data: section "show" of seed.json.
 */
public class ShowApi {

    public static void register(final StubServer server) {
    }
}
