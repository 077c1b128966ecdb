package com.torleren.launcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;

public class FileUtils {

    // Makes the folder with its parents when it is missing; true when it is there.
    public static boolean makeDirs(File dir) {
        return dir.isDirectory() || dir.mkdirs();
    }

    // The file's lines, null when it can't be read.
    public static ArrayList<String> readLines(File file) {
        ArrayList<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (Exception e) {
            return null;
        }
        return lines;
    }
}
