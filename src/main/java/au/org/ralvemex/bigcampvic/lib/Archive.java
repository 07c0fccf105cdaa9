/*
 * Provides static helpers for archive and stream work. These extract a ZIP into a directory while
 * rejecting entries that resolve outside it, and delete a directory tree recursively. They also
 * read a stream into a string or copy it to another stream, each with an optional byte limit, and
 * compare dotted numeric version strings. Each stream helper closes the streams it is given, so
 * callers must not reuse them afterwards.
 */
package au.org.ralvemex.bigcampvic.lib;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Archive {

    /**
     * Checked exception whose message names the step that failed; callers such as the web archive
     * extractor wrap it into an IOException.
     */
    public static class ArchiveException extends Exception {
        public ArchiveException(String message) {
            super(message);
        }
    }

    /**
     * Opens the named file and hands it to the stream overload, which closes it when extraction
     * ends or fails.
     */
    public static void unzip(String archive, String destination) throws ArchiveException {
        FileInputStream stream;
        try {
            stream = new FileInputStream(archive);
        } catch (java.io.FileNotFoundException error) {
            throw new ArchiveException("archive file does not exist");
        }

        unzip(stream, destination);
    }

    /**
     * Creates the destination if needed, then writes each entry under it in archive order; any I/O
     * failure becomes a generic ArchiveException, and files already written are left in place.
     */
    public static void unzip(InputStream archive, String destination) throws ArchiveException {
        ZipInputStream zip = new ZipInputStream(archive);
        try {
            File file_path = new File(destination);

            // An existing non-directory at the destination is refused rather than overwritten.
            if (!file_path.isDirectory()) {
                if (file_path.exists()) {
                    throw new ArchiveException("invalid destination path");
                }

                // The result of mkdirs is not used; the isDirectory check that follows decides
                // success.
                file_path.mkdirs();
                if (!file_path.isDirectory()) {
                    throw new ArchiveException("could not create destination path");
                }
            }

            // Resolved once so that every entry's canonical path can be compared against the same
            // base.
            String canonical_destination = file_path.getCanonicalPath();
            byte buff[] = new byte[1024];
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String path = new File(destination, entry.getName()).getPath();

                // reject entries that would land outside the destination directory
                String canonical_path = new File(path).getCanonicalPath();
                // Appending the separator keeps a sibling such as /data/out2 from passing as
                // inside /data/out, while an entry resolving to the destination itself is still
                // allowed.
                if (!canonical_path.equals(canonical_destination)
                        && !canonical_path.startsWith(canonical_destination + File.separator)) {
                    throw new ArchiveException("invalid archive item path");
                }

                if (entry.isDirectory()) {
                    File unzip_dir = new File(path);
                    // An existing directory is reused silently, but an existing file with that
                    // name aborts the extraction.
                    if (unzip_dir.exists()) {
                        if (unzip_dir.isDirectory()) {
                            continue;
                        }

                        throw new ArchiveException("archive item path already exists");
                    }
                    unzip_dir.mkdirs();
                    if (!unzip_dir.isDirectory()) {
                        throw new ArchiveException("could not create destination path");
                    }
                    continue;
                }

                // Parent directories are created here because an archive need not list directory
                // entries before the files inside them.
                new File(path).getParentFile().mkdirs();
                FileOutputStream file = new FileOutputStream(path);
                try {
                    int len;
                    // ZipInputStream.read returns -1 at the end of the current entry, not the
                    // whole archive, so this loop copies exactly one entry.
                    while ((len = zip.read(buff, 0, 1024)) != -1) {
                        file.write(buff, 0, len);
                    }
                    zip.closeEntry();
                } finally {
                    file.close();
                }
            }
        } catch (java.io.IOException e) {
            throw new ArchiveException("error while reading archive");
        } finally {
            try {
                // Closing the zip stream also closes the underlying input, and a failure to close
                // is ignored.
                zip.close();
            } catch (java.io.IOException e) {}
        }
    }

    /**
     * Deletes children depth-first before the directory itself and stops at the first failure,
     * returning false with part of the tree possibly already removed.
     */
    public static boolean rmdirs(File path) {
        if (path.isDirectory()) {
            for (File child : path.listFiles()) {
                if (!rmdirs(child)) {
                    return false;
                }
            }
        }
        return path.delete();
    }

    /**
     * Reads at most max bytes, or up to end of stream when max is null, and decodes them with the
     * platform default charset; the stream is always closed.
     */
    public static String readStream(InputStream stream, Integer max) throws java.io.IOException {
        try {
            byte buff[] = new byte[1024];
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            int len, total = 0, remaining;

            // Each read asks for a full 1024-byte block unless fewer remain under the limit; for
            // example, with max 1500 the first read asks for 1024 and the second for 476.
            while (true) {
                if (max == null) {
                    remaining = 1024;
                } else if (max > total + 1024) {
                    remaining = 1024;
                } else {
                    remaining = max - total;
                }

                len = stream.read(buff, 0, remaining);
                if (len > 0) {
                    output.write(buff, 0, len);
                    total += len;
                }
                // Stops at end of stream or once the limit is reached, so with max 0 the single
                // read asks for zero bytes and an empty string is returned.
                if (len == -1 || (max != null && total >= max)) {
                    break;
                }
            }

            return output.toString();
        } finally {
            try { stream.close(); } catch (java.io.IOException e) {}
        }
    }

    /**
     * Copies input to output and returns the byte count, throwing IOException when the input holds
     * more than max bytes; both streams are closed even on failure.
     */
    public static long copyStream(InputStream input, OutputStream output, Long max) throws java.io.IOException {
        long total = 0;
        try {
            byte buff[] = new byte[4096];
            int len, remaining;

            while (true) {
                // Once total has reached max, a full block is still requested so that any further
                // data is detected and rejected rather than silently dropped.
                if (max == null || total >= max || max > total + 4096) {
                    remaining = 4096;
                } else {
                    remaining = (int)(max - total);
                }

                len = input.read(buff, 0, remaining);

                // With max 4096 and 4096 bytes already copied, a further read of one byte makes
                // 4097 exceed the limit and raises the error.
                if (max != null && len + total > max) {
                    throw new java.io.IOException("stream exceeded maximum size");
                } else if (len > 0) {
                    output.write(buff, 0, len);
                    total += len;
                }
                if (len == -1 || (max != null && total > max)) {
                    break;
                }
            }
        } finally {
            try {
                input.close();
            } catch (java.io.IOException e) {}
            try {
                output.close();
            } catch (java.io.IOException e) {}
        }

        return total;
    }

    /**
     * Compares dot-separated components numerically after skipping the textual prefix they share,
     * returning -1, 0 or 1.
     */
    public static int versionCompare(String str1, String str2) {
        String[] vals1 = str1.split("\\.");
        String[] vals2 = str2.split("\\.");

        int i = 0;
        while (i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i])) {
            i++;
        }

        // The first differing component decides: "1.2.10" against "1.2.9" stops at index 2 and
        // compares 10 with 9, giving 1.
        if (i < vals1.length && i < vals2.length) {
            int diff = Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i]));
            return Integer.signum(diff);
        }

        // When one version is a prefix of the other, the longer wins, so "1.2" against "1.2.0"
        // gives -1.
        return Integer.signum(vals1.length - vals2.length);
    }

}
