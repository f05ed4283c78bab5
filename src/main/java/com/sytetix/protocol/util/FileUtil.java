/*
 * Reads, writes, copies, concatenates, compresses and lists files using java.io streams and NIO
 * channels. The writeFile overloads all end in writeFile(File, List), and the String ones first
 * pass their text through CollectionUtil.toList. readFile reads text back line by line. Write,
 * read and delete failures surface as unchecked RuntimeException, while copyFile, concatenate and
 * gzipFile declare IOException. The three directory listers share one pattern: reject a
 * non-directory, filter names with an anonymous FilenameFilter, and copy the result into a mutable
 * ArrayList.
 */
package com.sytetix.protocol.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;

public class FileUtil {

    public static void writeFile(String path, String data) {
        FileUtil.writeFile(new File(path), CollectionUtil.toList(data));
    }

    public static void writeFile(File file, String data) {
        FileUtil.writeFile(file, CollectionUtil.toList(data));
    }

    public static void writeFile(String path, List<?> data) {
        FileUtil.writeFile(new File(path), data);
    }

    /**
     * FileWriter truncates any existing file. Each element's toString goes on its own line, with
     * the platform separator only between elements, so ["a","b"] writes a, newline, b, and an
     * empty list leaves an empty file.
     */
    public static void writeFile(File file, List<?> data) {
        try {
            BufferedWriter out = new BufferedWriter(new FileWriter(file));
            try {
                for (int idx = 0; idx < data.size(); idx++) {
                    out.write(data.get(idx).toString());
                    if (idx < data.size() - 1) {
                        out.newLine();
                    } // don't write extra newline at end of file
                }
            }
            finally {
                out.flush();
                out.close();
            }
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static String readFile(File file) {
        return readFile(file, true);
    }

    /**
     * readLine strips each terminator, so a file holding a CRLF b reads as "a\nb\n" with the flag
     * set or "ab" without it.
     */
    public static String readFile(File file, boolean addNewlineToEachLine) {
        try {
            BufferedReader in = new BufferedReader(new FileReader(file));
            StringBuilder b = new StringBuilder();
            String line = in.readLine();
            while (line != null) {
                b.append(line);
                if (addNewlineToEachLine) {
                    b.append("\n");
                }
                line = in.readLine();
            }
            in.close();
            return b.toString();
        }
        catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * When appending, bytes land at the destination's current end: a 100-byte dest plus a 40-byte
     * src gives 140 bytes. Without append, the FileOutputStream truncates dest, so position 0 is
     * used.
     */
    public static void copyFile(File src, File dest, boolean append) throws IOException {
        FileChannel ic = new FileInputStream(src).getChannel();
        FileChannel oc = new FileOutputStream(dest, append).getChannel();
        try {
            oc.transferFrom(ic, (append ? oc.size() : 0), ic.size());
        }
        finally {
            ic.close();
            oc.close();
        }
    }

    /**
     * A missing file is a no-op; a failed delete, such as on a non-empty directory, throws instead
     * of returning false.
     */
    public static void deleteIfExists(File f) {
        if (f.exists()) {
            if (!f.delete()) {
                throw new RuntimeException("Could not delete file at " + f.getAbsolutePath());
            }
        }
    }

    /**
     * The first argument is the destination; the rest are appended to it in order and left
     * unchanged, so (a, b, c) leaves a holding a+b+c. Fewer than two files does nothing.
     */
    public static void concatenate(File... files) throws IOException {
        if (files.length < 2) {
            return;
        }
        File dest = files[0];
        for (int i = 1; i < files.length; i++) {
            copyFile(files[i], dest, true);
        }
    }

    public static void gzipFile(File uncompressedFile, File compressedFile) throws IOException {
        byte[] buf = new byte[1024];

        BufferedInputStream in = new BufferedInputStream(new FileInputStream(uncompressedFile));
        try {
            BufferedOutputStream out = new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(compressedFile)));
            try {
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
            finally {
                // Closing the buffered stream also closes the GZIPOutputStream, which writes the
                // gzip trailer; out closes before in.
                out.close();
            }
        }
        finally {
            in.close();
        }
    }

    public static List<File> getFilesNamed(final File dir, final String name) {
        if (!dir.isDirectory()) {
            throw new IllegalArgumentException(dir.toString() + " is not a directory");
        }
        FilenameFilter filter = new FilenameFilter() {

            @Override
            public boolean accept(File dir, String filename) {
                // Compares the name before the last dot, case-sensitively: report.tar.gz has base
                // report.tar, README has no dot and matches as a whole, and .hidden has an empty
                // base.
                int index = filename.lastIndexOf(".");
                int endIndex = index < 0 ? filename.length() : index;
                return filename.substring(0, endIndex).equals(name);
            }
        };
        File[] files = dir.listFiles(filter);
        return new ArrayList<File>(Arrays.asList(files));
    }

    public static List<File> getFilesMatching(final File dir, final String substring) {
        if (!dir.isDirectory()) {
            throw new IllegalArgumentException(dir.toString() + " is not a directory");
        }
        FilenameFilter filter = new FilenameFilter() {

            @Override
            public boolean accept(File dir, String filename) {
                return filename.contains(substring);
            }
        };
        File[] files = dir.listFiles(filter);
        return new ArrayList<File>(Arrays.asList(files));
    }

    public static List<File> getFilesEndingWith(final File dir, final String suffix) {
        if (!dir.isDirectory()) {
            throw new IllegalArgumentException(dir.toString() + " is not a directory");
        }
        FilenameFilter filter = new FilenameFilter() {

            @Override
            public boolean accept(File dir, String filename) {
                // A plain suffix test, so suffix "log" also matches catalog; include the dot to
                // restrict it to an extension.
                return filename.endsWith(suffix);
            }
        };
        File[] files = dir.listFiles(filter);
        return new ArrayList<File>(Arrays.asList(files));
    }

}
