/*
 * Runs the main methods of testMain and testMain2 with System.out redirected and expects each to
 * print "Match: false" once.
 */
package com.meldevel.cbs.test;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class TestMainTest {

    @Test
    public void bothPrintThatTheRegexDoesNotMatchTheWholeText() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Output is captured as UTF-8, and System.out is restored in finally even if a main
        // throws.
        System.setOut(new PrintStream(captured, true, "UTF-8"));
        try {
            testMain.main(new String[0]);
            testMain2.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String line = "Match: false" + System.lineSeparator();
        assertEquals(line + line, captured.toString("UTF-8"));
    }
}
