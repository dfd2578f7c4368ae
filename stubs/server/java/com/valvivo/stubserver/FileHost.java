package com.valvivo.stubserver;

/**
 * Stand-in for the app's file host (AppConfig.FILE_HOST): downloads under files/, upload/token, upload.
 */
public class FileHost {

    public static void register(final StubServer server) {
    }
}
