/*
 * Announce data, text and background, where only background can be set from code.
 */
package com.torleren.launcher.json;

public class Announce {

    private String text;
    private String background;

    public void setBackground(String background) {
        this.background = background;
    }
}
