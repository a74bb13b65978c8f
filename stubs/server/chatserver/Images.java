// Stand-in for the app's chat server: the image work its file endpoints do (sizes of uploaded
// pictures, thumbnails, sticker pictures), done with the JDK's ImageIO.
package chatserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

final class Images {
    private Images() {
    }

    static BufferedImage read(byte[] data) {
        try {
            return data == null ? null : ImageIO.read(new ByteArrayInputStream(data));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Width and height of a picture, or null when the bytes are not one. */
    static int[] size(byte[] data) {
        BufferedImage img = read(data);
        return img == null ? null : new int[] {img.getWidth(), img.getHeight()};
    }

    static byte[] encode(BufferedImage img, String format) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, format, out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A JPEG at most 256 pixels on its longer side; for a GIF, its first frame. */
    static byte[] thumbnail(byte[] data) {
        BufferedImage img = read(data);
        if (img == null) {
            return null;
        }
        double scale = Math.min(1.0, 256.0 / Math.max(img.getWidth(), img.getHeight()));
        int w = Math.max(1, (int) Math.round(img.getWidth() * scale)), h = Math.max(1, (int) Math.round(img.getHeight() * scale));
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.drawImage(img, 0, 0, w, h, null);
        g.dispose();
        return encode(out, "jpg");
    }

    /** The frame of a video thumbnail: this stand-in decodes no video, so it is a plain dark picture. */
    static byte[] videoFrame() {
        BufferedImage out = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setColor(new Color(0x30, 0x30, 0x30));
        g.fillRect(0, 0, 160, 90);
        g.setColor(Color.LIGHT_GRAY);
        g.fillPolygon(new int[] {65, 65, 100}, new int[] {25, 65, 45}, 3);
        g.dispose();
        return encode(out, "jpg");
    }

    /** A sticker picture: a disc in a colour taken from the sticker's name. */
    static byte[] sticker(String name) {
        BufferedImage out = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.getHSBColor((name.hashCode() & 0xffff) / 65536f, 0.6f, 0.9f));
        g.fillOval(4, 4, 88, 88);
        g.dispose();
        return encode(out, "png");
    }
}
