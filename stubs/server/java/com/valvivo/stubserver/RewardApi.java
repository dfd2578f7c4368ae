package com.valvivo.stubserver;

/**
 * Stand-in for the app's backend: the reward (wallet) module: reward/*. Data: section "reward" of seed.json.
 */
public class RewardApi {

    public static void register(final StubServer server) {
    }
}
