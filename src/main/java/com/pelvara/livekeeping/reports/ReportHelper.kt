package com.pelvara.livekeeping.reports

import com.pelvara.livekeeping.helpers.FileHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.itextpdf.text.Anchor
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

/**
 * Builds report PDFs on disk and returns the written file path, plus the report and voucher type
 * names used as titles.
 */
object ReportHelper {
    private const val AUTHOR = "Northwind Software Co."
    private const val WEBSITE = "https://www.northwind.example"

    private const val SENT_THROUGH_APP = "Sent through Live Keeping App"
    private const val THIS_IS_A_COMPUTER_GENERATED_INVOICE = "This is a Computer Generated Invoice"

    const val LIVE_KEEPING_PDF = "Live Keeping - PDF"

    /*
   #################################
   FOOTER
   #################################
    */
    private fun setFooter(document: Document, paid: Boolean) {
        val textFormat = Font(Font.FontFamily.TIMES_ROMAN, 12f, Font.NORMAL, BaseColor.BLACK)
        // footer is only added for unpaid users
        if (!paid) {
            val paragraph = Paragraph()
            paragraph.add(Phrase(SENT_THROUGH_APP, textFormat))
            paragraph.alignment = Element.ALIGN_CENTER
            paragraph.spacingBefore = 20f
            paragraph.spacingAfter = 5f
            document.add(paragraph)

            val paragraph1 = Paragraph()
            paragraph1.add(Phrase("Created By ", textFormat))
            val blueFontBold = Font(Font.FontFamily.TIMES_ROMAN, 12f, Font.UNDERLINE, BaseColor.BLUE)
            // Setting the reference makes the website text a clickable link in the PDF, not just
            // underlined blue text.
            val lnk = Anchor("${WEBSITE}", blueFontBold)
            lnk.reference = WEBSITE
            paragraph1.add(lnk)
            paragraph1.alignment = Element.ALIGN_CENTER
            paragraph1.spacingAfter = 20f
            document.add(paragraph1)

            val paragraph2 = Paragraph(THIS_IS_A_COMPUTER_GENERATED_INVOICE, textFormat)
            paragraph2.alignment = Element.ALIGN_CENTER
            paragraph2.spacingAfter = 5f
            document.add(paragraph2)
        }
    }

    /*
    #################################
    SALES REPORT
    #################################
     */
    fun getSalesReport(
        partyName: String, reportType: String,
        date: String, period: String, group: String, total: String, totalType: String, totalReturn: String,
        address: String, stin: String, pinCode: String, dataModels: ArrayList<SalesReportModel>, isPaid: Boolean): String {
        try {
            val headingFormat = Font(Font.FontFamily.TIMES_ROMAN, 16f, Font.BOLD, BaseColor.BLACK)
            val textFormat = Font(Font.FontFamily.TIMES_ROMAN, 12f, Font.NORMAL, BaseColor.BLACK)
            val boldTextFormat = Font(Font.FontFamily.TIMES_ROMAN, 12f, Font.BOLD, BaseColor.BLACK)
            // Loaded from the bundled asset with IDENTITY_H encoding and embedding on, so the
            // currency name's glyphs are drawn from this font rather than the built-in Times
            // Roman. Only the currency phrases use it.
            val devanagiriFont = FontFactory.getFont("assets/play.otf", BaseFont.IDENTITY_H, true, 10f)

            val filePath = FileHelper.getPdfFilePath(partyName)

            val writerDocument = Document()
            // FileOutputStream replaces any file already at this path, so a second report with the
            // same party name overwrites the first one.
            val writer = PdfWriter.getInstance(writerDocument, FileOutputStream(filePath))
            writerDocument.open()
            // The report type is used as both the PDF title and subject metadata, as well as the
            // visible heading below.
            writerDocument.addTitle(reportType)
            writerDocument.addSubject(reportType)
            writerDocument.addAuthor(AUTHOR)
            writerDocument.addCreator(AUTHOR)

            //heading
            val paragraph1 = Paragraph(reportType, headingFormat)
            paragraph1.alignment = Element.ALIGN_CENTER
            paragraph1.spacingAfter = 20f
            writerDocument.add(paragraph1)

            //customer name
            val paragraph2 = Paragraph(partyName.uppercase(Locale.getDefault()), textFormat)
            paragraph2.alignment = Element.ALIGN_CENTER
            paragraph2.spacingAfter = 5f
            writerDocument.add(paragraph2)

           //address
            val paragraph = Paragraph()
            paragraph.add(Phrase(address, textFormat))
            paragraph.alignment = Element.ALIGN_CENTER
            paragraph.spacingAfter = 5f
            writerDocument.add(paragraph)

            //pincode
            if(pinCode.isNotEmpty()){
                val paragraph = Paragraph()
                paragraph.add(Phrase("Pincode : ", textFormat))
                paragraph.add(Phrase("$pinCode", textFormat))
                paragraph.alignment = Element.ALIGN_CENTER
                paragraph.spacingAfter = 5f
                writerDocument.add(paragraph)
            }

            //stin
            if(stin.isNotEmpty()){
                val paragraph = Paragraph()
                paragraph.add(Phrase("GST : ", textFormat))
                paragraph.add(Phrase("$stin", textFormat))
                paragraph.alignment = Element.ALIGN_CENTER
                paragraph.spacingAfter = 5f
                writerDocument.add(paragraph)
            }

            //date
            val paragraph4 = Paragraph()
            paragraph4.add(Phrase("Date : ", textFormat))
            paragraph4.add(Phrase(date, textFormat))
            paragraph4.alignment = Element.ALIGN_CENTER
            paragraph4.spacingAfter = 5f
            writerDocument.add(paragraph4)

            //total
            val paragraph5 = Paragraph()
            paragraph5.add(Phrase("These customers bought items worth ", textFormat))
            paragraph5.add(Phrase(LoginHelper.getInstance().getUserData().currencyName, devanagiriFont))
            // For example, total "500" and totalType "Dr" print as "500( Dr ) ", right after the
            // currency phrase in its own font.
            paragraph5.add(Phrase("${total}( $totalType ) ", textFormat))
            // The returned-items clause is only added when a return total was passed in; an empty
            // string leaves the sentence ending at the sales total.
            if(totalReturn.isNotEmpty()) {
                paragraph5.add(Phrase("and returned items worth ", textFormat))
                paragraph5.add(Phrase(LoginHelper.getInstance().getUserData().currencyName, devanagiriFont))
                paragraph5.add(Phrase(totalReturn, textFormat))
            }
            paragraph5.alignment = Element.ALIGN_CENTER
            paragraph5.spacingAfter = 5f
            writerDocument.add(paragraph5)

            //period
            val paragraph6 = Paragraph()
            paragraph6.add(Phrase("Period : ", textFormat))
            paragraph6.add(Phrase(period, textFormat))
            paragraph6.alignment = Element.ALIGN_CENTER
            paragraph6.spacingAfter = 5f
            writerDocument.add(paragraph6)

           //group
            val paragraph7 = Paragraph()
            paragraph7.add(Phrase("Group : ", textFormat))
            paragraph7.add(Phrase(group, textFormat))
            paragraph7.alignment = Element.ALIGN_CENTER
            paragraph7.spacingAfter = 20f
            writerDocument.add(paragraph7)

            //table
            val table = PdfPTable(2).apply {
                widthPercentage = 100f
                // Relative widths: with widthPercentage 100 the details column gets three quarters
                // of the page width and the amount column one quarter.
                setWidths(intArrayOf(75, 25))
            }

            //table header
            if(dataModels.size > 0) {
                val detailHeader = PdfPCell().apply {
                    isUseAscender = true
                    isUseDescender = true
                    paddingLeft = 7f
                    paddingRight = 7f
                    paddingTop = 5f
                    paddingBottom = 5f
                    val paragraph = Paragraph("Details", boldTextFormat)
                    paragraph.alignment = Element.ALIGN_CENTER
                    addElement(paragraph)
                }
                table.addCell(detailHeader)

                val amountHeader = PdfPCell().apply {
                    isUseAscender = true
                    isUseDescender = true
                    paddingLeft = 7f
                    paddingRight = 7f
                    paddingTop = 5f
                    paddingBottom = 5f
                    val paragraph = Paragraph("Amount", boldTextFormat)
                    paragraph.alignment = Element.ALIGN_CENTER
                    addElement(paragraph)
                }
                table.addCell(amountHeader)
            }

            //table data
            for(i in 0 until dataModels.size) {
                val detailColumn = PdfPCell().apply {
                    isUseAscender = true
                    isUseDescender = true
                    paddingLeft = 7f
                    paddingRight = 7f
                    paddingTop = 5f
                    paddingBottom = 5f
                    verticalAlignment = Element.ALIGN_MIDDLE

                    var particularData = dataModels[i].name
                    val paragraph = Paragraph(particularData, textFormat)
                    paragraph.alignment = Element.ALIGN_LEFT
                    addElement(paragraph)
                }
                table.addCell(detailColumn)

                val amountColumn = PdfPCell().apply {
                    isUseAscender = true
                    isUseDescender = true
                    paddingLeft = 7f
                    paddingRight = 7f
                    paddingTop = 5f
                    paddingBottom = 5f
                    verticalAlignment = Element.ALIGN_MIDDLE

                    val paragraph = Paragraph()
                    paragraph.add(Phrase(LoginHelper.getInstance().getUserData().currencyName, devanagiriFont))
                    // The leading space keeps the amount apart from the currency name, which is a
                    // separate phrase.
                    paragraph.add(Phrase(" ${dataModels[i].amount}", textFormat))
                    paragraph.alignment = Element.ALIGN_RIGHT
                    addElement(paragraph)
                }
                table.addCell(amountColumn)
            }

            writerDocument.add(table)

            // The footer has to be added before close, because content added to a closed document
            // never reaches the file. The writer is closed after the document.
            setFooter(writerDocument, isPaid)
            writerDocument.close()
            writer.close()

            return filePath
        } catch (e: Exception) {
            // Any failure while building the file returns an empty string instead of throwing, so
            // callers must treat "" as "no report produced".
            return ""
        }
    }




    /*
    #################################
    OTHER
    #################################
     */
    const val JOURNAL_VOUCHER = "Journal Voucher"
    const val PAYMENT_VOUCHER = "Payment Voucher"
    const val RECEIPT_VOUCHER = "Receipt Voucher"
    const val CONTRA_VOUCHER = "Contra Voucher"

    const val PAYMENT_REPORTS = "Payment Reports"
    const val RECEIPT_REPORTS = "Receipt Reports"
    const val PROFIT_AND_LOSS_REPORTS = "Profit And Loss"
    const val BALANCE_SHEET_REPORTS = "Balance Sheet"
    const val LEDGER_REPORT = "Ledger Report"
    const val SALES_REPORT = "Sales Report"
    const val PURCHASE_REPORT = "Purchase Report"

    const val REPORT = "Report"
    const val PAYMENT_REPORT = "Payment Report"
    const val RECEIPT_REPORT = "Receipt Report"
    const val CONTRA_REPORT = "Contra Report"

    const val DAY_BOOK_REPORT = "Day Book Report"
    const val TRIAL_BALANCE_REPORT = "Trial Balance Report"

    const val TOP_REPORT = "Top Report"

    const val RECEIVABLE  = "Receivable"
    const val PAYABLE = "Payable"

    const val DEBIT_NOTE_INVOICE = "Debit Note Invoice"
    const val CREDIT_NOTE_INVOICE = "Credit Note Invoice"
    const val TAX_INVOICE = "Tax Invoice"
    const val PURCHASE_INVOICE = "Purchase Invoice"

    const val INACTIVE_ITEMREPORT = "Inactive Item Report"
}
