package com.valvivo.stubserver;

/**
 * Stand-in for the app's backend: the class module: contact/*, classgroup/*, main/childNoLoginCnt.
 * Data: section "class" of seed.json (the users are in "main").
 */
public class ClassApi {

    public static void register(final StubServer server) {
    }
}
