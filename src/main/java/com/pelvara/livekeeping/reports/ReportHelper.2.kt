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
import com.itextpdf.text.pdf.PdfPCell
import com.itextpdf.text.pdf.PdfPTable
import com.itextpdf.text.pdf.PdfWriter
import java.io.FileOutputStream
import java.util.Locale

class ReportHelper {

    // Builds the sales report bill PDF: the party header, the summary lines and the itemised table,
    // then the footer. Returns the PDF path, or an empty string if anything fails.
    fun getSalesReportBill(
        partyName: String,
        reportType: String,
        date: String,
        period: String,
        group: String,
        total: String,
        totalType: String,
        totalReturn: String,
        address: String,
        stin: String,
        pinCode: String,
        dataModels: ArrayList<SalesReportModel>,
        isPaid: Boolean
    ): String {
        // Any exception while building the PDF ends up here, so callers must treat an empty string
        // as failure rather than as a path.
        try {
            val titleFont = Font(Font.FontFamily.TIMES_ROMAN, 16f, Font.BOLD, BaseColor.BLACK)
            val bodyFont = Font(Font.FontFamily.TIMES_ROMAN, 12f, Font.NORMAL, BaseColor.BLACK)
            val headFont = Font(Font.FontFamily.TIMES_ROMAN, 12f, Font.BOLD, BaseColor.BLACK)
            // font able to render the currency symbol
            val unicodeFont = FontFactory.getFont("assets/play.otf", "Identity-H", true, 10f)

            val pdfFilePath = FileHelper.INSTANCE.getPdfFilePath(partyName)
            val document = Document()
            // The output file is created as soon as the stream opens. A later failure returns an
            // empty string but can leave a partial file at this path.
            val writer = PdfWriter.getInstance(document, FileOutputStream(pdfFilePath))
            document.open()
            document.addTitle(reportType)
            document.addSubject(reportType)
            document.addAuthor("Example Ledger Co.")
            document.addCreator("Example Ledger Co.")

            // the title
            val titleParagraph = Paragraph(reportType, titleFont)
            titleParagraph.alignment = Element.ALIGN_CENTER
            titleParagraph.spacingAfter = 20f
            document.add(titleParagraph)

            // the party header
            val partyParagraph = Paragraph(partyName.uppercase(Locale.getDefault()), bodyFont)
            partyParagraph.alignment = Element.ALIGN_CENTER
            partyParagraph.spacingAfter = 5f
            document.add(partyParagraph)

            val addressParagraph = Paragraph()
            addressParagraph.add(Phrase(address, bodyFont))
            addressParagraph.alignment = Element.ALIGN_CENTER
            addressParagraph.spacingAfter = 5f
            document.add(addressParagraph)

            // The pincode line is left out entirely when the value is empty, so no bare label is
            // printed.
            if (pinCode.isNotEmpty()) {
                val pinCodeParagraph = Paragraph()
                pinCodeParagraph.add(Phrase("Pincode : ", bodyFont))
                pinCodeParagraph.add(Phrase(pinCode, bodyFont))
                pinCodeParagraph.alignment = Element.ALIGN_CENTER
                pinCodeParagraph.spacingAfter = 5f
                document.add(pinCodeParagraph)
            }

            // The GST line is likewise left out when the value is empty.
            if (stin.isNotEmpty()) {
                val gstParagraph = Paragraph()
                gstParagraph.add(Phrase("GST : ", bodyFont))
                gstParagraph.add(Phrase(stin, bodyFont))
                gstParagraph.alignment = Element.ALIGN_CENTER
                gstParagraph.spacingAfter = 5f
                document.add(gstParagraph)
            }

            val dateParagraph = Paragraph()
            dateParagraph.add(Phrase("Date : ", bodyFont))
            dateParagraph.add(Phrase(date, bodyFont))
            dateParagraph.alignment = Element.ALIGN_CENTER
            dateParagraph.spacingAfter = 5f
            document.add(dateParagraph)

            // the summary line
            val summaryParagraph = Paragraph()
            summaryParagraph.add(Phrase("These customers bought items worth ", bodyFont))
            // The currency name goes in its own Phrase in the symbol-capable font, while the
            // surrounding words stay in the Times body font.
            summaryParagraph.add(Phrase(LoginHelper.getInstance().userData.currencyName, unicodeFont))
            // With a total of 1,200.00 and a type of Dr, this reads "1,200.00( Dr ) ".
            summaryParagraph.add(Phrase(total + "( " + totalType + " ) ", bodyFont))
            // The returns clause appears only when a return total is given. With an empty value
            // the sentence ends after the sales total.
            if (totalReturn.isNotEmpty()) {
                summaryParagraph.add(Phrase("and returned items worth ", bodyFont))
                summaryParagraph.add(Phrase(LoginHelper.getInstance().userData.currencyName, unicodeFont))
                summaryParagraph.add(Phrase(totalReturn, bodyFont))
            }
            summaryParagraph.alignment = Element.ALIGN_CENTER
            summaryParagraph.spacingAfter = 5f
            document.add(summaryParagraph)

            val periodParagraph = Paragraph()
            periodParagraph.add(Phrase("Period : ", bodyFont))
            periodParagraph.add(Phrase(period, bodyFont))
            periodParagraph.alignment = Element.ALIGN_CENTER
            periodParagraph.spacingAfter = 5f
            document.add(periodParagraph)

            val groupParagraph = Paragraph()
            groupParagraph.add(Phrase("Group : ", bodyFont))
            groupParagraph.add(Phrase(group, bodyFont))
            groupParagraph.alignment = Element.ALIGN_CENTER
            // The larger gap after the Group line separates the summary block from the table,
            // matching the 20f gap after the title.
            groupParagraph.spacingAfter = 20f
            document.add(groupParagraph)

            // the itemised table
            val table = PdfPTable(5)
            // The five relative widths add up to 100, and with widthPercentage at 100 each one is
            // a share of the page width: the Party column gets 25%. The array length must equal
            // the column count passed to PdfPTable, or setWidths throws and the method returns an
            // empty string.
            table.setWidths(intArrayOf(18, 17, 25, 20, 20))
            table.widthPercentage = 100f

            // the table head
            val dateHeadCell = PdfPCell()
            // Ascender and descender make the padding measure from the actual glyph heights
            // instead of the line leading, so the text sits evenly between the top and bottom
            // padding.
            dateHeadCell.setUseAscender(true)
            dateHeadCell.setUseDescender(true)
            dateHeadCell.paddingLeft = 7f
            dateHeadCell.paddingRight = 7f
            dateHeadCell.paddingTop = 5f
            dateHeadCell.paddingBottom = 5f
            val dateHeadText = Paragraph("Date", headFont)
            dateHeadText.alignment = Element.ALIGN_CENTER
            dateHeadCell.addElement(dateHeadText)
            table.addCell(dateHeadCell)

            val voucherNumberHeadCell = PdfPCell()
            voucherNumberHeadCell.setUseAscender(true)
            voucherNumberHeadCell.setUseDescender(true)
            voucherNumberHeadCell.paddingLeft = 7f
            voucherNumberHeadCell.paddingRight = 7f
            voucherNumberHeadCell.paddingTop = 5f
            voucherNumberHeadCell.paddingBottom = 5f
            val voucherNumberHeadText = Paragraph("Voucher Number", headFont)
            voucherNumberHeadText.alignment = Element.ALIGN_CENTER
            voucherNumberHeadCell.addElement(voucherNumberHeadText)
            table.addCell(voucherNumberHeadCell)

            val partyHeadCell = PdfPCell()
            partyHeadCell.setUseAscender(true)
            partyHeadCell.setUseDescender(true)
            partyHeadCell.paddingLeft = 7f
            partyHeadCell.paddingRight = 7f
            partyHeadCell.paddingTop = 5f
            partyHeadCell.paddingBottom = 5f
            val partyHeadText = Paragraph("Party", headFont)
            partyHeadText.alignment = Element.ALIGN_CENTER
            partyHeadCell.addElement(partyHeadText)
            table.addCell(partyHeadCell)

            val voucherTypeHeadCell = PdfPCell()
            voucherTypeHeadCell.setUseAscender(true)
            voucherTypeHeadCell.setUseDescender(true)
            voucherTypeHeadCell.paddingLeft = 7f
            voucherTypeHeadCell.paddingRight = 7f
            voucherTypeHeadCell.paddingTop = 5f
            voucherTypeHeadCell.paddingBottom = 5f
            val voucherTypeHeadText = Paragraph("Voucher Type", headFont)
            voucherTypeHeadText.alignment = Element.ALIGN_CENTER
            voucherTypeHeadCell.addElement(voucherTypeHeadText)
            table.addCell(voucherTypeHeadCell)

            val amountHeadCell = PdfPCell()
            amountHeadCell.setUseAscender(true)
            amountHeadCell.setUseDescender(true)
            amountHeadCell.paddingLeft = 7f
            amountHeadCell.paddingRight = 7f
            amountHeadCell.paddingTop = 5f
            amountHeadCell.paddingBottom = 5f
            val amountHeadText = Paragraph()
            amountHeadText.add(Phrase("Amount( ", headFont))
            // The header reads "Amount( ", then the currency name, then ")", with only the
            // currency name in the symbol-capable font.
            amountHeadText.add(Phrase(LoginHelper.getInstance().userData.currencyName, unicodeFont))
            amountHeadText.add(Phrase(")", headFont))
            amountHeadText.alignment = Element.ALIGN_CENTER
            amountHeadCell.addElement(amountHeadText)
            table.addCell(amountHeadCell)

            // the table rows
            for (i in 0 until dataModels.size) {
                val dateCell = PdfPCell()
                dateCell.setUseAscender(true)
                dateCell.setUseDescender(true)
                dateCell.paddingLeft = 7f
                dateCell.paddingRight = 7f
                dateCell.paddingTop = 5f
                dateCell.paddingBottom = 5f
                // Body cells are centred vertically so short values line up with a neighbour that
                // wraps onto several lines, such as a long party name.
                dateCell.verticalAlignment = Element.ALIGN_MIDDLE
                val dateText = Paragraph(dataModels[i].date, bodyFont)
                dateText.alignment = Element.ALIGN_CENTER
                dateCell.addElement(dateText)
                table.addCell(dateCell)

                val voucherNumberCell = PdfPCell()
                voucherNumberCell.setUseAscender(true)
                voucherNumberCell.setUseDescender(true)
                voucherNumberCell.paddingLeft = 7f
                voucherNumberCell.paddingRight = 7f
                voucherNumberCell.paddingTop = 5f
                voucherNumberCell.paddingBottom = 5f
                voucherNumberCell.verticalAlignment = Element.ALIGN_MIDDLE
                val voucherNumberText = Paragraph(dataModels[i].voucherNumber, bodyFont)
                voucherNumberText.alignment = Element.ALIGN_CENTER
                voucherNumberCell.addElement(voucherNumberText)
                table.addCell(voucherNumberCell)

                val partyCell = PdfPCell()
                partyCell.setUseAscender(true)
                partyCell.setUseDescender(true)
                partyCell.paddingLeft = 7f
                partyCell.paddingRight = 7f
                partyCell.paddingTop = 5f
                partyCell.paddingBottom = 5f
                partyCell.verticalAlignment = Element.ALIGN_MIDDLE
                val partyText = Paragraph(dataModels[i].name, bodyFont)
                partyText.alignment = Element.ALIGN_CENTER
                partyCell.addElement(partyText)
                table.addCell(partyCell)

                val voucherTypeCell = PdfPCell()
                voucherTypeCell.setUseAscender(true)
                voucherTypeCell.setUseDescender(true)
                voucherTypeCell.paddingLeft = 7f
                voucherTypeCell.paddingRight = 7f
                voucherTypeCell.paddingTop = 5f
                voucherTypeCell.paddingBottom = 5f
                voucherTypeCell.verticalAlignment = Element.ALIGN_MIDDLE
                val voucherTypeText = Paragraph(dataModels[i].voucherType, bodyFont)
                voucherTypeText.alignment = Element.ALIGN_CENTER
                voucherTypeCell.addElement(voucherTypeText)
                table.addCell(voucherTypeCell)

                val amountCell = PdfPCell()
                amountCell.setUseAscender(true)
                amountCell.setUseDescender(true)
                amountCell.paddingLeft = 7f
                amountCell.paddingRight = 7f
                amountCell.paddingTop = 5f
                amountCell.paddingBottom = 5f
                amountCell.verticalAlignment = Element.ALIGN_MIDDLE
                val amountText = Paragraph()
                amountText.add(Phrase(LoginHelper.getInstance().userData.currencyName, unicodeFont))
                amountText.add(Phrase(" " + dataModels[i].amount, bodyFont))
                // Amounts are right-aligned so their digits line up down the column, unlike the
                // centred text columns.
                amountText.alignment = Element.ALIGN_RIGHT
                amountCell.addElement(amountText)
                table.addCell(amountCell)
            }

            document.add(table)
            // The footer has to be added while the document is still open, because content cannot
            // be added after close.
            setFooter(document, isPaid)
            document.close()
            writer.close()
            return pdfFilePath
        } catch (e: Exception) {
            return ""
        }
    }
}
