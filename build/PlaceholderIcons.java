/*
 * Draws each row of the icon table as a pill-shaped PNG with the row's word on it, and writes the
 * PNG under the row's name. main loads the font once, makes sure the output folder exists and
 * hands each row to draw. draw measures the word to size the image and returns it to ImageIO for
 * writing. Rows share nothing but the font, so they can be added or reordered freely, and a rerun
 * overwrites files of the same name.
 */
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;

/**
 * Makes the placeholder icons of the icon-only buttons: one solid rounded shape each with the
 * button's word on it, in DejaVu Sans Bold from Debian's fonts-dejavu-core, written as xhdpi PNGs
 * (2 px per dp, 24 dp high) to src/main/res/drawable-xhdpi. A word with no colour is cut out of
 * the shape, so that it keeps showing where the view tints the icon. Run from the repo root:
 * java build/PlaceholderIcons.java
 */
public class PlaceholderIcons {

    /**
     * Font.createFont throws when this file is absent, so the run stops before any icon is
     * written.
     */
    private static final File FONT = new File("/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf");
    private static final Color DARK = new Color(0x1C1C21);
    private static final Color WHITE = Color.WHITE;

    public static void main(String[] args) throws Exception {
        Font font = Font.createFont(Font.TRUETYPE_FONT, FONT).deriveFont(26f);
        File out = new File("src/main/res/drawable-xhdpi");
        out.mkdirs();
        // Name, word, shape colour, word colour: white shapes on the dark bars, the app's accent,
        // star and delete colours where the screens give them; the bottom bar tints its icons.
        Object[][] icons = {
            {"home_nav_home", "Home", WHITE, null},
            {"home_nav_search", "Search", WHITE, null},
            {"home_nav_add_gif", "Add GIF", WHITE, null},
            {"home_nav_profile", "Profile", WHITE, null},
            {"billing_close", "Close", WHITE, DARK},
            {"home_icon_close", "Close", WHITE, DARK},
            {"faces_icon_bar", "Close", WHITE, DARK},
            {"faces_icon_take", "Take", WHITE, DARK},
            {"faces_icon_switch", "Switch", WHITE, DARK},
            {"faces_icon_retake", "Retake", WHITE, DARK},
            {"faces_icon_use", "Use", WHITE, DARK},
            {"swap_icon_back", "Back", WHITE, DARK},
            {"search_icon_back", "Back", WHITE, DARK},
            {"swap_icon_star_on", "Starred", new Color(0xFFC107), DARK},
            {"swap_icon_star_off", "Star", new Color(0xBDBDBD), DARK},
            {"search_icon_clear", "Clear", new Color(0x8C8C96), DARK},
            {"home_icon_change_face", "Change face", new Color(0x2F80ED), WHITE},
            {"faces_icon_delete", "Delete", new Color(0xEB5757), WHITE},
        };
        for (Object[] icon : icons) {
            // Rows are cast by position, so a short row or one with the wrong types throws here,
            // after the earlier rows' files are written.
            ImageIO.write(draw(font, (String) icon[1], (Color) icon[2], (Color) icon[3]), "png",
                    new File(out, icon[0] + ".png"));
        }
    }

    private static BufferedImage draw(Font font, String word, Color shape, Color text) {
        // A throwaway 1x1 graphics context is used only to measure the word, because the real
        // image size depends on that width.
        FontMetrics metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(font);
        int height = 48;
        // This leaves 12 px of padding on each side, matching the x of drawString: a word 100 px
        // wide gives a 124 x 48 image.
        int width = metrics.stringWidth(word) + 24;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(shape);
        // Setting the arc width and height to the full height turns each end into a half circle of
        // radius 24, so the shape stays a pill at any word length.
        g.fillRoundRect(0, 0, width, height, height, height);
        // With no word colour, the word is drawn in the shape's own colour under DstOut, which
        // clears the shape wherever the glyphs cover it. Only the colour's alpha matters then, and
        // an opaque shape colour leaves fully transparent letters.
        g.setColor(text == null ? shape : text);
        if (text == null) {
            g.setComposite(AlphaComposite.DstOut);
        }
        g.setFont(font);
        // Places the baseline so that the font's line height is centred in 48 px: a line height of
        // 30 with ascent 24 gives 9 + 24 = 33.
        g.drawString(word, 12, (height - metrics.getHeight()) / 2 + metrics.getAscent());
        g.dispose();
        return image;
    }
}
