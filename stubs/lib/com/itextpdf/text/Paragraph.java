// Stand-in for iText 5 (com.itextpdf.text.Paragraph): OpenPDF's Paragraph (com.lowagie.text.Paragraph).
package com.itextpdf.text;

public class Paragraph extends com.lowagie.text.Paragraph {
    public Paragraph() {
        super();
    }

    public Paragraph(String string, Font font) {
        super(string, font);
    }
}
