/* Stand-in for iText 7 (AGPL, not used here): only the members this client calls, handing the work on to OpenPDF. */
package com.itextpdf.layout.element;

import com.itextpdf.layout.properties.TextAlignment;
import com.lowagie.text.Element;
import com.lowagie.text.Font;

public class Paragraph implements IBlockElement {
    private final String text;
    private float fontSize = 12;
    private int style = Font.NORMAL;
    private TextAlignment alignment;

    public Paragraph(String text) {
        this.text = text;
    }

    public Paragraph setBold() {
        style |= Font.BOLD;
        return this;
    }

    public Paragraph setItalic() {
        style |= Font.ITALIC;
        return this;
    }

    public Paragraph setFontSize(float fontSize) {
        this.fontSize = fontSize;
        return this;
    }

    public Paragraph setTextAlignment(TextAlignment alignment) {
        this.alignment = alignment;
        return this;
    }

    @Override
    public com.lowagie.text.Paragraph toElement() {
        com.lowagie.text.Paragraph paragraph =
                new com.lowagie.text.Paragraph(text, new Font(Font.HELVETICA, fontSize, style));
        // Only centring is applied here, while iText 7 also honours left, right and justified
        // alignment.
        if (alignment == TextAlignment.CENTER) {
            paragraph.setAlignment(Element.ALIGN_CENTER);
        }
        return paragraph;
    }
}
