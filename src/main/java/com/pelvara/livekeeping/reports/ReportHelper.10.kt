package com.pelvara.livekeeping.reports

import com.pelvara.livekeeping.helpers.FileHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.models.JournalVoucherLedgerModel
import com.pelvara.livekeeping.utils.Utility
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
import java.util.ArrayList
import java.util.Locale

class ReportHelper {

    /**
     * Writes a journal voucher as a PDF and returns the file path. Any exception, including a
     * ledger value that is not a number, makes it return an empty string.
     */
    fun getJournalVoucherDetails(companyName: String, address: String,
                                 pinCode: String, gstIn: String,
                                 type: String, clientCompany: String,
                                 voucherNumber: String, voucherDate: String,
                                 grandTotalWords: String, debitGrandTotal: String,
                                 creditGrandTotal: String, journalVoucherLedgerModels: ArrayList<JournalVoucherLedgerModel>,
                                 isPaid: Boolean): String {
        try {
            val headingFont = Font(Font.FontFamily.TIMES_ROMAN, 16f, Font.BOLD, BaseColor.BLACK)
            val normalFont = Font(Font.FontFamily.TIMES_ROMAN, 12f, Font.NORMAL, BaseColor.BLACK)
            val boldFont = Font(Font.FontFamily.TIMES_ROMAN, 12f, Font.BOLD, BaseColor.BLACK)
            // Embedded IDENTITY_H font used wherever the user's currencyName is printed, so
            // symbols outside the standard Times Roman encoding can still be drawn.
            val multiCurrencyBoldFont = FontFactory.getFont("assets/play.otf", BaseFont.IDENTITY_H, true, 10f)
            val whiteFont = Font(Font.FontFamily.TIMES_ROMAN, 12f, Font.NORMAL, BaseColor.WHITE)
            val fileName = FileHelper.getPdfFilePath(clientCompany)
            val document = Document()
            val pdfWriter: PdfWriter = PdfWriter.getInstance(document, FileOutputStream(fileName))
            document.open()
            document.addTitle(clientCompany)
            document.addSubject(clientCompany)
            document.addAuthor("Finlite Technologies Pvt Ltd.")
            document.addCreator("Finlite Technologies Pvt Ltd.")

            // header start
            var paragraph = Paragraph(companyName.uppercase(Locale.getDefault()), headingFont)
            paragraph.alignment = Element.ALIGN_CENTER
            paragraph.spacingAfter = 5f
            document.add(paragraph)
            paragraph = Paragraph(address, headingFont)
            paragraph.alignment = Element.ALIGN_CENTER
            paragraph.spacingAfter = 5f
            document.add(paragraph)
            // The pin code line appears only when a pin is given. The GSTIN line below is always
            // printed, even when gstIn is empty.
            if (pinCode.isNotEmpty()) {
                paragraph = Paragraph()
                paragraph.add(Phrase("Pin code : ", boldFont))
                paragraph.add(Phrase(pinCode, boldFont))
                paragraph.alignment = Element.ALIGN_CENTER
                paragraph.spacingAfter = 5f
                document.add(paragraph)
            }
            paragraph = Paragraph()
            paragraph.add(Phrase("GSIN : ", boldFont))
            paragraph.add(Phrase(gstIn, boldFont))
            paragraph.alignment = Element.ALIGN_CENTER
            paragraph.spacingAfter = 5f
            document.add(paragraph)
            paragraph = Paragraph()
            paragraph.add(Phrase(type, boldFont))
            paragraph.alignment = Element.ALIGN_CENTER
            paragraph.spacingAfter = 5f
            document.add(paragraph)
            // header end

            val headerTable = PdfPTable(3)
            // Three columns, 60/20/20 percent. Every row must supply exactly three columns of
            // cells (colspan counts), or iText leaves the unfinished last row out of the output.
            headerTable.setWidths(intArrayOf(60, 20, 20))
            headerTable.widthPercentage = 100f
            var cell = PdfPCell()
            cell.isUseAscender = true
            cell.isUseDescender = true
            cell.setPaddingLeft(7f)
            cell.setPaddingRight(7f)
            cell.setPaddingTop(5f)
            cell.setPaddingBottom(5f)
            // The first-row cells keep only their bottom border, so the number and date sit above
            // a single rule.
            cell.borderWidthLeft = 0f
            cell.borderWidthTop = 0f
            cell.borderWidthRight = 0f
            paragraph = Paragraph()
            paragraph.add(Phrase("No: ", normalFont))
            paragraph.add(Phrase(voucherNumber, normalFont))
            paragraph.alignment = Element.ALIGN_LEFT
            cell.addElement(paragraph)
            headerTable.addCell(cell)

            cell = PdfPCell()
            cell.isUseAscender = true
            cell.isUseDescender = true
            cell.setPaddingLeft(7f)
            cell.setPaddingRight(7f)
            cell.setPaddingTop(5f)
            cell.setPaddingBottom(5f)
            cell.borderWidthTop = 0f
            cell.borderWidthRight = 0f
            cell.borderWidthLeft = 0f
            paragraph = Paragraph()
            // Empty middle cell that keeps the number and date in the first and third columns.
            paragraph.add(Phrase("", normalFont))
            paragraph.alignment = Element.ALIGN_RIGHT
            cell.addElement(paragraph)
            headerTable.addCell(cell)

            cell = PdfPCell()
            cell.isUseAscender = true
            cell.isUseDescender = true
            cell.setPaddingLeft(7f)
            cell.setPaddingRight(7f)
            cell.setPaddingTop(5f)
            cell.setPaddingBottom(5f)
            cell.borderWidthTop = 0f
            cell.borderWidthRight = 0f
            cell.borderWidthLeft = 0f
            paragraph = Paragraph()
            paragraph.add(Phrase("Dated: ", normalFont))
            paragraph.add(Phrase(voucherDate, normalFont))
            paragraph.alignment = Element.ALIGN_RIGHT
            cell.addElement(paragraph)
            headerTable.addCell(cell)

            cell = PdfPCell()
            cell.isUseAscender = true
            cell.isUseDescender = true
            cell.setPaddingLeft(7f)
            cell.setPaddingRight(7f)
            cell.setPaddingTop(5f)
            cell.setPaddingBottom(5f)
            paragraph = Paragraph("Particulars", boldFont)
            paragraph.alignment = Element.ALIGN_LEFT
            cell.addElement(paragraph)
            headerTable.addCell(cell)

            cell = PdfPCell()
            cell.isUseAscender = true
            cell.isUseDescender = true
            cell.setPaddingLeft(7f)
            cell.setPaddingRight(7f)
            cell.setPaddingTop(5f)
            cell.setPaddingBottom(5f)
            paragraph = Paragraph()
            paragraph.add(Phrase("Debit(", boldFont))
            paragraph.add(Phrase(LoginHelper.getInstance().userData.currencyName, multiCurrencyBoldFont))
            paragraph.add(Phrase(")", boldFont))
            paragraph.alignment = Element.ALIGN_RIGHT
            cell.addElement(paragraph)
            headerTable.addCell(cell)

            cell = PdfPCell()
            cell.isUseAscender = true
            cell.isUseDescender = true
            cell.setPaddingLeft(7f)
            cell.setPaddingRight(7f)
            cell.setPaddingTop(5f)
            cell.setPaddingBottom(5f)
            paragraph = Paragraph()
            paragraph.add(Phrase("Credit(", boldFont))
            paragraph.add(Phrase(LoginHelper.getInstance().userData.currencyName, multiCurrencyBoldFont))
            paragraph.add(Phrase(")", boldFont))
            paragraph.alignment = Element.ALIGN_RIGHT
            cell.addElement(paragraph)
            headerTable.addCell(cell)

            cell = PdfPCell()
            cell.isUseAscender = true
            cell.isUseDescender = true
            cell.setPaddingLeft(7f)
            cell.setPaddingRight(7f)
            cell.setPaddingTop(5f)
            cell.setPaddingBottom(5f)
            // The three cells of this row are built from the same list in the same order, with
            // equal spacingAfter. Entry i therefore lines up across Particulars, Debit and Credit.
            // An entry with an empty value adds an empty paragraph to all three columns.
            for (i in journalVoucherLedgerModels.indices) {
                val journalVoucherLedgerModel: JournalVoucherLedgerModel = journalVoucherLedgerModels[i]
                paragraph = Paragraph()
                if (journalVoucherLedgerModel.value.isNotEmpty()) {
                    // Positive values read "To" and show under Credit. Zero or negative values
                    // read "By"; negatives show under Debit and zero under neither.
                    if (journalVoucherLedgerModel.value.toDouble() > 0) {
                        paragraph.add(Phrase("To " + journalVoucherLedgerModel.name, normalFont))
                    } else {
                        paragraph.add(Phrase("By " + journalVoucherLedgerModel.name, normalFont))
                    }
                }
                paragraph.alignment = Element.ALIGN_LEFT
                paragraph.spacingAfter = 5f
                cell.addElement(paragraph)
            }
            paragraph.alignment = Element.ALIGN_LEFT
            headerTable.addCell(cell)

            cell = PdfPCell()
            cell.isUseAscender = true
            cell.isUseDescender = true
            cell.setPaddingLeft(7f)
            cell.setPaddingRight(7f)
            cell.setPaddingTop(5f)
            cell.setPaddingBottom(5f)
            for (i in journalVoucherLedgerModels.indices) {
                val journalVoucherLedgerModel: JournalVoucherLedgerModel = journalVoucherLedgerModels[i]
                paragraph = Paragraph()
                if (journalVoucherLedgerModel.value.isNotEmpty()) {
                    // Negative values go in the Debit column as absolute amounts, e.g. "-250" is
                    // printed as the formatted 250.
                    if (journalVoucherLedgerModel.value.toDouble() < 0) {
                        paragraph.add(Phrase(LoginHelper.getInstance().userData.currencyName, multiCurrencyBoldFont))
                        paragraph.add(Phrase(Utility.getFormattedAmountWithoutRupee(
                            Utility.getAbsoluteValue(journalVoucherLedgerModel.value)
                        ), normalFont))
                    } else {
                        // An invisible white dot stands in for a missing amount, so this line
                        // keeps the same height as the name beside it and later rows stay level.
                        paragraph.add(Phrase(".", whiteFont))
                    }
                }
                paragraph.alignment = Element.ALIGN_RIGHT
                paragraph.spacingAfter = 5f
                cell.addElement(paragraph)
            }
            paragraph.alignment = Element.ALIGN_RIGHT
            headerTable.addCell(cell)

            cell = PdfPCell()
            cell.isUseAscender = true
            cell.isUseDescender = true
            cell.setPaddingLeft(7f)
            cell.setPaddingRight(7f)
            cell.setPaddingTop(5f)
            cell.setPaddingBottom(5f)
            for (i in journalVoucherLedgerModels.indices) {
                val journalVoucherLedgerModel: JournalVoucherLedgerModel = journalVoucherLedgerModels[i]
                paragraph = Paragraph()
                if (journalVoucherLedgerModel.value.isNotEmpty()) {
                    // Positive values go in the Credit column. A zero value gets the white
                    // placeholder in both amount columns.
                    if (journalVoucherLedgerModel.value.toDouble() > 0) {
                        paragraph.add(Phrase(LoginHelper.getInstance().userData.currencyName, multiCurrencyBoldFont))
                        paragraph.add(Phrase(Utility.getFormattedAmountWithoutRupee(
                            Utility.getAbsoluteValue(journalVoucherLedgerModel.value)
                        ), normalFont))
                    } else {
                        paragraph.add(Phrase(".", whiteFont))
                    }
                }
                paragraph.alignment = Element.ALIGN_RIGHT
                paragraph.spacingAfter = 5f
                cell.addElement(paragraph)
            }
            paragraph.alignment = Element.ALIGN_RIGHT
            headerTable.addCell(cell)

            // Grand Total
            cell = PdfPCell()
            cell.isUseAscender = true
            cell.isUseDescender = true
            cell.setPaddingLeft(7f)
            cell.setPaddingRight(7f)
            cell.setPaddingTop(5f)
            cell.setPaddingBottom(5f)
            paragraph = Paragraph("Amount (in words):", boldFont)
            paragraph.alignment = Element.ALIGN_LEFT
            cell.addElement(paragraph)
            // The leading spaces indent the words under their label.
            paragraph = Paragraph("     $grandTotalWords", normalFont)
            paragraph.alignment = Element.ALIGN_LEFT
            cell.addElement(paragraph)
            headerTable.addCell(cell)

            cell = PdfPCell()
            cell.isUseAscender = true
            cell.isUseDescender = true
            cell.setPaddingLeft(7f)
            cell.setPaddingRight(7f)
            cell.setPaddingTop(5f)
            cell.setPaddingBottom(5f)
            paragraph = Paragraph()
            paragraph.add(Phrase(LoginHelper.getInstance().userData.currencyName, multiCurrencyBoldFont))
            // The grand totals are printed exactly as passed, without the amount formatting
            // applied to ledger lines, so callers must pass them already formatted.
            paragraph.add(Phrase(debitGrandTotal, normalFont))
            paragraph.alignment = Element.ALIGN_RIGHT
            cell.addElement(paragraph)
            headerTable.addCell(cell)

            cell = PdfPCell()
            cell.isUseAscender = true
            cell.isUseDescender = true
            cell.setPaddingLeft(7f)
            cell.setPaddingRight(7f)
            cell.setPaddingTop(5f)
            cell.setPaddingBottom(5f)
            paragraph = Paragraph()
            paragraph.add(Phrase(LoginHelper.getInstance().userData.currencyName, multiCurrencyBoldFont))
            paragraph.add(Phrase(creditGrandTotal, normalFont))
            paragraph.alignment = Element.ALIGN_RIGHT
            cell.addElement(paragraph)
            headerTable.addCell(cell)

            cell = PdfPCell()
            cell.isUseAscender = true
            cell.isUseDescender = true
            cell.setPaddingLeft(7f)
            cell.setPaddingRight(7f)
            // The extra top padding separates the signature row from the totals.
            cell.setPaddingTop(20f)
            cell.setPaddingBottom(5f)
            cell.borderWidthLeft = 0f
            cell.borderWidthRight = 0f
            cell.borderWidthBottom = 0f
            paragraph = Paragraph("", normalFont)
            paragraph.alignment = Element.ALIGN_LEFT
            cell.addElement(paragraph)
            headerTable.addCell(cell)

            cell = PdfPCell()
            cell.isUseAscender = true
            cell.isUseDescender = true
            cell.setPaddingLeft(7f)
            cell.setPaddingRight(7f)
            cell.setPaddingTop(20f)
            // The bottom padding leaves blank space above the signatory label for a signature.
            // colspan 2 plus the blank cell before it fills all three columns.
            cell.setPaddingBottom(30f)
            cell.borderWidthLeft = 0f
            cell.borderWidthRight = 0f
            cell.borderWidthBottom = 0f
            cell.colspan = 2
            paragraph = Paragraph("Authorised Signatory", normalFont)
            paragraph.alignment = Element.ALIGN_RIGHT
            cell.addElement(paragraph)
            headerTable.addCell(cell)

            // Header Table
            document.add(headerTable)
            // The footer is added while the document is still open, before close writes the file.
            setFooter(document, isPaid)
            document.close()
            pdfWriter.close()
            return fileName
        } catch (ex: Exception) {
            // An empty string signals failure to the caller. No path is returned for a partial
            // file.
            return ""
        }
    }

}
