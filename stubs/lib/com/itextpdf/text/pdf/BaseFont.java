// Stand-in for iText 5 (com.itextpdf.text.pdf.BaseFont): the encoding and embedding constants handed to
// FontFactory, with OpenPDF's values (com.lowagie.text.pdf.BaseFont).
package com.itextpdf.text.pdf;

public final class BaseFont {
    public static final String IDENTITY_H = com.lowagie.text.pdf.BaseFont.IDENTITY_H;
    public static final boolean EMBEDDED = com.lowagie.text.pdf.BaseFont.EMBEDDED;
}
