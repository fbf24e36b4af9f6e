/*
 * Checks that unzipping writes a nested entry under the target directory with its content, and
 * does not write an entry whose "../" path would resolve outside it. The zip is built in a
 * temporary folder, and the target, a child of that folder, does not exist before the call.
 */
package cz.dorvezo.softphone.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UnzipUtilTest {
    /**
     * TemporaryFolder gives each test a fresh directory and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void unzipsEntriesInsideTargetAndSkipsEscapingOnes() throws Exception {
        File zip = folder.newFile("theme.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("images/logo.txt"));
            out.write("logo".getBytes(StandardCharsets.UTF_8));
            // Resolved against the target, this path lands in the temporary folder's root, which
            // is where the test checks that nothing appears.
            out.putNextEntry(new ZipEntry("../escaped.txt"));
            out.write("x".getBytes(StandardCharsets.UTF_8));
        }
        File target = new File(folder.getRoot(), "theme");

        UnzipUtil.unzip(zip, target);

        // The entry's "images" directory is created as well, since the file is read from inside
        // it.
        assertEquals("logo", new String(Files.readAllBytes(new File(target, "images/logo.txt").toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(folder.getRoot(), "escaped.txt").exists());
    }
}
