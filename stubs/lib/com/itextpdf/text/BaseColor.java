// Stand-in for iText 5 (com.itextpdf.text.BaseColor): an RGB colour for Font; OpenPDF does the PDF work.
package com.itextpdf.text;

public class BaseColor {
    public static final BaseColor BLACK = new BaseColor(0, 0, 0);
    public static final BaseColor WHITE = new BaseColor(255, 255, 255);
    public static final BaseColor BLUE = new BaseColor(0, 0, 255);

    final int red;
    final int green;
    final int blue;

    public BaseColor(int red, int green, int blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }
}
