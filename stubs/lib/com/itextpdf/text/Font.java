// Stand-in for iText 5 (com.itextpdf.text.Font): an OpenPDF font (com.lowagie.text.Font), made from the
// iText 5 constructor forms. NORMAL, BOLD, UNDERLINE come from OpenPDF's Font (same values as iText 5).
package com.itextpdf.text;

public class Font extends com.lowagie.text.Font {
    public enum FontFamily {
        TIMES_ROMAN(com.lowagie.text.Font.TIMES_ROMAN);

        final int family;

        FontFamily(int family) {
            this.family = family;
        }
    }

    public Font(FontFamily family, float size, int style, BaseColor color) {
        super(family.family, size, style);
        // Black is OpenPDF's default text colour; other colours go through java.awt.Color inside OpenPDF.
        if (color.red != 0 || color.green != 0 || color.blue != 0) {
            setColor(color.red, color.green, color.blue);
        }
    }

    Font(com.lowagie.text.Font font) {
        super(font);
    }
}
