/* Stand-in for iText 7 (AGPL, not used here): only the members this client calls, handing the work on to OpenPDF. */
package com.itextpdf.layout.element;

import com.itextpdf.io.image.ImageData;
import com.lowagie.text.Element;

public class Image implements IBlockElement {
    private final com.lowagie.text.Image image;
    private boolean autoScale;
    private float maxWidth = Float.MAX_VALUE;

    public Image(ImageData data) {
        try {
            this.image = com.lowagie.text.Image.getInstance(data.getUrl());
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    public Image setAutoScale(boolean autoScale) {
        this.autoScale = autoScale;
        return this;
    }

    public Image setMaxWidth(float maxWidth) {
        this.maxWidth = maxWidth;
        return this;
    }

    @Override
    public Element toElement() {
        if (autoScale || image.getWidth() > maxWidth) {
            float width = Math.min(maxWidth, 523); // A4 width within the default margins
            image.scaleToFit(width, width * image.getHeight() / image.getWidth());
        }
        return image;
    }
}
