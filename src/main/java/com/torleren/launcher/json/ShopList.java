/*
 * The shop's items, kept in the field buy and read through getBuy.
 */
package com.torleren.launcher.json;

import java.util.List;

public class ShopList {

    private List<Shop> buy;

    public List<Shop> getBuy() {
        return buy;
    }
}
