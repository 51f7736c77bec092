package com.pelvara.livekeeping.reports

import com.pelvara.livekeeping.helpers.FileHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.models.PartyDetailVoucherPartyPaymentDetailsModel
import com.pelvara.livekeeping.models.PartyDetailVoucherPartySummaryModel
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

class ReportHelper {

    // Builds a receipt/payment voucher as a PDF and returns the path of the written file,
    // or an empty string if anything fails.
    fun getReceiptPaymentVoucher(
        companyName: String, address: String, pinCode: String,
        gstIn: String, type: String, clientCompany: String,
        voucherNumber: String, voucherDate: String, grandTotalWords: String,
        grandTotal: String,
        partyDetailVoucherPartySummaryModels: ArrayList<PartyDetailVoucherPartySummaryModel>,
        partyDetailVoucherPartyPaymentDetailsModels: ArrayList<PartyDetailVoucherPartyPaymentDetailsModel>, isPaid: Boolean
    ): String {
        // Any exception leaves this method through the catch below, so callers get "" rather than
        // a path and must treat an empty result as no PDF produced.
        try {
            var font = Font(Font.FontFamily.TIMES_ROMAN, 12f, Font.NORMAL, BaseColor.BLACK)
            val fontHeader = Font(Font.FontFamily.TIMES_ROMAN, 16f, Font.BOLD, BaseColor.BLACK)
            val fontBold = Font(Font.FontFamily.TIMES_ROMAN, 12f, Font.BOLD, BaseColor.BLACK)

            // Every currencyName is drawn in this font rather than in Times Roman, because the
            // built-in Times fonts use a single-byte encoding. IDENTITY_H with EMBEDDED lets any
            // glyph in the .otf appear.
            val indianRupee = FontFactory.getFont("assets/play.otf", BaseFont.IDENTITY_H, BaseFont.EMBEDDED, 10f)
            val file = FileHelper.getPdfFilePath(clientCompany)
            val document = Document()
            val writer = PdfWriter.getInstance(document, FileOutputStream(file))
            document.open()

            document.addTitle(clientCompany)
            document.addSubject(clientCompany)
            document.addAuthor("Example Software Ltd.")
            document.addCreator("Example Software Ltd.")
            var ph = Paragraph(companyName.toUpperCase(), fontHeader)
            ph.alignment = Element.ALIGN_CENTER
            ph.spacingAfter = 5f
            document.add(ph)

            ph = Paragraph(address, fontHeader)
            ph.alignment = Element.ALIGN_CENTER
            ph.spacingAfter = 5f
            document.add(ph)

            // The pin code line is skipped when empty, while the GSIN line below is always
            // printed, even for an empty gstIn.
            if (pinCode.isNotEmpty()) {
                ph = Paragraph()
                ph.add(Phrase("Pin code : ", fontBold))
                ph.add(Phrase(pinCode, fontBold))
                ph.alignment = Element.ALIGN_CENTER
                ph.spacingAfter = 5f
                document.add(ph)
            }

            ph = Paragraph()
            ph.add(Phrase("GSIN : ", fontBold))
            ph.add(Phrase(gstIn, fontBold))
            ph.alignment = Element.ALIGN_CENTER
            ph.spacingAfter = 5f
            document.add(ph)

            ph = Paragraph()
            ph.add(Phrase(type, fontBold))
            ph.alignment = Element.ALIGN_CENTER
            ph.spacingAfter = 5f
            document.add(ph)

            // Cells fill the two columns left to right, so each pair of addCell calls makes one
            // row: number/date, the header row, body/amount, words/total, then the signatures.
            // Adding or removing a single cell shifts every later cell into the other column.
            var table = PdfPTable(2)
            // A 70/30 split gives the text column most of the width, and widthPercentage makes the
            // table span the full page width inside the margins.
            table.setWidths(intArrayOf(70, 30))
            table.widthPercentage = 100f
            var cell = PdfPCell()
            cell.useAscender = true
            cell.useDescender = true
            cell.paddingLeft = 7f
            cell.paddingRight = 7f
            cell.paddingTop = 5f
            cell.paddingBottom = 5f
            // Only the bottom border is kept, so the number and date sit above the boxed table as
            // a ruled heading line.
            cell.borderWidthLeft = 0f
            cell.borderWidthTop = 0f
            cell.borderWidthRight = 0f
            ph = Paragraph()
            ph.add(Phrase("No: ", font))
            ph.add(Phrase(voucherNumber, font))
            ph.alignment = Element.ALIGN_LEFT
            cell.addElement(ph)
            table.addCell(cell)

            cell = PdfPCell()
            cell.useAscender = true
            cell.useDescender = true
            cell.paddingLeft = 7f
            cell.paddingRight = 7f
            cell.paddingTop = 5f
            cell.paddingBottom = 5f
            cell.borderWidthTop = 0f
            cell.borderWidthRight = 0f
            cell.borderWidthLeft = 0f
            ph = Paragraph()
            ph.add(Phrase("Dated: ", font))
            ph.add(Phrase(voucherDate, font))
            ph.alignment = Element.ALIGN_RIGHT
            cell.addElement(ph)
            table.addCell(cell)

            cell = PdfPCell()
            cell.useAscender = true
            cell.useDescender = true
            cell.paddingLeft = 7f
            cell.paddingRight = 7f
            cell.paddingTop = 5f
            cell.paddingBottom = 5f
            ph = Paragraph("Particulars", fontBold)
            ph.alignment = Element.ALIGN_LEFT
            cell.addElement(ph)
            table.addCell(cell)

            cell = PdfPCell()
            cell.useAscender = true
            cell.useDescender = true
            cell.paddingLeft = 7f
            cell.paddingRight = 7f
            cell.paddingTop = 5f
            cell.paddingBottom = 5f
            ph = Paragraph()
            ph.add(Phrase("Amount(", fontBold))
            // The header reads as "Amount(" plus the currency name plus ")", with only the
            // currency name switched to the font that can show its symbol.
            ph.add(Phrase(LoginHelper.getInstance().userData.currencyName, indianRupee))
            ph.add(Phrase(")", fontBold))
            ph.alignment = Element.ALIGN_RIGHT
            cell.addElement(ph)
            table.addCell(cell)

            // This one cell holds the Account, Through and On Account Of blocks, so its height
            // grows with both lists while the amount cell beside it stays one line.
            cell = PdfPCell()
            cell.useAscender = true
            cell.useDescender = true
            cell.paddingLeft = 7f
            cell.paddingRight = 7f
            cell.paddingTop = 5f
            cell.paddingBottom = 5f
            ph = Paragraph("Account:", fontBold)
            ph.alignment = Element.ALIGN_LEFT
            cell.addElement(ph)
            ph = Paragraph(clientCompany, font)
            ph.alignment = Element.ALIGN_LEFT
            cell.addElement(ph)
            var myPartyDetailVoucherPartySummaryModel: PartyDetailVoucherPartySummaryModel?
            var i = 0
            // With an empty summary list, "Through:" follows the account name directly.
            while (i < partyDetailVoucherPartySummaryModels.size) {
                myPartyDetailVoucherPartySummaryModel =
                    partyDetailVoucherPartySummaryModels[i]
                ph = Paragraph()
                ph.add(
                    Phrase(
                        "     " + myPartyDetailVoucherPartySummaryModel.type + " " + myPartyDetailVoucherPartySummaryModel.name + " ",
                        font
                    )
                )
                ph.add(Phrase(LoginHelper.getInstance().userData.currencyName, indianRupee))
                ph.add(Phrase(Utility.getAbsoluteValue(myPartyDetailVoucherPartySummaryModel.value), font))
                ph.alignment = Element.ALIGN_LEFT
                cell.addElement(ph)
                i += 1
            }
            ph = Paragraph("Through:", fontBold)
            ph.alignment = Element.ALIGN_LEFT
            cell.addElement(ph)
            var myPartyDetailVoucherPartyPaymentDetailsModel: PartyDetailVoucherPartyPaymentDetailsModel?
            i = 0
            while (i < partyDetailVoucherPartyPaymentDetailsModels.size) {
                myPartyDetailVoucherPartyPaymentDetailsModel = partyDetailVoucherPartyPaymentDetailsModels[i]
                // Each payment field prints only when non-empty, so a detail with all fields empty
                // adds nothing, and an empty list leaves "Through:" with no lines under it.
                if (myPartyDetailVoucherPartyPaymentDetailsModel.name.isNotEmpty()) {
                    ph = Paragraph("     " + myPartyDetailVoucherPartyPaymentDetailsModel.name, font)
                    ph.alignment = Element.ALIGN_LEFT
                    cell.addElement(ph)
                }

                if (myPartyDetailVoucherPartyPaymentDetailsModel.type.isNotEmpty()) {
                    ph = Paragraph("     " + myPartyDetailVoucherPartyPaymentDetailsModel.type, font)
                    ph.alignment = Element.ALIGN_LEFT
                    cell.addElement(ph)
                }

                if (myPartyDetailVoucherPartyPaymentDetailsModel.date.isNotEmpty()) {
                    ph = Paragraph("     Date: " + myPartyDetailVoucherPartyPaymentDetailsModel.date, font)
                    ph.alignment = Element.ALIGN_LEFT
                    cell.addElement(ph)
                }

                if (myPartyDetailVoucherPartyPaymentDetailsModel.mode.isNotEmpty()) {
                    ph = Paragraph("     Mode: " + myPartyDetailVoucherPartyPaymentDetailsModel.mode, font)
                    ph.alignment = Element.ALIGN_LEFT
                    cell.addElement(ph)
                }
                i += 1
            }
            ph = Paragraph("On Account Of:", fontBold)
            ph.alignment = Element.ALIGN_LEFT
            cell.addElement(ph)
            ph = Paragraph("     $clientCompany", font)
            ph.alignment = Element.ALIGN_LEFT
            cell.addElement(ph)
            table.addCell(cell)

            cell = PdfPCell()
            cell.useAscender = true
            cell.useDescender = true
            cell.paddingLeft = 7f
            cell.paddingRight = 7f
            cell.paddingTop = 5f
            cell.paddingBottom = 5f
            ph = Paragraph()
            ph.add(Phrase(LoginHelper.getInstance().userData.currencyName, indianRupee))
            // The same grandTotal string is printed here and again in the totals row below. It is
            // written as passed in, with no formatting done here.
            ph.add(Phrase(grandTotal, font))
            ph.alignment = Element.ALIGN_RIGHT
            cell.addElement(ph)
            table.addCell(cell)

            cell = PdfPCell()
            cell.useAscender = true
            cell.useDescender = true
            cell.paddingLeft = 7f
            cell.paddingRight = 7f
            cell.paddingTop = 5f
            cell.paddingBottom = 5f
            ph = Paragraph("Amount (in words):", fontBold)
            ph.alignment = Element.ALIGN_LEFT
            cell.addElement(ph)
            ph = Paragraph("     $grandTotalWords", font)
            ph.alignment = Element.ALIGN_LEFT
            cell.addElement(ph)
            table.addCell(cell)

            cell = PdfPCell()
            cell.useAscender = true
            cell.useDescender = true
            cell.paddingLeft = 7f
            cell.paddingRight = 7f
            cell.paddingTop = 5f
            cell.paddingBottom = 5f
            ph = Paragraph()
            ph.add(Phrase(LoginHelper.getInstance().userData.currencyName, indianRupee))
            ph.add(Phrase(grandTotal, font))
            ph.alignment = Element.ALIGN_RIGHT
            cell.addElement(ph)
            table.addCell(cell)

            cell = PdfPCell()
            cell.useAscender = true
            cell.useDescender = true
            cell.paddingLeft = 7f
            cell.paddingRight = 7f
            // The extra top padding leaves room to sign above the label. With the left, right and
            // bottom borders removed, only the top border remains, closing off the table above.
            cell.paddingTop = 20f
            cell.paddingBottom = 5f
            cell.borderWidthLeft = 0f
            cell.borderWidthRight = 0f
            cell.borderWidthBottom = 0f
            ph = Paragraph("Receiver's Signature: ", font)
            ph.alignment = Element.ALIGN_LEFT
            cell.addElement(ph)
            table.addCell(cell)

            cell = PdfPCell()
            cell.useAscender = true
            cell.useDescender = true
            cell.paddingLeft = 7f
            cell.paddingRight = 7f
            cell.paddingTop = 20f
            cell.paddingBottom = 5f
            cell.borderWidthLeft = 0f
            cell.borderWidthRight = 0f
            cell.borderWidthBottom = 0f
            ph = Paragraph("Authorised Signatory", font)
            ph.alignment = Element.ALIGN_RIGHT
            cell.addElement(ph)
            table.addCell(cell)

            document.add(table)

            // The footer has to be added while the document is still open, since nothing can be
            // added after close().
            setFooter(document, isPaid)
            // Closing the document finishes the page content and file structure, and the writer is
            // closed after it.
            document.close()
            writer.close()
            return file
        }
        catch (ex: Exception) {
            return ""
        }
    }
}
