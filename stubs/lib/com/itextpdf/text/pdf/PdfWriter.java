// Stand-in for iText 5 (com.itextpdf.text.pdf.PdfWriter): hands on to OpenPDF's PdfWriter
// (com.lowagie.text.pdf.PdfWriter), which writes the document to the stream.
package com.itextpdf.text.pdf;

import com.itextpdf.text.Document;

import java.io.OutputStream;

public class PdfWriter {
    private final com.lowagie.text.pdf.PdfWriter writer;

    private PdfWriter(com.lowagie.text.pdf.PdfWriter writer) {
        this.writer = writer;
    }

    public static PdfWriter getInstance(Document document, OutputStream os) {
        return new PdfWriter(com.lowagie.text.pdf.PdfWriter.getInstance(document, os));
    }

    public void close() {
        writer.close();
    }
}
