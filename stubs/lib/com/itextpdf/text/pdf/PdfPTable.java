// Stand-in for iText 5 (com.itextpdf.text.pdf.PdfPTable): OpenPDF's PdfPTable (com.lowagie.text.pdf.PdfPTable).
package com.itextpdf.text.pdf;

public class PdfPTable extends com.lowagie.text.pdf.PdfPTable {
    public PdfPTable(int numColumns) {
        super(numColumns);
    }
}
