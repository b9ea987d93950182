/*
 * Tests three utilities: a wildcard file-name filter, FileUtil.backup, which moves a file into
 * another folder under a new name, and StringUtil.replaceAllIgnoreCase.
 */
package telrofen.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilTest {

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void wildcardMatchesTheWholeName() {
        WildcardFilter log = new WildcardFilter("*.log");
        assertTrue(log.accept(null, "a.log"));
        // "*" must reach the end of the name, so the trailing ".gz" makes it fail.
        assertFalse(log.accept(null, "a.log.gz"));
        WildcardFilter cdr = new WildcardFilter("cdr_??.txt");
        assertTrue(cdr.accept(null, "cdr_01.txt"));
        // Each "?" stands for exactly one character, so the one-digit "1" fails.
        assertFalse(cdr.accept(null, "cdr_1.txt"));
    }

    @Test
    public void backupMovesTheFileOrSaysItCannotRenameIt() throws Exception {
        File source = temp.newFolder("source");
        File dest = temp.newFolder("dest");
        Files.writeString(new File(source, "a.txt").toPath(), "data");

        FileUtil.backup(source + File.separator, dest.getPath(), "a.txt", "b.txt", "Directly");

        assertFalse(new File(source, "a.txt").exists());
        assertEquals("data", Files.readString(new File(dest, "b.txt").toPath()));
        // a.txt is already gone from source, so this call must throw an IOException whose message
        // mentions the rename.
        IOException e = assertThrows(IOException.class,
                () -> FileUtil.backup(source + File.separator, dest.getPath(), "a.txt", "a.txt", "Directly"));
        assertTrue(e.getMessage(), e.getMessage().contains("Cannot rename file"));
    }

    @Test
    public void replaceAllIgnoreCaseTakesBothTextsLiterally() {
        // "$Y" matches regardless of case and is not a regex anchor, so both "$Y" and "$y" become
        // 2024.
        assertEquals("log_2024/2024.", StringUtil.replaceAllIgnoreCase("log_$Y/$y.", "$Y", "2024"));
        // "$1\" is inserted as is, not read as a group reference or an escape.
        assertEquals("a$1\\b", StringUtil.replaceAllIgnoreCase("a$pb", "$P", "$1\\"));
    }
}
