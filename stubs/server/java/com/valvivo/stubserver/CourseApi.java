package com.valvivo.stubserver;

/**
 * Stand-in for the app's backend: the course (teaching) module: course/*. Data: section "course" of seed.json.
 */
public class CourseApi {

    public static void register(final StubServer server) {
    }
}
