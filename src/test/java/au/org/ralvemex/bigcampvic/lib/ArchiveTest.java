/*
 * Tests Archive's static helpers: unzipping from a path or a stream, rejecting entries that escape
 * the destination and archives that do not exist, removing a directory tree, copying and reading
 * streams up to a limit, and comparing version strings. The zip helper builds archives in memory
 * in which each file entry holds its own name as content, so an extracted file's text shows which
 * entry it came from.
 */
package au.org.ralvemex.bigcampvic.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ArchiveTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Names ending in "/" become directory entries with no content; every other entry's content is
     * its own name.
     */
    private static byte[] zip(String... names) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                if (!name.endsWith("/")) {
                    zip.write(name.getBytes());
                }
            }
        }
        // Taken after the try block closes the ZipOutputStream, which is what writes the archive's
        // central directory; bytes taken earlier would not form a readable archive.
        return bytes.toByteArray();
    }

    @Test
    public void unzipExtractsNestedEntriesFromPathOrStream() throws Exception {
        File archive = folder.newFile("a.zip");
        // js/lib/ has no directory entry of its own, so unzip must create the parent folders
        // itself.
        Files.write(archive.toPath(), zip("index.html", "css/", "css/site.css", "js/lib/app.js"));

        File from_path = new File(folder.getRoot(), "path");
        Archive.unzip(archive.getPath(), from_path.getPath());
        assertEquals("css/site.css", new String(Files.readAllBytes(new File(from_path, "css/site.css").toPath())));
        // a file in a folder that has no entry of its own
        assertEquals("js/lib/app.js", new String(Files.readAllBytes(new File(from_path, "js/lib/app.js").toPath())));

        File from_stream = new File(folder.getRoot(), "stream");
        Archive.unzip(new ByteArrayInputStream(Files.readAllBytes(archive.toPath())), from_stream.getPath());
        assertTrue(new File(from_stream, "index.html").isFile());

        // rmdirs must return true and remove a non-empty tree entirely.
        assertTrue(Archive.rmdirs(from_stream));
        assertFalse(from_stream.exists());
    }

    @Test
    public void unzipRejectsEntriesOutsideTheDestination() throws Exception {
        File destination = folder.newFolder("out");
        try {
            // The entry "../evil.txt" resolves to a path outside out, so it must be rejected
            // before anything is written there.
            Archive.unzip(new ByteArrayInputStream(zip("../evil.txt")), destination.getPath());
            fail("entry outside the destination was extracted");
        } catch (Archive.ArchiveException e) {
            assertEquals("invalid archive item path", e.getMessage());
        }
        assertFalse(new File(folder.getRoot(), "evil.txt").exists());

        try {
            Archive.unzip(new File(folder.getRoot(), "missing.zip").getPath(), destination.getPath());
            fail("a missing archive was accepted");
        } catch (Archive.ArchiveException e) {
            assertEquals("archive file does not exist", e.getMessage());
        }
    }

    @Test
    public void streamsKeepToTheirLimits() throws IOException {
        byte[] data = new byte[10000];
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // A limit equal to the data size passes and returns the byte count; a limit of 9999, one
        // byte short, must throw.
        assertEquals(10000, Archive.copyStream(new ByteArrayInputStream(data), output, 10000L));
        assertEquals(10000, output.size());
        try {
            Archive.copyStream(new ByteArrayInputStream(data), new ByteArrayOutputStream(), 9999L);
            fail("copyStream went past its limit");
        } catch (IOException e) {
            assertEquals("stream exceeded maximum size", e.getMessage());
        }

        // Reads at most 4 bytes, so "1.0.1" comes back as "1.0.".
        assertEquals("1.0.", Archive.readStream(new ByteArrayInputStream("1.0.1".getBytes()), 4));
    }

    @Test
    public void versionCompareOrdersEachPartAsANumber() {
        // Each part is compared as a number, so 10 beats 9 although "10" sorts before "9" as text;
        // a version with fewer parts ranks below a longer one that otherwise matches, and equal
        // versions give 0.
        assertEquals(1, Archive.versionCompare("1.0.10", "1.0.9"));
        assertEquals(-1, Archive.versionCompare("1.0", "1.0.1"));
        assertEquals(0, Archive.versionCompare("1.0.1", "1.0.1"));
    }
}
