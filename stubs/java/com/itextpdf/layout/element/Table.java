/* Stand-in for iText 7 (AGPL, not used here): only the members this client calls, handing the work on to OpenPDF. */
package com.itextpdf.layout.element;

import com.itextpdf.layout.properties.UnitValue;
import com.lowagie.text.Element;
import com.lowagie.text.pdf.PdfPTable;

public class Table implements IBlockElement {
    private final PdfPTable table;
    private int headerCells;

    public Table(UnitValue[] columnWidths) {
        float[] widths = new float[columnWidths.length];
        for (int i = 0; i < widths.length; i++) {
            widths[i] = columnWidths[i].getValue();
        }
        table = new PdfPTable(widths);
    }

    public Table useAllAvailableWidth() {
        table.setWidthPercentage(100);
        return this;
    }

    public Table setWidth(UnitValue width) {
        table.setWidthPercentage(width.getValue());
        return this;
    }

    public Table addHeaderCell(String text) {
        headerCells++;
        table.addCell(text);
        return this;
    }

    public Table addHeaderCell(Cell cell) {
        headerCells++;
        table.addCell(cell.toPdfPCell());
        return this;
    }

    public Table addCell(String text) {
        table.addCell(text);
        return this;
    }

    public Table addCell(Cell cell) {
        table.addCell(cell.toPdfPCell());
        return this;
    }

    @Override
    public Element toElement() {
        // Header cells become header rows only if they were added first, while iText 7 keeps them
        // in a separate header whatever the order.
        table.setHeaderRows(headerCells / table.getNumberOfColumns());
        return table;
    }
}
