// Stand-in for iText 5 (com.itextpdf.text.Document): OpenPDF's Document (com.lowagie.text.Document), A4
// with 36 pt margins as in iText 5.
package com.itextpdf.text;

public class Document extends com.lowagie.text.Document {
    public Document() {
        super();
    }
}
