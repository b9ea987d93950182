package com.meldevel.cbs.sms;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Named sequences, each kept in a file NAME.seq under the sequence path, so that a restart goes on
 * from the last number.
 */
public class SequenceManager {

    private static String sequencePath = "";

    public static synchronized void setSequencePath(String path) {
        sequencePath = path;
    }

    /**
     * The next number of the sequence, starting from 1.
     */
    public static synchronized long getSequence(String name) throws IOException {
        Path file = Paths.get(sequencePath, name + ".seq");
        long value = Files.exists(file) ? Long.parseLong(Files.readString(file).trim()) + 1 : 1;
        if (file.getParent() != null) {
            Files.createDirectories(file.getParent());
        }
        Files.writeString(file, Long.toString(value));
        return value;
    }
}
