/*
 * Read-only holder of an int id, a map of arbitrary values and an Api; like Api, it has no setters
 * and is filled reflectively.
 */
package com.valvivo.ieepteacher.common.entity;

import com.google.gson.internal.LinkedTreeMap;

/**
 * 模块实体类
 */
public class Module {

    private int id;
    private LinkedTreeMap<String, Object> data;
    private Api api;

    public int getId() {
        return id;
    }

    public LinkedTreeMap<String, Object> getData() {
        return data;
    }

    public Api getApi() {
        return api;
    }
}
