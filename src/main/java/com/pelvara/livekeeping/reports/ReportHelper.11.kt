package com.pelvara.livekeeping.reports

import com.pelvara.livekeeping.helpers.FileHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.models.ContraVoucherLedgerModel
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
import java.util.Locale

class ReportHelper {
    // Builds the contra voucher PDF: header, particulars table and totals, then the footer.
    // Returns the path of the generated file, or an empty string on failure.
    fun getContraVoucherDetails(
        companyName: String,
        address: String,
        pinCode: String,
        gstIn: String,
        type: String,
        clientCompany: String,
        voucherNumber: String,
        voucherDate: String,
        grandTotalWords: String,
        debitGrandTotal: String,
        creditGrandTotal: String,
        journalVoucherLedgerModels: ArrayList<ContraVoucherLedgerModel>,
        isPaid: Boolean,
    ): String {
        try {
            val COURIER = Font(
                Font.FontFamily.TIMES_ROMAN, 16.0f,
                Font.BOLD, BaseColor.BLACK
            )
            val LABEL = Font(
                Font.FontFamily.TIMES_ROMAN, 12.0f,
                Font.NORMAL, BaseColor.BLACK
            )
            val LABELBOLD = Font(
                Font.FontFamily.TIMES_ROMAN, 12.0f,
                Font.BOLD, BaseColor.BLACK
            )
            // Embedded with Identity-H encoding so the currency name can use glyphs outside the
            // built-in Times Roman set, such as currency symbols.
            val FONT = FontFactory.getFont("assets/play.otf", "Identity-H", true, 10f)
            val FONTWHITE =
                Font(Font.FontFamily.TIMES_ROMAN, 12.0f, Font.NORMAL, BaseColor.WHITE)
            val pdffilepath = FileHelper.getPdfFilePath(clientCompany)
            val document = Document()
            val pdfWriter =
                PdfWriter.getInstance(document, FileOutputStream(pdffilepath))
            document.open()
            // Meta Data
            document.addTitle(clientCompany)
            document.addSubject(clientCompany)
            document.addAuthor("Example Ledger Company")
            document.addCreator("Example Ledger Company")
            // Elements
            val companyNameFormatted: Paragraph = Paragraph(companyName.uppercase(Locale.getDefault()), COURIER)
            companyNameFormatted.setAlignment(Element.ALIGN_CENTER)
            companyNameFormatted.setSpacingAfter(5f)
            document.add(companyNameFormatted)
            val addressParagraph: Paragraph = Paragraph(address, COURIER)
            addressParagraph.setAlignment(Element.ALIGN_CENTER)
            addressParagraph.setSpacingAfter(5f)
            document.add(addressParagraph)
            // The pin code line is printed only when a pin code is given. The GSTIN line below is
            // always printed, even for an empty value.
            if (pinCode.length > 0) {
                val pinCodeParagraph: Paragraph = Paragraph()
                pinCodeParagraph.add(Phrase("Pin code : ", LABELBOLD))
                pinCodeParagraph.add(Phrase(pinCode, LABELBOLD))
                pinCodeParagraph.setAlignment(Element.ALIGN_CENTER)
                pinCodeParagraph.setSpacingAfter(5f)
                document.add(pinCodeParagraph)
            }
            val gsinParagraph: Paragraph = Paragraph()
            gsinParagraph.add(Phrase("GSIN : ", LABELBOLD))
            gsinParagraph.add(Phrase(gstIn, LABELBOLD))
            gsinParagraph.setAlignment(Element.ALIGN_CENTER)
            gsinParagraph.setSpacingAfter(5f)
            document.add(gsinParagraph)

            val voucherTypeParagraph: Paragraph = Paragraph()
            voucherTypeParagraph.add(Phrase(type, LABELBOLD))
            voucherTypeParagraph.setAlignment(Element.ALIGN_CENTER)
            voucherTypeParagraph.setSpacingAfter(5f)
            document.add(voucherTypeParagraph)

            // Cells fill this table left to right, three per row, so every row below must add
            // exactly three columns' worth of cells. The last row uses one cell plus a colspan of
            // 2. iText leaves out a row that is never completed.
            val table: PdfPTable = PdfPTable(3)
            // Widths are relative: 60/20/20 gives the particulars column 60% of the table width
            // and each amount column 20%.
            table.setWidths(intArrayOf(60, 20, 20))
            table.setWidthPercentage(100f)

            val clientDetails: PdfPCell = PdfPCell()
            // Ascender and descender make the padding count from the font's glyph extents, so text
            // sits evenly inside the 5pt top and bottom padding.
            clientDetails.setUseAscender(true)
            clientDetails.setUseDescender(true)
            clientDetails.setPaddingLeft(7f)
            clientDetails.setPaddingRight(7f)
            clientDetails.setPaddingTop(5f)
            clientDetails.setPaddingBottom(5f)
            // The top row keeps only its bottom border, so the number and date sit above a single
            // rule.
            clientDetails.setBorderWidthLeft(0f)
            clientDetails.setBorderWidthTop(0f)
            clientDetails.setBorderWidthRight(0f)
            val clientDetailsParagraph: Paragraph = Paragraph()
            clientDetailsParagraph.add(Phrase("No: ", LABEL))
            clientDetailsParagraph.add(Phrase(voucherNumber, LABEL))
            clientDetailsParagraph.setAlignment(Element.ALIGN_LEFT)
            clientDetails.addElement(clientDetailsParagraph)
            table.addCell(clientDetails)

            val mode: PdfPCell = PdfPCell()
            mode.setUseAscender(true)
            mode.setUseDescender(true)
            mode.setPaddingLeft(7f)
            mode.setPaddingRight(7f)
            mode.setPaddingTop(5f)
            mode.setPaddingBottom(5f)
            mode.setBorderWidthTop(0f)
            mode.setBorderWidthRight(0f)
            mode.setBorderWidthLeft(0f)
            val modeParagraph: Paragraph = Paragraph()
            // An empty phrase keeps the middle header cell blank while it still takes its column.
            modeParagraph.add(Phrase("", LABEL))
            modeParagraph.setAlignment(Element.ALIGN_RIGHT)
            mode.addElement(modeParagraph)
            table.addCell(mode)

            // Date
            val date: PdfPCell = PdfPCell()
            date.setUseAscender(true)
            date.setUseDescender(true)
            date.setPaddingLeft(7f)
            date.setPaddingRight(7f)
            date.setPaddingTop(5f)
            date.setPaddingBottom(5f)
            date.setBorderWidthTop(0f)
            date.setBorderWidthRight(0f)
            date.setBorderWidthLeft(0f)
            val dateParagraph: Paragraph = Paragraph()
            dateParagraph.add(Phrase("Dated: ", LABEL))
            dateParagraph.add(Phrase(voucherDate, LABEL))
            dateParagraph.setAlignment(Element.ALIGN_RIGHT)
            date.addElement(dateParagraph)
            table.addCell(date)

            // Particulars
            val particulars: PdfPCell = PdfPCell()
            particulars.setUseAscender(true)
            particulars.setUseDescender(true)
            particulars.setPaddingLeft(7f)
            particulars.setPaddingRight(7f)
            particulars.setPaddingTop(5f)
            particulars.setPaddingBottom(5f)
            val particularsParagraph: Paragraph = Paragraph("Particulars", LABELBOLD)
            particularsParagraph.setAlignment(Element.ALIGN_LEFT)
            particulars.addElement(particularsParagraph)
            table.addCell(particulars)

            //debit
            val totalDebit: PdfPCell = PdfPCell()
            totalDebit.setUseAscender(true)
            totalDebit.setUseDescender(true)
            totalDebit.setPaddingLeft(7f)
            totalDebit.setPaddingRight(7f)
            totalDebit.setPaddingTop(5f)
            totalDebit.setPaddingBottom(5f)
            val totalDebitParagraph: Paragraph = Paragraph()
            totalDebitParagraph.add(Phrase("Debit(", LABELBOLD))
            // The currency name is read from the logged-in user's data at each use and drawn with
            // FONT, while the surrounding text uses Times Roman.
            totalDebitParagraph.add(Phrase(LoginHelper.getInstance().userData.currencyName, FONT))
            totalDebitParagraph.add(Phrase(")", LABELBOLD))
            totalDebitParagraph.setAlignment(Element.ALIGN_RIGHT)
            totalDebit.addElement(totalDebitParagraph)
            table.addCell(totalDebit)

            //credit
            val totalCredit: PdfPCell = PdfPCell()
            totalCredit.setUseAscender(true)
            totalCredit.setUseDescender(true)
            totalCredit.setPaddingLeft(7f)
            totalCredit.setPaddingRight(7f)
            totalCredit.setPaddingTop(5f)
            totalCredit.setPaddingBottom(5f)
            var totalCreditParagraph: Paragraph =
                Paragraph()
            totalCreditParagraph.add(Phrase("Credit(", LABELBOLD))
            totalCreditParagraph.add(Phrase(LoginHelper.getInstance().userData.currencyName, FONT))
            totalCreditParagraph.add(Phrase(")", LABELBOLD))
            totalCreditParagraph.setAlignment(Element.ALIGN_RIGHT)
            totalCredit.addElement(totalCreditParagraph)
            table.addCell(totalCredit)

            // particulars ledger
            val particularsLedger: PdfPCell = PdfPCell()
            particularsLedger.setUseAscender(true)
            particularsLedger.setUseDescender(true)
            particularsLedger.setPaddingLeft(7f)
            particularsLedger.setPaddingRight(7f)
            particularsLedger.setPaddingTop(5f)
            particularsLedger.setPaddingBottom(5f)
            // Each ledger adds one paragraph to each of the three column cells, in list order.
            // Entry m lines up across particulars, debit and credit only while all three loops add
            // exactly one paragraph per entry.
            for (m in 0 until journalVoucherLedgerModels.size) {
                val ledgerVoucherLedgerModel: ContraVoucherLedgerModel =
                    journalVoucherLedgerModels[m]
                // The variable is reused as scratch, and a new Paragraph is made for every entry
                // so each entry has its own paragraph object.
                totalCreditParagraph = Paragraph()
                // An empty value still adds an empty paragraph, so the ledger keeps its slot in
                // this column.
                if (ledgerVoucherLedgerModel.value.length > 0) {
                    if (ledgerVoucherLedgerModel.value.toDouble() > 0) {
                        totalCreditParagraph.add(Phrase("To " + ledgerVoucherLedgerModel.name, LABEL))
                    } else {
                        totalCreditParagraph.add(Phrase("By " + ledgerVoucherLedgerModel.name, LABEL))
                    }
                }
                totalCreditParagraph.setAlignment(Element.ALIGN_LEFT)
                totalCreditParagraph.setSpacingAfter(5f)
                particularsLedger.addElement(totalCreditParagraph)
            }
            totalCreditParagraph.setAlignment(Element.ALIGN_LEFT)
            table.addCell(particularsLedger)

            //debit ledger
            val totalDebitLedger: PdfPCell = PdfPCell()
            totalDebitLedger.setUseAscender(true)
            totalDebitLedger.setUseDescender(true)
            totalDebitLedger.setPaddingLeft(7f)
            totalDebitLedger.setPaddingRight(7f)
            totalDebitLedger.setPaddingTop(5f)
            totalDebitLedger.setPaddingBottom(5f)
            for (m in 0 until journalVoucherLedgerModels.size) {
                val ledgerVoucherLedgerModel: ContraVoucherLedgerModel =
                    journalVoucherLedgerModels[m]
                totalCreditParagraph = Paragraph()
                if (ledgerVoucherLedgerModel.value.length > 0) {
                    // Only negative values appear under Debit, shown as their absolute value. Zero
                    // gets the placeholder in both amount columns.
                    if (ledgerVoucherLedgerModel.value.toDouble() < 0) {
                        totalCreditParagraph.add(Phrase(LoginHelper.getInstance().userData.currencyName, FONT))
                        totalCreditParagraph.add(
                            Phrase(
                                Utility.getFormattedAmountWithoutRupee(
                                    Utility.getAbsoluteValue(
                                        ledgerVoucherLedgerModel.value
                                    )
                                ),
                                LABEL
                            )
                        )
                    } else {
                        // invisible placeholder keeps the rows aligned across columns
                        totalCreditParagraph.add(Phrase(".", FONTWHITE))
                    }
                }
                totalCreditParagraph.setAlignment(Element.ALIGN_RIGHT)
                totalCreditParagraph.setSpacingAfter(5f)
                totalDebitLedger.addElement(totalCreditParagraph)
            }
            totalCreditParagraph.setAlignment(Element.ALIGN_RIGHT)
            table.addCell(totalDebitLedger)


            //credit
            val totalCreditLedger: PdfPCell = PdfPCell()
            totalCreditLedger.setUseAscender(true)
            totalCreditLedger.setUseDescender(true)
            totalCreditLedger.setPaddingLeft(7f)
            totalCreditLedger.setPaddingRight(7f)
            totalCreditLedger.setPaddingTop(5f)
            totalCreditLedger.setPaddingBottom(5f)
            for (m in 0 until journalVoucherLedgerModels.size) {
                val ledgerVoucherLedgerModel: ContraVoucherLedgerModel =
                    journalVoucherLedgerModels[m]
                totalCreditParagraph = Paragraph()
                if (ledgerVoucherLedgerModel.value.length > 0) {
                    // Only positive values appear under Credit, mirroring the "To" rule in the
                    // particulars column.
                    if (ledgerVoucherLedgerModel.value.toDouble() > 0) {
                        totalCreditParagraph.add(Phrase(LoginHelper.getInstance().userData.currencyName, FONT))
                        totalCreditParagraph.add(
                            Phrase(
                                Utility.getFormattedAmountWithoutRupee(
                                    Utility.getAbsoluteValue(
                                        ledgerVoucherLedgerModel.value
                                    )
                                ),
                                LABEL
                            )
                        )
                    } else {
                        totalCreditParagraph.add(Phrase(".", FONTWHITE))
                    }
                }
                totalCreditParagraph.setAlignment(Element.ALIGN_RIGHT)
                totalCreditParagraph.setSpacingAfter(5f)
                totalCreditLedger.addElement(totalCreditParagraph)
            }
            totalCreditParagraph.setAlignment(Element.ALIGN_RIGHT)
            table.addCell(totalCreditLedger)
            // amount
            val amount: PdfPCell = PdfPCell()
            amount.setUseAscender(true)
            amount.setUseDescender(true)
            amount.setPaddingLeft(7f)
            amount.setPaddingRight(7f)
            amount.setPaddingTop(5f)
            amount.setPaddingBottom(5f)
            val amountParagraph: Paragraph = Paragraph("Amount (in words):", LABELBOLD)
            amountParagraph.setAlignment(Element.ALIGN_LEFT)
            amount.addElement(amountParagraph)
            // Leading spaces indent the amount in words under its label.
            val amountWordsParagraph: Paragraph = Paragraph("     $grandTotalWords", LABEL)
            amountWordsParagraph.setAlignment(Element.ALIGN_LEFT)
            amount.addElement(amountWordsParagraph)
            table.addCell(amount)
            val amountDebitAmt: PdfPCell = PdfPCell()
            amountDebitAmt.setUseAscender(true)
            amountDebitAmt.setUseDescender(true)
            amountDebitAmt.setPaddingLeft(7f)
            amountDebitAmt.setPaddingRight(7f)
            amountDebitAmt.setPaddingTop(5f)
            amountDebitAmt.setPaddingBottom(5f)
            val amountDebitAmtParagraph: Paragraph =
                Paragraph()
            amountDebitAmtParagraph.add(Phrase(LoginHelper.getInstance().userData.currencyName, FONT))
            amountDebitAmtParagraph.add(Phrase(debitGrandTotal, LABEL))
            amountDebitAmtParagraph.setAlignment(Element.ALIGN_RIGHT)
            amountDebitAmt.addElement(amountDebitAmtParagraph)
            table.addCell(amountDebitAmt)
            val amountCreditAmt: PdfPCell = PdfPCell()
            amountCreditAmt.setUseAscender(true)
            amountCreditAmt.setUseDescender(true)
            amountCreditAmt.setPaddingLeft(7f)
            amountCreditAmt.setPaddingRight(7f)
            amountCreditAmt.setPaddingTop(5f)
            amountCreditAmt.setPaddingBottom(5f)
            val receiptAmtParagraph: Paragraph = Paragraph()
            receiptAmtParagraph.add(Phrase(LoginHelper.getInstance().userData.currencyName, FONT))
            receiptAmtParagraph.add(Phrase(creditGrandTotal, LABEL))
            receiptAmtParagraph.setAlignment(Element.ALIGN_RIGHT)
            amountCreditAmt.addElement(receiptAmtParagraph)
            table.addCell(amountCreditAmt)
            val accounts: PdfPCell = PdfPCell()
            accounts.setUseAscender(true)
            accounts.setUseDescender(true)
            accounts.setPaddingLeft(7f)
            accounts.setPaddingRight(7f)
            accounts.setPaddingTop(20f)
            accounts.setPaddingBottom(5f)
            // The signature row keeps only its top border, leaving the area below the totals open.
            accounts.setBorderWidthLeft(0f)
            accounts.setBorderWidthRight(0f)
            accounts.setBorderWidthBottom(0f)
            // An empty paragraph leaves the left cell of the signature row blank while it still
            // fills its column.
            val accountsParagraph: Paragraph = Paragraph("", LABEL)
            accountsParagraph.setAlignment(Element.ALIGN_LEFT)
            accounts.addElement(accountsParagraph)
            table.addCell(accounts)
            val acc: PdfPCell = PdfPCell()
            acc.setUseAscender(true)
            acc.setUseDescender(true)
            acc.setPaddingLeft(7f)
            acc.setPaddingRight(7f)
            acc.setPaddingTop(20f)
            // The 30pt bottom padding leaves blank space below the text and sets the height of the
            // last row.
            acc.setPaddingBottom(30f)
            acc.setBorderWidthLeft(0f)
            acc.setBorderWidthRight(0f)
            acc.setBorderWidthBottom(0f)
            // Spans the two amount columns so the last row adds up to three columns.
            acc.setColspan(2)
            val authorizedParagraph: Paragraph = Paragraph("Authorised Signatory", LABEL)
            authorizedParagraph.setAlignment(Element.ALIGN_RIGHT)
            acc.addElement(authorizedParagraph)
            table.addCell(acc)

            document.add(table)
            // The footer is added while the document is still open. Nothing can be added after
            // close.
            setFooter(document, isPaid)

            document.close()
            pdfWriter.close()
            return pdffilepath
        } catch (ex: Exception) {
            return ""
        }
    }
}
