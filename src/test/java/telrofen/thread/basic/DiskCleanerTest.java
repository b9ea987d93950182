/*
 * Tests DiskCleaner, which applies each row of its LocationList table to a folder, deleting,
 * compressing into a destination or moving there the old files that match a wildcard. One test
 * runs it through startProgram on three folders; the others build a cleaner by hand to check that
 * duplicate rows are refused and that a row whose folder is a file does not stop later rows.
 */
package telrofen.thread.basic;

import static com.meldevel.cbs.TestSupport.startProgram;
import static com.meldevel.cbs.TestSupport.waitFor;
import static org.junit.Assert.*;

import com.meldevel.cbs.util.MeldevelManager;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import telrofen.util.AppException;

public class DiskCleanerTest {

    /**
     * Three days ago, used as the modification time of files that must count as old.
     */
    private static final long OLD = System.currentTimeMillis() - 3 * 24 * 3600 * 1000L;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Creates the folder if needed and a file holding "content of" its name, aged to OLD when
     * asked.
     */
    private File file(File folder, String name, boolean old) throws Exception {
        folder.mkdirs();
        File file = new File(folder, name);
        Files.writeString(file.toPath(), "content of " + name);
        if (old) {
            // setLastModified returns false when it fails; the test stops there instead of running
            // with a fresh file.
            assertTrue(file.setLastModified(OLD));
        }
        return file;
    }

    @Test
    public void deletesCompressesAndMovesTheOldFilesOfEachLocation() throws Exception {
        File del = temp.newFolder("del");
        File sub = new File(del, "sub");
        File oldLog = file(del, "old.log", true);
        File oldSubLog = file(sub, "old2.log", true);
        File newLog = file(del, "new.log", false);
        File oldTxt = file(del, "old.txt", true);
        File cmp = temp.newFolder("cmp");
        File cmpDest = new File(temp.getRoot(), "cmpDest");
        File toCompress = file(cmp, "a.log", true);
        File mov = temp.newFolder("mov");
        File movDest = new File(temp.getRoot(), "movDest");
        File toMove = file(mov, "b.log", true);
        File compressed = new File(cmpDest, "a.log.gz");
        File moved = new File(movDest, "b.log");

        // Each LocationList line adds one row: folder, wildcard, action, two flags, the number 1
        // and a destination folder; the Delete row leaves the destination empty and is the only
        // one with both flags set to Y.
        MeldevelManager program = startProgram("unused", Arrays.asList("DiskCleaner"), "DelayTime = 1",
                "LocationList = " + del + " | *.log | Delete | Y | 1 |  | Y",
                "LocationList = " + cmp + " | *.log | Compress | N | 1 | " + cmpDest + File.separator + " | N",
                "LocationList = " + mov + " | *.log | None | N | 1 | " + movDest + File.separator + " | N");
        try {
            // The sub folder itself must disappear, not only its file.
            waitFor("the three locations to be cleaned",
                    () -> !oldLog.exists() && !sub.exists() && compressed.exists() && moved.exists());
        } finally {
            program.stop();
        }

        assertFalse(oldSubLog.exists());
        // new.log was just written, so it is too young to go.
        assertTrue(newLog.exists());
        assertTrue("not matching the wildcard", oldTxt.exists());
        // The emptied subfolder goes but the location folder itself stays.
        assertTrue(del.isDirectory());

        assertFalse(toCompress.exists());
        // The archive is written to the destination folder, not beside the file, and the original
        // is removed.
        assertFalse(new File(cmp, "a.log.gz").exists());
        try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(compressed))) {
            assertEquals("content of a.log", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        assertFalse(toMove.exists());
        assertEquals("content of b.log", Files.readString(moved.toPath()));
    }

    @Test
    public void refusesTwoIdenticalLocationRows() throws Exception {
        // The same row is set twice, so only the second fillParameter sees a duplicate.
        String row = temp.getRoot() + " | *.log | Delete | N | 1 |  | N";
        DiskCleaner cleaner = new DiskCleaner();
        cleaner.setParameter("DelayTime", "1");
        cleaner.setParameter("LocationList", row);
        cleaner.fillParameter();
        cleaner.validateParameter();

        // Setting the table again appends the same row instead of replacing it.
        cleaner.setParameter("LocationList", row);
        cleaner.fillParameter();
        AppException e = assertThrows(AppException.class, cleaner::validateParameter);
        // The duplicate is reported with code MELDEVEL-00010.
        assertTrue(e.getMessage(), e.getMessage().contains("MELDEVEL-00010"));
    }

    @Test
    public void aFolderPathThatIsAFileLeavesTheNextLocationsToBeCleaned() throws Exception {
        File oldLog = file(temp.getRoot(), "old.log", true);
        DiskCleaner cleaner = new DiskCleaner();
        cleaner.setParameter("DelayTime", "1");
        // The first row's folder is the file old.log itself; the second row covers the folder
        // holding it.
        cleaner.setParameter("LocationList", oldLog + " | *.log | Delete | N | 1 |  | N");
        cleaner.setParameter("LocationList", temp.getRoot() + " | *.log | Delete | N | 1 |  | N");
        cleaner.fillParameter();
        // processSession runs once on the test thread; old.log is deleted by the second row,
        // showing the first row's failure did not end the pass.
        cleaner.processSession();
        assertFalse(oldLog.exists());
    }
}
