/*
 * Gson target for the login reply: the user Account and an untyped url value.
 */
package com.valvivo.ieepteacher.login;

import com.valvivo.ieepteacher.common.entity.Account;

public class LoginEntity{
    private Account user;
    private Object url;

    public Account getUser() {
        return user;
    }

    public Object getUrl() {
        return url;
    }
}
