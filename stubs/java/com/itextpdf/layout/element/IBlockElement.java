/* Stand-in for iText 7 (AGPL, not used here): only the members this client calls, handing the work on to OpenPDF. */
package com.itextpdf.layout.element;

/** What a Document can add: each element turns itself into its OpenPDF counterpart. */
public interface IBlockElement {
    com.lowagie.text.Element toElement();
}
