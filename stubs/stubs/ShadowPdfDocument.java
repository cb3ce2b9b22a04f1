/*
 * Stand-in for the device's PDF renderer: a Robolectric shadow of android.graphics.pdf.PdfDocument,
 * which Robolectric does not implement. Each page's Canvas draws with Java2D into an image of the
 * page (at twice its size), and writeTo hands the finished pages to PDFBox as one image a page.
 * Only what MainActivity.buildReportPdf calls is here.
 */
package stubs;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.TextLayout;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private static final int SCALE = 2;
    private final List<PageCanvas> finished = new ArrayList<>();

    /**
     * The framework's startPage throws IllegalStateException after close or while a page is
     * unfinished; this stub checks neither and starts a page at any time.
     */
    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new PageCanvas(pageInfo)),
                ClassParameter.from(PdfDocument.PageInfo.class, pageInfo));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        finished.add((PageCanvas) page.getCanvas());
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        try (PDDocument pdf = new PDDocument()) {
            for (PageCanvas canvas : finished) {
                float width = canvas.info.getPageWidth(), height = canvas.info.getPageHeight();
                PDPage page = new PDPage(new PDRectangle(width, height));
                pdf.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
                    content.drawImage(LosslessFactory.createFromImage(pdf, canvas.image), 0, 0, width, height);
                }
            }
            pdf.save(out);
        }
    }

    /**
     * Empty here, so pages can still be added and written after close; the framework's close frees
     * the document and makes later calls throw IllegalStateException.
     */
    @Implementation
    protected void close() {
    }

    /** Draws each call with the paint as it is at that call. */
    static class PageCanvas extends Canvas {
        final PdfDocument.PageInfo info;
        final BufferedImage image;
        private final Graphics2D g;

        PageCanvas(PdfDocument.PageInfo info) {
            this.info = info;
            image = new BufferedImage(info.getPageWidth() * SCALE, info.getPageHeight() * SCALE, BufferedImage.TYPE_INT_RGB);
            g = image.createGraphics();
            g.scale(SCALE, SCALE);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        }

        @Override public void drawColor(int color) {
            g.setColor(new Color(color, true));
            g.fill(new Rectangle2D.Float(0, 0, info.getPageWidth(), info.getPageHeight()));
        }

        @Override public void drawRect(float left, float top, float right, float bottom, Paint paint) {
            draw(new Rectangle2D.Float(left, top, right - left, bottom - top), paint);
        }

        @Override public void drawRoundRect(float left, float top, float right, float bottom, float rx, float ry, Paint paint) {
            draw(new RoundRectangle2D.Float(left, top, right - left, bottom - top, 2 * rx, 2 * ry), paint);
        }

        @Override public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
            g.setColor(new Color(paint.getColor(), true));
            g.setStroke(new BasicStroke(paint.getStrokeWidth()));
            g.draw(new Line2D.Float(startX, startY, stopX, stopY));
        }

        @Override public void drawText(String text, float x, float y, Paint paint) {
            if (text.isEmpty()) return;
            Typeface typeface = paint.getTypeface();
            // Always Java2D sans-serif, bold or plain, whatever typeface the paint sets, while the
            // framework canvas draws with the paint's own typeface.
            Font font = new Font(Font.SANS_SERIF, typeface != null && typeface.isBold() ? Font.BOLD : Font.PLAIN, 1)
                    .deriveFont(paint.getTextSize());
            TextLayout layout = new TextLayout(text, font, g.getFontRenderContext());
            if (paint.getTextAlign() == Paint.Align.CENTER) x -= layout.getAdvance() / 2;
            else if (paint.getTextAlign() == Paint.Align.RIGHT) x -= layout.getAdvance();
            g.setColor(new Color(paint.getColor(), true));
            layout.draw(g, x, y);
        }

        private void draw(Shape shape, Paint paint) {
            g.setColor(new Color(paint.getColor(), true));
            if (paint.getStyle() == Paint.Style.STROKE) {
                g.setStroke(new BasicStroke(paint.getStrokeWidth()));
                g.draw(shape);
            } else {
                g.fill(shape);
            }
        }
    }
}
