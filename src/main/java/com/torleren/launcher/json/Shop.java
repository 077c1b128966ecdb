/*
 * One shop item with name, price, type and image address; only type and image are readable.
 */
package com.torleren.launcher.json;

public class Shop {

    private String name;
    private int price;
    private int type;
    private String img;

    public int getType() {
        return type;
    }

    public String getImg() {
        return img;
    }
}
