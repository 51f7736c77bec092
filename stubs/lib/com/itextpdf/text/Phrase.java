// Stand-in for iText 5 (com.itextpdf.text.Phrase): OpenPDF's Phrase (com.lowagie.text.Phrase).
package com.itextpdf.text;

public class Phrase extends com.lowagie.text.Phrase {
    public Phrase(String string, Font font) {
        super(string, font);
    }
}
