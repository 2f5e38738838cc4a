/* Stand-in for iText 7 (AGPL, not used here): only the members this client calls, handing the work on to OpenPDF. */
package com.itextpdf.layout;

import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.layout.element.IBlockElement;
import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.PdfWriter;

public class Document implements AutoCloseable {
    private final com.lowagie.text.Document document = new com.lowagie.text.Document(PageSize.A4);

    public Document(PdfDocument pdfDocument) {
        PdfWriter.getInstance(document, pdfDocument.getWriter().getOutputStream());
        document.open();
    }

    public Document add(IBlockElement element) {
        document.add(element.toElement());
        return this;
    }

    @Override
    public void close() {
        if (document.isOpen()) {
            document.close();
        }
    }
}
