/*
 * Static helpers for the site pages: reading HTML templates from the /site/ classpath folder,
 * building the page footer, and taking file names apart. The image helpers work in steps.
 * getRotation turns the EXIF orientation into degrees, and rotateImage draws the image turned by
 * that many degrees onto a new ARGB image. That image can then be written with saveImgFile, which
 * creates missing parent folders first.
 */
package Common;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

public class CSource {
    public static String getSiteSource(String name) {
        // A missing or unreadable template yields an empty string, so callers that join pages
        // never get null.
        try (InputStream in = CSource.class.getResourceAsStream("/site/" + name)) {
            if (in == null) {
                CLog.log("Missing page template: " + name);
                return "";
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            CLog.log("Error reading page template " + name + ": " + e);
            return "";
        }
    }

    /**
     * The footer also closes body and html, so it has to come last in a page.
     */
    public static String getFooter(boolean online) {
        return "<div class=\"footer\">" + (online ? "Online" : "Offline") + "</div>\n</body>\n</html>\n";
    }

    public static String getExtension(String path) {
        String name = getFilename(path);
        int dot = name.lastIndexOf('.');
        // Only the last dot of the bare file name counts: "a/b.tar.gz" gives "gz", and "a.b/c"
        // gives "" because the folder part is dropped first.
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    public static String getFilename(String path) {
        return new File(path).getName();
    }

    public static int getRotation(String path) {
        try {
            Metadata metadata = ImageMetadataReader.readMetadata(new File(path));
            ExifIFD0Directory exif = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
            if (exif == null || !exif.containsTag(ExifIFD0Directory.TAG_ORIENTATION)) {
                return 0;
            }
            // Only orientations 3, 6 and 8 map to a turn. Every other value, 1 included, gives 0.
            switch (exif.getInt(ExifIFD0Directory.TAG_ORIENTATION)) {
                case 3:
                    return 180;
                case 6:
                    return 90;
                case 8:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            // An unreadable file or missing metadata gives 0, so the image is treated as upright.
            CLog.passiveLog("No EXIF orientation for " + path + ": " + e);
            return 0;
        }
    }

    public static BufferedImage rotateImage(File file, int degrees) throws IOException {
        BufferedImage img = ImageIO.read(file);
        if (img == null) {
            throw new IOException("Not an image: " + file);
        }
        // A quarter turn swaps width and height. For example, a 400x300 image turned by 90 degrees
        // gets a 300x400 canvas.
        boolean quarter = degrees == 90 || degrees == 270;
        int w = img.getWidth();
        int h = img.getHeight();
        BufferedImage rotated = new BufferedImage(quarter ? h : w, quarter ? w : h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = rotated.createGraphics();
        // This moves the origin to the new canvas centre and rotates about it. Shifting back by
        // half the old size then puts the old image's centre on the new centre, so nothing is
        // drawn off-canvas for 90, 180 or 270.
        g.translate(rotated.getWidth() / 2.0, rotated.getHeight() / 2.0);
        g.rotate(Math.toRadians(degrees));
        g.translate(-w / 2.0, -h / 2.0);
        g.drawImage(img, 0, 0, null);
        g.dispose();
        return rotated;
    }

    public static void saveImgFile(BufferedImage img, String path, String format) {
        try {
            File file = new File(path);
            // getParentFile is null for a bare file name, which is then written in the working
            // folder.
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            ImageIO.write(img, format, file);
        } catch (IOException e) {
            CLog.log("Error saving image " + path + ": " + e);
        }
    }
}
