package com.pelvara.livekeeping.reports

import com.pelvara.livekeeping.helpers.FileHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.itextpdf.text.BaseColor
import com.itextpdf.text.Document
import com.itextpdf.text.Element
import com.itextpdf.text.Font
import com.itextpdf.text.FontFactory
import com.itextpdf.text.Paragraph
import com.itextpdf.text.Phrase
import com.itextpdf.text.pdf.BaseFont
import com.itextpdf.text.pdf.PdfPCell
import com.itextpdf.text.pdf.PdfPTable
import com.itextpdf.text.pdf.PdfWriter
import java.io.FileOutputStream

class ReportHelper {

    constructor()

    /**
     * Builds a day book PDF for one party and returns its file path. Any failure returns an empty
     * string instead, so callers must treat "" as "no report".
     */
    fun getDayBook(partyName : String, reportType : String, date : String,
                   period : String, address : String, stin : String, pinCode : String,
                   dataModels : ArrayList<DayBookReportModel>, isPaid : Boolean) : String {
        // Starts empty so a failure even before the path is known still returns "".
        var filePath = ""

        try {
            val fontTitle = Font(Font.FontFamily.TIMES_ROMAN, 24f, Font.BOLD, BaseColor.BLACK)
            val fontPartyName = Font(Font.FontFamily.TIMES_ROMAN, 12f, Font.NORMAL, BaseColor.BLACK)
            val fontTableHeader = Font(Font.FontFamily.TIMES_ROMAN, 12f, Font.BOLD, BaseColor.BLACK)
            // Currency text uses this embedded font with Identity-H encoding, so characters
            // outside the built-in Times Roman set can be drawn. Amounts stay in Times Roman.
            val fontCurrency = FontFactory.getFont("assets/play.otf", BaseFont.IDENTITY_H, BaseFont.EMBEDDED, 12f)

            filePath = FileHelper.getPdfFilePath(partyName)
            val document = Document()
            // The writer must be bound to the document before open(), or nothing reaches the file.
            val pdfWriter = PdfWriter.getInstance(document, FileOutputStream(filePath))
            document.open()
            document.addTitle(reportType)
            document.addSubject(reportType)
            document.addAuthor("Sample Software Co.")
            document.addCreator("Sample Software Co.")

            //Report title
            var title = Paragraph(reportType, fontTitle)
            title.alignment = Element.ALIGN_CENTER
            title.spacingAfter = 20f
            document.add(title)

            //Party Name
            var displayPartyName = partyName.toUpperCase()
            val pName : Paragraph = Paragraph(displayPartyName, fontPartyName)
            pName.alignment = Element.ALIGN_CENTER
            pName.spacingAfter = 5f
            document.add(pName)

            //Address
            var addressPara = Paragraph()
            addressPara.add(Phrase(address, fontPartyName))
            addressPara.alignment = Element.ALIGN_CENTER
            addressPara.spacingAfter = 5f
            document.add(addressPara)

            //Pincode
            if (pinCode.isNotEmpty()){
                val pincodePara = Paragraph()
                pincodePara.add(Phrase("Pincode : ", fontPartyName))
                pincodePara.add(Phrase(pinCode, fontPartyName))
                pincodePara.alignment = Element.ALIGN_CENTER
                pincodePara.spacingAfter = 5f
                document.add(pincodePara)
            }

            //GST
            if (stin.isNotEmpty()){
                val gstPara = Paragraph()
                gstPara.add(Phrase("GST : ", fontPartyName))
                gstPara.add(Phrase(stin, fontPartyName))
                gstPara.alignment = Element.ALIGN_CENTER
                gstPara.spacingAfter = 5f
                document.add(gstPara)
            }

            //Report Date
            var datePara = Paragraph()
            datePara.add(Phrase("Date : ", fontPartyName))
            datePara.add(Phrase(date, fontPartyName))
            datePara.alignment = Element.ALIGN_CENTER
            datePara.spacingAfter = 5f
            document.add(datePara)

            //period
            val periodPara = Paragraph()
            periodPara.add(Phrase("Period : ", fontPartyName))
            periodPara.add(Phrase(period, fontPartyName))
            periodPara.alignment = Element.ALIGN_CENTER
            periodPara.spacingAfter = 20f
            document.add(periodPara)

            // The widths are relative: 15+20+15+10+20+20 = 100, so each value is a share of the
            // table width, e.g. Particulars gets 20%. The count must match the six columns.
            val table = PdfPTable(6)
            table.setWidths(intArrayOf(15, 20, 15, 10, 20, 20))
            table.widthPercentage = 100f

            // Ascender and descender make the padding measure from the real glyph top and bottom,
            // so text sits evenly inside the border. Every cell repeats these settings.
            var cell = PdfPCell()
            cell.isUseAscender = true
            cell.isUseDescender = true
            cell.paddingLeft = 7f
            cell.paddingRight = 7f
            cell.paddingTop = 5f
            cell.paddingBottom = 5f

            var dateHeaderText = Paragraph("Date", fontTableHeader)
            dateHeaderText.alignment = Element.ALIGN_CENTER
            // With addElement the cell ignores its own horizontal alignment, so the paragraph's
            // alignment decides it.
            cell.addElement(dateHeaderText)
            table.addCell(cell)

            cell = PdfPCell()
            cell.isUseAscender = true
            cell.isUseDescender = true
            cell.paddingLeft = 7f
            cell.paddingRight = 7f
            cell.paddingTop = 5f
            cell.paddingBottom = 5f

            var particularsHeaderText = Paragraph("Particulars", fontTableHeader)
            particularsHeaderText.alignment = Element.ALIGN_CENTER
            cell.addElement(particularsHeaderText)
            table.addCell(cell)

            cell = PdfPCell()
            cell.isUseAscender = true
            cell.isUseDescender = true
            cell.paddingLeft = 7f
            cell.paddingRight = 7f
            cell.paddingTop = 5f
            cell.paddingBottom = 5f

            var voucherTypeHeaderText = Paragraph("Vch Type", fontTableHeader)
            voucherTypeHeaderText.alignment = Element.ALIGN_CENTER
            cell.addElement(voucherTypeHeaderText)
            table.addCell(cell)

            cell = PdfPCell()
            cell.isUseAscender = true
            cell.isUseDescender = true
            cell.paddingLeft = 7f
            cell.paddingRight = 7f
            cell.paddingTop = 5f
            cell.paddingBottom = 5f

            var voucherNoHeaderText = Paragraph("Vch No.", fontTableHeader)
            voucherNoHeaderText.alignment = Element.ALIGN_CENTER
            cell.addElement(voucherNoHeaderText)
            table.addCell(cell)

            cell = PdfPCell()
            cell.isUseAscender = true
            cell.isUseDescender = true
            cell.paddingLeft = 7f
            cell.paddingRight = 7f
            cell.paddingTop = 5f
            cell.paddingBottom = 5f

            var debitAmountHeaderText = Paragraph("Debit Amount / Inwards Qty", fontTableHeader)
            debitAmountHeaderText.alignment = Element.ALIGN_CENTER
            cell.addElement(debitAmountHeaderText)
            table.addCell(cell)

            cell = PdfPCell()
            cell.isUseAscender = true
            cell.isUseDescender = true
            cell.paddingLeft = 7f
            cell.paddingRight = 7f
            cell.paddingTop = 5f
            cell.paddingBottom = 5f

            var creditAmountHeaderText = Paragraph("Credit Amount / Outwards Qty", fontTableHeader)
            creditAmountHeaderText.alignment = Element.ALIGN_CENTER
            cell.addElement(creditAmountHeaderText)
            table.addCell(cell)

            val dataCount : Int = dataModels.size

            // Each pass must add exactly six cells. A skipped cell would shift every later value
            // into the wrong column. An empty list leaves only the header row.
            for (i in 0 until dataCount) {
                cell = PdfPCell()
                cell.isUseAscender = true
                cell.isUseDescender = true
                cell.paddingLeft = 7f
                cell.paddingRight = 7f
                cell.paddingTop = 5f
                cell.paddingBottom = 5f
                // Data cells centre vertically so short values line up with wrapped Particulars
                // text. Header cells keep the default.
                cell.verticalAlignment = Element.ALIGN_MIDDLE

                var dateText = Paragraph(dataModels[i].date, fontPartyName)
                dateText.alignment = Element.ALIGN_CENTER
                cell.addElement(dateText)
                table.addCell(cell)

                cell = PdfPCell()
                cell.isUseAscender = true
                cell.isUseDescender = true
                cell.paddingLeft = 7f
                cell.paddingRight = 7f
                cell.paddingTop = 5f
                cell.paddingBottom = 5f
                cell.verticalAlignment = Element.ALIGN_MIDDLE

                var particularsText = Paragraph(dataModels[i].particulars, fontPartyName)
                particularsText.alignment = Element.ALIGN_LEFT
                cell.addElement(particularsText)
                table.addCell(cell)

                cell = PdfPCell()
                cell.isUseAscender = true
                cell.isUseDescender = true
                cell.paddingLeft = 7f
                cell.paddingRight = 7f
                cell.paddingTop = 5f
                cell.paddingBottom = 5f
                cell.verticalAlignment = Element.ALIGN_MIDDLE

                var voucherTypeText = Paragraph(dataModels[i].voucherType, fontPartyName)
                voucherTypeText.alignment = Element.ALIGN_CENTER
                cell.addElement(voucherTypeText)
                table.addCell(cell)

                cell = PdfPCell()
                cell.isUseAscender = true
                cell.isUseDescender = true
                cell.paddingLeft = 7f
                cell.paddingRight = 7f
                cell.paddingTop = 5f
                cell.paddingBottom = 5f
                cell.verticalAlignment = Element.ALIGN_MIDDLE

                var voucherNoText = Paragraph(dataModels[i].voucherNo, fontPartyName)
                voucherNoText.alignment = Element.ALIGN_CENTER
                cell.addElement(voucherNoText)
                table.addCell(cell)

                cell = PdfPCell()
                cell.isUseAscender = true
                cell.isUseDescender = true
                cell.paddingLeft = 7f
                cell.paddingRight = 7f
                cell.paddingTop = 5f
                cell.paddingBottom = 5f
                cell.verticalAlignment = Element.ALIGN_MIDDLE

                // An empty amount leaves the cell blank, but the cell is still added to keep the
                // row at six cells.
                if (dataModels[i].debitAmount.isNotEmpty()){
                    val debitAmountPara = Paragraph()
                    // The currency comes from the logged-in user's data on every row, set in its
                    // own font, then a space and the amount.
                    debitAmountPara.add(Phrase(LoginHelper.getInstance().userData.currencyName, fontCurrency))
                    debitAmountPara.add(Phrase(" " + dataModels[i].debitAmount, fontPartyName))
                    debitAmountPara.alignment = Element.ALIGN_RIGHT
                    cell.addElement(debitAmountPara)
                }
                table.addCell(cell)

                cell = PdfPCell()
                cell.isUseAscender = true
                cell.isUseDescender = true
                cell.paddingLeft = 7f
                cell.paddingRight = 7f
                cell.paddingTop = 5f
                cell.paddingBottom = 5f
                cell.verticalAlignment = Element.ALIGN_MIDDLE

                if (dataModels[i].creditAmount.isNotEmpty()){
                    val creditAmountPara = Paragraph()
                    creditAmountPara.add(Phrase(LoginHelper.getInstance().userData.currencyName, fontCurrency))
                    creditAmountPara.add(Phrase(" " + dataModels[i].creditAmount, fontPartyName))
                    creditAmountPara.alignment = Element.ALIGN_RIGHT
                    cell.addElement(creditAmountPara)
                }
                table.addCell(cell)
            }
            // The table is added only after all rows are built, so a failure inside the loop adds
            // no partial table.
            document.add(table)

            // Runs while the document is still open, since nothing can be added after close().
            setFooter(document, isPaid)

            // The document is closed before the writer.
            document.close()
            pdfWriter.close()

        } catch (e : Exception){
            filePath = ""
        }

        return filePath
    }

}
