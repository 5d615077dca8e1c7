/*
 * File and folder helpers built on java.nio. Failures are logged and reported as null or false,
 * not thrown. The folder listings go through sortedFiles, so they come back in name order as path
 * strings, and a missing folder gives an empty list.
 */
package Common;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import javax.swing.DefaultListModel;

public class CFile {
    public static String getFileContents(String path) {
        try {
            // Reads the whole file as UTF-8, or returns null when it is missing or unreadable.
            return Files.readString(new File(path).toPath(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            CLog.log("Error reading file " + path + ": " + e.getMessage());
            return null;
        }
    }

    public static DefaultListModel<String> getFolderContents(String folder) {
        DefaultListModel<String> list = new DefaultListModel<String>();
        for (File f : sortedFiles(folder)) {
            if (f.isFile()) { list.addElement(f.getPath()); }
        }
        return list;
    }

    public static DefaultListModel<String> loadProducts(String folder) {
        DefaultListModel<String> list = new DefaultListModel<String>();
        for (File f : sortedFiles(folder)) {
            // Keeps only subfolders that contain a file named "teplate.xml"; loose files are
            // skipped.
            if (f.isDirectory() && new File(f, "teplate.xml").isFile()) { list.addElement(f.getPath()); }
        }
        return list;
    }

    public static DefaultListModel<String> loadTEPSPackages(String folder) {
        DefaultListModel<String> list = new DefaultListModel<String>();
        for (File f : sortedFiles(folder)) {
            // The check lowercases the name first, so "A.XML" matches as well.
            if (f.isFile() && f.getName().toLowerCase().endsWith(".xml")) { list.addElement(f.getPath()); }
        }
        return list;
    }

    /**
     * Creates any missing parent folders, then replaces the whole content of an existing file.
     */
    public static boolean writeToFile(String content, String path) {
        try {
            File file = new File(path);
            makeParent(file);
            Files.writeString(file.toPath(), content, StandardCharsets.UTF_8);
            return true;
        } catch (Exception e) {
            CLog.log("Error writing file " + path + ": " + e.getMessage());
            return false;
        }
    }

    public static boolean moveFile(String from, String to) {
        try {
            File dest = new File(to);
            makeParent(dest);
            // An existing destination is overwritten; a move fails and returns false if the source
            // is missing.
            Files.move(new File(from).toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception e) {
            CLog.log("Error moving file " + from + " to " + to + ": " + e.getMessage());
            return false;
        }
    }

    public static boolean deleteFile(String path) {
        try {
            // Returns false both when the file was absent and when deleting it failed.
            return Files.deleteIfExists(new File(path).toPath());
        } catch (Exception e) {
            CLog.log("Error deleting file " + path + ": " + e.getMessage());
            return false;
        }
    }

    public static void deleteFolderContents(String folder) {
        // Deletes only plain files; subfolders and their contents remain.
        for (File f : sortedFiles(folder)) {
            if (f.isFile()) { deleteFile(f.getPath()); }
        }
    }

    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    private static File[] sortedFiles(String folder) {
        // listFiles returns null for a missing path or one that is not a folder; that case becomes
        // an empty array, so callers can loop without checks.
        File[] files = new File(folder).listFiles();
        if (files == null) { return new File[0]; }
        // String.compareTo is case-sensitive, so "B.xml" sorts before "a.xml".
        Arrays.sort(files, (a, b) -> a.getName().compareTo(b.getName()));
        return files;
    }

    private static void makeParent(File file) throws IOException {
        // The path is made absolute first, so a bare name such as "orders.log" gets the working
        // directory as its parent instead of null.
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) { Files.createDirectories(parent.toPath()); }
    }
}
