// Stand-in for iText 5 (com.itextpdf.text.pdf.PdfPCell): OpenPDF's PdfPCell (com.lowagie.text.pdf.PdfPCell).
// getUseAscender/getUseDescender let Kotlin also write cell.useAscender / cell.useDescender.
package com.itextpdf.text.pdf;

public class PdfPCell extends com.lowagie.text.pdf.PdfPCell {
    public PdfPCell() {
        super();
    }

    public boolean getUseAscender() {
        return isUseAscender();
    }

    public boolean getUseDescender() {
        return isUseDescender();
    }
}
