/*
 * Read-only holder of a url, a string-to-string data map, and done, fail and always strings; with
 * no setters or constructor, its fields are only set reflectively, as Gson does.
 */
package com.valvivo.ieepteacher.common.entity;

import com.google.gson.internal.LinkedTreeMap;

public class Api {

    private String url;
    private LinkedTreeMap<String,String> data;
    private String done;
    private String fail;
    private String always;

    public String getUrl() {
        return url;
    }

    public LinkedTreeMap<String, String> getData() {
        return data;
    }

    public String getDone() {
        return done;
    }

    public String getFail() {
        return fail;
    }

    public String getAlways() {
        return always;
    }
}
