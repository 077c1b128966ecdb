/*
 * One help question, a name and a description, both only readable from code.
 */
package com.torleren.launcher.json;

public class Question {

    private String name;
    private String description;

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
