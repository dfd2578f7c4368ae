/*
 * Only holds the "live" string constant; the public constructor does nothing.
 */
package com.valvivo.ieepteacher.business_modules.live;

public class LiveHelper {

    public static final String PARAMS_LIVE = "live";

    public LiveHelper() {

    }

}
