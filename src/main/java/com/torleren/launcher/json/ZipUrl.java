/*
 * One downloadable archive entry: id, name, address and version number, each only readable through
 * its getter.
 */
package com.torleren.launcher.json;

public class ZipUrl {

    private int id;
    private String name;
    private String url;
    private int version;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public int getVersion() {
        return version;
    }
}
