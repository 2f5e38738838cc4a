/* Stand-in for iText 7 (AGPL, not used here): only the members this client calls, handing the work on to OpenPDF. */
package com.itextpdf.kernel.pdf;

import java.io.IOException;

public class PdfDocument implements AutoCloseable {
    private final PdfWriter writer;

    public PdfDocument(PdfWriter writer) {
        this.writer = writer;
    }

    public PdfWriter getWriter() {
        return writer;
    }

    @Override
    public void close() throws IOException {
        writer.close();
    }
}
