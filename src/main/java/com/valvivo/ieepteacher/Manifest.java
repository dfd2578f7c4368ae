/*
 * Holds a custom permission name string as a compile-time constant.
 */
package com.valvivo.ieepteacher;

public final class Manifest {
    public static final class permission {
        public static final String ieepteacher = "getui.permission.GetuiService.com.yey.ieepteacher";
    }
}
