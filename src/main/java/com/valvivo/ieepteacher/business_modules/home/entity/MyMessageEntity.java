/*
 * Holds two message lists, systems and publics, through plain getters and setters. The setters
 * keep the reference they are given, and either list is null until it is set.
 */
package com.valvivo.ieepteacher.business_modules.home.entity;

import java.util.List;

public class MyMessageEntity {
    private List<Message> systems;

    private List<Message> publics;

    public List<Message> getSystems() {
        return systems;
    }

    public void setSystems(List<Message> systems) {
        this.systems = systems;
    }

    public List<Message> getPublics() {
        return publics;
    }

    public void setPublics(List<Message> publics) {
        this.publics = publics;
    }
}
