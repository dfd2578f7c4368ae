package com.valvivo.ieepteacher.appupdate;

import com.valvivo.ieepteacher.common.entity.BaseEntity;

public class VersionInfo extends BaseEntity {
    private String ismessage;
    private String version;
    private String changelog;
    private int force;
    private String update_url;

    public String getIsmessage() {
        return ismessage;
    }

    public String getVersion() {
        return version;
    }

    public String getChangelog() {
        return changelog;
    }

    public int getForce() {
        return force;
    }

    public String getUpdate_url() {
        return update_url;
    }
}
