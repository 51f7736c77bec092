package com.pelvara.livekeeping.reports

import android.text.Html
import com.pelvara.livekeeping.helpers.FileHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.models.ReceivableModel
import com.pelvara.livekeeping.utils.Utility
import com.itextpdf.text.BaseColor
import com.itextpdf.text.Document
import com.itextpdf.text.Element
import com.itextpdf.text.Font
import com.itextpdf.text.FontFactory
import com.itextpdf.text.Paragraph
import com.itextpdf.text.Phrase
import com.itextpdf.text.pdf.PdfPCell
import com.itextpdf.text.pdf.PdfPTable
import com.itextpdf.text.pdf.PdfWriter
import java.io.FileOutputStream
import java.util.ArrayList
import java.util.Locale

/**
 * Builds report PDFs with iText. Each method writes one file and returns its path, or "" on
 * failure.
 */
class ReportHelper {

    /**
     * Writes a trial balance PDF for partyName and returns its path, or "" if anything fails. The
     * page has a centred header block, then a Details/Debit/Credit table with one row per model
     * and a closing Total row. With an empty list, only the heading row and the Total row appear.
     */
    fun getTrialBalance(
        partyName: String,
        reportType: String,
        date: String,
        period: String,
        address: String,
        stin: String,
        pinCode: String,
        dataModels: ArrayList<TrialBalanceReportModel>,
        debitAmount: String,
        creditAmount: String,
        isPaid: Boolean
    ): String {
        // Declared outside the try so it can be returned after it. Every failure path returns ""
        // before that return, so the value is always assigned when it is read.
        val pdfFilePath: String
        try {
            val mainFont = Font(Font.FontFamily.TIMES_ROMAN, 24f, Font.BOLD, BaseColor.BLACK)
            val subFont = Font(Font.FontFamily.TIMES_ROMAN, 12f, Font.NORMAL, BaseColor.BLACK)
            val subFont2 = Font(Font.FontFamily.TIMES_ROMAN, 12f, Font.BOLD, BaseColor.BLACK)
            // Identity-H encoding with embedding lets this font draw the currency name with glyphs
            // the built-in Times Roman cannot show. Every currency phrase below uses rupeeFont for
            // that reason.
            val rupeeFont = FontFactory.getFont("assets/play.otf", "Identity-H", true, 10f)
            pdfFilePath = FileHelper.getPdfFilePath(partyName)

            val document = Document()
            // The writer must be bound to the document before open(), so that everything added
            // below is written to pdfFilePath.
            val writer = PdfWriter.getInstance(document, FileOutputStream(pdfFilePath))
            document.open()
            document.addTitle(reportType)
            document.addSubject(reportType)
            document.addAuthor("Acme Reports Inc.")
            document.addCreator("Acme Reports Inc.")

            // Title Of the document
            val title = Paragraph(reportType, mainFont)
            title.alignment = Element.ALIGN_CENTER
            title.spacingAfter = 20f
            document.add(title)

            // Company Name
            val compName = Paragraph(partyName.uppercase(Locale.getDefault()), subFont)
            compName.alignment = Element.ALIGN_CENTER
            compName.spacingAfter = 5f
            document.add(compName)

            // Company Address
            val comAdd = Paragraph()
            comAdd.add(Phrase(address, subFont))
            comAdd.alignment = Element.ALIGN_CENTER
            comAdd.spacingAfter = 5f
            document.add(comAdd)

            // Pincode
            if (pinCode.isNotEmpty()) {
                val pincodesubText = Paragraph()
                pincodesubText.add(Phrase("Pincode : ", subFont))
                pincodesubText.add(Phrase(pinCode, subFont))
                pincodesubText.alignment = Element.ALIGN_CENTER
                pincodesubText.spacingAfter = 5f
                document.add(pincodesubText)
            }

            // GST No.
            if (stin.isNotEmpty()) {
                val gstsubText = Paragraph()
                gstsubText.add(Phrase("GST : ", subFont))
                gstsubText.add(Phrase(stin, subFont))
                gstsubText.alignment = Element.ALIGN_CENTER
                gstsubText.spacingAfter = 5f
                document.add(gstsubText)
            }

            // Date
            val dateSubText = Paragraph()
            dateSubText.add(Phrase("Date : ", subFont))
            dateSubText.add(Phrase(date, subFont))
            dateSubText.alignment = Element.ALIGN_CENTER
            dateSubText.spacingAfter = 5f
            document.add(dateSubText)

            // Period
            val periodSubText = Paragraph()
            periodSubText.add(Phrase("Period : ", subFont))
            periodSubText.add(Phrase(period, subFont))
            periodSubText.alignment = Element.ALIGN_CENTER
            periodSubText.spacingAfter = 20f
            document.add(periodSubText)

            // Table data
            val tableHead = PdfPTable(3)
            // These are relative widths. With widthPercentage at 100, the Details column takes
            // 50/100 of the page width and each amount column takes 25/100. The array length must
            // equal the three columns, or setWidths throws and the method returns "".
            tableHead.setWidths(intArrayOf(50, 25, 25))
            tableHead.widthPercentage = 100f

            // cell heading 1
            var pdf_cell: PdfPCell

            pdf_cell = PdfPCell()
            // The ascender and descender metrics make the padding measure from the real glyph
            // extents, so the text sits inside the cell instead of touching its border.
            pdf_cell.useAscender = true
            pdf_cell.useDescender = true
            pdf_cell.paddingLeft = 7f
            pdf_cell.paddingRight = 7f
            pdf_cell.paddingTop = 5f
            pdf_cell.paddingBottom = 5f

            var headerParagraph = Paragraph("Details", subFont2)
            headerParagraph.alignment = Element.ALIGN_CENTER
            pdf_cell.addElement(headerParagraph)
            tableHead.addCell(pdf_cell)

            // cell heading 2
            pdf_cell = PdfPCell()
            pdf_cell.useAscender = true
            pdf_cell.useDescender = true
            pdf_cell.paddingLeft = 7f
            pdf_cell.paddingRight = 7f
            pdf_cell.paddingTop = 5f
            pdf_cell.paddingBottom = 5f
            headerParagraph = Paragraph("Debit Amount", subFont2)
            headerParagraph.alignment = Element.ALIGN_CENTER
            pdf_cell.addElement(headerParagraph)
            tableHead.addCell(pdf_cell)

            // cell heading 3
            pdf_cell = PdfPCell()
            pdf_cell.useAscender = true
            pdf_cell.useDescender = true
            pdf_cell.paddingLeft = 7f
            pdf_cell.paddingRight = 7f
            pdf_cell.paddingTop = 5f
            pdf_cell.paddingBottom = 5f
            headerParagraph = Paragraph("Credit Amount", subFont2)
            headerParagraph.alignment = Element.ALIGN_CENTER
            pdf_cell.addElement(headerParagraph)
            tableHead.addCell(pdf_cell)

            // PdfPTable fills cells row by row, so each pass must add exactly three cells. One
            // more or fewer shifts every later value into the wrong column, and an incomplete
            // final row is not drawn.
            for (i in dataModels.indices) {

                // cell 1
                pdf_cell = PdfPCell()
                pdf_cell.useAscender = true
                pdf_cell.useDescender = true
                pdf_cell.paddingLeft = 7f
                pdf_cell.paddingRight = 7f
                pdf_cell.paddingTop = 5f
                pdf_cell.paddingBottom = 5f
                pdf_cell.verticalAlignment = Element.ALIGN_MIDDLE

                val cellParagraph1 = Paragraph(dataModels[i].name, subFont)
                cellParagraph1.alignment = Element.ALIGN_LEFT
                pdf_cell.addElement(cellParagraph1)
                tableHead.addCell(pdf_cell)

                // cell 2
                pdf_cell = PdfPCell()
                pdf_cell.useAscender = true
                pdf_cell.useDescender = true
                pdf_cell.paddingLeft = 7f
                pdf_cell.paddingRight = 7f
                pdf_cell.paddingTop = 5f
                pdf_cell.paddingBottom = 5f
                pdf_cell.verticalAlignment = Element.ALIGN_MIDDLE
                val cellParagraph2 = Paragraph()
                cellParagraph2.add(
                    Phrase(
                        LoginHelper.getInstance().userData.currencyName,
                        rupeeFont
                    )
                )
                // The currency name was already added in rupeeFont, so the amount goes in as a
                // separate phrase in subFont.
                cellParagraph2.add(
                    Phrase(
                        Utility.getFormattedAmountWithoutRupee(dataModels[i].debitAmount), subFont
                    )
                )
                cellParagraph2.alignment = Element.ALIGN_RIGHT
                pdf_cell.addElement(cellParagraph2)
                tableHead.addCell(pdf_cell)

                // cell 3
                pdf_cell = PdfPCell()
                pdf_cell.useAscender = true
                pdf_cell.useDescender = true
                pdf_cell.paddingLeft = 7f
                pdf_cell.paddingRight = 7f
                pdf_cell.paddingTop = 5f
                pdf_cell.paddingBottom = 5f
                pdf_cell.verticalAlignment = Element.ALIGN_MIDDLE
                val cellParagraph3 = Paragraph()
                cellParagraph3.add(
                    Phrase(
                        LoginHelper.getInstance().userData.currencyName,
                        rupeeFont
                    )
                )
                cellParagraph3.add(
                    Phrase(
                        Utility.getFormattedAmountWithoutRupee(dataModels[i].creditAmount),
                        subFont
                    )
                )
                cellParagraph3.alignment = Element.ALIGN_RIGHT
                pdf_cell.addElement(cellParagraph3)
                tableHead.addCell(pdf_cell)
            }

            // cell 1 Total
            pdf_cell = PdfPCell()
            pdf_cell.useAscender = true
            pdf_cell.useDescender = true
            pdf_cell.paddingLeft = 7f
            pdf_cell.paddingRight = 7f
            pdf_cell.paddingTop = 5f
            pdf_cell.paddingBottom = 5f
            pdf_cell.verticalAlignment = Element.ALIGN_MIDDLE

            val cellParagraph1 = Paragraph("Total", subFont2)
            cellParagraph1.alignment = Element.ALIGN_LEFT
            pdf_cell.addElement(cellParagraph1)
            tableHead.addCell(pdf_cell)

            // cell 2 Total
            pdf_cell = PdfPCell()
            pdf_cell.useAscender = true
            pdf_cell.useDescender = true
            pdf_cell.paddingLeft = 7f
            pdf_cell.paddingRight = 7f
            pdf_cell.paddingTop = 5f
            pdf_cell.paddingBottom = 5f
            pdf_cell.verticalAlignment = Element.ALIGN_MIDDLE

            val cellParagraph2 = Paragraph()
            cellParagraph2.add(
                Phrase(
                    LoginHelper.getInstance().userData.currencyName,
                    rupeeFont
                )
            )

            // The Total row prints the caller's debitAmount and creditAmount strings as given,
            // with a leading space. Nothing here sums dataModels, so the caller must keep these
            // totals in step with the rows.
            cellParagraph2.add(Phrase(" $debitAmount", subFont2))
            cellParagraph2.alignment = Element.ALIGN_RIGHT
            pdf_cell.addElement(cellParagraph2)
            tableHead.addCell(pdf_cell)

            // cell 3 Total
            pdf_cell = PdfPCell()
            pdf_cell.useAscender = true
            pdf_cell.useDescender = true
            pdf_cell.paddingLeft = 7f
            pdf_cell.paddingRight = 7f
            pdf_cell.paddingTop = 5f
            pdf_cell.paddingBottom = 5f
            pdf_cell.verticalAlignment = Element.ALIGN_MIDDLE

            val cellParagraph3 = Paragraph()
            cellParagraph3.add(
                Phrase(
                    LoginHelper.getInstance().userData.currencyName,
                    rupeeFont
                )
            )
            cellParagraph3.add(Phrase(" $creditAmount", subFont2))
            cellParagraph3.alignment = Element.ALIGN_RIGHT
            pdf_cell.addElement(cellParagraph3)
            tableHead.addCell(pdf_cell)

            // Add table to document
            document.add(tableHead)

            // The footer is added while the document is still open, because nothing can be added
            // after document.close().
            setFooter(document, isPaid)
            document.close()
            writer.close()
        } catch (e: Exception) {
            // Any failure while loading the font, opening the file or laying out the table shows
            // up only as an empty string. Callers must test for "" rather than expect an
            // exception.
            return ""
        }

        return pdfFilePath
    }

    /**
     * Writes a receivables PDF for partyName and returns its path, or "" if anything fails. Each
     * model becomes one row of name, balance and "creditRs(credit)". There is no Total row; the
     * overall amount is printed in the header instead.
     */
    fun getReceivable(
        reportType: String,
        partyName: String,
        date: String,
        totalAmount: String,
        address: String,
        pinCode: String,
        gstIn: String,
        state: String,
        dataModels: ArrayList<ReceivableModel>,
        type: String,
        isPaid: Boolean
    ): String {
        val pdfFilePath: String
        try {
            val mainFont = Font(Font.FontFamily.TIMES_ROMAN, 16f, Font.BOLD, BaseColor.BLACK)
            val subFont = Font(Font.FontFamily.TIMES_ROMAN, 12f, Font.NORMAL, BaseColor.BLACK)
            val subFont2 = Font(Font.FontFamily.TIMES_ROMAN, 12f, Font.BOLD, BaseColor.BLACK)
            val rupeeFont = FontFactory.getFont("assets/play.otf", "Identity-H", true, 10f)

            pdfFilePath = FileHelper.getPdfFilePath(partyName)

            val document = Document()
            val writer = PdfWriter.getInstance(document, FileOutputStream(pdfFilePath))
            document.open()
            document.addTitle(reportType)
            document.addSubject(reportType)
            document.addAuthor("Acme Reports Inc.")
            document.addCreator("Acme Reports Inc.")

            //Title Of the document
            val title = Paragraph(reportType, mainFont)
            title.alignment = Element.ALIGN_CENTER
            title.spacingAfter = 20f
            document.add(title)

            //Company Name
            val compName = Paragraph(partyName.uppercase(Locale.getDefault()), subFont)
            compName.alignment = Element.ALIGN_CENTER
            compName.spacingAfter = 5f
            document.add(compName)

            //Company Address
            val comAdd = Paragraph()
            comAdd.add(Phrase(address, subFont))
            comAdd.alignment = Element.ALIGN_CENTER
            comAdd.spacingAfter = 5f
            document.add(comAdd)

            //state pincode
            val statePincode = Paragraph()
            // This line is printed whatever state and pinCode hold, so with both empty it reads
            // "State.  - ".
            statePincode.add(Phrase("State. $state - $pinCode", subFont))
            statePincode.alignment = Element.ALIGN_CENTER
            statePincode.spacingAfter = 5f
            document.add(statePincode)

            // Pincode
            if (pinCode.isNotEmpty()) {
                val pincodesubText = Paragraph()
                pincodesubText.add(Phrase("Pincode : ", subFont))
                pincodesubText.add(Phrase(pinCode, subFont))
                pincodesubText.alignment = Element.ALIGN_CENTER
                pincodesubText.spacingAfter = 5f
                document.add(pincodesubText)
            }

            // GST IN
            if (gstIn.isNotEmpty() && gstIn.trim() != "-") {
                val gstsubText = Paragraph()
                gstsubText.add(Phrase("GST IN : ", subFont))
                gstsubText.add(Phrase(gstIn, subFont))
                gstsubText.alignment = Element.ALIGN_CENTER
                gstsubText.spacingAfter = 5f
                document.add(gstsubText)
            }

            // Date
            val dateSubText = Paragraph()
            dateSubText.add(Phrase("Date : ", subFont))
            dateSubText.add(Phrase(date, subFont))
            dateSubText.alignment = Element.ALIGN_CENTER
            dateSubText.spacingAfter = 5f
            document.add(dateSubText)

            // Total Amount
            val periodSubText = Paragraph()
            // type is spliced into the label, so "X" gives "Total Outstanding X Amount : ". The
            // currency name and totalAmount follow it.
            periodSubText.add(Phrase("Total Outstanding $type Amount : ", subFont))

            periodSubText.add(
                Phrase(
                    LoginHelper.getInstance().userData.currencyName,
                    rupeeFont
                )
            )

            periodSubText.add(Phrase(" $totalAmount", subFont))
            periodSubText.alignment = Element.ALIGN_CENTER
            periodSubText.spacingAfter = 10f
            document.add(periodSubText)

            //Table data
            val tableHead = PdfPTable(3)
            // With widthPercentage at 100, the widths 60:20:20 give the party name three fifths of
            // the page width and each other column one fifth.
            tableHead.setWidths(intArrayOf(60, 20, 20))
            tableHead.widthPercentage = 100f

            // cell heading 1
            var pdf_cell: PdfPCell

            pdf_cell = PdfPCell()
            pdf_cell.useAscender = true
            pdf_cell.useDescender = true
            pdf_cell.paddingLeft = 7f
            pdf_cell.paddingRight = 7f
            pdf_cell.paddingTop = 5f
            pdf_cell.paddingBottom = 5f

            var headerParagraph = Paragraph("Party Name", subFont2)
            headerParagraph.alignment = Element.ALIGN_CENTER
            pdf_cell.addElement(headerParagraph)
            tableHead.addCell(pdf_cell)

            // cell heading 2
            pdf_cell = PdfPCell()
            pdf_cell.useAscender = true
            pdf_cell.useDescender = true
            pdf_cell.paddingLeft = 7f
            pdf_cell.paddingRight = 7f
            pdf_cell.paddingTop = 5f
            pdf_cell.paddingBottom = 5f
            headerParagraph = Paragraph()
            headerParagraph.add(Phrase("Total Amount(", subFont2))
            headerParagraph.add(
                Phrase(
                    LoginHelper.getInstance().userData.currencyName,
                    rupeeFont
                )
            )
            // The HTML entity is converted to its character and drawn in rupeeFont, right after
            // the currency name and inside the heading's brackets.
            headerParagraph.add(Phrase(Html.fromHtml("&#8356;").toString(), rupeeFont))
            headerParagraph.add(Phrase(")", subFont2))
            headerParagraph.alignment = Element.ALIGN_CENTER
            pdf_cell.addElement(headerParagraph)
            tableHead.addCell(pdf_cell)

            // cell heading 3
            pdf_cell = PdfPCell()
            pdf_cell.useAscender = true
            pdf_cell.useDescender = true
            pdf_cell.paddingLeft = 7f
            pdf_cell.paddingRight = 7f
            pdf_cell.paddingTop = 5f
            pdf_cell.paddingBottom = 5f
            headerParagraph = Paragraph()
            headerParagraph.add(Phrase("Avg Payment Days (Credit Days)", subFont2))
            headerParagraph.alignment = Element.ALIGN_CENTER
            pdf_cell.addElement(headerParagraph)
            tableHead.addCell(pdf_cell)

            for (i in dataModels.indices) {

                // cell 1
                pdf_cell = PdfPCell()
                pdf_cell.useAscender = true
                pdf_cell.useDescender = true
                pdf_cell.paddingLeft = 7f
                pdf_cell.paddingRight = 7f
                pdf_cell.paddingTop = 5f
                pdf_cell.paddingBottom = 5f
                pdf_cell.verticalAlignment = Element.ALIGN_MIDDLE

                val cellParagraph1 = Paragraph(dataModels[i].name, subFont)
                cellParagraph1.alignment = Element.ALIGN_LEFT
                pdf_cell.addElement(cellParagraph1)
                tableHead.addCell(pdf_cell)

                // cell 2
                pdf_cell = PdfPCell()
                pdf_cell.useAscender = true
                pdf_cell.useDescender = true
                pdf_cell.paddingLeft = 7f
                pdf_cell.paddingRight = 7f
                pdf_cell.paddingTop = 5f
                pdf_cell.paddingBottom = 5f
                pdf_cell.verticalAlignment = Element.ALIGN_MIDDLE

                val cellParagraph2 = Paragraph()
                cellParagraph2.add(
                    Phrase(
                        LoginHelper.getInstance().userData.currencyName,
                        rupeeFont
                    )
                )

                cellParagraph2.add(
                    Phrase(
                        Utility.getAbsoluteAmountInFormatDebitCreditWithoutRupee(dataModels[i].balance),
                        subFont
                    )
                )
                cellParagraph2.alignment = Element.ALIGN_RIGHT
                pdf_cell.addElement(cellParagraph2)
                tableHead.addCell(pdf_cell)

                // cell 3
                pdf_cell = PdfPCell()
                pdf_cell.useAscender = true
                pdf_cell.useDescender = true
                pdf_cell.paddingLeft = 7f
                pdf_cell.paddingRight = 7f
                pdf_cell.paddingTop = 5f
                pdf_cell.paddingBottom = 5f
                pdf_cell.verticalAlignment = Element.ALIGN_MIDDLE

                // Column three joins two fields as text, so creditRs "12" and credit "30" give
                // "12(30)". This follows the order of the heading "Avg Payment Days (Credit
                // Days)".
                val cellParagraph3 = Paragraph(dataModels[i].creditRs + "(" + dataModels[i].credit + ")", subFont)
                cellParagraph3.alignment = Element.ALIGN_CENTER
                pdf_cell.addElement(cellParagraph3)
                tableHead.addCell(pdf_cell)
            }

            //Add table to document
            document.add(tableHead)

            setFooter(document, isPaid)
            document.close()
            writer.close()
        } catch (e: Exception) {
            return ""
        }

        return pdfFilePath
    }

}
