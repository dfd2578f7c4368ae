/*
 * Immutable holder of a tab's int type and its content and click strings, fixed by the constructor
 * and read back through getters.
 */
package com.valvivo.ieepteacher.common.entity;

public class TabParams {
    private int type;
    private String content;
    private String click;

    public TabParams(int type, String content, String click) {
        this.type = type;
        this.content = content;
        this.click = click;
    }

    public int getType() {
        return type;
    }


    public String getContent() {
        return content;
    }

    public String getClick() {
        return click;
    }
}
