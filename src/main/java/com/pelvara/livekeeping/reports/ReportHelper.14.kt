package com.pelvara.livekeeping.reports

import com.pelvara.livekeeping.helpers.FileHelper
import com.pelvara.livekeeping.models.ProfitAndLossModel
import com.pelvara.livekeeping.utils.Utility
import com.itextpdf.text.BaseColor
import com.itextpdf.text.Document
import com.itextpdf.text.Element
import com.itextpdf.text.Font
import com.itextpdf.text.FontFactory
import com.itextpdf.text.Paragraph
import com.itextpdf.text.pdf.PdfPCell
import com.itextpdf.text.pdf.PdfPTable
import com.itextpdf.text.pdf.PdfWriter
import java.io.FileOutputStream
import java.util.ArrayList
import java.util.Locale

class ReportHelper {

    /**
     * Builds the profit and loss PDF. Groups with negative amounts fill the left half and groups
     * with positive amounts fill the right half. Returns the written file path, or "" if any step
     * throws.
     */
    fun getProfitAndLoss(
        reportType: String,
        companyName: String,
        startDate: String,
        endDate: String,
        models: ArrayList<ProfitAndLossModel>,
        debitTotal: String,
        creditTotal: String,
        isPaid: Boolean
    ): String {
        try {
            val titleStyle = Font(Font.FontFamily.TIMES_ROMAN, 16f, Font.BOLD, BaseColor.BLACK)
            val headerStyle = Font(Font.FontFamily.TIMES_ROMAN, 12f, Font.NORMAL, BaseColor.BLACK)
            val headerStyle2 = Font(Font.FontFamily.TIMES_ROMAN, 12f, Font.BOLD, BaseColor.BLACK)
            val normalStyle = Font(Font.FontFamily.TIMES_ROMAN, 8f, Font.NORMAL, BaseColor.BLACK)
            val boldStyle = Font(Font.FontFamily.TIMES_ROMAN, 8f, Font.BOLD, BaseColor.BLACK)

            FontFactory.getFont("assets/play.otf", "Identity-H", true, 10f)

            val fileName = FileHelper.getPdfFilePath(companyName)

            val document = Document()
            // The writer has to be attached before document.open(). Content added to the document
            // is only written out through a writer that is already registered.
            var writer = PdfWriter.getInstance(document, FileOutputStream(fileName))
            document.open()

            document.addTitle(reportType)
            document.addSubject(reportType)
            document.addAuthor("Acme Ledger Works")
            document.addCreator("Acme Ledger Works")

            // uppercase(Locale.getDefault()) follows the device locale, so the same company name
            // can come out with different letters under some locales.
            var header = Paragraph(companyName.uppercase(Locale.getDefault()), titleStyle)
            header.alignment = Element.ALIGN_CENTER
            header.spacingAfter = 10f
            document.add(header)

            header = Paragraph(reportType, headerStyle2)
            header.alignment = Element.ALIGN_CENTER
            document.add(header)

            header = Paragraph("$startDate To $endDate", headerStyle)
            header.alignment = Element.ALIGN_CENTER
            header.spacingAfter = 20f
            document.add(header)


            // table for profit and loss
            var t = PdfPTable(4);
            // The widths are relative: 20+30+20+30 = 100. Each side is a label column and an
            // amount column in a 2:3 ratio, and the two sides together split the page 50/50.
            t.setWidths(intArrayOf(20, 30, 20, 30));
            t.widthPercentage = 100f

            // top row
            var c = PdfPCell()
            // Ascender and descender metrics set the cell height from the font itself, which keeps
            // the text from being clipped or crowded against the borders.
            c.isUseAscender = true
            c.isUseDescender = true
            c.paddingLeft = 7f
            c.paddingRight = 7f
            c.paddingTop = 5f
            // With no right border here and no left border on the next cell, the label and its
            // amount read as one box.
            c.borderWidthRight = 0f

            header = Paragraph("Particulars", boldStyle)
            header.alignment = Element.ALIGN_LEFT
            c.addElement(header)
            t.addCell(c)

            c = PdfPCell()
            c.isUseAscender = true
            c.isUseDescender = true
            c.paddingLeft = 7f
            c.paddingRight = 7f
            c.paddingTop = 5f
            c.borderWidthLeft = 0f

            // The column header repeats the report period as given. The date strings are printed
            // exactly as passed in.
            header = Paragraph("$startDate To $endDate", normalStyle)
            header.alignment = Element.ALIGN_RIGHT
            c.addElement(header)
            t.addCell(c)

            c = PdfPCell()
            c.isUseAscender = true
            c.isUseDescender = true
            c.paddingLeft = 7f
            c.paddingRight = 7f
            c.paddingTop = 5f
            c.borderWidthRight = 0f

            header = Paragraph("Particulars", boldStyle)
            header.alignment = Element.ALIGN_LEFT
            c.addElement(header)
            t.addCell(c)

            c = PdfPCell()
            c.isUseAscender = true
            c.isUseDescender = true
            c.paddingLeft = 7f
            c.borderWidthLeft = 0f
            c.paddingRight = 7f
            c.paddingTop = 5f

            header = Paragraph("$startDate To $endDate", normalStyle)
            header.alignment = Element.ALIGN_RIGHT
            c.addElement(header)
            t.addCell(c)

            // groups with negative amounts
            c = PdfPCell()
            c.isUseAscender = true
            c.isUseDescender = true
            // The cell spans two columns, so each nested table covers one whole side: 20+30 of the
            // 100 width units.
            c.colspan = 2

            val subTable = PdfPTable(3)
            // Every nested row must total three columns: either a name plus a colspan-2 group
            // amount, or a name, a line amount and a blank cell. Breaking that count shifts every
            // later cell into the wrong column.
            subTable.setWidths(intArrayOf(50, 25, 25))
            subTable.widthPercentage = 100f

            for (mainModel in models) {
                try {
                    if (mainModel.amount.toDouble() < 0) {
                        var sc = PdfPCell()
                        sc.paddingTop = 10f
                        sc.paddingBottom = 5f
                        sc.isUseAscender = true
                        sc.isUseDescender = true
                        sc.borderWidth = 0f

                        header = Paragraph(mainModel.name, boldStyle)
                        header.alignment = Element.ALIGN_LEFT
                        sc.addElement(header)
                        subTable.addCell(sc)

                        sc = PdfPCell()
                        sc.paddingTop = 10f
                        sc.paddingBottom = 5f
                        sc.isUseAscender = true
                        sc.isUseDescender = true
                        sc.borderWidth = 0f
                        sc.colspan = 2

                        // The amount is passed through getAbsoluteValue before formatting. The
                        // side of the table the group sits on shows whether its amount was below
                        // or above zero.
                        header = Paragraph(Utility.getFormattedAmount(Utility.getAbsoluteValue(mainModel.amount)), boldStyle)
                        header.alignment = Element.ALIGN_RIGHT
                        sc.addElement(header)
                        subTable.addCell(sc)

                        for ((index,model) in mainModel.arrayModels.withIndex()) {
                            sc = PdfPCell()
                            sc.isUseAscender = true
                            sc.isUseDescender = true
                            sc.borderWidth = 0f
                            sc.paddingLeft = 5f
                            sc.paddingBottom = 5f

                            header = Paragraph(model.name, normalStyle)
                            header.alignment = Element.ALIGN_LEFT
                            sc.addElement(header)
                            subTable.addCell(sc)

                            sc = PdfPCell()
                            sc.isUseAscender = true
                            sc.isUseDescender = true
                            sc.paddingBottom = 5f

                            // Only the last detail row of a group gets a 0.5 bottom rule under its
                            // amount, which closes off the breakdown. A group with no detail rows
                            // gets no rule.
                            if (index == (mainModel.arrayModels.size-1)) {
                                sc.borderWidthLeft = 0f
                                sc.borderWidthRight = 0f
                                sc.borderWidthTop = 0f
                                sc.borderWidthBottom = 0.5f
                            } else
                                sc.borderWidth = 0f

                            header = Paragraph(Utility.getFormattedAmount(Utility.getAbsoluteValue(model.amount)), normalStyle)
                            header.alignment = Element.ALIGN_RIGHT
                            sc.addElement(header)
                            subTable.addCell(sc)

                            sc = PdfPCell()
                            sc.isUseAscender = true
                            sc.isUseDescender = true
                            sc.paddingBottom = 5f
                            sc.borderWidth = 0f

                            header = Paragraph("", normalStyle)
                            header.alignment = Element.ALIGN_RIGHT
                            sc.addElement(header)
                            subTable.addCell(sc)
                        }
                    }
                } catch (e:Exception){
                    return ""
                }
            }

            // This blank row adds 10 points of space below the last group. It still fills all
            // three columns: one cell plus a colspan-2 cell.
            var sc = PdfPCell()
            sc.paddingBottom = 10f
            sc.isUseAscender = true
            sc.isUseDescender = true
            sc.borderWidth = 0f

            header = Paragraph("", boldStyle)
            header.alignment = Element.ALIGN_LEFT
            sc.addElement(header)
            subTable.addCell(sc)

            sc = PdfPCell()
            sc.paddingBottom = 10f
            sc.isUseAscender = true
            sc.isUseDescender = true
            sc.borderWidth = 0f
            sc.colspan = 2

            header = Paragraph("", boldStyle)
            header.alignment = Element.ALIGN_RIGHT
            sc.addElement(header)
            subTable.addCell(sc)

            c.addElement(subTable)
            t.addCell(c)

            // groups with positive amounts
            c = PdfPCell()
            c.isUseAscender = true
            c.isUseDescender = true
            c.colspan = 2

            val subTable2 = PdfPTable(3)
            subTable2.setWidths(intArrayOf(50, 25, 25))
            subTable2.widthPercentage = 100f

            for (mainModel in models) {
                // This loop has no inner try, so a non-numeric amount falls through to the outer
                // catch and the method also returns "". Only amounts strictly above zero are
                // listed here.
                if (mainModel.amount.toDouble() > 0) {
                    var sc = PdfPCell()
                    sc.paddingTop = 10f
                    sc.paddingBottom = 5f
                    sc.isUseAscender = true
                    sc.isUseDescender = true
                    sc.borderWidth = 0f

                    header = Paragraph(mainModel.name, boldStyle)
                    header.alignment = Element.ALIGN_LEFT
                    sc.addElement(header)
                    subTable2.addCell(sc)

                    sc = PdfPCell()
                    sc.paddingTop = 10f
                    sc.paddingBottom = 5f
                    sc.isUseAscender = true
                    sc.isUseDescender = true
                    sc.borderWidth = 0f
                    sc.colspan = 2

                    header = Paragraph(Utility.getFormattedAmount(Utility.getAbsoluteValue(mainModel.amount)), boldStyle)
                    header.alignment = Element.ALIGN_RIGHT
                    sc.addElement(header)
                    subTable2.addCell(sc)

                    for ((index,model) in mainModel.arrayModels.withIndex()) {
                        sc = PdfPCell()
                        sc.isUseAscender = true
                        sc.isUseDescender = true
                        sc.borderWidth = 0f
                        sc.paddingLeft = 5f
                        sc.paddingBottom = 5f

                        header = Paragraph(model.name, normalStyle)
                        header.alignment = Element.ALIGN_LEFT
                        sc.addElement(header)
                        subTable2.addCell(sc)

                        sc = PdfPCell()
                        sc.isUseAscender = true
                        sc.isUseDescender = true
                        sc.paddingBottom = 5f

                        if (index == (mainModel.arrayModels.size-1)) {
                            sc.borderWidthLeft = 0f
                            sc.borderWidthRight = 0f
                            sc.borderWidthTop = 0f
                            sc.borderWidthBottom = 0.5f
                        } else
                            sc.borderWidth = 0f

                        header = Paragraph(Utility.getFormattedAmount(Utility.getAbsoluteValue(model.amount)), normalStyle)
                        header.alignment = Element.ALIGN_RIGHT
                        sc.addElement(header)
                        subTable2.addCell(sc)

                        sc = PdfPCell()
                        sc.isUseAscender = true
                        sc.isUseDescender = true
                        sc.paddingBottom = 5f
                        sc.borderWidth = 0f

                        header = Paragraph("", normalStyle)
                        header.alignment = Element.ALIGN_RIGHT
                        sc.addElement(header)
                        subTable2.addCell(sc)
                    }
                }
            }

            sc = PdfPCell()
            sc.paddingBottom = 10f
            sc.isUseAscender = true
            sc.isUseDescender = true
            sc.borderWidth = 0f

            header = Paragraph("", boldStyle)
            header.alignment = Element.ALIGN_LEFT
            sc.addElement(header)
            subTable2.addCell(sc)

            sc = PdfPCell()
            sc.paddingBottom = 10f
            sc.isUseAscender = true
            sc.isUseDescender = true
            sc.borderWidth = 0f
            sc.colspan = 2

            header = Paragraph("", boldStyle)
            header.alignment = Element.ALIGN_RIGHT
            sc.addElement(header)
            subTable2.addCell(sc)

            c.addElement(subTable2)
            t.addCell(c)

            // debit total
            c = PdfPCell()
            c.isUseAscender = true
            c.isUseDescender = true
            c.paddingLeft = 7f
            c.paddingRight = 7f
            c.paddingTop = 5f
            c.borderWidthRight = 0f

            header = Paragraph("Total", boldStyle)
            header.alignment = Element.ALIGN_LEFT
            c.addElement(header)
            t.addCell(c)

            c = PdfPCell()
            c.isUseAscender = true
            c.isUseDescender = true
            c.paddingLeft = 7f
            c.paddingRight = 7f
            c.paddingTop = 5f
            c.borderWidthLeft = 0f

            // The totals are taken from the caller and are not summed from the models here. If the
            // caller's figures differ from the rows, the printed totals will disagree with them.
            header = Paragraph(Utility.getFormattedAmount(Utility.getAbsoluteValue(debitTotal)), boldStyle)
            header.alignment = Element.ALIGN_RIGHT
            c.addElement(header)
            t.addCell(c)

            // credit total
            c = PdfPCell()
            c.isUseAscender = true
            c.isUseDescender = true
            c.paddingLeft = 7f
            c.paddingRight = 7f
            c.paddingTop = 5f
            c.borderWidthRight = 0f

            header = Paragraph("Total", boldStyle)
            header.alignment = Element.ALIGN_LEFT
            c.addElement(header)
            t.addCell(c)

            c = PdfPCell()
            c.isUseAscender = true
            c.isUseDescender = true
            c.paddingLeft = 7f
            c.borderWidthLeft = 0f
            c.paddingRight = 7f
            c.paddingTop = 5f

            header = Paragraph(Utility.getFormattedAmount(Utility.getAbsoluteValue(creditTotal)), boldStyle)
            header.alignment = Element.ALIGN_RIGHT
            c.addElement(header)
            t.addCell(c)

            document.add(t)

            // setFooter runs while the document is still open. Closing it afterwards finishes the
            // PDF at fileName.
            setFooter(document,isPaid)
            document.close()
            writer.close()

            return fileName

        } catch (e: Exception) {
            // Any failure while building or writing collapses to "", so callers must treat an
            // empty result as "no file".
            return ""
        }
    }

}
