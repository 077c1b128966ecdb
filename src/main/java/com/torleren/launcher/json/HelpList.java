/*
 * Parsed help data: its questions list, exposed read-only through getQuestions.
 */
package com.torleren.launcher.json;

import java.util.List;

public class HelpList {

    private List<Question> questions;

    public List<Question> getQuestions() {
        return questions;
    }
}
