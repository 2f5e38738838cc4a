/* Stand-in for iText 7 (AGPL, not used here): only the members this client calls, handing the work on to OpenPDF. */
package com.itextpdf.layout.element;

import com.lowagie.text.pdf.PdfPCell;

public class Cell {
    private final PdfPCell cell = new PdfPCell();

    public Cell add(Paragraph paragraph) {
        cell.addElement(paragraph.toElement());
        return this;
    }

    PdfPCell toPdfPCell() {
        return cell;
    }
}
