// Stand-in for iText 5 (com.itextpdf.text.Anchor): OpenPDF's Anchor (com.lowagie.text.Anchor), a link
// whose target is set with setReference.
package com.itextpdf.text;

public class Anchor extends com.lowagie.text.Anchor {
    public Anchor(String string, Font font) {
        super(string, font);
    }
}
