/*
 * Serves a PNG of the request's text drawn at an angle: doGet checks the text and reads the degree
 * value, then createAngleTextImage sizes a transparent image from font metrics and draws the
 * rotated text into it. A single static one-pixel image and its Graphics2D, shared by all
 * requests, are used only to measure text in the bold sans-serif font set in the static block.
 */
package com.welvitro.ccollab.rpc;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.math.NumberUtils;

/**
 * Simple servlet that outs an image with text which orientation is angled as desired.
 */
public class AngleTextServlet extends HttpServlet {
    private static final int FONT_SIZE = 12;
    private static final int MAX_TEXT_LENGTH = 256;
    private static final Color COLOR_TRANSPARENT = new Color(0, true);
    private static final Font FONT = new Font(Font.SANS_SERIF, Font.BOLD, FONT_SIZE);
    private static final BufferedImage nasty = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
    private static final Graphics2D nastyg2d = nasty.createGraphics();

    static {
        nastyg2d.setFont(FONT);
    }

    static BufferedImage createAngleTextImage(String text, double radians) {
        FontMetrics fm = nastyg2d.getFontMetrics();
        int renderedStringWidth = fm.stringWidth(text);
        int fontHeight = fm.getHeight();

        // make the image's bounding box large enough to completely surround
        // the original image
        int w;
        int h;
        // Pads the measured width by three font heights, enough for the two-font-height left
        // margin plus slack, then projects it onto each axis. For example width 100 and font
        // height 15 give 145, and at 60 degrees w = ceil(145 × 0.5) = 73 and h = ceil(145 × 0.866)
        // = 126. When the cosine or sine is not positive, that side falls back to the font height.
        renderedStringWidth += 3 * fontHeight;
        w = Math.max(fontHeight, (int) Math.ceil(renderedStringWidth * Math.cos(radians)));
        h = Math.max(fontHeight, (int) Math.ceil(renderedStringWidth * Math.sin(radians)));

        final BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g2d = image.createGraphics();

        // first, clear the background
        g2d.setColor(COLOR_TRANSPARENT);
        g2d.fillRect(0, 0, w, h);
        g2d.rotate(radians);

        g2d.setColor(Color.BLACK);
        // x is the left margin
        g2d.drawString(text, (fontHeight * 2), fontHeight);
        g2d.dispose();
        return image;
    }

    private static final long serialVersionUID = 305131338568656062L;

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        final String text = request.getParameter("text");
        if (text == null) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "no 'text' parameter");
        } else if (text.length() > MAX_TEXT_LENGTH) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "'text' parameter too long");
        } else {
            final String angleText = request.getParameter("degrees");
            // A missing degrees parameter and an unparsable one both mean 60 degrees, which is π/3
            // radians; any parsed value is converted as degrees × π / 180.
            double radians = (angleText == null ? (Math.PI / 3.0D) : (NumberUtils.toDouble(angleText, 60.0D) * Math.PI) / 180.0D);
            BufferedImage image = createAngleTextImage(text, radians);
            response.setContentType("image/png");
            ImageIO.write(image, "PNG", response.getOutputStream());
            response.getOutputStream().close();
        }
    }
}
