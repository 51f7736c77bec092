// Stand-in for iText 5 (com.itextpdf.text.FontFactory): loads a font file through OpenPDF's FontFactory
// (a path not found as a file is looked up as a class path resource; a font that can't be loaded gives
// OpenPDF's default font at the size asked for).
package com.itextpdf.text;

public class FontFactory {
    public static Font getFont(String fontname, String encoding, boolean embedded, float size) {
        return new Font(com.lowagie.text.FontFactory.getFont(fontname, encoding, embedded, size));
    }

    public static Font getFont(String fontname, String encoding, boolean embedded, float size, int style) {
        return new Font(com.lowagie.text.FontFactory.getFont(fontname, encoding, embedded, size, style));
    }
}
