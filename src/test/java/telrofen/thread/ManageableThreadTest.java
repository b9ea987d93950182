/*
 * Tests the base ManageableThread through Sample, a subclass whose every session throws and which
 * counts afterSession calls. One test runs it as a thread to see the loop survive failures, keep
 * its delay and log them; the others call the parameter loaders, validation and table parsing
 * directly.
 */
package telrofen.thread;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import telrofen.util.AppException;

public class ManageableThreadTest {

    enum Mode { FAST, SLOW }

    static class Sample extends ManageableThread {
        /**
         * Start time of each session, written by the thread and read by the test.
         */
        final List<Long> starts = new CopyOnWriteArrayList<>();
        final AtomicInteger afters = new AtomicInteger();

        @Override
        public Vector<ThreadParameter> getParameterDefinition() {
            // Extends the inherited definition, so base parameters such as Debug stay checked
            // alongside Mode, which takes its values from the enum, and Rows, whose vector gives
            // three columns.
            Vector<ThreadParameter> definition = super.getParameterDefinition();
            definition.addElement(createParameter("Mode", "", 4, Mode.class, ""));
            definition.addElement(createParameter("Rows", "", 6, new Vector<>(Arrays.asList("A", "B", "C")), ""));
            return definition;
        }

        @Override
        protected void processSession() {
            starts.add(System.currentTimeMillis());
            // Every session fails, so the loop is only ever seen going on after a failure.
            throw new IllegalStateException("boom");
        }

        @Override
        protected void afterSession() {
            afters.incrementAndGet();
        }
    }

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void aFailedSessionIsLoggedClosedAndFollowedAfterTheDelay() throws Exception {
        Sample thread = new Sample();
        thread.setName("sample");
        thread.setParameter("DelayTime", "1");
        thread.setParameter("LogFolder", temp.getRoot().getPath());
        thread.start();
        // Waits up to 10 s for at least two sessions.
        long end = System.currentTimeMillis() + 10000;
        while (thread.starts.size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Setting miThreadCommand to 2 ends the loop; the join waits up to 5 s and status 2 is
        // then expected.
        thread.miThreadCommand = 2;
        thread.join(5000);

        assertEquals(2, thread.miThreadStatus);
        assertTrue(thread.starts.size() >= 2);
        // afterSession ran once for every started session, even though each threw.
        assertEquals(thread.starts.size(), thread.afters.get());
        // With DelayTime 1 the second session starts about a second after the first; 950 ms leaves
        // slack for timer rounding.
        assertTrue("sessions 1 s apart", thread.starts.get(1) - thread.starts.get(0) >= 950);
        Path log = temp.getRoot().toPath().resolve("sample.log");
        // The error goes to a log named after the thread in LogFolder.
        assertTrue(Files.readString(log).contains("Session error: java.lang.IllegalStateException: boom"));
    }

    @Test
    public void numbersAndTextsAreCheckedWhenLoaded() throws Exception {
        Sample thread = new Sample();
        // Unset, non-numeric and negative values must all be refused by both unsigned loaders.
        for (String value : new String[]{null, "abc", "-1"}) {
            if (value != null) {
                thread.setParameter("N", value);
            }
            assertThrows(value, AppException.class, () -> thread.loadUnsignedInteger("N"));
            assertThrows(value, AppException.class, () -> thread.loadUnsignedLong("N"));
        }
        // A missing parameter is an error, not null.
        assertThrows(AppException.class, () -> thread.loadString("Missing"));
        // The number loaders tolerate surrounding spaces; loadString's result is trimmed before
        // comparing.
        thread.setParameter("N", " 42 ");
        assertEquals(42, thread.loadUnsignedInteger("N"));
        assertEquals(42L, thread.loadUnsignedLong("N"));
        assertEquals("42", thread.loadString("N").trim());
    }

    @Test
    public void aChoiceMustBeOneOfItsVectorOrEnumValues() throws Exception {
        Sample thread = new Sample();
        thread.setParameter("Debug", "Y");
        thread.setParameter("Mode", "SLOW");
        thread.validateParameter();

        // Debug X fails alone, then Mode MEDIUM fails with Debug back to N, so the two checks are
        // tested apart.
        thread.setParameter("Debug", "X");
        assertThrows(AppException.class, thread::validateParameter);
        thread.setParameter("Debug", "N");
        thread.setParameter("Mode", "MEDIUM");
        assertThrows(AppException.class, thread::validateParameter);
    }

    @Test
    public void eachTableValueAddsATrimmedPaddedRow() {
        Sample thread = new Sample();
        // Each value set on a table parameter adds a row rather than replacing it.
        thread.setParameter("Rows", " a | b ");
        thread.setParameter("Rows", "x|y|z");
        thread.setParameter("Rows", "|");
        // Cells are trimmed and padded with "" up to the three columns, so "|" gives three empty
        // cells.
        assertEquals(Arrays.asList(Arrays.asList("a", "b", ""), Arrays.asList("x", "y", "z"), Arrays.asList("", "", "")),
                thread.getParameter("Rows"));
    }
}
