// Stand-in for the PDF SDK's renderer, which is not served: Apache PDFBox draws the page.
package com.foxit.sdk.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.foxit.sdk.common.fxcrt.Matrix2D;
import com.foxit.sdk.pdf.PDFPage;

import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;

public class Renderer {

    private final Bitmap bitmap;

    /**
     * isRGBOrder is ignored here; in the SDK it sets whether the bitmap's bytes are in RGB or BGR
     * order.
     */
    public Renderer(Bitmap bitmap, boolean isRGBOrder) {
        this.bitmap = bitmap;
    }

    /** Draws the page through the matrix over what the bitmap already holds. */
    public Progressive startRender(PDFPage page, Matrix2D matrix, Object pause) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        // PDFBox clears the page's area with the background before it draws: keep it transparent.
        graphics.setBackground(new Color(0, 0, 0, 0));
        graphics.transform(new AffineTransform(matrix.a, matrix.b, matrix.c, matrix.d, matrix.e, matrix.f));
        // PDFBox draws with y down; this turns it back into page space for the matrix.
        graphics.translate(0, page.getHeight());
        graphics.scale(1, -1);
        try {
            new PDFRenderer(page.document).renderPageToGraphics(page.index, graphics);
        } catch (IOException e) {
            return new Progressive(false);
        } finally {
            graphics.dispose();
        }
        int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
        new Canvas(bitmap).drawBitmap(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888), 0, 0, null);
        return new Progressive(true);
    }
}
