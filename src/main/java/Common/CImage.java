/*
 * Scales, crops and overlays BufferedImages. The resize and overlay paths draw with bilinear
 * interpolation, quality rendering and antialiasing.
 */
package Common;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

public class CImage {
    /**
     * Returns the scale that makes the image cover the whole w by h box. For example, a 400x100
     * image in a 200x100 box gives max(0.5, 1.0) = 1.0, and the overflow is left for cropping. An
     * empty image dimension gives 1.
     */
    public static float resizeToFill(int w, int h, int imgW, int imgH) {
        if (imgW < 1 || imgH < 1) { return 1f; }
        return Math.max((float) w / imgW, (float) h / imgH);
    }

    public static BufferedImage resize(BufferedImage img, float factor) {
        // Rounds the scaled size and keeps each side at least 1 pixel, because a zero size would
        // make the BufferedImage constructor throw.
        int w = Math.max(1, Math.round(img.getWidth() * factor));
        int h = Math.max(1, Math.round(img.getHeight() * factor));
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = smooth(out);
        g.drawImage(img, 0, 0, w, h, null);
        g.dispose();
        return out;
    }

    public static BufferedImage cropImage(BufferedImage img, int x, int y, int w, int h) {
        // Clamps the rectangle into the image. For example, on a 100x50 image, x = 90 and w = 30
        // give w = 10. getSubimage shares pixels with the source image.
        x = Math.max(0, Math.min(x, img.getWidth() - 1));
        y = Math.max(0, Math.min(y, img.getHeight() - 1));
        w = Math.max(1, Math.min(w, img.getWidth() - x));
        h = Math.max(1, Math.min(h, img.getHeight() - y));
        return img.getSubimage(x, y, w, h);
    }

    public static BufferedImage addImage(BufferedImage base, BufferedImage img, int x, int y, int w, int h) {
        // Draws onto base itself and returns that same object; no copy is made.
        Graphics2D g = smooth(base);
        g.drawImage(img, x, y, w, h, null);
        g.dispose();
        return base;
    }

    private static Graphics2D smooth(BufferedImage img) {
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        return g;
    }
}
