/*
 * Turns report data that is already formatted into PDF files with iText. Each public builder binds
 * a PdfWriter to a FileOutputStream at the path FileHelper.getPdfFilePath gives, opens the
 * Document, writes centred header paragraphs and PdfPTable grids, passes the open document to
 * setFooter, closes the document and then the writer, and returns the path. If any Exception is
 * caught, the builder returns an empty string instead. No mutable state is shared. The builders
 * read only the constants here and the currency text from LoginHelper's user data, which they draw
 * in an Identity-H font loaded from assets/play.otf.
 */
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

import android.text.Html
import com.itextpdf.text.Chunk
import com.pelvara.livekeeping.helpers.DateHelper
import com.pelvara.livekeeping.models.BalanceSheetModel
import com.pelvara.livekeeping.models.CashDetailsVouchersModel
import com.pelvara.livekeeping.models.ContraVoucherLedgerModel
import com.pelvara.livekeeping.models.JournalVoucherLedgerModel
import com.pelvara.livekeeping.models.PartyDetailVoucherPartyPaymentDetailsModel
import com.pelvara.livekeeping.models.PartyDetailVoucherPartySummaryModel
import com.pelvara.livekeeping.models.ProfitAndLossModel
import com.pelvara.livekeeping.models.ReceivableDetailsModel
import com.pelvara.livekeeping.models.ReceivableModel
import com.pelvara.livekeeping.utils.Utility

/**
 * Builds report PDFs on disk and returns the written file path, plus the report and voucher type
 * names used as titles.
 *
 * Builds report PDFs with iText. Each public method writes one file and returns its path, or an
 * empty string if any step throws.
 *
 * Builds report PDFs with iText. getBalanceSheet puts liabilities on the left half and assets on
 * the right half of one four-column table.
 */
object ReportHelper {
    /**
     * Only getSalesReport writes this as author and creator metadata. The other builders pass
     * their own literal strings to addAuthor and addCreator, so changing this value leaves their
     * files unchanged.
     */
    private const val AUTHOR = "Northwind Software Co."
    /**
     * setFooter uses this both as the visible text of the Anchor and as its reference, so the
     * footer shows the same target it links to.
     */
    private const val WEBSITE = "https://www.northwind.example"

    /**
     * First line that setFooter adds. It is centred, in 12pt Times Roman, with 20pt of space above
     * it so it stands apart from the last table of the report.
     */
    private const val SENT_THROUGH_APP = "Sent through Live Keeping App"
    /**
     * Third and last footer line. setFooter prints it after the linked line, centred, with 5pt of
     * space after it.
     */
    private const val THIS_IS_A_COMPUTER_GENERATED_INVOICE = "This is a Computer Generated Invoice"

    const val LIVE_KEEPING_PDF = "Live Keeping - PDF"

    /*
   #################################
   FOOTER
   #################################
    */
    private fun setFooter(document: Document, paid: Boolean) {
        // Appends at most three centred paragraphs to a document that is already open. Callers run
        // it after their last table and before document.close(), because iText rejects elements
        // added to a closed document. With paid set to true the block adds nothing, so paid and
        // unpaid PDFs differ only by these lines. The font object is created even in the paid case
        // and is simply not used.
        val textFormat = Font(Font.FontFamily.TIMES_ROMAN, 12f, Font.NORMAL, BaseColor.BLACK)
        // footer is only added for unpaid users
        if (!paid) {
            // Top footer paragraph. spacingBefore 20 pushes it 20pt below whatever the report
            // added last, and spacingAfter 5 keeps it close to the link line under it.
            val paragraph = Paragraph()
            paragraph.add(Phrase(SENT_THROUGH_APP, textFormat))
            paragraph.alignment = Element.ALIGN_CENTER
            paragraph.spacingBefore = 20f
            paragraph.spacingAfter = 5f
            document.add(paragraph)

            // The second line combines a plain Phrase and an Anchor in one Paragraph, so "Created
            // By " and the link text sit together on one centred line.
            val paragraph1 = Paragraph()
            paragraph1.add(Phrase("Created By ", textFormat))
            // The style flag passed is Font.UNDERLINE, not bold, whatever the variable name says.
            // The text is blue and underlined Times Roman at 12pt, so the anchor looks like a
            // link.
            val blueFontBold = Font(Font.FontFamily.TIMES_ROMAN, 12f, Font.UNDERLINE, BaseColor.BLUE)
            val lnk = Anchor("${WEBSITE}", blueFontBold)
            // Setting reference turns the anchor text into a clickable URI action in PDF viewers.
            // Without it the text would only look like a link.
            lnk.reference = WEBSITE
            paragraph1.add(lnk)
            paragraph1.alignment = Element.ALIGN_CENTER
            // The 20pt after the link line separates it from the closing computer-generated line.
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
        // Builds a summary report with one table. It writes the title, the party block, the totals
        // sentence, the period and the group, then a two-column Details/Amount table with one row
        // per model. Every argument is printed exactly as given, and no amount is parsed or
        // reformatted here, so callers must pass strings that are ready to display. filePath is
        // returned only after the document and writer are closed. Any failure in font loading,
        // file creation or layout ends in the catch and yields an empty string.
        try {
            // Three Times Roman styles share the page: 16pt bold for the title, 12pt normal for
            // body text and values, and 12pt bold for the table header cells.
            val headingFormat = Font(Font.FontFamily.TIMES_ROMAN, 16f, Font.BOLD, BaseColor.BLACK)
            val textFormat = Font(Font.FontFamily.TIMES_ROMAN, 12f, Font.NORMAL, BaseColor.BLACK)
            val boldTextFormat = Font(Font.FontFamily.TIMES_ROMAN, 12f, Font.BOLD, BaseColor.BLACK)
            // Currency text uses this font rather than Times Roman. The built-in Times Roman is
            // limited to a single-byte encoding, while an embedded font with Identity-H encoding
            // can draw any glyph its file holds. It is 10pt, slightly smaller than the 12pt text
            // printed next to it.
            val devanagiriFont = FontFactory.getFont("assets/play.otf", BaseFont.IDENTITY_H, true, 10f)

            // FileHelper derives the output path from partyName. The directory and naming scheme
            // are decided there. This method only relies on getting back a path it can open for
            // writing.
            val filePath = FileHelper.getPdfFilePath(partyName)

            val writerDocument = Document()
            // getInstance makes the writer a listener of writerDocument, and FileOutputStream
            // opens the path immediately, truncating any existing file with that name. A missing
            // or unwritable directory makes FileOutputStream throw FileNotFoundException, which
            // the catch turns into an empty string.
            val writer = PdfWriter.getInstance(writerDocument, FileOutputStream(filePath))
            // open() must come before any add(). iText throws a DocumentException for elements
            // added to a document that is not open, and here that would land in the catch.
            writerDocument.open()
            // Title and subject both carry reportType, so PDF viewers show the report name in the
            // document properties. Author and creator come from AUTHOR.
            writerDocument.addTitle(reportType)
            writerDocument.addSubject(reportType)
            writerDocument.addAuthor(AUTHOR)
            writerDocument.addCreator(AUTHOR)

            //heading
            val paragraph1 = Paragraph(reportType, headingFormat)
            // Centred, with 20pt below it, so the report name stands apart from the party block
            // that follows.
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
                // Label and value are separate Phrases in one Paragraph. For example, pinCode
                // "123456" prints as "Pincode : 123456".
                val paragraph = Paragraph()
                paragraph.add(Phrase("Pincode : ", textFormat))
                paragraph.add(Phrase("$pinCode", textFormat))
                paragraph.alignment = Element.ALIGN_CENTER
                paragraph.spacingAfter = 5f
                writerDocument.add(paragraph)
            }

            //stin
            if(stin.isNotEmpty()){
                // stin is printed under the label "GST : ". The parameter name and the label
                // differ, but they refer to the same value.
                val paragraph = Paragraph()
                paragraph.add(Phrase("GST : ", textFormat))
                paragraph.add(Phrase("$stin", textFormat))
                paragraph.alignment = Element.ALIGN_CENTER
                paragraph.spacingAfter = 5f
                writerDocument.add(paragraph)
            }

            //date
            val paragraph4 = Paragraph()
            // date is printed verbatim after "Date : ". Nothing parses or reformats it, so the
            // caller decides its pattern.
            paragraph4.add(Phrase("Date : ", textFormat))
            paragraph4.add(Phrase(date, textFormat))
            paragraph4.alignment = Element.ALIGN_CENTER
            paragraph4.spacingAfter = 5f
            writerDocument.add(paragraph4)

            //total
            val paragraph5 = Paragraph()
            // Builds one centred sentence from pieces in mixed fonts. For example, total "1500",
            // totalType "A" and totalReturn "200" print "These customers bought items worth " +
            // symbol + "1500( A ) and returned items worth " + symbol + "200". With an empty
            // totalReturn the sentence ends after the closing bracket and its trailing space.
            paragraph5.add(Phrase("These customers bought items worth ", textFormat))
            // The currency text is read from LoginHelper's user data at every use rather than
            // cached once. It is drawn in the embedded font so the symbol renders, while the words
            // around it stay in Times Roman.
            paragraph5.add(Phrase(LoginHelper.getInstance().getUserData().currencyName, devanagiriFont))
            paragraph5.add(Phrase("${total}( $totalType ) ", textFormat))
            // The return clause, with its second currency symbol, appears only when totalReturn
            // has at least one character. A blank but non-empty string such as " " still adds it.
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
            // The period is printed verbatim after "Period : ", with 5pt after it like the other
            // header lines.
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
            // Group is the last header line, so it carries 20pt after it to separate the header
            // block from the table.
            paragraph7.spacingAfter = 20f
            writerDocument.add(paragraph7)

            //table
            val table = PdfPTable(2).apply {
                // The columns split 75:25 across the full content width. On iText's default A4
                // page with 36pt margins, that is about 392pt for details and 131pt for the
                // amount.
                widthPercentage = 100f
                setWidths(intArrayOf(75, 25))
            }

            //table header
            if(dataModels.size > 0) {
                val detailHeader = PdfPCell().apply {
                    // Using the font ascender and descender to size the cell keeps the text inside
                    // the 5pt top and bottom padding, so it does not touch the border.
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
                    // ALIGN_MIDDLE centres this cell's content vertically when the row is taller
                    // than its text, for example when the text in the other cell wraps.
                    verticalAlignment = Element.ALIGN_MIDDLE

                    // The name is printed as given, left aligned, and wraps inside the 75% column
                    // when it is long.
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
                    // Amount cell: the currency symbol in the embedded font, then a space and the
                    // raw amount string. The paragraph is right aligned so the figures line up on
                    // their last character.
                    paragraph.add(Phrase(LoginHelper.getInstance().getUserData().currencyName, devanagiriFont))
                    paragraph.add(Phrase(" ${dataModels[i].amount}", textFormat))
                    paragraph.alignment = Element.ALIGN_RIGHT
                    addElement(paragraph)
                }
                table.addCell(amountColumn)
            }

            // The table reaches the PDF only here, once all rows exist, and iText then splits it
            // across pages as needed. headerRows is left at its default of zero, so the header row
            // is not repeated on later pages.
            writerDocument.add(table)

            // setFooter must run while the document is still open, and close() is what finishes
            // writing the PDF. Returning filePath before this point would hand out an incomplete
            // file.
            setFooter(writerDocument, isPaid)
            writerDocument.close()
            // The writer is closed after the document, the same order the other builders here use.
            writer.close()

            return filePath
        } catch (e: Exception) {
            return ""
        }
    }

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
        // Writes the same header block as getSalesReport, followed by a five-column voucher table.
        // Unlike getSalesReport, this table's header row is written even for an empty dataModels.
        // Each row's values come directly from the model's date, voucherNumber, name, voucherType
        // and amount strings, with no parsing.
        try {
            // Same three Times Roman styles as the other sales builders: 16pt bold title, 12pt
            // body and 12pt bold headings.
            val titleFont = Font(Font.FontFamily.TIMES_ROMAN, 16f, Font.BOLD, BaseColor.BLACK)
            val bodyFont = Font(Font.FontFamily.TIMES_ROMAN, 12f, Font.NORMAL, BaseColor.BLACK)
            val headFont = Font(Font.FontFamily.TIMES_ROMAN, 12f, Font.BOLD, BaseColor.BLACK)
            // font able to render the currency symbol
            val unicodeFont = FontFactory.getFont("assets/play.otf", "Identity-H", true, 10f)

            // The path is derived from partyName. Opening the FileOutputStream below truncates any
            // existing file at that path.
            val pdfFilePath = FileHelper.getPdfFilePath(partyName)
            val document = Document()
            // Binding the writer opens the output stream. An unwritable location throws here and
            // the method returns an empty string.
            val writer = PdfWriter.getInstance(document, FileOutputStream(pdfFilePath))
            document.open()
            document.addTitle(reportType)
            document.addSubject(reportType)
            // The author and creator strings here are literals, independent of AUTHOR.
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

            // The address line is written even when address is empty. Pin code and GST are
            // conditional.
            val addressParagraph = Paragraph()
            addressParagraph.add(Phrase(address, bodyFont))
            addressParagraph.alignment = Element.ALIGN_CENTER
            addressParagraph.spacingAfter = 5f
            document.add(addressParagraph)

            // Pin code line only when pinCode is non-empty, for example "Pincode : 123456".
            if (pinCode.isNotEmpty()) {
                val pinCodeParagraph = Paragraph()
                pinCodeParagraph.add(Phrase("Pincode : ", bodyFont))
                pinCodeParagraph.add(Phrase(pinCode, bodyFont))
                pinCodeParagraph.alignment = Element.ALIGN_CENTER
                pinCodeParagraph.spacingAfter = 5f
                document.add(pinCodeParagraph)
            }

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
            // Same sentence as getSalesReport. With totalReturn empty, only the bought-items part
            // and the bracketed totalType appear.
            summaryParagraph.add(Phrase("These customers bought items worth ", bodyFont))
            summaryParagraph.add(Phrase(LoginHelper.getInstance().userData.currencyName, unicodeFont))
            // Plain concatenation yields the same text as the template in getSalesReport. For
            // example, total "900" and totalType "B" give "900( B ) ".
            summaryParagraph.add(Phrase(total + "( " + totalType + " ) ", bodyFont))
            if (totalReturn.isNotEmpty()) {
                summaryParagraph.add(Phrase("and returned items worth ", bodyFont))
                summaryParagraph.add(Phrase(LoginHelper.getInstance().userData.currencyName, unicodeFont))
                summaryParagraph.add(Phrase(totalReturn, bodyFont))
            }
            summaryParagraph.alignment = Element.ALIGN_CENTER
            summaryParagraph.spacingAfter = 5f
            document.add(summaryParagraph)

            // The period line keeps 5pt after it. The group line below ends the header with 20pt.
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
            groupParagraph.spacingAfter = 20f
            document.add(groupParagraph)

            // the itemised table
            val table = PdfPTable(5)
            // Widths 18/17/25/20/20 sum to 100. On the default page the party column gets about
            // 131pt and the date column about 94pt.
            table.setWidths(intArrayOf(18, 17, 25, 20, 20))
            table.widthPercentage = 100f

            // the table head
            val dateHeadCell = PdfPCell()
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
            // The Amount heading puts the currency symbol between two bold Times Roman phrases,
            // "Amount( " + symbol + ")", so only the symbol uses the embedded font.
            val amountHeadText = Paragraph()
            amountHeadText.add(Phrase("Amount( ", headFont))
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
                // Body cells are vertically centred, so short values stay level with a neighbour
                // whose text wraps onto several lines.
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
                // The amount is the symbol, then a space and the amount string as passed, right
                // aligned under the centred heading.
                amountText.add(Phrase(LoginHelper.getInstance().userData.currencyName, unicodeFont))
                amountText.add(Phrase(" " + dataModels[i].amount, bodyFont))
                amountText.alignment = Element.ALIGN_RIGHT
                amountCell.addElement(amountText)
                table.addCell(amountCell)
            }

            // Added once all rows are built. The header row is not set to repeat on later pages.
            document.add(table)
            setFooter(document, isPaid)
            document.close()
            writer.close()
            // Reached only when every step above succeeded, so a non-empty result always points to
            // a closed PDF.
            return pdfFilePath
        } catch (e: Exception) {
            // Every failure collapses to an empty string. The exception itself is discarded.
            return ""
        }
    }

    fun getSalesReportStock(partyName:String,reportType:String, date:String, period:String,group:String, total:String,totalType:String,totalReturn:String,address:String,stin:String,
                            pinCode:String,dataModels:ArrayList<SalesReportModel>,isPaid:Boolean):String{
        // Writes the same header block as the other sales builders, then a three-column table
        // headed Item, Quantity and Amount. Like its siblings, it writes strings exactly as
        // passed, with no parsing, and returns the path only after both close calls succeed.
        try {
            val bold=Font(Font.FontFamily.TIMES_ROMAN, 16F, Font.BOLD, BaseColor.BLACK)
            val print=Font(Font.FontFamily.TIMES_ROMAN, 12F, Font.NORMAL, BaseColor.BLACK)
            val bold_small=Font(Font.FontFamily.TIMES_ROMAN, 12F, Font.BOLD, BaseColor.BLACK)

            // Same embedded 10pt Identity-H font as elsewhere. It is used for every currency
            // symbol in this report.
            val ruppe=FontFactory.getFont("assets/play.otf", BaseFont.IDENTITY_H, true,10f)

            val filePath=FileHelper.getPdfFilePath(partyName)
            val doc=Document()
            val docWriter=PdfWriter.getInstance(doc, FileOutputStream(filePath))
            doc.open()
            doc.addTitle(reportType)
            doc.addSubject(reportType)
            doc.addAuthor("Acme Reports Company")
            doc.addCreator("Acme Reports Company")

            val titlePP=Paragraph(reportType,bold)
            titlePP.alignment= Paragraph.ALIGN_CENTER
            titlePP.setSpacingAfter(20F)
            doc.add(titlePP)

            // toUpperCase() without a locale argument uses the default locale on the JVM. That
            // matches uppercase(Locale.getDefault()) in the other builders.
            val companyNamePP=Paragraph(partyName.toUpperCase(),print)
            companyNamePP.alignment= Paragraph.ALIGN_CENTER
            companyNamePP.setSpacingAfter(5F)
            doc.add(companyNamePP)

            val addressPP=Paragraph()
            addressPP.add(Phrase("${address}", print))
            addressPP.alignment= Paragraph.ALIGN_CENTER
            addressPP.setSpacingAfter(5F)
            doc.add(addressPP)

            if (pinCode.isNotEmpty()) {
                val pincodePP=Paragraph()
                pincodePP.add(Phrase("Pincode : ", print))
                pincodePP.add(Phrase("${pinCode}", print))
                pincodePP.alignment= Paragraph.ALIGN_CENTER
                pincodePP.setSpacingAfter(5F)
                doc.add(pincodePP)
            }

            if (stin.isNotEmpty()) {
                val gstPP=Paragraph()
                gstPP.add(Phrase("GST : ", print))
                gstPP.add(Phrase("${stin}", print))
                gstPP.alignment= Paragraph.ALIGN_CENTER
                gstPP.setSpacingAfter(5F)
                doc.add(gstPP)
            }

            val datePP=Paragraph()
            datePP.add(Phrase("Date : ", print))
            datePP.add(Phrase("${date}", print))
            datePP.alignment= Paragraph.ALIGN_CENTER
            datePP.setSpacingAfter(5F)
            doc.add(datePP)

            // detail starts empty and is overwritten before it is read. It then holds only the
            // total and its bracketed type, for example "700( C ) ".
            var detail=""

            val detailP=Paragraph()
            detailP.add(Phrase("These customers bought items worth ",print))
            detailP.add(Phrase(LoginHelper.getInstance().getUserData().currencyName, ruppe))
            // The text between the bracket characters is totalType exactly as passed, including
            // any surrounding spaces.
            detail="$total( ${totalType} ) "
            detailP.add(Phrase(detail,print))
            // The return clause appears only when totalReturn is non-empty. It repeats the
            // currency symbol before the returned amount.
            if (totalReturn.isNotEmpty()){
                detailP.add(Phrase("and returned items worth ",print))
                detailP.add(Phrase(LoginHelper.getInstance().getUserData().currencyName, ruppe))
                detailP.add(Phrase(totalReturn,print))
            }

            detailP.alignment= Paragraph.ALIGN_CENTER
            detailP.setSpacingAfter(5F)
            doc.add(detailP)

            val periodPP=Paragraph()
            periodPP.add(Phrase("Period : ", print))
            periodPP.add(Phrase("${period}", print))
            periodPP.alignment= Paragraph.ALIGN_CENTER
            periodPP.setSpacingAfter(5F)
            doc.add(periodPP)

            val groupPP=Paragraph()
            groupPP.add(Phrase("Group : ", print))
            groupPP.add(Phrase("${group}", print))
            groupPP.alignment= Paragraph.ALIGN_CENTER
            groupPP.setSpacingAfter(20F)
            doc.add(groupPP)

            val table=PdfPTable(3)
            // Columns at 55/20/25 of the content width: about 288pt, 105pt and 131pt on the
            // default A4 page.
            table.setWidths(intArrayOf(55,20,25))
            table.widthPercentage=100F

            // Header row of three bold, centred headings. It is written whether or not dataModels
            // has entries.
            val cell1=PdfPCell()
            cell1.isUseAscender=true
            cell1.isUseDescender=true
            cell1.setPaddingLeft(7F)
            cell1.setPaddingRight(7F)
            cell1.setPaddingTop(5F)
            cell1.setPaddingBottom(5F)

            val pp1= Paragraph("Item",bold_small)
            pp1.alignment = Paragraph.ALIGN_CENTER
            cell1.addElement(pp1)
            table.addCell(cell1)

            val cell2=PdfPCell()
            cell2.isUseAscender=true
            cell2.isUseDescender=true
            cell2.setPaddingLeft(7F)
            cell2.setPaddingRight(7F)
            cell2.setPaddingTop(5F)
            cell2.setPaddingBottom(5F)
            val pp2= Paragraph("Quantity",bold_small)
            pp2.alignment = Paragraph.ALIGN_CENTER
            cell2.addElement(pp2)
            table.addCell(cell2)

            val cell3=PdfPCell()
            cell3.isUseAscender=true
            cell3.isUseDescender=true
            cell3.setPaddingLeft(7F)
            cell3.setPaddingRight(7F)
            cell3.setPaddingTop(5F)
            cell3.setPaddingBottom(5F)
            val pp3= Paragraph()
            // The Amount heading embeds the currency symbol in the regular-weight embedded font
            // between bold brackets.
            pp3.add(Phrase("Amount( ",bold_small))
            pp3.add(Phrase(LoginHelper.getInstance().getUserData().currencyName, ruppe))
            pp3.add(Phrase(")",bold_small))
            pp3.alignment = Paragraph.ALIGN_CENTER
            cell3.addElement(pp3)
            table.addCell(cell3)

            // Three cells per model form one row, in list order.
            for (i in 0 until dataModels.size){
                val p1=PdfPCell()
                p1.isUseAscender=true
                p1.isUseDescender=true
                p1.setPaddingLeft(7F)
                p1.setPaddingRight(7F)
                p1.setPaddingTop(5F)
                p1.setPaddingBottom(5F)
                p1.setVerticalAlignment(Element.ALIGN_MIDDLE)
                // The item name is left aligned so long names wrap naturally in the widest column.
                val pp4= Paragraph(dataModels[i].name,print)
                pp4.alignment = Paragraph.ALIGN_LEFT
                p1.addElement(pp4)
                table.addCell(p1)

                val p2=PdfPCell()
                p2.isUseAscender=true
                p2.isUseDescender=true
                p2.setPaddingLeft(7F)
                p2.setPaddingRight(7F)
                p2.setPaddingTop(5F)
                p2.setPaddingBottom(5F)
                p2.setVerticalAlignment(Element.ALIGN_MIDDLE)
                val pp5= Paragraph(dataModels[i].date,print)
                pp5.alignment = Paragraph.ALIGN_CENTER
                p2.addElement(pp5)
                table.addCell(p2)

                val p3=PdfPCell()
                p3.isUseAscender=true
                p3.isUseDescender=true
                p3.setPaddingLeft(7F)
                p3.setPaddingRight(7F)
                p3.setPaddingTop(5F)
                p3.setPaddingBottom(5F)
                p3.setVerticalAlignment(Element.ALIGN_MIDDLE)
                // The symbol and a space come before the amount string, right aligned in the last
                // column.
                val pp6= Paragraph()
                pp6.add(Phrase(LoginHelper.getInstance().getUserData().currencyName, ruppe))
                pp6.add(Phrase(" ${dataModels[i].amount}",print))
                pp6.alignment = Paragraph.ALIGN_RIGHT
                p3.addElement(pp6)
                table.addCell(p3)
            }

            // The table, footer and both close calls must all succeed before filePath is returned.
            doc.add(table)
            setFooter(doc,isPaid)
            doc.close()
            docWriter.close()
            return filePath
        }catch (c:Exception){
            // Any failure, from the font asset to layout, yields an empty string.
            return ""
        }
    }

    fun getSalesVoucher(partyName:String,reportType:String, date:String, period:String, address:String,stin:String,
                        pinCode:String,total:String,totalReturn:String,ledgerName:String,dataModels:ArrayList<SalesVoucherModel>,isPaid:Boolean):String{
        // Writes the party header, a large ledgerName headline, the date, the totals sentence and
        // the period, then a five-column table with date, voucher number, voucher type, quantity
        // and amount for each model. Unlike the sales report builders, there is no group line and
        // no bracketed totalType in the sentence.
        try {
            // The title style here is 24pt, larger than the 16pt titles of the sales reports. The
            // same font is reused for the ledgerName headline below.
            val bold=Font(Font.FontFamily.TIMES_ROMAN, 24F, Font.BOLD, BaseColor.BLACK)
            val print=Font(Font.FontFamily.TIMES_ROMAN, 12F, Font.NORMAL, BaseColor.BLACK)
            val bold_small=Font(Font.FontFamily.TIMES_ROMAN, 12F, Font.BOLD, BaseColor.BLACK)

            val ruppe=FontFactory.getFont("assets/play.otf", BaseFont.IDENTITY_H, true,10f)
            // Bold variant of the embedded font. It is used only for the symbol in the Amount
            // heading so the symbol matches the bold heading text.
            val ruppeD=FontFactory.getFont("assets/play.otf", BaseFont.IDENTITY_H, true,10f,Font.BOLD)

            val filePath=FileHelper.getPdfFilePath(partyName)
            val doc=Document()
            val docWriter=PdfWriter.getInstance(doc, FileOutputStream(filePath))
            doc.open()
            doc.addTitle(reportType)
            doc.addSubject(reportType)
            doc.addAuthor("Acme Reports Company")
            doc.addCreator("Acme Reports Company")

            val titlePP=Paragraph(reportType,bold)
            titlePP.alignment= Paragraph.ALIGN_CENTER
            titlePP.setSpacingAfter(20F)
            doc.add(titlePP)

            // The party name is uppercased under the default locale. The file path above used the
            // original partyName.
            val companyNamePP=Paragraph(partyName.toUpperCase(),print)
            companyNamePP.alignment= Paragraph.ALIGN_CENTER
            companyNamePP.setSpacingAfter(5F)
            doc.add(companyNamePP)

            val addressPP=Paragraph()
            addressPP.add(Phrase("${address}", print))
            addressPP.alignment= Paragraph.ALIGN_CENTER
            addressPP.setSpacingAfter(5F)
            doc.add(addressPP)

            if (pinCode.isNotEmpty()) {
                val pincodePP=Paragraph()
                pincodePP.add(Phrase("Pincode : ", print))
                pincodePP.add(Phrase("${pinCode}", print))
                pincodePP.alignment= Paragraph.ALIGN_CENTER
                pincodePP.setSpacingAfter(5F)
                doc.add(pincodePP)
            }

            // Unlike the pin code line, this paragraph sets no spacingAfter. The headline below
            // adds 20pt before itself instead.
            if (stin.isNotEmpty()) {
                val gstPP=Paragraph()
                gstPP.add(Phrase("GST : ", print))
                gstPP.add(Phrase("${stin}", print))
                gstPP.alignment= Paragraph.ALIGN_CENTER
                doc.add(gstPP)
            }

            val headPP=Paragraph()
            // ledgerName is printed in the 24pt title font with 20pt above and below, which makes
            // it a second title under the party block.
            headPP.add(Phrase(ledgerName,bold))
            headPP.alignment= Paragraph.ALIGN_CENTER
            headPP.setSpacingBefore(20F)
            headPP.setSpacingAfter(20F)
            doc.add(headPP)

            val datePP=Paragraph()
            datePP.add(Phrase("Date : ", print))
            datePP.add(Phrase("${date}", print))
            datePP.alignment= Paragraph.ALIGN_CENTER
            datePP.setSpacingAfter(5F)
            doc.add(datePP)

            // For example, total "2500" and totalReturn "100" print "These customers bought items
            // worth " + symbol + "2500 and returned items worth " + symbol + "100".
            val detailP=Paragraph()
            detailP.add(Phrase("These customers bought items worth ",print))
            detailP.add(Phrase(LoginHelper.getInstance().getUserData().currencyName, ruppe))
            detailP.add(Phrase(total, print))
            // The return clause starts with its own space because no bracketed type precedes it in
            // this variant.
            if (totalReturn.isNotEmpty()){
                detailP.add(Phrase(" and returned items worth ",print))
                detailP.add(Phrase(LoginHelper.getInstance().getUserData().currencyName, ruppe))
                detailP.add(Phrase(totalReturn,print))
            }
            detailP.alignment= Paragraph.ALIGN_CENTER
            detailP.setSpacingAfter(5F)
            doc.add(detailP)

            val periodPP=Paragraph()
            periodPP.add(Phrase("Period : ", print))
            periodPP.add(Phrase("${period}", print))
            periodPP.alignment= Paragraph.ALIGN_CENTER
            // The period line ends the header with 20pt, separating it from the table.
            periodPP.setSpacingAfter(20F)
            doc.add(periodPP)

            val table= PdfPTable(5)
            // Widths 15/20/20/20/25. The amount column is the widest, at about 131pt on the
            // default page.
            table.setWidths(intArrayOf(15,20, 20,20,25))
            table.widthPercentage=100F

            val cell1= PdfPCell()
            cell1.isUseAscender=true
            cell1.isUseDescender=true
            cell1.setPaddingLeft(7F)
            cell1.setPaddingRight(7F)
            cell1.setPaddingTop(5F)
            cell1.setPaddingBottom(5F)

            val pp1= Paragraph("Date",bold_small)
            pp1.alignment = Paragraph.ALIGN_CENTER
            cell1.addElement(pp1)
            table.addCell(cell1)


            val cell2= PdfPCell()
            cell2.isUseAscender=true
            cell2.isUseDescender=true
            cell2.setPaddingLeft(7F)
            cell2.setPaddingRight(7F)
            cell2.setPaddingTop(5F)
            cell2.setPaddingBottom(5F)
            val pp2= Paragraph("Voucher Number",bold_small)
            pp2.alignment = Paragraph.ALIGN_CENTER
            cell2.addElement(pp2)
            table.addCell(cell2)

            val cell3= PdfPCell()
            cell3.isUseAscender=true
            cell3.isUseDescender=true
            cell3.setPaddingLeft(7F)
            cell3.setPaddingRight(7F)
            cell3.setPaddingTop(5F)
            cell3.setPaddingBottom(5F)
            val pp3= Paragraph("Voucher Type",bold_small)
            pp3.alignment = Paragraph.ALIGN_CENTER
            cell3.addElement(pp3)
            table.addCell(cell3)

            val cell4= PdfPCell()
            cell4.isUseAscender=true
            cell4.isUseDescender=true
            cell4.setPaddingLeft(7F)
            cell4.setPaddingRight(7F)
            cell4.setPaddingTop(5F)
            cell4.setPaddingBottom(5F)
            val pp4= Paragraph("Quantity",bold_small)
            pp4.alignment = Paragraph.ALIGN_CENTER
            cell4.addElement(pp4)
            table.addCell(cell4)

            val cell5= PdfPCell()
            cell5.isUseAscender=true
            cell5.isUseDescender=true
            cell5.setPaddingLeft(7F)
            cell5.setPaddingRight(7F)
            cell5.setPaddingTop(5F)
            cell5.setPaddingBottom(5F)

            val pp5= Paragraph()
            pp5.add(Phrase("Amount( ",bold_small))
            pp5.add(Phrase(LoginHelper.getInstance().getUserData().currencyName, ruppeD))
            pp5.add(Phrase(")",bold_small))
            // The Amount heading is right aligned while the other headings are centred, so it sits
            // above the right-aligned amounts.
            pp5.alignment = Paragraph.ALIGN_RIGHT
            cell5.addElement(pp5)
            table.addCell(cell5)

            // Five cells per model form one row. The order here must match the five headings
            // above.
            for (i in 0 until dataModels.size){
                val p1=PdfPCell()
                p1.isUseAscender=true
                p1.isUseDescender=true
                p1.setPaddingLeft(7F)
                p1.setPaddingRight(7F)
                p1.setPaddingTop(5F)
                p1.setPaddingBottom(5F)
                p1.setVerticalAlignment(Element.ALIGN_MIDDLE)
                val pp1= Paragraph(dataModels[i].date,print)
                pp1.alignment = Paragraph.ALIGN_CENTER
                p1.addElement(pp1)
                table.addCell(p1)

                val p2=PdfPCell()
                p2.isUseAscender=true
                p2.isUseDescender=true
                p2.setPaddingLeft(7F)
                p2.setPaddingRight(7F)
                p2.setPaddingTop(5F)
                p2.setPaddingBottom(5F)
                p2.setVerticalAlignment(Element.ALIGN_MIDDLE)
                val pp2= Paragraph(dataModels[i].voucherNumber,print)
                pp2.alignment = Paragraph.ALIGN_CENTER
                p2.addElement(pp2)
                table.addCell(p2)

                val p3=PdfPCell()
                p3.isUseAscender=true
                p3.isUseDescender=true
                p3.setPaddingLeft(7F)
                p3.setPaddingRight(7F)
                p3.setPaddingTop(5F)
                p3.setPaddingBottom(5F)
                p3.setVerticalAlignment(Element.ALIGN_MIDDLE)
                val pp3= Paragraph(dataModels[i].voucherType,print)
                pp3.alignment = Paragraph.ALIGN_CENTER
                p3.addElement(pp3)
                table.addCell(p3)

                val p4=PdfPCell()
                p4.isUseAscender=true
                p4.isUseDescender=true
                p4.setPaddingLeft(7F)
                p4.setPaddingRight(7F)
                p4.setPaddingTop(5F)
                p4.setPaddingBottom(5F)
                p4.setVerticalAlignment(Element.ALIGN_MIDDLE)
                // Quantity is printed centred as the model's string. No unit or formatting is
                // added.
                val pp4= Paragraph(dataModels[i].quantity,print)
                pp4.alignment = Paragraph.ALIGN_CENTER
                p4.addElement(pp4)
                table.addCell(p4)

                val p5=PdfPCell()
                p5.isUseAscender=true
                p5.isUseDescender=true
                p5.setPaddingLeft(7F)
                p5.setPaddingRight(7F)
                p5.setPaddingTop(5F)
                p5.setPaddingBottom(5F)
                p5.setVerticalAlignment(Element.ALIGN_MIDDLE)
                val pp5= Paragraph()
                // The symbol, then a space and the amount string, right aligned.
                pp5.add(Phrase(LoginHelper.getInstance().getUserData().currencyName, ruppe))
                pp5.add(Phrase(" ${dataModels[i].amount}",print))
                pp5.alignment = Paragraph.ALIGN_RIGHT
                p5.addElement(pp5)
                table.addCell(p5)
            }

            doc.add(table)

            setFooter(doc,isPaid)

            doc.close()
            docWriter.close()
            // Returned only after the document and writer have both been closed.
            return filePath
        }catch (c:Exception){
            return ""
        }
    }

    // Builds the voucher PDF and returns its file path, or "" if anything fails.
    fun getSalesVoucherDetails(
        reportType: String,
        companyName: String, companyAddress: String, companyState: String, companyCountry: String, companyPinCode: String,
        companyGSTIN: String, invoiceNo: String, dateOfSupply: String, deliveryNote: String,
        modeOfPayment: String, supplierRef: String, otherRef: String, buyersOrderNo: String,
        dated: String, billedToName: String, billedToAddress: String, billedToState: String,
        billedToCountry: String, billedToPinCode: String, billedToGSTNo: String,
        dispatchDocNo: String, deliveryNoteDate: String, despatchedThrough: String, destination: String,
        termsOfDelivery: String, companyPan: String, companyLBTNo: String, qty: String, totalAmount: String,
        invoiceTotal: String, invoiceTotalWords: String,
        dataModels: ArrayList<SalesVoucherDetailsModel>,
        dataGSTModels: ArrayList<SalesVoucherDetailsGSTModel>,
        dataHSNModels: ArrayList<SalesVoucherDetailsHSNModel>,
        totalTaxableValue: String, totalCentralTax: String,
        totalStateTax: String, totalIndiaValue: String, totalTax: String,
        isPaid: Boolean,
        billModels: ArrayList<SalesVoucherDetailsBillModel>
    ): String {
        // Lays out an invoice as a stack of tables. In order: a party and reference grid; per
        // bill, optional transport, consignor and consignee blocks; an item table with totals and
        // GST ledger lines; an invoice total box; a tax summary whose shape depends on whether
        // both parties are in the same state; and a signature and declaration block. Each table is
        // added to the document as soon as it is built, so the order of the file.add calls is the
        // order on the page.
        try {
            // Five Times Roman styles: 14pt bold title, 10pt bold labels, 10pt body text, and 8pt
            // bold and normal for the amount in words and the declaration.
            val titleBoldFont = com.itextpdf.text.Font(com.itextpdf.text.Font.FontFamily.TIMES_ROMAN, 14f, com.itextpdf.text.Font.BOLD, BaseColor.BLACK)
            val boldFont = com.itextpdf.text.Font(com.itextpdf.text.Font.FontFamily.TIMES_ROMAN, 10f, com.itextpdf.text.Font.BOLD, BaseColor.BLACK)
            val normalFont = com.itextpdf.text.Font(com.itextpdf.text.Font.FontFamily.TIMES_ROMAN, 10f, com.itextpdf.text.Font.NORMAL, BaseColor.BLACK)
            val declarationBoldFont = com.itextpdf.text.Font(com.itextpdf.text.Font.FontFamily.TIMES_ROMAN, 8f, com.itextpdf.text.Font.BOLD, BaseColor.BLACK)
            val declarationFont = com.itextpdf.text.Font(com.itextpdf.text.Font.FontFamily.TIMES_ROMAN, 8f, com.itextpdf.text.Font.NORMAL, BaseColor.BLACK)
            // 12pt embedded font for currency symbols, a little larger than the 10pt figures next
            // to them.
            val font = FontFactory.getFont("assets/play.otf", BaseFont.IDENTITY_H, true, 12f)

            // By default the company is the issuer and the billed-to party the recipient. These
            // from and to variables feed the top grid, the file name, the tax decision and the
            // signature line.
            var fromHeading = companyName
            var fromAddress = companyAddress
            var fromState = companyState
            var fromCountry = companyCountry
            var fromPinCode = companyPinCode
            var fromGSTIN = companyGSTIN
            var toHeading = billedToName
            var toAddress = billedToAddress
            var toState = billedToState
            var toCountry = billedToCountry
            var toPinCode = billedToPinCode
            var toGSTIN = billedToGSTNo
            // For a purchase invoice the two parties swap places, so the supplier fills the issuer
            // cell and signs, and the company appears under "Billed To". The test is an exact,
            // case-sensitive match on the text PURCHASE_INVOICE also holds, so any other spelling
            // keeps the default roles.
            if (reportType == "Purchase Invoice") {
                fromHeading = billedToName
                fromAddress = billedToAddress
                fromState = billedToState
                fromCountry = billedToCountry
                fromPinCode = billedToPinCode
                fromGSTIN = billedToGSTNo
                toHeading = companyName
                toAddress = companyAddress
                toState = companyState
                toCountry = companyCountry
                toPinCode = companyPinCode
                toGSTIN = companyGSTIN
            }

            // File path and metadata take the issuer name after the swap: the billed-to party for
            // a purchase invoice, the company otherwise.
            val fileName = fromHeading
            val pdfFilePath = FileHelper.getPdfFilePath(fileName)
            val file = Document()
            val write = PdfWriter.getInstance(file, FileOutputStream(pdfFilePath))
            file.open()
            file.addTitle(fileName)
            file.addSubject(fileName)
            file.addAuthor("Sample Accounts Co.")
            file.addCreator("Sample Accounts Co.")
            val preface = Paragraph(reportType, titleBoldFont)
            preface.alignment = Element.ALIGN_CENTER
            preface.spacingAfter = 20f
            file.add(preface)

            // First grid, with three columns at 50/25/25, about 262/131/131pt on the default page.
            // The issuer cell spans four rows on the left, and the eight reference cells after it
            // fill the right two columns, two per row.
            var widths = intArrayOf(50, 25, 25)
            var table = PdfPTable(3)
            table.setWidths(widths)
            table.widthPercentage = 100f
            var cell : PdfPCell
            var para : Paragraph
            cell = PdfPCell()
            cell.setUseAscender(true)
            cell.setUseDescender(true)
            cell.paddingLeft = 7f
            cell.paddingRight = 7f
            cell.paddingTop = 5f
            cell.paddingBottom = 5f
            // The issuer name is uppercased with the default locale and added as a bare Phrase.
            // Labelled Address, State, Country, Pin code and GSTIN paragraphs follow, each made of
            // a bold label chunk and a normal value chunk.
            var text = fromHeading.uppercase(Locale.getDefault())
            cell.addElement(Phrase(text, boldFont))
            para = Paragraph()
            para.add(Chunk("Address : ", boldFont))
            para.add(Chunk(fromAddress, normalFont))
            cell.addElement(para)
            para = Paragraph()
            para.add(Chunk("State : ", boldFont))
            para.add(Chunk(fromState, normalFont))
            cell.addElement(para)
            para = Paragraph()
            para.add(Chunk("Country : ", boldFont))
            para.add(Chunk(fromCountry, normalFont))
            cell.addElement(para)
            para = Paragraph()
            para.add(Chunk("Pin code : ", boldFont))
            para.add(Chunk(fromPinCode, normalFont))
            cell.addElement(para)
            para = Paragraph()
            para.add(Chunk("GSTIN : ", boldFont))
            para.add(Chunk(fromGSTIN, normalFont))
            cell.addElement(para)
            cell.horizontalAlignment = Element.ALIGN_LEFT
            // rowspan 4 must equal the number of rows the eight right-hand cells occupy. Changing
            // the number of reference cells without adjusting it shifts later cells into the wrong
            // slots.
            cell.rowspan = 4
            table.addCell(cell)
            cell = PdfPCell()
            cell.setUseAscender(true)
            cell.setUseDescender(true)
            cell.paddingLeft = 7f
            cell.paddingRight = 7f
            cell.paddingTop = 5f
            cell.paddingBottom = 5f
            // Label and value are added as two separate elements, so the value sits on its own
            // line under the label.
            cell.addElement(Phrase("Invoice No. : ", boldFont))
            cell.addElement(Phrase(invoiceNo, normalFont))
            cell.horizontalAlignment = Element.ALIGN_LEFT
            table.addCell(cell)
            cell = PdfPCell()
            cell.setUseAscender(true)
            cell.setUseDescender(true)
            cell.paddingLeft = 7f
            cell.paddingRight = 7f
            cell.paddingTop = 5f
            cell.paddingBottom = 5f
            cell.addElement(Phrase("Date of Supply : ", boldFont))
            cell.addElement(Phrase(dateOfSupply, normalFont))
            cell.horizontalAlignment = Element.ALIGN_LEFT
            table.addCell(cell)
            cell = PdfPCell()
            cell.setUseAscender(true)
            cell.setUseDescender(true)
            cell.paddingLeft = 7f
            cell.paddingRight = 7f
            cell.paddingTop = 5f
            cell.paddingBottom = 5f
            cell.addElement(Phrase("Delivery Note : ", boldFont))
            cell.addElement(Phrase(deliveryNote, normalFont))
            cell.horizontalAlignment = Element.ALIGN_LEFT
            table.addCell(cell)
            cell = PdfPCell()
            cell.setUseAscender(true)
            cell.setUseDescender(true)
            cell.paddingLeft = 7f
            cell.paddingRight = 7f
            cell.paddingTop = 5f
            cell.paddingBottom = 5f
            cell.addElement(Phrase("Mode/Terms of Payment : ", boldFont))
            cell.addElement(Phrase(modeOfPayment, normalFont))
            cell.horizontalAlignment = Element.ALIGN_LEFT
            table.addCell(cell)
            cell = PdfPCell()
            cell.setUseAscender(true)
            cell.setUseDescender(true)
            cell.paddingLeft = 7f
            cell.paddingRight = 7f
            cell.paddingTop = 5f
            cell.paddingBottom = 5f
            cell.addElement(Phrase("Supplier's Ref : ", boldFont))
            cell.addElement(Phrase(supplierRef, normalFont))
            cell.horizontalAlignment = Element.ALIGN_LEFT
            table.addCell(cell)
            cell = PdfPCell()
            cell.setUseAscender(true)
            cell.setUseDescender(true)
            cell.paddingLeft = 7f
            cell.paddingRight = 7f
            cell.paddingTop = 5f
            cell.paddingBottom = 5f
            cell.addElement(Phrase("Other Reference(s) : ", boldFont))
            cell.addElement(Phrase(otherRef, normalFont))
            cell.horizontalAlignment = Element.ALIGN_LEFT
            table.addCell(cell)
            cell = PdfPCell()
            cell.setUseAscender(true)
            cell.setUseDescender(true)
            cell.paddingLeft = 7f
            cell.paddingRight = 7f
            cell.paddingTop = 5f
            cell.paddingBottom = 5f
            cell.addElement(Phrase("Buyer's Order No. : ", boldFont))
            cell.addElement(Phrase(buyersOrderNo, normalFont))
            cell.horizontalAlignment = Element.ALIGN_LEFT
            table.addCell(cell)
            cell = PdfPCell()
            cell.setUseAscender(true)
            cell.setUseDescender(true)
            cell.paddingLeft = 7f
            cell.paddingRight = 7f
            cell.paddingTop = 5f
            cell.paddingBottom = 5f
            cell.addElement(Phrase("Dated : ", boldFont))
            cell.addElement(Phrase(dated, normalFont))
            cell.horizontalAlignment = Element.ALIGN_LEFT
            table.addCell(cell)
            // completeRow pads an unfinished row with default cells. iText does not render a row
            // left incomplete, so this keeps the grid whole if the cell count changes.
            table.completeRow()
            cell = PdfPCell()
            cell.setUseAscender(true)
            cell.setUseDescender(true)
            cell.paddingLeft = 7f
            cell.paddingRight = 7f
            cell.paddingTop = 5f
            cell.paddingBottom = 5f
            // Recipient block of the same table. Its cell spans three rows beside the dispatch and
            // delivery references, and a two-column terms cell forms the third row.
            cell.addElement(Phrase("Billed To(Name & Add)", normalFont))
            cell.addElement(Phrase(toHeading, boldFont))
            para = Paragraph()
            para.add(Chunk("Address : ", boldFont))
            para.add(Chunk(toAddress, normalFont))
            cell.addElement(para)
            para = Paragraph()
            para.add(Chunk("State : ", boldFont))
            para.add(Chunk(toState, normalFont))
            cell.addElement(para)
            para = Paragraph()
            para.add(Chunk("Country : ", boldFont))
            para.add(Chunk(toCountry, normalFont))
            cell.addElement(para)
            para = Paragraph()
            para.add(Chunk("Pin code : ", boldFont))
            para.add(Chunk(toPinCode, normalFont))
            cell.addElement(para)
            para = Paragraph()
            para.add(Chunk("GSTIN : ", boldFont))
            para.add(Chunk(toGSTIN, normalFont))
            cell.addElement(para)
            cell.horizontalAlignment = Element.ALIGN_LEFT
            // rowspan 3 covers the rows formed by Dispatch Doc No / Delivery Note Date, Despatched
            // through / Destination, and the terms cell.
            cell.rowspan = 3
            table.addCell(cell)
            cell = PdfPCell()
            cell.setUseAscender(true)
            cell.setUseDescender(true)
            cell.paddingLeft = 7f
            cell.paddingRight = 7f
            cell.paddingTop = 5f
            cell.paddingBottom = 5f
            cell.addElement(Phrase("Dispatch Doc No : ", boldFont))
            cell.addElement(Phrase(dispatchDocNo, normalFont))
            cell.horizontalAlignment = Element.ALIGN_LEFT
            table.addCell(cell)
            cell = PdfPCell()
            cell.setUseAscender(true)
            cell.setUseDescender(true)
            cell.paddingLeft = 7f
            cell.paddingRight = 7f
            cell.paddingTop = 5f
            cell.paddingBottom = 5f
            cell.addElement(Phrase("Delivery Note Date : ", boldFont))
            cell.addElement(Phrase(deliveryNoteDate, normalFont))
            cell.horizontalAlignment = Element.ALIGN_LEFT
            table.addCell(cell)
            cell = PdfPCell()
            cell.setUseAscender(true)
            cell.setUseDescender(true)
            cell.paddingLeft = 7f
            cell.paddingRight = 7f
            cell.paddingTop = 5f
            cell.paddingBottom = 5f
            cell.addElement(Phrase("Despatched through : ", boldFont))
            cell.addElement(Phrase(despatchedThrough, normalFont))
            cell.horizontalAlignment = Element.ALIGN_LEFT
            table.addCell(cell)
            cell = PdfPCell()
            cell.setUseAscender(true)
            cell.setUseDescender(true)
            cell.paddingLeft = 7f
            cell.paddingRight = 7f
            cell.paddingTop = 5f
            cell.paddingBottom = 5f
            cell.addElement(Phrase("Destination : ", boldFont))
            cell.addElement(Phrase(destination, normalFont))
            cell.horizontalAlignment = Element.ALIGN_LEFT
            table.addCell(cell)
            cell = PdfPCell()
            cell.setUseAscender(true)
            cell.setUseDescender(true)
            cell.paddingLeft = 7f
            cell.paddingRight = 7f
            cell.paddingTop = 5f
            cell.paddingBottom = 5f
            cell.addElement(Phrase("Terms of Delivery", boldFont))
            cell.addElement(Phrase(termsOfDelivery, normalFont))
            cell.horizontalAlignment = Element.ALIGN_LEFT
            // colspan 2 lets the terms of delivery fill both right-hand columns, which completes
            // the third row of the recipient block.
            cell.colspan = 2
            table.addCell(cell)
            table.completeRow()
            // The header grid is written now. Everything below goes into separate tables added
            // after it.
            file.add(table)

            // One block per bill model, in list order: an optional transporter section, then the
            // consignor and consignee sections. With an empty billModels list none of these
            // sections appear.
            for (h in billModels.indices) {

                val billModel = billModels[h]
                // The transporter heading and its rows are written only when this bill has at
                // least one transporter entry.
                if (billModel.salesVoucherDetailsTransporterModels.size > 0) {
                    // A one-column, full-width table acts as a boxed heading. The widths, table,
                    // cell and para variables are reused for each section, so every table is added
                    // to the document before these variables are reassigned.
                    widths = intArrayOf(100)
                    table = PdfPTable(1)
                    table.setWidths(widths)
                    table.widthPercentage = 100f
                    cell = PdfPCell()
                    cell.setPaddingBottom(5f)
                    para = Paragraph("Transporter Details", boldFont)
                    para.alignment = Paragraph.ALIGN_CENTER
                    cell.addElement(para)
                    table.addCell(cell)
                    table.completeRow()
                    file.add(table)

                    // Each transporter gets its own two-column table. Mode, transporter name,
                    // vehicle number and document number go on the left; distance, transporter ID,
                    // vehicle type and date go on the right.
                    for (p in billModel.salesVoucherDetailsTransporterModels.indices) {
                        widths = intArrayOf(50, 50)
                        table = PdfPTable(2)
                        table.setWidths(widths)
                        table.widthPercentage = 100f
                        cell = PdfPCell()
                        cell.paddingLeft = 5f
                        cell.paddingRight = 5f
                        cell.paddingTop = 5f
                        cell.setUseDescender(true)
                        cell.setUseAscender(true)
                        para= Paragraph()
                        para.alignment = Element.ALIGN_LEFT
                        para.add(Chunk("Mode : ", boldFont))
                        para.add(Chunk(billModel.salesVoucherDetailsTransporterModels[p].mode,normalFont))
                        cell.addElement(para)
                        para= Paragraph()
                        para.alignment = Element.ALIGN_LEFT
                        para.add(Chunk("Transport Name : ", boldFont))
                        para.add(Chunk(billModel.salesVoucherDetailsTransporterModels[p].transporterName,normalFont))
                        cell.addElement(para)
                        para= Paragraph()
                        para.alignment = Element.ALIGN_LEFT
                        para.add(Chunk("Vehicle Number : ", boldFont))
                        para.add(Chunk(billModel.salesVoucherDetailsTransporterModels[p].vehicleNumber,normalFont))
                        cell.addElement(para)
                        para= Paragraph()
                        para.alignment = Element.ALIGN_LEFT
                        para.add(Chunk("Doc/Landing/RR/Airway No. : ", boldFont))
                        para.add(Chunk(billModel.salesVoucherDetailsTransporterModels[p].documentNumber,normalFont))
                        // spacingAfter on the last paragraph gives the cell 5pt below its text,
                        // because these cells leave bottom padding at its default.
                        para.spacingAfter = 5f
                        cell.addElement(para)
                        table.addCell(cell)
                        // The right-hand transporter cell has the same padding setup as the left
                        // one, so both halves start their text at the same height.
                        cell = PdfPCell()
                        cell.paddingLeft = 5f
                        cell.paddingRight = 5f
                        cell.paddingTop = 5f
                        cell.setUseDescender(true)
                        cell.setUseAscender(true)
                        para= Paragraph()

                        para.alignment = Element.ALIGN_LEFT
                        para.add(Chunk("Distance (in KM) : ", boldFont))
                        para.add(Chunk(billModel.salesVoucherDetailsTransporterModels[p].distance,normalFont))
                        cell.addElement(para)
                        para= Paragraph()
                        para.alignment = Element.ALIGN_LEFT
                        para.add(Chunk("Transporter ID : ", boldFont))
                        para.add(Chunk(billModel.salesVoucherDetailsTransporterModels[p].transporterId,normalFont))
                        cell.addElement(para)
                        para= Paragraph()
                        para.alignment = Element.ALIGN_LEFT
                        para.add(Chunk("Vehicle Type : ", boldFont))
                        para.add(Chunk(billModel.salesVoucherDetailsTransporterModels[p].vehicleType,normalFont))
                        cell.addElement(para)
                        para= Paragraph()
                        para.alignment = Element.ALIGN_LEFT
                        para.add(Chunk("Date : ", boldFont))
                        para.add(Chunk(billModel.salesVoucherDetailsTransporterModels[p].date,normalFont))
                        para.spacingAfter = 5f
                        cell.addElement(para)
                        table.addCell(cell)
                        // Two cells make a complete row. completeRow and add write this
                        // transporter before the next one reuses the variables.
                        table.completeRow()
                        file.add(table)
                    }
                }

                // The "Consignor Details (From)" heading is written for every bill, whether or not
                // it had transporters.
                widths = intArrayOf(100)
                table = PdfPTable(1)
                table.setWidths(widths)
                table.widthPercentage = 100f
                cell = PdfPCell()
                cell.setPaddingBottom(5f)
                para = Paragraph("Consignor Details (From)", boldFont)
                para.alignment = Paragraph.ALIGN_CENTER
                cell.addElement(para)
                table.addCell(cell)
                table.completeRow()
                file.add(table)

                // Consignor table: party name, GSTIN and state in the left half, address and pin
                // code in the right half, 50/50.
                widths = intArrayOf(50, 50)
                table = PdfPTable(2)
                table.setWidths(widths)
                table.widthPercentage = 100f
                cell = PdfPCell()
                cell.paddingLeft = 5f
                cell.paddingRight = 5f
                cell.paddingTop = 5f
                cell.setUseDescender(true)
                cell.setUseAscender(true)
                para= Paragraph()
                para.alignment = Paragraph.ALIGN_CENTER
                para.add(Chunk("Bill From", boldFont))
                para.add(Chunk(companyPan,normalFont))
                cell.addElement(para)
                para= Paragraph()
                para.alignment = Element.ALIGN_LEFT
                para.add(Chunk("Consignor : ", boldFont))
                para.add(Chunk(billModel.consignorName,normalFont))
                cell.addElement(para)
                para= Paragraph()
                para.alignment = Element.ALIGN_LEFT
                para.add(Chunk("GSTIN/UIN : ", boldFont))
                para.add(Chunk(billModel.consignorGSTIN,normalFont))
                cell.addElement(para)
                para= Paragraph()
                para.alignment = Element.ALIGN_LEFT
                para.add(Chunk("State : ", boldFont))
                para.add(Chunk(billModel.consignorState,normalFont))
                para.spacingAfter = 5f
                cell.addElement(para)
                table.addCell(cell)
                cell = PdfPCell()
                cell.paddingLeft = 5f
                cell.paddingRight = 5f
                cell.paddingTop = 5f
                cell.setUseDescender(true)
                cell.setUseAscender(true)
                para= Paragraph()
                para.alignment = Paragraph.ALIGN_CENTER
                para.add(Chunk("Dispatch From", boldFont))
                para.add(Chunk(companyPan,normalFont))
                cell.addElement(para)
                para= Paragraph()
                para.alignment = Element.ALIGN_LEFT
                para.add(Chunk("Address1 : ", boldFont))
                para.add(Chunk(billModel.consignorAddress,normalFont))
                cell.addElement(para)
                para= Paragraph()
                para.alignment = Element.ALIGN_LEFT
                para.add(Chunk("Address2 : ", boldFont))
                para.add(Chunk("",normalFont))
                cell.addElement(para)
                para= Paragraph()
                para.alignment = Element.ALIGN_LEFT
                para.add(Chunk("Place : ", boldFont))
                para.add(Chunk("",normalFont))
                cell.addElement(para)
                para= Paragraph()
                para.alignment = Element.ALIGN_LEFT
                para.add(Chunk("Pincode : ", boldFont))
                para.add(Chunk(billModel.consignorPinCode,normalFont))
                para.spacingAfter = 5f
                cell.addElement(para)
                table.addCell(cell)
                table.completeRow()
                file.add(table)

                // The "Consignee Details (To)" heading repeats the boxed heading pattern of the
                // consignor section.
                widths = intArrayOf(100)
                table = PdfPTable(1)
                table.setWidths(widths)
                table.widthPercentage = 100f
                cell = PdfPCell()
                cell.setPaddingBottom(5f)
                para = Paragraph("Consignee Details (To)", boldFont)
                para.alignment = Paragraph.ALIGN_CENTER
                cell.addElement(para)
                table.addCell(cell)
                table.completeRow()
                file.add(table)

                // Consignee table: name, GSTIN and state on the left, ship-to address and pin code
                // on the right.
                widths = intArrayOf(50, 50)
                table = PdfPTable(2)
                table.setWidths(widths)
                table.widthPercentage = 100f
                cell = PdfPCell()
                cell.paddingLeft = 5f
                cell.paddingRight = 5f
                cell.paddingTop = 5f
                cell.setUseDescender(true)
                cell.setUseAscender(true)
                para= Paragraph()
                para.alignment = Paragraph.ALIGN_CENTER
                para.add(Chunk("Bill To", boldFont))
                para.add(Chunk(companyPan,normalFont))
                cell.addElement(para)
                para= Paragraph()
                para.alignment = Element.ALIGN_LEFT
                para.add(Chunk("Consignee : ", boldFont))
                para.add(Chunk(billModel.consigneeName,normalFont))
                cell.addElement(para)
                para= Paragraph()
                para.alignment = Element.ALIGN_LEFT
                para.add(Chunk("GSTIN : ", boldFont))
                para.add(Chunk(billModel.consigneeGSTIN,normalFont))
                cell.addElement(para)
                para= Paragraph()
                para.alignment = Element.ALIGN_LEFT
                para.add(Chunk("State : ", boldFont))
                para.add(Chunk(billModel.consigneeState,normalFont))
                para.spacingAfter = 5f
                cell.addElement(para)
                table.addCell(cell)
                cell = PdfPCell()
                cell.paddingLeft = 5f
                cell.paddingRight = 5f
                cell.paddingTop = 5f
                cell.setUseDescender(true)
                cell.setUseAscender(true)
                para= Paragraph()
                para.alignment = Paragraph.ALIGN_CENTER
                para.add(Chunk("Ship To", boldFont))
                para.add(Chunk(companyPan,normalFont))
                cell.addElement(para)
                para= Paragraph()
                para.alignment = Element.ALIGN_LEFT
                para.add(Chunk("Address1 : ", boldFont))
                para.add(Chunk(billModel.consigneeAddress,normalFont))
                cell.addElement(para)
                para= Paragraph()
                para.alignment = Element.ALIGN_LEFT
                para.add(Chunk("Address2 : ", boldFont))
                para.add(Chunk("",normalFont))
                cell.addElement(para)
                para= Paragraph()
                para.alignment = Element.ALIGN_LEFT
                para.add(Chunk("Place : ", boldFont))
                para.add(Chunk("",normalFont))
                cell.addElement(para)
                para= Paragraph()
                para.alignment = Element.ALIGN_LEFT
                para.add(Chunk("Pincode : ", boldFont))
                para.add(Chunk(billModel.consigneePinCode,normalFont))
                para.spacingAfter = 5f
                cell.addElement(para)
                table.addCell(cell)
                table.completeRow()
                file.add(table)
            }

            // Item headings live in their own table with the same 8/33/10/9/11/9/20 widths as the
            // body table below, so the headings sit over their values. On the default page the
            // description column is about 173pt wide.
            widths = intArrayOf(8, 33, 10, 9, 11, 9, 20)
            table = PdfPTable(7)
            table.setWidths(widths)
            table.widthPercentage = 100f
            cell = PdfPCell()
            para = Paragraph("Sr No.", boldFont)
            para.alignment = Paragraph.ALIGN_CENTER
            cell.addElement(para)
            // Only the first heading cell gets 10pt bottom padding. iText sizes a row by its
            // tallest cell, so the whole heading row gets that extra height.
            cell.setPaddingBottom(10f)
            table.addCell(cell)
            cell = PdfPCell()
            para = Paragraph("Description of Goods", boldFont)
            para.alignment = Paragraph.ALIGN_CENTER
            cell.addElement(para)
            table.addCell(cell)
            cell = PdfPCell()
            para = Paragraph("HSN/SAC", boldFont)
            para.alignment = Paragraph.ALIGN_CENTER
            cell.addElement(para)
            table.addCell(cell)
            cell = PdfPCell()
            para = Paragraph("Quantity", boldFont)
            para.alignment = Paragraph.ALIGN_CENTER
            cell.addElement(para)
            table.addCell(cell)
            cell = PdfPCell()
            para = Paragraph("Rate", boldFont)
            para.alignment = Paragraph.ALIGN_CENTER
            cell.addElement(para)
            table.addCell(cell)
            cell = PdfPCell()
            para = Paragraph("Disc. %", boldFont)
            para.alignment = Paragraph.ALIGN_CENTER
            cell.addElement(para)
            table.addCell(cell)
            cell = PdfPCell()
            para = Paragraph("Amount", boldFont)
            para.alignment = Paragraph.ALIGN_CENTER
            cell.addElement(para)
            table.addCell(cell)
            table.completeRow()
            file.add(table)

            // Body table with identical widths. Items, the TOTAL row and the GST lines all go into
            // this one table.
            widths = intArrayOf(8, 33, 10, 9, 11, 9, 20)
            table = PdfPTable(7)
            table.setWidths(widths)
            table.widthPercentage = 100f

            // Seven cells per item make one row, built in dataModels order.
            for (l in dataModels.indices) {

                cell = PdfPCell()
                cell.paddingLeft = 5f
                cell.paddingRight = 5f
                // The first item row gets 5pt top padding and later rows none, so the list starts
                // clear of the heading table while the rows below sit tight together.
                if (l == 0) cell.paddingTop = 5f
                else cell.paddingTop = 0f
                cell.paddingBottom = 5f
                cell.setUseDescender(true)
                cell.setUseAscender(true)
                // Top and bottom borders are removed on every item cell, so item rows read as
                // continuous columns rather than boxed rows.
                cell.setBorderWidthTop(0f)
                cell.setBorderWidthBottom(0f)
                para = Paragraph(dataModels[l].srNo, normalFont)
                para.alignment = Paragraph.ALIGN_CENTER
                cell.addElement(para)
                table.addCell(cell)
                cell = PdfPCell()
                cell.paddingLeft = 5f
                cell.paddingRight = 5f
                if (l == 0) cell.paddingTop = 5f
                else cell.paddingTop = 0f
                cell.paddingBottom = 5f
                cell.setUseDescender(true)
                cell.setUseAscender(true)
                cell.setBorderWidthTop(0f)
                cell.setBorderWidthBottom(0f)
                // From the second column on, the left border is also removed. Each vertical
                // divider then comes only from the right border of the cell to its left.
                cell.setBorderWidthLeft(0f)
                para = Paragraph(dataModels[l].descriptionGoods, normalFont)
                para.alignment = Paragraph.ALIGN_LEFT
                cell.addElement(para)
                table.addCell(cell)
                cell = PdfPCell()
                cell.paddingLeft = 5f
                cell.paddingRight = 5f
                if (l == 0) cell.paddingTop = 5f
                else cell.paddingTop = 0f
                cell.paddingBottom = 5f
                cell.setUseDescender(true)
                cell.setUseAscender(true)
                cell.setBorderWidthTop(0f)
                cell.setBorderWidthBottom(0f)
                cell.setBorderWidthLeft(0f)
                para = Paragraph(dataModels[l].hsn, normalFont)
                para.alignment = Paragraph.ALIGN_CENTER
                cell.addElement(para)
                table.addCell(cell)
                cell = PdfPCell()
                cell.paddingLeft = 5f
                cell.paddingRight = 5f
                if (l == 0) cell.paddingTop = 5f
                else cell.paddingTop = 0f
                cell.paddingBottom = 5f
                cell.setUseDescender(true)
                cell.setUseAscender(true)
                cell.setBorderWidthTop(0f)
                cell.setBorderWidthBottom(0f)
                cell.setBorderWidthLeft(0f)
                para = Paragraph(dataModels[l].quantity, normalFont)
                para.alignment = Paragraph.ALIGN_CENTER
                cell.addElement(para)
                table.addCell(cell)
                cell = PdfPCell()
                cell.paddingLeft = 5f
                cell.paddingRight = 5f
                if (l == 0) cell.paddingTop = 5f
                else cell.paddingTop = 0f
                cell.paddingBottom = 5f
                cell.setUseDescender(true)
                cell.setUseAscender(true)
                cell.setBorderWidthTop(0f)
                cell.setBorderWidthBottom(0f)
                cell.setBorderWidthLeft(0f)
                para = Paragraph(dataModels[l].rate, normalFont)
                para.alignment = Paragraph.ALIGN_RIGHT
                cell.addElement(para)
                table.addCell(cell)
                cell = PdfPCell()
                cell.paddingLeft = 5f
                cell.paddingRight = 5f
                if (l == 0) cell.paddingTop = 5f
                else cell.paddingTop = 0f
                cell.paddingBottom = 5f
                cell.setUseDescender(true)
                cell.setUseAscender(true)
                cell.setBorderWidthTop(0f)
                cell.setBorderWidthBottom(0f)
                cell.setBorderWidthLeft(0f)
                para = Paragraph()
                // The discount is the model's disc string with " %" appended; for example "5"
                // becomes "5 %".
                para.add(Phrase(dataModels[l].disc + " %", normalFont))
                para.alignment = Paragraph.ALIGN_RIGHT
                cell.addElement(para)
                table.addCell(cell)
                cell = PdfPCell()
                cell.paddingLeft = 5f
                cell.paddingRight = 5f
                if (l == 0) cell.paddingTop = 5f
                else cell.paddingTop = 0f
                cell.paddingBottom = 5f
                cell.setUseDescender(true)
                cell.setUseAscender(true)
                cell.setBorderWidthTop(0f)
                cell.setBorderWidthBottom(0f)
                cell.setBorderWidthLeft(0f)
                para = Paragraph()
                para.add(Phrase(LoginHelper.getInstance().getUserData().currencyName, font))
                // The amount goes through Utility.getFormattedAmountWithoutRupee and is prefixed
                // with a space. The symbol before it comes from the embedded font.
                para.add(Phrase(" " + Utility.getFormattedAmountWithoutRupee(dataModels[l].amount), normalFont))
                para.alignment = Paragraph.ALIGN_RIGHT
                cell.addElement(para)
                table.addCell(cell)
            }

            // Item rows are already complete at seven cells each. completeRow only adds cells if a
            // row was left short.
            table.completeRow()
            // TOTAL row with seven cells matching the item columns: blank, "TOTAL" under the
            // description, blank HSN, qty under Quantity, blank rate and discount, and totalAmount
            // under Amount.
            cell = PdfPCell()
            cell.setUseAscender(true)
            cell.setUseDescender(true)
            cell.paddingLeft = 5f
            cell.paddingRight = 5f
            cell.paddingTop = 5f
            cell.paddingBottom = 5f
            para = Paragraph("", normalFont)
            para.alignment = Paragraph.ALIGN_RIGHT
            cell.addElement(para)
            table.addCell(cell)
            cell = PdfPCell()
            cell.paddingLeft = 5f
            cell.paddingRight = 5f
            cell.paddingTop = 5f
            cell.paddingBottom = 5f
            cell.setUseDescender(true)
            para = Paragraph("TOTAL", boldFont)
            para.alignment = Paragraph.ALIGN_RIGHT
            cell.addElement(para)
            table.addCell(cell)
            cell = PdfPCell()
            cell.setUseAscender(true)
            cell.setUseDescender(true)
            cell.paddingLeft = 5f
            cell.paddingRight = 5f
            cell.paddingTop = 5f
            cell.paddingBottom = 5f
            para = Paragraph("", normalFont)
            para.alignment = Paragraph.ALIGN_RIGHT
            cell.addElement(para)
            table.addCell(cell)
            cell = PdfPCell()
            cell.paddingLeft = 5f
            cell.paddingRight = 5f
            cell.paddingTop = 5f
            cell.paddingBottom = 5f
            para = Paragraph(qty, normalFont)
            para.alignment = Paragraph.ALIGN_RIGHT
            cell.addElement(para)
            table.addCell(cell)
            cell = PdfPCell()
            cell.setUseDescender(true)
            cell.paddingLeft = 5f
            cell.paddingRight = 5f
            cell.paddingTop = 5f
            cell.paddingBottom = 5f
            para = Paragraph("", normalFont)
            para.alignment = Paragraph.ALIGN_RIGHT
            cell.addElement(para)
            table.addCell(cell)
            cell = PdfPCell()
            cell.setUseDescender(true)
            cell.paddingLeft = 5f
            cell.paddingRight = 5f
            cell.paddingTop = 5f
            cell.paddingBottom = 5f
            para = Paragraph("", normalFont)
            para.alignment = Paragraph.ALIGN_CENTER
            cell.addElement(para)
            table.addCell(cell)
            cell = PdfPCell()
            cell.setUseDescender(true)
            cell.paddingLeft = 5f
            cell.paddingRight = 5f
            cell.paddingTop = 5f
            cell.paddingBottom = 5f
            para = Paragraph()
            para.add(Phrase(LoginHelper.getInstance().getUserData().currencyName, font))
            // totalAmount goes through the same formatter as the item amounts, in the bold style,
            // right after the symbol.
            para.add(Phrase(Utility.getFormattedAmountWithoutRupee(totalAmount), boldFont))
            para.alignment = Paragraph.ALIGN_RIGHT
            cell.addElement(para)
            table.addCell(cell)
            table.completeRow()



            // Each GST model adds one seven-cell row below the TOTAL row. Its name goes in the
            // description column, its hsnCode in the HSN column and its amount in the Amount
            // column; the other cells stay empty.
            for (o in dataGSTModels.indices) {
                cell = PdfPCell()
                para = Paragraph("", normalFont)
                cell.addElement(para)
                table.addCell(cell)
                cell = PdfPCell()
                cell.paddingLeft = 5f
                cell.paddingRight = 5f
                cell.paddingTop = 5f
                cell.paddingBottom = 5f
                cell.setUseAscender(true)
                cell.setUseDescender(true)
                para = Paragraph(dataGSTModels[o].name, normalFont)
                para.alignment = Paragraph.ALIGN_LEFT
                cell.addElement(para)
                table.addCell(cell)
                cell = PdfPCell()
                para = Paragraph(dataGSTModels[o].hsnCode, normalFont)
                para.alignment = Paragraph.ALIGN_CENTER
                cell.addElement(para)
                table.addCell(cell)
                cell = PdfPCell()
                para = Paragraph("", normalFont)
                para.alignment = Paragraph.ALIGN_RIGHT
                cell.addElement(para)
                table.addCell(cell)
                cell = PdfPCell()
                para = Paragraph("", normalFont)
                para.alignment = Paragraph.ALIGN_RIGHT
                cell.addElement(para)
                table.addCell(cell)
                cell = PdfPCell()
                para = Paragraph("", normalFont)
                para.alignment = Paragraph.ALIGN_RIGHT
                cell.addElement(para)
                table.addCell(cell)
                cell = PdfPCell()
                cell.paddingLeft = 5f
                cell.paddingRight = 5f
                cell.paddingTop = 5f
                cell.paddingBottom = 5f
                cell.setUseDescender(true)
                cell.setUseAscender(true)
                para = Paragraph()
                para.add(Phrase(LoginHelper.getInstance().getUserData().currencyName, font))
                para.add(Phrase(" " + Utility.getFormattedAmountWithoutRupee(dataGSTModels[o].amount), normalFont))
                para.alignment = Paragraph.ALIGN_RIGHT
                cell.addElement(para)
                table.addCell(cell)
                // A full seven-cell row makes completeRow add nothing. It only matters if a cell
                // is ever dropped from the pattern above.
                table.completeRow()
            }
            // Items, the TOTAL row and the GST lines are written together as one table, in that
            // order.
            file.add(table)

            // Invoice total box with three columns at 50/25/25: total quantity, a label cell and a
            // value cell, then a full-width row for the amount in words.
            widths = intArrayOf(50, 25, 25)
            table = PdfPTable(3)
            table.setWidths(widths)
            table.widthPercentage = 100f
            cell = PdfPCell()
            cell.paddingLeft = 5f
            cell.paddingRight = 5f
            cell.paddingTop = 5f
            cell.paddingBottom = 5f
            cell.setUseDescender(true)
            cell.setUseAscender(true)
            para = Paragraph()
            para.add(Chunk("Total Qty : ", boldFont))
            para.add(Chunk(qty, normalFont))
            para.alignment = Paragraph.ALIGN_CENTER
            cell.addElement(para)
            table.addCell(cell)
            cell = PdfPCell()
            cell.paddingLeft = 5f
            cell.paddingRight = 5f
            cell.paddingTop = 5f
            cell.paddingBottom = 5f
            cell.setUseDescender(true)
            cell.setUseAscender(true)
            // The label cell drops its right border and the value cell its left border, so
            // "Invoice Total(INR)" and the amount look like one box with two alignments.
            cell.setBorderWidthRight(0f)
            para = Paragraph()
            para.add(Phrase("Invoice Total(INR) : ", boldFont))
            para.alignment = Paragraph.ALIGN_LEFT
            cell.addElement(para)
            table.addCell(cell)
            cell = PdfPCell()
            cell.paddingLeft = 5f
            cell.paddingRight = 5f
            cell.paddingTop = 5f
            cell.paddingBottom = 5f
            cell.setUseDescender(true)
            cell.setUseAscender(true)
            cell.setBorderWidthLeft(0f)
            para = Paragraph()
            para.add(Phrase(LoginHelper.getInstance().getUserData().currencyName, font))
            para.add(Phrase(Utility.getFormattedAmountWithoutRupee(invoiceTotal), boldFont))
            para.alignment = Paragraph.ALIGN_RIGHT
            cell.addElement(para)
            table.addCell(cell)
            table.completeRow()
            cell = PdfPCell()
            cell.paddingLeft = 5f
            cell.paddingRight = 5f
            cell.paddingTop = 5f
            cell.paddingBottom = 5f
            cell.setUseDescender(true)
            cell.setUseAscender(true)
            para = Paragraph()
            para.add(Chunk("Invoice Amount (in words) : ", declarationBoldFont))
            para.add(Chunk(invoiceTotalWords, declarationFont))
            para.alignment = Paragraph.ALIGN_LEFT
            // colspan 3 stretches the amount in words across the full width, finishing the second
            // row of this table.
            cell.colspan = 3
            cell.addElement(para)
            table.addCell(cell)
            file.add(table)

            // Same state (GSTIN state code or state name matches): CGST/SGST table, otherwise IGST table
            var isAppliedHSNWiseTaxation: Boolean
            if (toGSTIN.isNotEmpty() && toGSTIN.trim() != "-") {
                // The recipient GSTIN must have at least two characters here, or substring throws
                // and the method returns an empty string. For example, both sides starting "27"
                // gives true, while "29" against an issuer starting "27" gives false.
                isAppliedHSNWiseTaxation = fromGSTIN.startsWith(toGSTIN.substring(0, 2))
            } else {
                isAppliedHSNWiseTaxation = true
            }
            // A GSTIN mismatch is overridden when the state names match, ignoring case under the
            // default locale. For example, "StateA" and "STATEA" count as the same state.
            if (!isAppliedHSNWiseTaxation && toState.lowercase(Locale.getDefault()) == fromState.lowercase(Locale.getDefault())) isAppliedHSNWiseTaxation = true


            // false means the parties are treated as being in different states, and the IGST
            // layout is used. Both tax layouts are skipped when dataHSNModels is empty.
            if (!isAppliedHSNWiseTaxation) {
                var i: Int
                if (dataHSNModels.size > 0) {
                    // Five columns at 32/18/10/15/25. In the first heading row, HSN/SAC, Taxable
                    // Value and Total Tax Amount span two rows and IGST spans two columns. The
                    // second row therefore holds only Rate and Amount, which iText places under
                    // IGST because the rowspans fill the other slots.
                    widths = intArrayOf(32, 18, 10, 15, 25)
                    table = PdfPTable(5)
                    table.setWidths(widths)
                    table.widthPercentage = 100f
                    cell = PdfPCell()
                    cell.paddingLeft = 5f
                    cell.paddingRight = 5f
                    cell.paddingTop = 5f
                    cell.paddingBottom = 5f
                    cell.setUseDescender(true)
                    cell.setUseAscender(true)
                    para = Paragraph("HSN/SAC", boldFont)
                    para.alignment = Paragraph.ALIGN_CENTER
                    cell.rowspan = 2
                    cell.addElement(para)
                    table.addCell(cell)
                    cell = PdfPCell()
                    cell.paddingLeft = 5f
                    cell.paddingRight = 5f
                    cell.paddingTop = 5f
                    cell.paddingBottom = 5f
                    cell.setUseDescender(true)
                    cell.setUseAscender(true)
                    para = Paragraph("Taxable Value", boldFont)
                    para.alignment = Paragraph.ALIGN_CENTER
                    cell.rowspan = 2
                    cell.addElement(para)
                    table.addCell(cell)
                    cell = PdfPCell()
                    cell.paddingLeft = 5f
                    cell.paddingRight = 5f
                    cell.paddingTop = 5f
                    cell.paddingBottom = 5f
                    cell.setUseDescender(true)
                    cell.setUseAscender(true)
                    para = Paragraph("IGST", boldFont)
                    para.alignment = Paragraph.ALIGN_CENTER
                    cell.addElement(para)
                    cell.colspan = 2
                    table.addCell(cell)
                    cell = PdfPCell()
                    cell.paddingLeft = 5f
                    cell.paddingRight = 5f
                    cell.paddingTop = 5f
                    cell.paddingBottom = 5f
                    cell.setUseDescender(true)
                    cell.setUseAscender(true)
                    para = Paragraph("Total Tax Amount", boldFont)
                    para.alignment = Paragraph.ALIGN_CENTER
                    cell.rowspan = 2
                    cell.addElement(para)
                    table.addCell(cell)
                    cell = PdfPCell()
                    cell.paddingLeft = 5f
                    cell.paddingRight = 5f
                    cell.paddingTop = 5f
                    cell.paddingBottom = 5f
                    cell.setUseDescender(true)
                    cell.setUseAscender(true)
                    para = Paragraph("Rate", boldFont)
                    para.alignment = Paragraph.ALIGN_CENTER
                    cell.addElement(para)
                    table.addCell(cell)
                    cell = PdfPCell()
                    cell.paddingLeft = 5f
                    cell.paddingRight = 5f
                    cell.paddingTop = 5f
                    cell.paddingBottom = 5f
                    cell.setUseDescender(true)
                    cell.setUseAscender(true)
                    para = Paragraph("Amount", boldFont)
                    para.alignment = Paragraph.ALIGN_CENTER
                    cell.addElement(para)
                    table.addCell(cell)
                    // An index-based loop. Each pass adds five cells: name, taxable value, rate
                    // with "%" appended, IGST amount and total tax. For example, rateIndiaTax "18"
                    // prints "18%".
                    i = 0
                    while (i < dataHSNModels.size) {
                        cell = PdfPCell()
                        para = Paragraph()
                        para.add(
                            Phrase(
                                dataHSNModels[i].name,
                                normalFont
                            )
                        )
                        para.alignment = Paragraph.ALIGN_CENTER
                        cell.addElement(para)
                        table.addCell(cell)
                        cell = PdfPCell()
                        cell.paddingLeft = 5f
                        cell.paddingRight = 5f
                        cell.paddingTop = 5f
                        cell.paddingBottom = 5f
                        cell.setUseDescender(true)
                        cell.setUseAscender(true)
                        para = Paragraph()
                        para.add(Phrase(LoginHelper.getInstance().getUserData().currencyName, font))
                        para.add(
                            Phrase(
                                Utility.getFormattedAmountWithoutRupee(dataHSNModels[i].taxableValue),
                                normalFont
                            )
                        )
                        para.alignment = Paragraph.ALIGN_RIGHT
                        cell.addElement(para)
                        table.addCell(cell)
                        cell = PdfPCell()
                        para = Paragraph()
                        para.add(
                            Phrase(
                                dataHSNModels[i].rateIndiaTax + "%",
                                normalFont
                            )
                        )
                        para.alignment = Paragraph.ALIGN_CENTER
                        cell.addElement(para)
                        table.addCell(cell)
                        cell = PdfPCell()
                        cell.paddingLeft = 5f
                        cell.paddingRight = 5f
                        cell.paddingTop = 5f
                        cell.paddingBottom = 5f
                        cell.setUseDescender(true)
                        cell.setUseAscender(true)
                        para = Paragraph()
                        para.add(Phrase(LoginHelper.getInstance().getUserData().currencyName, font))
                        para.add(
                            Phrase(
                                Utility.getFormattedAmountWithoutRupee(dataHSNModels[i].amountIndiaTax),
                                normalFont
                            )
                        )
                        para.alignment = Paragraph.ALIGN_RIGHT
                        cell.addElement(para)
                        table.addCell(cell)
                        cell = PdfPCell()
                        cell.paddingLeft = 5f
                        cell.paddingRight = 5f
                        cell.paddingTop = 5f
                        cell.paddingBottom = 5f
                        cell.setUseDescender(true)
                        cell.setUseAscender(true)
                        para = Paragraph()
                        para.add(Phrase(LoginHelper.getInstance().getUserData().currencyName, font))
                        para.add(
                            Phrase(
                                Utility.getFormattedAmountWithoutRupee(dataHSNModels[i].totalTaxAmount),
                                normalFont
                            )
                        )
                        para.alignment = Paragraph.ALIGN_RIGHT
                        cell.addElement(para)
                        table.addCell(cell)
                        table.completeRow()
                        i++
                    }
                    // Totals row: "Total", totalTaxableValue, a blank under Rate, totalIndiaValue
                    // under the IGST amount, then totalTax.
                    cell = PdfPCell()
                    cell.paddingLeft = 5f
                    cell.paddingRight = 5f
                    cell.paddingTop = 5f
                    cell.paddingBottom = 5f
                    para = Paragraph("Total", normalFont)
                    para.alignment = Paragraph.ALIGN_RIGHT
                    cell.addElement(para)
                    table.addCell(cell)
                    cell = PdfPCell()
                    cell.paddingLeft = 5f
                    cell.paddingRight = 5f
                    cell.paddingTop = 5f
                    cell.paddingBottom = 5f
                    cell.setUseDescender(true)
                    cell.setUseAscender(true)
                    para = Paragraph()
                    para.add(Phrase(LoginHelper.getInstance().getUserData().currencyName, font))
                    para.add(Phrase(Utility.getFormattedAmountWithoutRupee(totalTaxableValue), boldFont))
                    para.alignment = Paragraph.ALIGN_RIGHT
                    cell.addElement(para)
                    table.addCell(cell)
                    cell = PdfPCell()
                    cell.paddingLeft = 5f
                    cell.paddingRight = 5f
                    cell.paddingTop = 5f
                    cell.paddingBottom = 5f
                    cell.setUseDescender(true)
                    cell.setUseAscender(true)
                    para = Paragraph("", normalFont)
                    para.alignment = Paragraph.ALIGN_CENTER
                    cell.addElement(para)
                    table.addCell(cell)
                    cell = PdfPCell()
                    cell.paddingLeft = 5f
                    cell.paddingRight = 5f
                    cell.paddingTop = 5f
                    cell.paddingBottom = 5f
                    cell.setUseDescender(true)
                    cell.setUseAscender(true)
                    para = Paragraph()
                    para.add(Phrase(LoginHelper.getInstance().getUserData().currencyName, font))
                    para.add(Phrase(Utility.getFormattedAmountWithoutRupee(totalIndiaValue), boldFont))
                    para.alignment = Paragraph.ALIGN_RIGHT
                    cell.addElement(para)
                    table.addCell(cell)
                    cell = PdfPCell()
                    cell.paddingLeft = 5f
                    cell.paddingRight = 5f
                    cell.paddingTop = 5f
                    cell.paddingBottom = 5f
                    cell.setUseDescender(true)
                    cell.setUseAscender(true)
                    para = Paragraph()
                    para.add(Phrase(LoginHelper.getInstance().getUserData().currencyName, font))
                    para.add(Phrase(Utility.getFormattedAmountWithoutRupee(totalTax), boldFont))
                    para.alignment = Paragraph.ALIGN_RIGHT
                    cell.addElement(para)
                    table.addCell(cell)
                    table.completeRow()
                    file.add(table)
                }
            } else if (dataHSNModels.size > 0) {
                // Seven columns at 28/15/6/12/6/12/21. CGST and SGST each span a narrow rate
                // column and a wider amount column, beside HSN, taxable value and total tax
                // columns that span two rows. The second heading row holds Rate, Amount, Rate,
                // Amount.
                widths = intArrayOf(28, 15, 6, 12, 6, 12, 21)
                table = PdfPTable(7)
                table.setWidths(widths)
                table.widthPercentage = 100f
                cell = PdfPCell()
                cell.paddingLeft = 5f
                cell.paddingRight = 5f
                cell.paddingTop = 5f
                cell.paddingBottom = 5f
                cell.setUseDescender(true)
                cell.setUseAscender(true)
                para = Paragraph("HSN/SAC", boldFont)
                para.alignment = Paragraph.ALIGN_CENTER
                cell.rowspan = 2
                cell.addElement(para)
                table.addCell(cell)
                cell = PdfPCell()
                cell.paddingLeft = 5f
                cell.paddingRight = 5f
                cell.paddingTop = 5f
                cell.paddingBottom = 5f
                cell.setUseDescender(true)
                cell.setUseAscender(true)
                para = Paragraph("Taxable Value", boldFont)
                para.alignment = Paragraph.ALIGN_CENTER
                cell.rowspan = 2
                cell.addElement(para)
                table.addCell(cell)
                cell = PdfPCell()
                cell.paddingLeft = 5f
                cell.paddingRight = 5f
                cell.paddingTop = 5f
                cell.paddingBottom = 5f
                cell.setUseDescender(true)
                cell.setUseAscender(true)
                para = Paragraph("CGST", boldFont)
                para.alignment = Paragraph.ALIGN_CENTER
                cell.addElement(para)
                cell.colspan = 2
                table.addCell(cell)
                cell = PdfPCell()
                cell.paddingLeft = 5f
                cell.paddingRight = 5f
                cell.paddingTop = 5f
                cell.paddingBottom = 5f
                cell.setUseDescender(true)
                cell.setUseAscender(true)
                para = Paragraph("SGST", boldFont)
                para.alignment = Paragraph.ALIGN_CENTER
                cell.addElement(para)
                cell.colspan = 2
                table.addCell(cell)
                cell = PdfPCell()
                cell.paddingLeft = 5f
                cell.paddingRight = 5f
                cell.paddingTop = 5f
                cell.paddingBottom = 5f
                cell.setUseDescender(true)
                cell.setUseAscender(true)
                para = Paragraph("Total Tax Amount", boldFont)
                para.alignment = Paragraph.ALIGN_CENTER
                cell.rowspan = 2
                cell.addElement(para)
                table.addCell(cell)
                cell = PdfPCell()
                cell.paddingLeft = 5f
                cell.paddingRight = 5f
                cell.paddingTop = 5f
                cell.paddingBottom = 5f
                cell.setUseDescender(true)
                cell.setUseAscender(true)
                para = Paragraph("Rate", boldFont)
                para.alignment = Paragraph.ALIGN_CENTER
                cell.addElement(para)
                table.addCell(cell)
                cell = PdfPCell()
                cell.paddingLeft = 5f
                cell.paddingRight = 5f
                cell.paddingTop = 5f
                cell.paddingBottom = 5f
                cell.setUseDescender(true)
                cell.setUseAscender(true)
                para = Paragraph("Amount", boldFont)
                para.alignment = Paragraph.ALIGN_CENTER
                cell.addElement(para)
                table.addCell(cell)
                cell = PdfPCell()
                cell.paddingLeft = 5f
                cell.paddingRight = 5f
                cell.paddingTop = 5f
                cell.paddingBottom = 5f
                cell.setUseDescender(true)
                cell.setUseAscender(true)
                para = Paragraph("Rate", boldFont)
                para.alignment = Paragraph.ALIGN_CENTER
                cell.addElement(para)
                table.addCell(cell)
                cell = PdfPCell()
                cell.paddingLeft = 5f
                cell.paddingRight = 5f
                cell.paddingTop = 5f
                cell.paddingBottom = 5f
                cell.setUseDescender(true)
                cell.setUseAscender(true)
                para = Paragraph("Amount", boldFont)
                para.alignment = Paragraph.ALIGN_CENTER
                cell.addElement(para)
                table.addCell(cell)
                table.completeRow()
                // Seven cells per HSN model: name, taxable value, central rate and amount, state
                // rate and amount, and total tax. Rates get "%" appended.
                for (k in dataHSNModels.indices) {
                    cell = PdfPCell()
                    para = Paragraph()
                    para.add(
                        Phrase(
                            dataHSNModels[k].name,
                            normalFont
                        )
                    )
                    para.alignment = Paragraph.ALIGN_CENTER
                    cell.addElement(para)
                    table.addCell(cell)
                    cell = PdfPCell()
                    cell.paddingLeft = 5f
                    cell.paddingRight = 5f
                    cell.paddingTop = 5f
                    cell.paddingBottom = 5f
                    cell.setUseDescender(true)
                    cell.setUseAscender(true)
                    para = Paragraph()
                    para.add(Phrase(LoginHelper.getInstance().getUserData().currencyName, font))
                    para.add(
                        Phrase(
                            Utility.getFormattedAmountWithoutRupee(dataHSNModels[k].taxableValue),
                            normalFont
                        )
                    )
                    para.alignment = Paragraph.ALIGN_RIGHT
                    cell.addElement(para)
                    table.addCell(cell)
                    cell = PdfPCell()
                    para = Paragraph()
                    para.add(
                        Phrase(
                            dataHSNModels[k].rateCentralTax + "%",
                            normalFont
                        )
                    )
                    para.alignment = Paragraph.ALIGN_CENTER
                    cell.addElement(para)
                    table.addCell(cell)
                    cell = PdfPCell()
                    cell.paddingLeft = 5f
                    cell.paddingRight = 5f
                    cell.paddingTop = 5f
                    cell.paddingBottom = 5f
                    cell.setUseDescender(true)
                    cell.setUseAscender(true)
                    para = Paragraph()
                    para.add(Phrase(LoginHelper.getInstance().getUserData().currencyName, font))
                    para.add(
                        Phrase(
                            Utility.getFormattedAmountWithoutRupee(dataHSNModels[k].amountCentralTax),
                            normalFont
                        )
                    )
                    para.alignment = Paragraph.ALIGN_RIGHT
                    cell.addElement(para)
                    table.addCell(cell)
                    cell = PdfPCell()
                    para = Paragraph()
                    para.add(
                        Phrase(
                            dataHSNModels[k].rateStateTax + "%",
                            normalFont
                        )
                    )
                    para.alignment = Paragraph.ALIGN_CENTER
                    cell.addElement(para)
                    table.addCell(cell)
                    cell = PdfPCell()
                    cell.paddingLeft = 5f
                    cell.paddingRight = 5f
                    cell.paddingTop = 5f
                    cell.paddingBottom = 5f
                    cell.setUseDescender(true)
                    cell.setUseAscender(true)
                    para = Paragraph()
                    para.add(Phrase(LoginHelper.getInstance().getUserData().currencyName, font))
                    para.add(
                        Phrase(
                            Utility.getFormattedAmountWithoutRupee(dataHSNModels[k].amountStateTax),
                            normalFont
                        )
                    )
                    para.alignment = Paragraph.ALIGN_RIGHT
                    cell.addElement(para)
                    table.addCell(cell)
                    cell = PdfPCell()
                    cell.paddingLeft = 5f
                    cell.paddingRight = 5f
                    cell.paddingTop = 5f
                    cell.paddingBottom = 5f
                    cell.setUseDescender(true)
                    cell.setUseAscender(true)
                    para = Paragraph()
                    para.add(Phrase(LoginHelper.getInstance().getUserData().currencyName, font))
                    para.add(
                        Phrase(
                            Utility.getFormattedAmountWithoutRupee(dataHSNModels[k].totalTaxAmount),
                            normalFont
                        )
                    )
                    para.alignment = Paragraph.ALIGN_RIGHT
                    cell.addElement(para)
                    table.addCell(cell)
                    table.completeRow()
                }
                // Totals row: "Total", totalTaxableValue, blank, totalCentralTax, blank,
                // totalStateTax and totalTax, each amount in bold after the symbol.
                cell = PdfPCell()
                cell.paddingLeft = 5f
                cell.paddingRight = 5f
                cell.paddingTop = 5f
                cell.paddingBottom = 5f
                para = Paragraph("Total", boldFont)
                para.alignment = Paragraph.ALIGN_RIGHT
                cell.addElement(para)
                table.addCell(cell)
                cell = PdfPCell()
                cell.paddingLeft = 5f
                cell.paddingRight = 5f
                cell.paddingTop = 5f
                cell.paddingBottom = 5f
                cell.setUseDescender(true)
                cell.setUseAscender(true)
                para = Paragraph()
                para.add(Phrase(LoginHelper.getInstance().getUserData().currencyName, font))
                para.add(Phrase(Utility.getFormattedAmountWithoutRupee(totalTaxableValue), boldFont))
                para.alignment = Paragraph.ALIGN_RIGHT
                cell.addElement(para)
                table.addCell(cell)
                cell = PdfPCell()
                cell.paddingLeft = 5f
                cell.paddingRight = 5f
                cell.paddingTop = 5f
                cell.paddingBottom = 5f
                cell.setUseDescender(true)
                cell.setUseAscender(true)
                para = Paragraph("", normalFont)
                para.alignment = Paragraph.ALIGN_CENTER
                cell.addElement(para)
                table.addCell(cell)
                cell = PdfPCell()
                cell.paddingLeft = 5f
                cell.paddingRight = 5f
                cell.paddingTop = 5f
                cell.paddingBottom = 5f
                cell.setUseDescender(true)
                cell.setUseAscender(true)
                para = Paragraph()
                para.add(Phrase(LoginHelper.getInstance().getUserData().currencyName, font))
                para.add(Phrase(Utility.getFormattedAmountWithoutRupee(totalCentralTax), boldFont))
                para.alignment = Paragraph.ALIGN_RIGHT
                cell.addElement(para)
                table.addCell(cell)
                cell = PdfPCell()
                cell.paddingLeft = 5f
                cell.paddingRight = 5f
                cell.paddingTop = 5f
                cell.paddingBottom = 5f
                cell.setUseDescender(true)
                cell.setUseAscender(true)
                para = Paragraph("", normalFont)
                para.alignment = Paragraph.ALIGN_CENTER
                cell.addElement(para)
                table.addCell(cell)
                cell = PdfPCell()
                cell.paddingLeft = 5f
                cell.paddingRight = 5f
                cell.paddingTop = 5f
                cell.paddingBottom = 5f
                cell.setUseDescender(true)
                cell.setUseAscender(true)
                para = Paragraph()
                para.add(Phrase(LoginHelper.getInstance().getUserData().currencyName, font))
                para.add(Phrase(Utility.getFormattedAmountWithoutRupee(totalStateTax), boldFont))
                para.alignment = Paragraph.ALIGN_RIGHT
                cell.addElement(para)
                table.addCell(cell)
                cell = PdfPCell()
                cell.paddingLeft = 5f
                cell.paddingRight = 5f
                cell.paddingTop = 5f
                cell.paddingBottom = 5f
                cell.setUseDescender(true)
                cell.setUseAscender(true)
                para = Paragraph()
                para.add(Phrase(LoginHelper.getInstance().getUserData().currencyName, font))
                para.add(Phrase(Utility.getFormattedAmountWithoutRupee(totalTax), boldFont))
                para.alignment = Paragraph.ALIGN_RIGHT
                cell.addElement(para)
                table.addCell(cell)
                table.completeRow()
                file.add(table)
            }

            // Closing block: a three-column table with PAN and LBT on the left and the signatory
            // cell spanning the two right columns, then a full-width declaration row.
            widths = intArrayOf(50, 25, 25)
            table = PdfPTable(3)
            table.setWidths(widths)
            table.widthPercentage = 100f
            cell = PdfPCell()
            cell.paddingLeft = 5f
            cell.paddingRight = 5f
            cell.paddingTop = 5f
            cell.paddingBottom = 5f
            cell.setUseDescender(true)
            cell.setUseAscender(true)
            para = Paragraph()
            para.alignment = Paragraph.ALIGN_LEFT
            para.spacingAfter = 10f
            para.add(Chunk("Company's PAN :- ", boldFont))
            para.add(Chunk(companyPan, normalFont))
            cell.addElement(para)
            para = Paragraph()
            para.alignment = Paragraph.ALIGN_LEFT
            para.spacingAfter = 10f
            para.add(Chunk("Company's LBT No. :- ", boldFont))
            para.add(Chunk(companyLBTNo, normalFont))
            cell.addElement(para)
            table.addCell(cell)
            cell = PdfPCell()
            cell.paddingLeft = 5f
            cell.paddingRight = 5f
            cell.paddingTop = 5f
            cell.paddingBottom = 5f
            cell.setUseDescender(true)
            cell.setUseAscender(true)
            // The signature line names the issuer after any purchase-invoice swap, uppercased. The
            // 20pt after it leaves room for a signature above "Authorised Signatory".
            para = Paragraph("for " + fromHeading.uppercase(Locale.getDefault()), declarationBoldFont)
            para.alignment = Paragraph.ALIGN_RIGHT
            para.spacingAfter = 20f
            cell.addElement(para)
            para = Paragraph("Authorised Signatory", declarationFont)
            para.alignment = Paragraph.ALIGN_RIGHT
            cell.addElement(para)
            cell.colspan = 2
            table.addCell(cell)
            table.completeRow()
            cell = PdfPCell()
            cell.paddingLeft = 5f
            cell.paddingRight = 5f
            cell.paddingTop = 5f
            cell.paddingBottom = 5f
            cell.setUseDescender(true)
            cell.setUseAscender(true)
            para = Paragraph()
            para.add(Chunk("Declaration : ", declarationBoldFont))
            para.add(
                Chunk(
                    "We declare that this invoice shows the actual price of the goods" +
                            "described and that all particulars are true and correct", declarationFont
                )
            )
            para.alignment = Paragraph.ALIGN_LEFT
            cell.addElement(para)
            // colspan 3 gives the declaration the whole width as the last row of the closing
            // table.
            cell.colspan = 3
            table.addCell(cell)
            table.completeRow()
            file.add(table)
            // The footer follows the closing block, and then the document and writer are closed in
            // that order.
            setFooter(file, isPaid)
            file.close()
            write.close()
            return pdfFilePath
        } catch (e: Exception) {
            return ""
        }
    }

    fun getDayBook(partyName : String, reportType : String, date : String,
                   period : String, address : String, stin : String, pinCode : String,
                   dataModels : ArrayList<DayBookReportModel>, isPaid : Boolean) : String {
        // Starts empty and is set to the real path inside the try. The catch resets it to empty,
        // so the single return below yields either a finished file's path or an empty string.
        var filePath = ""

        try {
            // 24pt bold title. The style named for the party name is the 12pt normal style used
            // for every header line and every table value.
            val fontTitle = Font(Font.FontFamily.TIMES_ROMAN, 24f, Font.BOLD, BaseColor.BLACK)
            val fontPartyName = Font(Font.FontFamily.TIMES_ROMAN, 12f, Font.NORMAL, BaseColor.BLACK)
            val fontTableHeader = Font(Font.FontFamily.TIMES_ROMAN, 12f, Font.BOLD, BaseColor.BLACK)
            // BaseFont.EMBEDDED is the library's true constant, so this is the same embedded
            // Identity-H font as elsewhere, at 12pt to match the table text.
            val fontCurrency = FontFactory.getFont("assets/play.otf", BaseFont.IDENTITY_H, BaseFont.EMBEDDED, 12f)

            // The path is named from partyName, and opening the stream below overwrites any
            // earlier file at that path.
            filePath = FileHelper.getPdfFilePath(partyName)
            val document = Document()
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
            // displayPartyName comes from toUpperCase(), which uses the default locale on the JVM.
            // Only this copy is printed.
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

            // Six columns at 15/20/15/10/20/20. As their headings say, the two amount columns
            // carry either amounts or inward and outward quantities.
            val table = PdfPTable(6)
            table.setWidths(intArrayOf(15, 20, 15, 10, 20, 20))
            table.widthPercentage = 100f

            var cell = PdfPCell()
            cell.isUseAscender = true
            cell.isUseDescender = true
            cell.paddingLeft = 7f
            cell.paddingRight = 7f
            cell.paddingTop = 5f
            cell.paddingBottom = 5f

            var dateHeaderText = Paragraph("Date", fontTableHeader)
            dateHeaderText.alignment = Element.ALIGN_CENTER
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

            // Six cells per model form one row, in list order.
            for (i in 0 until dataCount) {
                cell = PdfPCell()
                cell.isUseAscender = true
                cell.isUseDescender = true
                cell.paddingLeft = 7f
                cell.paddingRight = 7f
                cell.paddingTop = 5f
                cell.paddingBottom = 5f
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

                // The debit cell gets content only when debitAmount is non-empty, but it is added
                // either way, so the row keeps six cells and the credit value stays in its column.
                // For example, an entry with only a credit shows a blank debit cell.
                if (dataModels[i].debitAmount.isNotEmpty()){
                    val debitAmountPara = Paragraph()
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

                // The credit cell follows the same rule: the symbol, a space and creditAmount when
                // present, otherwise an empty cell that holds the sixth slot.
                if (dataModels[i].creditAmount.isNotEmpty()){
                    val creditAmountPara = Paragraph()
                    creditAmountPara.add(Phrase(LoginHelper.getInstance().userData.currencyName, fontCurrency))
                    creditAmountPara.add(Phrase(" " + dataModels[i].creditAmount, fontPartyName))
                    creditAmountPara.alignment = Element.ALIGN_RIGHT
                    cell.addElement(creditAmountPara)
                }
                table.addCell(cell)
            }
            document.add(table)

            setFooter(document, isPaid)

            document.close()
            pdfWriter.close()

        } catch (e : Exception){
            // Clears the path so a failure anywhere, even after the file was created, returns an
            // empty string.
            filePath = ""
        }

        // The only return: a path when everything above completed, an empty string otherwise.
        return filePath
    }

    /**
     * Builds the ledger report PDF and returns its file path, or an empty string on failure.
     */
    fun getLedgerReports(
        partyName: String, reportType: String, date: String, period: String,
        address: String, stin: String, pinCode: String, name: String,
        dataModels: ArrayList<LedgerReportModel>, isPaid: Boolean
    ): String {
        // Writes a header block plus the ledger name as a 24pt headline, then a six-column table
        // with date, voucher type, voucher number, debit, credit and balance for each entry. A
        // blank amount string leaves its cell empty, but the cell still takes its slot in the row.
        try {
            val headFont = Font(Font.FontFamily.TIMES_ROMAN, 24f, Font.BOLD, BaseColor.BLACK)
            val textFont = Font(Font.FontFamily.TIMES_ROMAN, 12f, Font.NORMAL, BaseColor.BLACK)
            val boldFont = Font(Font.FontFamily.TIMES_ROMAN, 12f, Font.BOLD, BaseColor.BLACK)
            // Embedded Identity-H font at 12pt, the same size as the 12pt text beside each symbol.
            val mFont = FontFactory.getFont(
                "assets/play.otf",
                BaseFont.IDENTITY_H, BaseFont.EMBEDDED,
                12f
            )

            // Despite the name, this holds the file path from FileHelper, and it is what the
            // method returns.
            val report_name = FileHelper.getPdfFilePath(partyName)
            val document = Document()

            val pdfWriter = PdfWriter.getInstance(document, FileOutputStream(report_name))

            document.open()
            document.addTitle(reportType)
            document.addSubject(reportType)
            document.addAuthor("Example Corp")
            document.addCreator("Example Corp")

            val typePara = Paragraph(reportType, headFont)
            typePara.alignment = Element.ALIGN_CENTER
            typePara.spacingAfter = 20f
            document.add(typePara)

            val partyPara = Paragraph(partyName.uppercase(Locale.getDefault()), textFont)
            partyPara.alignment = Element.ALIGN_CENTER
            partyPara.spacingAfter = 5f
            document.add(partyPara)

            val addressPara = Paragraph()
            addressPara.add(Phrase(address, textFont))
            addressPara.alignment = Element.ALIGN_CENTER
            addressPara.spacingAfter = 5f
            document.add(addressPara)

            if (pinCode.isNotEmpty()) {
                val pincodePara = Paragraph()
                pincodePara.add(
                    Phrase(
                        "Pincode : ",
                        textFont
                    )
                )
                pincodePara.add(Phrase(pinCode, textFont))
                pincodePara.alignment = Element.ALIGN_CENTER
                pincodePara.spacingAfter = 5f
                document.add(pincodePara)
            }

            if (stin.isNotEmpty()) {
                val stinPara = Paragraph()
                stinPara.add(
                    Phrase(
                        "GST : ",
                        textFont
                    )
                )
                stinPara.add(Phrase(stin, textFont))
                stinPara.alignment = Element.ALIGN_CENTER
                document.add(stinPara)
            }

            val namePara = Paragraph()
            // name is printed in the 24pt title font with 20pt above and below, so the ledger name
            // reads as a second title.
            namePara.add(Phrase(name, headFont))
            namePara.alignment = Element.ALIGN_CENTER
            namePara.spacingBefore = 20f
            namePara.spacingAfter = 20f
            document.add(namePara)

            val datePara = Paragraph()
            datePara.add(Phrase("Date : ", textFont))
            datePara.add(Phrase(date, textFont))
            datePara.alignment = Element.ALIGN_CENTER
            datePara.spacingAfter = 5f
            document.add(datePara)

            val periodPara = Paragraph()
            periodPara.add(Phrase("Period : ", textFont))
            periodPara.add(Phrase(period, textFont))
            periodPara.alignment = Element.ALIGN_CENTER
            periodPara.spacingAfter = 20f
            document.add(periodPara)

            val reportTable = PdfPTable(6)
            // Widths 13/24/11/16/16/20 sum to 100. The widest, 24%, column holds the voucher type.
            reportTable.setWidths(intArrayOf(13, 24, 11, 16, 16, 20))
            reportTable.widthPercentage = 100f

            // The header cell variables are named after unrelated things. What each cell prints is
            // the string in its Paragraph: Date, Vch Type, Vch No., Debit Amount, Credit Amount
            // and Balance, in that column order.
            val nameCell = PdfPCell()
            nameCell.isUseAscender = true
            nameCell.isUseDescender = true
            nameCell.paddingLeft = 7f
            nameCell.paddingRight = 7f
            nameCell.paddingTop = 5f
            nameCell.paddingBottom = 5f
            val namePara1 = Paragraph("Date", boldFont)
            namePara1.alignment = Element.ALIGN_CENTER
            nameCell.addElement(namePara1)
            reportTable.addCell(nameCell)

            val indexColumn = PdfPCell()
            indexColumn.isUseAscender = true
            indexColumn.isUseDescender = true
            indexColumn.paddingLeft = 7f
            indexColumn.paddingRight = 7f
            indexColumn.paddingTop = 5f
            indexColumn.paddingBottom = 5f
            val indexPara1 = Paragraph("Vch Type", boldFont)
            indexPara1.alignment = Element.ALIGN_CENTER
            indexColumn.addElement(indexPara1)
            reportTable.addCell(indexColumn)

            val column = PdfPCell()
            column.isUseAscender = true
            column.isUseDescender = true
            column.paddingLeft = 7f
            column.paddingRight = 7f
            column.paddingTop = 5f
            column.paddingBottom = 5f
            val para1 = Paragraph("Vch No.", boldFont)
            para1.alignment = Element.ALIGN_CENTER
            column.addElement(para1)
            reportTable.addCell(column)

            val cost = PdfPCell()
            cost.isUseAscender = true
            cost.isUseDescender = true
            cost.paddingLeft = 7f
            cost.paddingRight = 7f
            cost.paddingTop = 5f
            cost.paddingBottom = 5f
            val costPara = Paragraph("Debit Amount", boldFont)
            costPara.alignment = Element.ALIGN_CENTER
            cost.addElement(costPara)
            reportTable.addCell(cost)

            val quantity = PdfPCell()
            quantity.isUseAscender = true
            quantity.isUseDescender = true
            quantity.paddingLeft = 7f
            quantity.paddingRight = 7f
            quantity.paddingTop = 5f
            quantity.paddingBottom = 5f
            val quantityPara = Paragraph("Credit Amount", boldFont)
            quantityPara.alignment = Element.ALIGN_CENTER
            quantity.addElement(quantityPara)
            reportTable.addCell(quantity)

            val price = PdfPCell()
            price.isUseAscender = true
            price.isUseDescender = true
            price.paddingLeft = 7f
            price.paddingRight = 7f
            price.paddingTop = 5f
            price.paddingBottom = 5f
            val pricePara = Paragraph("Balance", boldFont)
            pricePara.alignment = Element.ALIGN_CENTER
            price.addElement(pricePara)
            reportTable.addCell(price)

            val size = dataModels.size

            // Six cells per entry in list order. The variable names inside the loop mirror the
            // header cells, not the data they hold.
            for (i in 0 until size) {
                val nameBody = PdfPCell()
                nameBody.isUseAscender = true
                nameBody.isUseDescender = true
                nameBody.paddingLeft = 7f
                nameBody.paddingRight = 7f
                nameBody.paddingTop = 5f
                nameBody.paddingBottom = 5f
                nameBody.verticalAlignment = Element.ALIGN_MIDDLE
                val namePara2 = Paragraph(dataModels[i].date, textFont)

                namePara2.alignment = Element.ALIGN_CENTER
                nameBody.addElement(namePara2)
                reportTable.addCell(nameBody)

                val indexBody = PdfPCell()
                indexBody.isUseAscender = true
                indexBody.isUseDescender = true
                indexBody.paddingLeft = 7f
                indexBody.paddingRight = 7f
                indexBody.paddingTop = 5f
                indexBody.paddingBottom = 5f
                indexBody.verticalAlignment = Element.ALIGN_MIDDLE
                val indexPara2 = Paragraph(dataModels[i].voucherType, textFont)
                indexPara2.alignment = Element.ALIGN_CENTER
                indexBody.addElement(indexPara2)
                reportTable.addCell(indexBody)

                val body = PdfPCell()
                body.isUseAscender = true
                body.isUseDescender = true
                body.paddingLeft = 7f
                body.paddingRight = 7f
                body.paddingTop = 5f
                body.paddingBottom = 5f
                body.verticalAlignment = Element.ALIGN_MIDDLE
                val para2 = Paragraph(dataModels[i].voucherNo, textFont)
                para2.alignment = Element.ALIGN_CENTER
                body.addElement(para2)
                reportTable.addCell(body)

                val costBody = PdfPCell()
                costBody.isUseAscender = true
                costBody.isUseDescender = true
                costBody.paddingLeft = 7f
                costBody.paddingRight = 7f
                costBody.paddingTop = 5f
                costBody.paddingBottom = 5f
                costBody.verticalAlignment = Element.ALIGN_MIDDLE
                // Debit is shown only when debitAmount is non-empty. The empty cell is still added
                // so credit and balance stay in their columns.
                if (dataModels[i].debitAmount.isNotEmpty()) {
                    val costPara = Paragraph()
                    costPara.add(Phrase(LoginHelper.instance.userData.currencyName, mFont))
                    costPara.add(
                        Phrase(
                            " " + dataModels[i].debitAmount,
                            textFont
                        )
                    )
                    costPara.alignment = Element.ALIGN_RIGHT
                    costBody.addElement(costPara)
                }
                reportTable.addCell(costBody)

                val quantityBody = PdfPCell()
                quantityBody.isUseAscender = true
                quantityBody.isUseDescender = true
                quantityBody.paddingLeft = 7f
                quantityBody.paddingRight = 7f
                quantityBody.paddingTop = 5f
                quantityBody.paddingBottom = 5f
                quantityBody.verticalAlignment = Element.ALIGN_MIDDLE
                if (dataModels[i].creditAmount.isNotEmpty()) {
                    val quantityPara = Paragraph()
                    quantityPara.add(Phrase(LoginHelper.instance.userData.currencyName, mFont))
                    quantityPara.add(
                        Phrase(
                            " " + dataModels[i].creditAmount,
                            textFont
                        )
                    )
                    quantityPara.alignment = Element.ALIGN_RIGHT
                    quantityBody.addElement(quantityPara)
                }
                reportTable.addCell(quantityBody)

                val priceBody = PdfPCell()
                priceBody.isUseAscender = true
                priceBody.isUseDescender = true
                priceBody.paddingLeft = 7f
                priceBody.paddingRight = 7f
                priceBody.paddingTop = 5f
                priceBody.paddingBottom = 5f
                priceBody.verticalAlignment = Element.ALIGN_MIDDLE
                // Balance follows the same rule: the symbol and a space when present, otherwise an
                // empty cell that still fills the sixth column.
                if (dataModels[i].balance.isNotEmpty()) {
                    val pricePara = Paragraph()
                    pricePara.add(
                        Phrase(
                            LoginHelper.instance.userData.currencyName, mFont
                        )
                    )
                    pricePara.add(Phrase(" " + dataModels[i].balance, textFont))
                    pricePara.alignment = Element.ALIGN_RIGHT
                    priceBody.addElement(pricePara)
                }
                reportTable.addCell(priceBody)
            }

            // The whole table is added once every row exists, then the footer follows.
            document.add(reportTable)
            setFooter(document, isPaid)

            document.close()
            pdfWriter.close()

            return report_name
        } catch (ex: Exception) {
            return ""
        }

    }

    /**
     * Builds the expenses report PDF and returns its file path, or an empty string on failure.
     */
    fun getExpanses(
        partyName: String, reportType: String, date: String,
        period: String, address: String, stin: String,
        pinCode: String, dataModels: ArrayList<SalesReportModel>, isPaid: Boolean
    ): String {
        // Writes the same header block as the other party reports, without a group or total line,
        // then a two-column Details/Amount table. The header row is written even when dataModels
        // is empty.
        try {
            val headFont = Font(Font.FontFamily.TIMES_ROMAN, 24f, Font.BOLD, BaseColor.BLACK)
            val textFont = Font(Font.FontFamily.TIMES_ROMAN, 12f, Font.NORMAL, BaseColor.BLACK)
            val boldFont = Font(Font.FontFamily.TIMES_ROMAN, 12f, Font.BOLD, BaseColor.BLACK)
            // 10pt embedded font for the currency symbol beside 12pt amounts.
            val mFont = FontFactory.getFont(
                "assets/play.otf",
                BaseFont.IDENTITY_H, BaseFont.EMBEDDED,
                10f
            )

            val report_name = FileHelper.getPdfFilePath(partyName)
            val document = Document()

            val pdfWriter = PdfWriter.getInstance(document, FileOutputStream(report_name))

            document.open()
            document.addTitle(reportType)
            document.addSubject(reportType)
            document.addAuthor("Example Corp")
            document.addCreator("Example Corp")

            val typePara = Paragraph(reportType, headFont)
            typePara.alignment = Element.ALIGN_CENTER
            typePara.spacingAfter = 20f
            document.add(typePara)

            val partyPara = Paragraph(partyName.uppercase(Locale.getDefault()), textFont)
            partyPara.alignment = Element.ALIGN_CENTER
            partyPara.spacingAfter = 5f
            document.add(partyPara)

            val addressPara = Paragraph()
            addressPara.add(Phrase(address, textFont))
            addressPara.alignment = Element.ALIGN_CENTER
            addressPara.spacingAfter = 5f
            document.add(addressPara)

            if (pinCode.isNotEmpty()) {
                val pincodePara = Paragraph()
                pincodePara.add(
                    Phrase(
                        "Pincode : ",
                        textFont
                    )
                )
                pincodePara.add(Phrase(pinCode, textFont))
                pincodePara.alignment = Element.ALIGN_CENTER
                pincodePara.spacingAfter = 5f
                document.add(pincodePara)
            }

            if (stin.isNotEmpty()) {
                val stinPara = Paragraph()
                stinPara.add(
                    Phrase(
                        "GST : ",
                        textFont
                    )
                )
                stinPara.add(Phrase(stin, textFont))
                stinPara.alignment = Element.ALIGN_CENTER
                stinPara.spacingAfter = 5f
                document.add(stinPara)
            }

            val datePara = Paragraph()
            datePara.add(Phrase("Date : ", textFont))
            datePara.add(Phrase(date, textFont))
            datePara.alignment = Element.ALIGN_CENTER
            datePara.spacingAfter = 5f
            document.add(datePara)

            val periodPara = Paragraph()
            periodPara.add(Phrase("Period : ", textFont))
            periodPara.add(Phrase(period, textFont))
            periodPara.alignment = Element.ALIGN_CENTER
            // Only 10pt after the period line, less than the 20pt the other reports leave before
            // their tables.
            periodPara.spacingAfter = 10f
            document.add(periodPara)

            val reportTable = PdfPTable(2)
            // 75:25 split, about 392pt for names and 131pt for amounts on the default page.
            reportTable.setWidths(intArrayOf(75, 25))
            reportTable.widthPercentage = 100f

            // The header cell variables carry product names, but they print "Details" and
            // "Amount".
            val productName = PdfPCell()
            productName.isUseAscender = true
            productName.isUseDescender =true
            productName.paddingLeft = 7f
            productName.paddingRight = 7f
            productName.paddingTop = 5f
            productName.paddingBottom = 5f
            val productNamePara = Paragraph("Details", boldFont)
            productNamePara.alignment = Element.ALIGN_CENTER
            productName.addElement(productNamePara)
            reportTable.addCell(productName)

            val productSales = PdfPCell()
            productSales.isUseAscender = true
            productSales.isUseDescender = true
            productSales.paddingLeft = 7f
            productSales.paddingRight = 7f
            productSales.paddingTop = 5f
            productSales.paddingBottom = 5f
            val productSalesPara = Paragraph("Amount", boldFont)
            productSalesPara.alignment = Element.ALIGN_CENTER
            productSales.addElement(productSalesPara)
            reportTable.addCell(productSales)

            val size = dataModels.size

            // Two cells per model, name then amount, give one row per model.
            for (i in 0 until size) {
                val nameBody = PdfPCell()
                nameBody.isUseAscender = true
                nameBody.isUseDescender = true
                nameBody.paddingLeft = 7f
                nameBody.paddingRight = 7f
                nameBody.paddingTop = 5f
                nameBody.paddingBottom = 5f
                nameBody.verticalAlignment = Element.ALIGN_MIDDLE
                val namePara = Paragraph(dataModels[i].name, textFont)
                namePara.alignment = Element.ALIGN_LEFT
                nameBody.addElement(namePara)
                reportTable.addCell(nameBody)

                val salesBody = PdfPCell()
                salesBody.isUseAscender = true
                salesBody.isUseDescender = true
                salesBody.paddingLeft = 7f
                salesBody.paddingRight = 7f
                salesBody.paddingTop = 5f
                salesBody.paddingBottom = 5f
                salesBody.verticalAlignment = Element.ALIGN_MIDDLE
                val nameSalesPara = Paragraph()
                nameSalesPara.add(Phrase(LoginHelper.instance.userData.currencyName, mFont))
                // The amount follows the symbol with no space between them, unlike the sales
                // reports, which insert one.
                nameSalesPara.add(Phrase(dataModels[i].amount, textFont))
                nameSalesPara.alignment = Element.ALIGN_RIGHT
                salesBody.addElement(nameSalesPara)
                reportTable.addCell(salesBody)
            }

            document.add(reportTable)

            setFooter(document, isPaid)

            document.close()
            pdfWriter.close()

            return report_name
        } catch (ex: Exception) {
            return ""
        }

    }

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
        // Declared outside the try so the return after it can read it. Kotlin allows this because
        // the catch returns early, so the path is always assigned when control reaches that
        // return.
        val pdfFilePath: String
        try {
            val mainFont = Font(Font.FontFamily.TIMES_ROMAN, 24f, Font.BOLD, BaseColor.BLACK)
            val subFont = Font(Font.FontFamily.TIMES_ROMAN, 12f, Font.NORMAL, BaseColor.BLACK)
            val subFont2 = Font(Font.FontFamily.TIMES_ROMAN, 12f, Font.BOLD, BaseColor.BLACK)
            // The literal "Identity-H" is the same value as BaseFont.IDENTITY_H used by other
            // builders.
            val rupeeFont = FontFactory.getFont("assets/play.otf", "Identity-H", true, 10f)
            pdfFilePath = FileHelper.getPdfFilePath(partyName)

            val document = Document()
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
            // Despite its name, tableHead holds the whole trial balance: headings, one row per
            // model and the total row, in columns of 50/25/25.
            tableHead.setWidths(intArrayOf(50, 25, 25))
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

            // Three cells per model: name, debit and credit, always in that order. A model with no
            // debit still gets a formatted debit cell.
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
                // Row amounts go through Utility.getFormattedAmountWithoutRupee and sit directly
                // after the symbol, with no space.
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
            // Totals row: "Total" in bold, then debitAmount and creditAmount as passed. Each
            // follows the symbol and a space without going through the formatter, so the caller
            // must pass them already formatted.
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

            // For example, debitAmount "10,000.00" prints as symbol + " 10,000.00" in bold.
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

            setFooter(document, isPaid)
            document.close()
            writer.close()
        } catch (e: Exception) {
            return ""
        }

        // Reached only when the try finished without an exception.
        return pdfFilePath
    }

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
        // Declared outside the try. The catch returns early, so the path is assigned before the
        // final return.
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
            // State and pin code share one line. For example, state "S" and pinCode "123456" give
            // "State. S - 123456". The line is written even when either value is empty.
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
                // The GST line is skipped both for an empty gstIn and for one that is only "-"
                // after trimming. For example, " - " hides it.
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
            // type goes into the sentence as passed. For example, passing RECEIVABLE gives "Total
            // Outstanding Receivable Amount : " followed by the symbol, a space and totalAmount.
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
            // Widths 60/20/20: the party name takes about 314pt, and each figure column about
            // 105pt.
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
            // After the currency name, a second Phrase adds the text Html.fromHtml produces from
            // an HTML character entity, also in the embedded font, before the closing bracket.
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

            // Three cells per model: name, balance, and average payment days.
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

                // The balance goes through
                // Utility.getAbsoluteAmountInFormatDebitCreditWithoutRupee. Any debit or credit
                // marking comes from that helper, not from this method.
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

                // The third column joins two model fields as creditRs followed by credit in
                // brackets. For example, "45" and "30" give "45(30)".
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

        // Reached only after the footer and both close calls succeeded.
        return pdfFilePath
    }

    // Builds the receivable reminder PDF and returns its path, or an empty string on failure.
    fun getReceivableDetails(
        grandTotal: String,
        today: String,
        outstandingTypeLabel: String,
        companyName: String,
        address: String,
        stateName: String,
        country: String,
        pinCode: String,
        gstIn: String,
        clientCompany: String,
        clientAddress: String,
        clientState: String,
        clientCountry: String,
        clientPinCode: String,
        clientGSTNO: String,
        dataModels: ArrayList<ReceivableDetailsModel>,
        isPaid: Boolean,
    ): String {
        // The try is an expression: its last value, pdfFilePath, or the catch's empty string
        // becomes the return value. The page opens with a reminder letter, then company and client
        // blocks, the date, and a five-column table of outstanding bills.
        return try {
            val vFontTitle =
                Font(Font.FontFamily.TIMES_ROMAN, 16f, Font.BOLD, BaseColor.BLACK)
            val vFontForSubTitle =
                Font(Font.FontFamily.TIMES_ROMAN, 12f, Font.NORMAL, BaseColor.BLACK)
            val vFontForTable =
                Font(Font.FontFamily.TIMES_ROMAN, 12f, Font.BOLD, BaseColor.BLACK)

            val vFont: Font = FontFactory.getFont("assets/play.otf", "Identity-H", true, 10f)

            // The file is named after clientCompany, the party being reminded. companyName appears
            // only in the printed text.
            val pdfFilePath = FileHelper.getPdfFilePath(clientCompany)

            val document = Document()

            val pdfWriter = PdfWriter.getInstance(document, FileOutputStream(pdfFilePath))

            document.open()

            // Title and subject carry outstandingTypeLabel, the same label the letter text refers
            // to.
            document.addTitle(outstandingTypeLabel)
            document.addSubject(outstandingTypeLabel)
            document.addAuthor("Sample Software Co.")
            document.addCreator("Sample Software Co.")

            // The greeting comes first and is left aligned, unlike the centred headers that
            // follow.
            val message =
                Paragraph(
                    "Hello!",
                    vFontForSubTitle
                )

            message.alignment = Element.ALIGN_LEFT
            message.spacingAfter = 5f

            document.add(
                message
            )

            val note =
                Paragraph()

            // The reminder sentence is built from four phrases. For example, grandTotal "5,000"
            // and today "T" read "...account balance of " + symbol + "5,000 was overdue as of T.
            // Please find the " + outstandingTypeLabel + " for your reference...".
            note.add(
                Phrase(
                    "This is a reminder that your account balance of ",
                    vFontForSubTitle
                )
            )
            note.add(
                Phrase(
                    LoginHelper.getInstance().getUserData().currencyName,
                    vFont
                )
            )
            // grandTotal follows the symbol with no space. The next phrase starts with its own
            // leading space.
            note.add(
                Phrase(
                    grandTotal,
                    vFontForSubTitle
                )
            )
            // today and outstandingTypeLabel are placed into the sentence through string
            // templates, exactly as passed.
            note.add(
                Phrase(
                    " was overdue as of $today. Please find the $outstandingTypeLabel for your reference. If you have any queries regarding this account, please contact our office as soon as possible.",
                    vFontForSubTitle
                )
            )

            note.alignment = Element.ALIGN_LEFT
            note.spacingAfter = 20f

            document.add(
                note
            )

            // The company name is bold and uppercased under the default locale, centred with 10pt
            // after it.
            val company =
                Paragraph(
                    companyName.uppercase(Locale.getDefault()),
                    vFontForTable
                )

            company.alignment = Element.ALIGN_CENTER
            company.spacingAfter = 10f
            document.add(company)

            val addressParagraph =
                Paragraph(
                    address,
                    vFontForSubTitle
                )

            addressParagraph.alignment = Element.ALIGN_CENTER
            addressParagraph.spacingAfter = 5f
            document.add(addressParagraph)

            val state =
                Paragraph()
            // State and country share one line with a trailing full stop, for example "State. S -
            // C.". The line is printed even when both are empty.
            state.add(Phrase("State. $stateName - $country.", vFontForSubTitle))

            state.alignment = Element.ALIGN_CENTER
            state.spacingAfter = 5f
            document.add(state)

            if (pinCode.isNotEmpty()) {
                val pinCodeParagraph =
                    Paragraph()
                pinCodeParagraph.add(Phrase("Pin code : ", vFontForSubTitle))
                pinCodeParagraph.add(Phrase(pinCode, vFontForSubTitle))

                pinCodeParagraph.alignment = Element.ALIGN_CENTER
                pinCodeParagraph.spacingAfter = 5f
                document.add(pinCodeParagraph)

            }

            // A "-" value counts as no GSTIN and hides the line, the same test the client block
            // uses below.
            if (gstIn.isNotEmpty() && gstIn.trim() != "-") {
                val gstInParagraph =
                    Paragraph()
                gstInParagraph.add(Phrase("GST IN : ", vFontForSubTitle))
                gstInParagraph.add(Phrase(gstIn, vFontForSubTitle))

                gstInParagraph.alignment = Element.ALIGN_CENTER
                document.add(gstInParagraph)
            }

            /*client*/
            val partyName =
                Paragraph(
                    clientCompany.uppercase(Locale.getDefault()),
                    vFontForTable
                )

            // The client block starts with 10pt above and below the client name, setting it apart
            // from the company block.
            partyName.alignment = Element.ALIGN_CENTER
            partyName.spacingBefore = 10f
            partyName.spacingAfter = 10f
            document.add(partyName)

            val clientAddressParagraph =
                Paragraph(
                    clientAddress,
                    vFontForSubTitle
                )

            clientAddressParagraph.alignment = Element.ALIGN_CENTER
            clientAddressParagraph.spacingAfter = 5f
            document.add(clientAddressParagraph)

            val clientStateParagraph =
                Paragraph()
            clientStateParagraph.add(
                Phrase(
                    "State. $clientState - $clientCountry.",
                    vFontForSubTitle
                )
            )

            clientStateParagraph.alignment = Element.ALIGN_CENTER
            clientStateParagraph.spacingAfter = 5f
            document.add(clientStateParagraph)

            if (clientPinCode.isNotEmpty()) {
                val pinCodeParagraph =
                    Paragraph()
                pinCodeParagraph.add(Phrase("Pin code : ", vFontForSubTitle))
                pinCodeParagraph.add(Phrase(clientPinCode, vFontForSubTitle))

                pinCodeParagraph.alignment = Element.ALIGN_CENTER
                pinCodeParagraph.spacingAfter = 5f
                document.add(pinCodeParagraph)

            }

            // Client GSTIN follows the same rule: hidden when empty or only "-" after trimming.
            if (clientGSTNO.isNotEmpty() && clientGSTNO.trim() != "-") {
                val gstInParagraph =
                    Paragraph()
                gstInParagraph.add(Phrase("GST IN : ", vFontForSubTitle))
                gstInParagraph.add(Phrase(clientGSTNO, vFontForSubTitle))

                gstInParagraph.alignment = Element.ALIGN_CENTER
                gstInParagraph.spacingAfter = 5f
                document.add(gstInParagraph)
            }

            val date =
                Paragraph()
            date.add(Phrase("Date : ", vFontForSubTitle))
            date.add(Phrase(today, vFontForSubTitle))

            date.alignment = Element.ALIGN_CENTER
            date.spacingAfter = 5f
            document.add(date)

            val outstandingTitle =
                Paragraph()
            // The heading for the bill table repeats today after "Outstanding bills due : Before
            // ".
            outstandingTitle.add(Phrase("Outstanding bills due : Before ", vFontForSubTitle))
            outstandingTitle.add(Phrase(today, vFontForSubTitle))

            outstandingTitle.alignment = Element.ALIGN_CENTER
            outstandingTitle.spacingAfter = 10f
            document.add(outstandingTitle)

            val pdfPTable =
                PdfPTable(5)
            // Widths 20/15/25/17/23 for voucher date, reference, pending amount, due date and days
            // overdue.
            pdfPTable.setWidths(intArrayOf(20, 15, 25, 17, 23))
            pdfPTable.widthPercentage = 100f //Width 100%
            val pdfPCellHeaderOne =
                PdfPCell()
            pdfPCellHeaderOne.useAscender = true
            pdfPCellHeaderOne.useDescender = true
            pdfPCellHeaderOne.paddingLeft = 7f
            pdfPCellHeaderOne.paddingRight = 7f
            pdfPCellHeaderOne.paddingTop = 5f
            pdfPCellHeaderOne.paddingBottom = 5f
            val voucherDateTitle =
                Paragraph(
                    "Voucher Date",
                    vFontForTable
                )
            voucherDateTitle.alignment = Element.ALIGN_CENTER
            pdfPCellHeaderOne.addElement(voucherDateTitle)
            pdfPTable.addCell(pdfPCellHeaderOne)

            val pdfPCellHeaderTwo =
                PdfPCell()
            pdfPCellHeaderTwo.useAscender = true
            pdfPCellHeaderTwo.useDescender = true
            pdfPCellHeaderTwo.paddingLeft = 7f
            pdfPCellHeaderTwo.paddingRight = 7f
            pdfPCellHeaderTwo.paddingTop = 5f
            pdfPCellHeaderTwo.paddingBottom = 5f
            val refNoTitle =
                Paragraph(
                    "Ref. No.",
                    vFontForTable
                )
            refNoTitle.alignment = Element.ALIGN_CENTER
            pdfPCellHeaderTwo.addElement(refNoTitle)
            pdfPTable.addCell(pdfPCellHeaderTwo)

            val pdfPCellHeaderThree =
                PdfPCell()
            pdfPCellHeaderThree.useAscender = true
            pdfPCellHeaderThree.useDescender = true
            pdfPCellHeaderThree.paddingLeft = 7f
            pdfPCellHeaderThree.paddingRight = 7f
            pdfPCellHeaderThree.paddingTop = 5f
            pdfPCellHeaderThree.paddingBottom = 5f
            val pendingAmountTitle =
                Paragraph()
            pendingAmountTitle.add(
                Phrase(
                    "Pending Amount(",
                    vFontForTable
                )
            )

            pendingAmountTitle.add(
                Phrase(
                    LoginHelper.getInstance().getUserData().currencyName,
                    vFont
                )
            )

            pendingAmountTitle.add(
                Phrase(
                    ")",
                    vFontForTable
                )
            )
            // The Pending Amount heading is right aligned to sit above the right-aligned amounts,
            // while the other headings are centred.
            pendingAmountTitle.alignment = Element.ALIGN_RIGHT
            pdfPCellHeaderThree.addElement(pendingAmountTitle)
            pdfPTable.addCell(pdfPCellHeaderThree)

            val pdfPCellHeaderFour =
                PdfPCell()
            pdfPCellHeaderFour.useAscender = true
            pdfPCellHeaderFour.useDescender = true
            pdfPCellHeaderFour.paddingLeft = 7f
            pdfPCellHeaderFour.paddingRight = 7f
            pdfPCellHeaderFour.paddingTop = 5f
            pdfPCellHeaderFour.paddingBottom = 5f
            val dueDateTitle =
                Paragraph()
            dueDateTitle.add(Phrase("Due Date", vFontForTable))
            dueDateTitle.alignment = Element.ALIGN_CENTER
            pdfPCellHeaderFour.addElement(dueDateTitle)
            pdfPTable.addCell(pdfPCellHeaderFour)

            val pdfPCellHeaderFive =
                PdfPCell()
            pdfPCellHeaderFive.useAscender = true
            pdfPCellHeaderFive.useDescender = true
            pdfPCellHeaderFive.paddingLeft = 7f
            pdfPCellHeaderFive.paddingRight = 7f
            pdfPCellHeaderFive.paddingTop = 5f
            pdfPCellHeaderFive.paddingBottom = 5f
            val overdueTitle =
                Paragraph()
            overdueTitle.add(Phrase("Overdue by days", vFontForTable))
            overdueTitle.alignment = Element.ALIGN_CENTER
            pdfPCellHeaderFive.addElement(overdueTitle)
            pdfPTable.addCell(pdfPCellHeaderFive)

            // Five cells per bill, in list order: voucher date, voucher number, pending amount,
            // due date and days overdue.
            for (i in 0 until dataModels.size) {

                val pdfPCellDataOne =
                    PdfPCell()
                pdfPCellDataOne.useAscender = true
                pdfPCellDataOne.useDescender = true
                pdfPCellDataOne.paddingLeft = 7f
                pdfPCellDataOne.paddingRight = 7f
                pdfPCellDataOne.paddingTop = 5f
                pdfPCellDataOne.paddingBottom = 5f
                pdfPCellDataOne.verticalAlignment = Element.ALIGN_MIDDLE
                val dateValue =
                    Paragraph(
                        dataModels[i].voucherDate,
                        vFontForSubTitle
                    )
                dateValue.alignment = Element.ALIGN_CENTER
                pdfPCellDataOne.addElement(dateValue)
                pdfPTable.addCell(pdfPCellDataOne)

                val pdfPCellDataTwo =
                    PdfPCell()
                pdfPCellDataTwo.useAscender = true
                pdfPCellDataTwo.useDescender = true
                pdfPCellDataTwo.paddingLeft = 7f
                pdfPCellDataTwo.paddingRight = 7f
                pdfPCellDataTwo.paddingTop = 5f
                pdfPCellDataTwo.paddingBottom = 5f
                pdfPCellDataTwo.verticalAlignment = Element.ALIGN_MIDDLE
                val refNoValue =
                    Paragraph(
                        dataModels[i].voucherNumber,
                        vFontForSubTitle
                    )
                refNoValue.alignment = Element.ALIGN_CENTER
                pdfPCellDataTwo.addElement(refNoValue)
                pdfPTable.addCell(pdfPCellDataTwo)

                val pdfPCellDataThree =
                    PdfPCell()
                pdfPCellDataThree.useAscender = true
                pdfPCellDataThree.useDescender = true
                pdfPCellDataThree.paddingLeft = 7f
                pdfPCellDataThree.paddingRight = 7f
                pdfPCellDataThree.paddingTop = 5f
                pdfPCellDataThree.paddingBottom = 5f
                pdfPCellDataThree.verticalAlignment = Element.ALIGN_MIDDLE
                val totalAmountValue =
                    Paragraph()
                totalAmountValue.add(
                    Phrase(
                        LoginHelper.getInstance().getUserData().currencyName,
                        vFont
                    )
                )

                // The pending amount goes through
                // Utility.getAbsoluteAmountInFormatDebitCreditWithoutRupee and follows the symbol
                // with no space.
                totalAmountValue.add(
                    Phrase(
                        Utility.getAbsoluteAmountInFormatDebitCreditWithoutRupee(dataModels[i].totalAmount),
                        vFontForSubTitle
                    )
                )

                totalAmountValue.alignment = Element.ALIGN_RIGHT
                pdfPCellDataThree.addElement(totalAmountValue)
                pdfPTable.addCell(pdfPCellDataThree)

                val pdfPCellDataFour =
                    PdfPCell()
                pdfPCellDataFour.useAscender = true
                pdfPCellDataFour.useDescender = true
                pdfPCellDataFour.paddingLeft = 7f
                pdfPCellDataFour.paddingRight = 7f
                pdfPCellDataFour.paddingTop = 5f
                pdfPCellDataFour.paddingBottom = 5f
                pdfPCellDataFour.verticalAlignment = Element.ALIGN_MIDDLE
                val dueDateValue =
                    Paragraph(
                        dataModels[i].dueDate,
                        vFontForSubTitle
                    )
                dueDateValue.alignment = Element.ALIGN_CENTER
                pdfPCellDataFour.addElement(dueDateValue)
                pdfPTable.addCell(pdfPCellDataFour)

                val pdfPCellDataFive =
                    PdfPCell()
                pdfPCellDataFive.useAscender = true
                pdfPCellDataFive.useDescender = true
                pdfPCellDataFive.paddingLeft = 7f
                pdfPCellDataFive.paddingRight = 7f
                pdfPCellDataFive.paddingTop = 5f
                pdfPCellDataFive.paddingBottom = 5f
                pdfPCellDataFive.verticalAlignment = Element.ALIGN_MIDDLE
                // noOfDays is printed as the model's string, centred. Nothing here computes it
                // from the dates.
                val overdueValue =
                    Paragraph(
                        dataModels[i].noOfDays,
                        vFontForSubTitle
                    )
                overdueValue.alignment = Element.ALIGN_CENTER
                pdfPCellDataFive.addElement(overdueValue)
                pdfPTable.addCell(pdfPCellDataFive)
            }

            document.add(pdfPTable)

            setFooter(document, isPaid)

            document.close()
            pdfWriter.close()

            // Value of the try expression, and so the method's result when nothing threw.
            pdfFilePath
        } catch (e: Exception) {
            ""
        }
    }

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
        // Builds a one-page voucher around a single two-column table (70/30). It holds the number
        // and date, the headings, a particulars cell listing the account, the summary lines, the
        // payment details and the client, the grand total beside it, the amount in words, and the
        // signature lines. The header above the table is not boxed.
        try {
            var font = Font(Font.FontFamily.TIMES_ROMAN, 12f, Font.NORMAL, BaseColor.BLACK)
            val fontHeader = Font(Font.FontFamily.TIMES_ROMAN, 16f, Font.BOLD, BaseColor.BLACK)
            val fontBold = Font(Font.FontFamily.TIMES_ROMAN, 12f, Font.BOLD, BaseColor.BLACK)

            // Embedded 10pt font for the currency symbol, next to 12pt text.
            val indianRupee = FontFactory.getFont("assets/play.otf", BaseFont.IDENTITY_H, BaseFont.EMBEDDED, 10f)
            // The file is named after clientCompany. The header shows companyName.
            val file = FileHelper.getPdfFilePath(clientCompany)
            val document = Document()
            val writer = PdfWriter.getInstance(document, FileOutputStream(file))
            document.open()

            document.addTitle(clientCompany)
            document.addSubject(clientCompany)
            document.addAuthor("Example Software Ltd.")
            document.addCreator("Example Software Ltd.")
            // companyName is uppercased with toUpperCase(), which uses the default locale. The
            // address below uses the same 16pt bold heading font.
            var ph = Paragraph(companyName.toUpperCase(), fontHeader)
            ph.alignment = Element.ALIGN_CENTER
            ph.spacingAfter = 5f
            document.add(ph)

            ph = Paragraph(address, fontHeader)
            ph.alignment = Element.ALIGN_CENTER
            ph.spacingAfter = 5f
            document.add(ph)

            if (pinCode.isNotEmpty()) {
                ph = Paragraph()
                ph.add(Phrase("Pin code : ", fontBold))
                ph.add(Phrase(pinCode, fontBold))
                ph.alignment = Element.ALIGN_CENTER
                ph.spacingAfter = 5f
                document.add(ph)
            }

            // The GSTIN line is written even when gstIn is empty, unlike the pin code line above.
            // The label reads "GSIN : ".
            ph = Paragraph()
            ph.add(Phrase("GSIN : ", fontBold))
            ph.add(Phrase(gstIn, fontBold))
            ph.alignment = Element.ALIGN_CENTER
            ph.spacingAfter = 5f
            document.add(ph)

            ph = Paragraph()
            // type is printed as its own bold, centred line just above the table.
            ph.add(Phrase(type, fontBold))
            ph.alignment = Element.ALIGN_CENTER
            ph.spacingAfter = 5f
            document.add(ph)

            var table = PdfPTable(2)
            table.setWidths(intArrayOf(70, 30))
            table.widthPercentage = 100f
            // The No and Dated cells drop their top, left and right borders, leaving only a rule
            // under the voucher number and date.
            var cell = PdfPCell()
            cell.useAscender = true
            cell.useDescender = true
            cell.paddingLeft = 7f
            cell.paddingRight = 7f
            cell.paddingTop = 5f
            cell.paddingBottom = 5f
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

            // Heading row: "Particulars" on the left and "Amount(" + symbol + ")" on the right.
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
            ph.add(Phrase(LoginHelper.getInstance().userData.currencyName, indianRupee))
            ph.add(Phrase(")", fontBold))
            ph.alignment = Element.ALIGN_RIGHT
            cell.addElement(ph)
            table.addCell(cell)

            // One tall cell collects every particulars line. Because it shares a row with the
            // grand-total cell, iText stretches that cell to the same height.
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
            // Summary lines are indented five spaces and read type, name, then the symbol and
            // value. For example, type "T", name "N" and value "-300" print "     T N " + symbol +
            // Utility.getAbsoluteValue("-300").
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
                // The value goes through Utility.getAbsoluteValue before printing, so any sign
                // handling is done by that helper.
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
            // Each payment detail adds up to four lines, one for each non-empty field among name,
            // type, date and mode. A detail with all four fields empty adds nothing.
            while (i < partyDetailVoucherPartyPaymentDetailsModels.size) {
                myPartyDetailVoucherPartyPaymentDetailsModel = partyDetailVoucherPartyPaymentDetailsModels[i]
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
            // "On Account Of:" repeats clientCompany, indented like the other lines.
            ph = Paragraph("On Account Of:", fontBold)
            ph.alignment = Element.ALIGN_LEFT
            cell.addElement(ph)
            ph = Paragraph("     $clientCompany", font)
            ph.alignment = Element.ALIGN_LEFT
            cell.addElement(ph)
            table.addCell(cell)

            // grandTotal is printed as passed, right after the symbol, at the top of the tall
            // right-hand cell.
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

            // The amount in words is indented five spaces under its bold label.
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

            // Signature row: both cells drop their left, right and bottom borders, leaving a top
            // rule. 20pt top padding leaves writing room above the labels.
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

            // One table holds the whole voucher body, so it is added once, after all of its rows.
            document.add(table)

            setFooter(document, isPaid)
            document.close()
            writer.close()
            return file
        }
        catch (ex: Exception) {
            return ""
        }
    }

    fun getJournalVoucherDetails(companyName: String, address: String,
                                 pinCode: String, gstIn: String,
                                 type: String, clientCompany: String,
                                 voucherNumber: String, voucherDate: String,
                                 grandTotalWords: String, debitGrandTotal: String,
                                 creditGrandTotal: String, journalVoucherLedgerModels: ArrayList<JournalVoucherLedgerModel>,
                                 isPaid: Boolean): String {
        // Writes the same header as getReceiptPaymentVoucher, then a three-column table
        // (60/20/20): number and date, Particulars/Debit/Credit headings, one cell per column
        // listing every ledger line, the totals row, and a signatory line. Ledger lines are
        // matched across the three cells only by their order in journalVoucherLedgerModels.
        try {
            val headingFont = Font(Font.FontFamily.TIMES_ROMAN, 16f, Font.BOLD, BaseColor.BLACK)
            val normalFont = Font(Font.FontFamily.TIMES_ROMAN, 12f, Font.NORMAL, BaseColor.BLACK)
            val boldFont = Font(Font.FontFamily.TIMES_ROMAN, 12f, Font.BOLD, BaseColor.BLACK)
            val multiCurrencyBoldFont = FontFactory.getFont("assets/play.otf", BaseFont.IDENTITY_H, true, 10f)
            // White text on a white page draws an invisible ".", which amount columns use as a
            // filler line.
            val whiteFont = Font(Font.FontFamily.TIMES_ROMAN, 12f, Font.NORMAL, BaseColor.WHITE)
            // The path is named after clientCompany, which also supplies the title and subject
            // metadata.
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
            // The address is set in the 16pt bold heading font, like the company name.
            paragraph = Paragraph(address, headingFont)
            paragraph.alignment = Element.ALIGN_CENTER
            paragraph.spacingAfter = 5f
            document.add(paragraph)
            if (pinCode.isNotEmpty()) {
                paragraph = Paragraph()
                paragraph.add(Phrase("Pin code : ", boldFont))
                paragraph.add(Phrase(pinCode, boldFont))
                paragraph.alignment = Element.ALIGN_CENTER
                paragraph.spacingAfter = 5f
                document.add(paragraph)
            }
            // The GSTIN line is printed even when gstIn is empty, under the label "GSIN : ".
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
            // Widths 60/20/20: about 314pt for particulars and about 105pt for each amount column.
            headerTable.setWidths(intArrayOf(60, 20, 20))
            headerTable.widthPercentage = 100f
            // First row: each cell keeps only its bottom border, which draws a rule under the
            // number and date.
            var cell = PdfPCell()
            cell.isUseAscender = true
            cell.isUseDescender = true
            cell.setPaddingLeft(7f)
            cell.setPaddingRight(7f)
            cell.setPaddingTop(5f)
            cell.setPaddingBottom(5f)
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
            // The middle cell of the first row is blank, so the date lands in the right-hand
            // column.
            paragraph = Paragraph()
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

            // The particulars cell holds one paragraph per ledger model. The two amount cells
            // below must add exactly one paragraph per model in the same order to stay level with
            // it.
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
                // An empty value adds a paragraph with no text. Otherwise a positive value reads
                // "To name" and a zero or negative value reads "By name". For example, "1200"
                // gives "To N" and "-1200" gives "By N".
                if (journalVoucherLedgerModel.value.isNotEmpty()) {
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
            // Debit column: a negative value prints the symbol and its formatted absolute value.
            // Any other non-empty value prints the invisible "." so line N here stays level with
            // line N of particulars. For example, "-1200" appears here, while "1200" gets only the
            // filler.
            for (i in journalVoucherLedgerModels.indices) {
                val journalVoucherLedgerModel: JournalVoucherLedgerModel = journalVoucherLedgerModels[i]
                paragraph = Paragraph()
                if (journalVoucherLedgerModel.value.isNotEmpty()) {
                    if (journalVoucherLedgerModel.value.toDouble() < 0) {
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

            cell = PdfPCell()
            cell.isUseAscender = true
            cell.isUseDescender = true
            cell.setPaddingLeft(7f)
            cell.setPaddingRight(7f)
            cell.setPaddingTop(5f)
            cell.setPaddingBottom(5f)
            // Credit column mirrors the debit one: positive values print, everything else
            // non-empty gets the filler. A zero value therefore shows a filler in both columns and
            // "By" in particulars.
            for (i in journalVoucherLedgerModels.indices) {
                val journalVoucherLedgerModel: JournalVoucherLedgerModel = journalVoucherLedgerModels[i]
                paragraph = Paragraph()
                if (journalVoucherLedgerModel.value.isNotEmpty()) {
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
            // Totals row: the amount in words under particulars, then debitGrandTotal and
            // creditGrandTotal as passed, each after the symbol.
            cell.isUseAscender = true
            cell.isUseDescender = true
            cell.setPaddingLeft(7f)
            cell.setPaddingRight(7f)
            cell.setPaddingTop(5f)
            cell.setPaddingBottom(5f)
            paragraph = Paragraph("Amount (in words):", boldFont)
            paragraph.alignment = Element.ALIGN_LEFT
            cell.addElement(paragraph)
            paragraph = Paragraph("     $grandTotalWords", normalFont)
            paragraph.alignment = Element.ALIGN_LEFT
            cell.addElement(paragraph)
            headerTable.addCell(cell)

            // debitGrandTotal is not reformatted, so the caller supplies the display text.
            cell = PdfPCell()
            cell.isUseAscender = true
            cell.isUseDescender = true
            cell.setPaddingLeft(7f)
            cell.setPaddingRight(7f)
            cell.setPaddingTop(5f)
            cell.setPaddingBottom(5f)
            paragraph = Paragraph()
            paragraph.add(Phrase(LoginHelper.getInstance().userData.currencyName, multiCurrencyBoldFont))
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

            // Final row: a blank cell with only a top rule, then "Authorised Signatory" spanning
            // both amount columns. The 30pt bottom padding leaves room under it.
            cell = PdfPCell()
            cell.isUseAscender = true
            cell.isUseDescender = true
            cell.setPaddingLeft(7f)
            cell.setPaddingRight(7f)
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
            // Footer, then the document and writer are closed before fileName is returned.
            setFooter(document, isPaid)
            document.close()
            pdfWriter.close()
            return fileName
        } catch (ex: Exception) {
            return ""
        }
    }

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
        // Mirrors getJournalVoucherDetails with ContraVoucherLedgerModel entries: the same
        // 60/20/20 table, the same To/By wording, and the same rule that negative values go to the
        // debit column and positive ones to the credit column.
        try {
            // Despite its name, COURIER is a 16pt bold Times Roman font. It is used for the
            // company name and the address.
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
            // Embedded Identity-H font at 10pt for every currency symbol in this voucher.
            val FONT = FontFactory.getFont("assets/play.otf", "Identity-H", true, 10f)
            // White filler font. Amount columns print an invisible "." in it to keep their lines
            // level with the particulars.
            val FONTWHITE =
                Font(Font.FontFamily.TIMES_ROMAN, 12.0f, Font.NORMAL, BaseColor.WHITE)
            // The path is named after clientCompany, which also becomes the title and subject.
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
            // length > 0 is the same test as isNotEmpty, so an empty pinCode skips the line.
            if (pinCode.length > 0) {
                val pinCodeParagraph: Paragraph = Paragraph()
                pinCodeParagraph.add(Phrase("Pin code : ", LABELBOLD))
                pinCodeParagraph.add(Phrase(pinCode, LABELBOLD))
                pinCodeParagraph.setAlignment(Element.ALIGN_CENTER)
                pinCodeParagraph.setSpacingAfter(5f)
                document.add(pinCodeParagraph)
            }
            // The GSTIN line is printed unconditionally, even when gstIn is empty.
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

            val table: PdfPTable = PdfPTable(3)
            // Same 60/20/20 layout as the journal voucher, about 314/105/105pt on the default
            // page.
            table.setWidths(intArrayOf(60, 20, 20))
            table.setWidthPercentage(100f)

            val clientDetails: PdfPCell = PdfPCell()
            clientDetails.setUseAscender(true)
            clientDetails.setUseDescender(true)
            clientDetails.setPaddingLeft(7f)
            clientDetails.setPaddingRight(7f)
            clientDetails.setPaddingTop(5f)
            clientDetails.setPaddingBottom(5f)
            clientDetails.setBorderWidthLeft(0f)
            clientDetails.setBorderWidthTop(0f)
            clientDetails.setBorderWidthRight(0f)
            val clientDetailsParagraph: Paragraph = Paragraph()
            clientDetailsParagraph.add(Phrase("No: ", LABEL))
            clientDetailsParagraph.add(Phrase(voucherNumber, LABEL))
            clientDetailsParagraph.setAlignment(Element.ALIGN_LEFT)
            clientDetails.addElement(clientDetailsParagraph)
            table.addCell(clientDetails)

            // The cell named mode holds only an empty phrase. It keeps the date in the third
            // column.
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
            // Despite its name, totalCreditParagraph is reused as the scratch paragraph for every
            // ledger line in all three columns, not only for the credit heading.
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
            // One paragraph per model in list order. A positive value reads "To name", zero or
            // negative reads "By name", and an empty value leaves a blank paragraph.
            for (m in 0 until journalVoucherLedgerModels.size) {
                val ledgerVoucherLedgerModel: ContraVoucherLedgerModel =
                    journalVoucherLedgerModels[m]
                totalCreditParagraph = Paragraph()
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
                    // Debit column: negative values print the symbol and the formatted absolute
                    // value. For example, "-1500" shows here and "1500" only in the credit column.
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
                    // Credit column: positive values print, while zero and negative values get the
                    // white filler so the lines stay level.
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
            // Amount-in-words cell: a bold label, then the words indented five spaces.
            amount.setUseAscender(true)
            amount.setUseDescender(true)
            amount.setPaddingLeft(7f)
            amount.setPaddingRight(7f)
            amount.setPaddingTop(5f)
            amount.setPaddingBottom(5f)
            val amountParagraph: Paragraph = Paragraph("Amount (in words):", LABELBOLD)
            amountParagraph.setAlignment(Element.ALIGN_LEFT)
            amount.addElement(amountParagraph)
            val amountWordsParagraph: Paragraph = Paragraph("     $grandTotalWords", LABEL)
            amountWordsParagraph.setAlignment(Element.ALIGN_LEFT)
            amount.addElement(amountWordsParagraph)
            table.addCell(amount)
            // debitGrandTotal and creditGrandTotal are printed as passed after the symbol, in the
            // debit and credit columns.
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
            // Signature row as in the journal voucher: a blank cell with only its top border, then
            // "Authorised Signatory" across both amount columns.
            val accounts: PdfPCell = PdfPCell()
            accounts.setUseAscender(true)
            accounts.setUseDescender(true)
            accounts.setPaddingLeft(7f)
            accounts.setPaddingRight(7f)
            accounts.setPaddingTop(20f)
            accounts.setPaddingBottom(5f)
            accounts.setBorderWidthLeft(0f)
            accounts.setBorderWidthRight(0f)
            accounts.setBorderWidthBottom(0f)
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
            acc.setPaddingBottom(30f)
            acc.setBorderWidthLeft(0f)
            acc.setBorderWidthRight(0f)
            acc.setBorderWidthBottom(0f)
            acc.setColspan(2)
            val authorizedParagraph: Paragraph = Paragraph("Authorised Signatory", LABEL)
            authorizedParagraph.setAlignment(Element.ALIGN_RIGHT)
            acc.addElement(authorizedParagraph)
            table.addCell(acc)

            document.add(table)
            setFooter(document, isPaid)

            document.close()
            pdfWriter.close()
            return pdffilepath
        } catch (ex: Exception) {
            return ""
        }
    }

    // Builds the cash and bank voucher PDF report: it lays out the header, the voucher table and the
    // totals, then adds the footer. Returns the PDF path, or an empty string on failure.
    fun getCashBankVoucher(
        reportType: String,
        companyName: String,
        address: String,
        state: String,
        pinCode: String,
        gstIn: String,
        date: String,
        period: String,
        group: String,
        openingBalance: String,
        closingBalance: String,
        debitTotal: String,
        creditTotal: String,
        salesModels: ArrayList<CashDetailsVouchersModel>,
        isPaid: Boolean
    ): String {
        try {
            val typeFace = Font(Font.FontFamily.TIMES_ROMAN, 10f, Font.NORMAL, BaseColor.BLACK)
            val typeFaceTitle = Font(Font.FontFamily.TIMES_ROMAN, 16f, Font.BOLD, BaseColor.BLACK)
            val typeFaceValue = Font(Font.FontFamily.TIMES_ROMAN, 10f, Font.BOLD, BaseColor.BLACK)
            // Embedded Identity-H font at 10pt, matching the 10pt table text.
            val rs = FontFactory.getFont("assets/play.otf","Identity-H", true, 10f)
                // The path is named after companyName, which also supplies the title and subject.
                var path = FileHelper.getPdfFilePath(companyName)
                var document = Document()
                var writer = PdfWriter.getInstance(document, FileOutputStream(path))
                document.open()
                document.addTitle(companyName)
                document.addSubject(companyName)
                document!!.addAuthor("Example Company Inc.")
                document.addCreator("Example Company Inc.")
                var headerTitle: Paragraph = Paragraph(reportType, typeFaceTitle)
                headerTitle.alignment = Element.ALIGN_CENTER
                headerTitle.spacingAfter = 20f
                document!!.add(headerTitle)

                // The company name is bold 10pt, uppercased by toUpperCase() under the default
                // locale.
                var headerName: Paragraph = Paragraph(companyName.toUpperCase(), typeFaceValue)
                headerName.alignment = Element.ALIGN_CENTER
                headerName.spacingAfter = 5f
                document!!.add(headerName)


                var value: Paragraph = Paragraph(address, typeFace)
                value.alignment = Element.ALIGN_CENTER
                // No spacing after the address, so the state line sits directly under it.
                value.spacingAfter = 0f
                document!!.add(value)

                var paragrah: Paragraph = Paragraph()
                paragrah.add(Phrase("State : ", typeFace))
                paragrah.add(Phrase(state, typeFace))
                paragrah.alignment = Element.ALIGN_CENTER
                paragrah.spacingAfter = 5f
                document!!.add(paragrah)

                if (pinCode.length > 0) {
                    paragrah = Paragraph()
                    paragrah.add(Phrase("Pin code : ", typeFace))
                    paragrah.add(Phrase(pinCode, typeFace))
                    paragrah.alignment = Element.ALIGN_CENTER
                    paragrah.spacingAfter = 5f
                    document!!.add(paragrah)
                }
                // Only an empty gstIn hides this line. A "-" value is printed, unlike in the
                // receivable reports.
                if (gstIn.length > 0) {
                    paragrah = Paragraph()
                    paragrah.add(Phrase("GSIN : ", typeFace))
                    paragrah.add(Phrase(gstIn, typeFace))
                    paragrah.alignment = Element.ALIGN_CENTER
                    paragrah.spacingAfter = 5f
                    document!!.add(paragrah)
                }

                paragrah = Paragraph()
                paragrah.add(Phrase("Date : ", typeFace))
                paragrah.add(Phrase(date, typeFace))
                paragrah.alignment = Element.ALIGN_CENTER
                paragrah.spacingAfter = 5f
                document!!.add(paragrah)

                paragrah = Paragraph()
                paragrah.add(Phrase("Period : ", typeFace))
                paragrah.add(Phrase(period, typeFace))
                paragrah.alignment = Element.ALIGN_CENTER
                paragrah.spacingAfter = 5f
                document!!.add(paragrah)

                // The group line ends the header with 10pt before the table.
                paragrah = Paragraph()
                paragrah.add(Phrase("Group : ", typeFace))
                paragrah.add(Phrase(group, typeFace))
                paragrah.alignment = Element.ALIGN_CENTER
                paragrah.spacingAfter = 10f
                document!!.add(paragrah)

            var table: PdfPTable =
                PdfPTable(7)
            // Columns for date, type, number, name, debit, credit and balance. On the default page
            // the name column is about 131pt and each amount column about 73pt.
            table.setWidths(intArrayOf( 11, 12, 10, 25, 14, 14, 14))
            table.setWidthPercentage(100f)



            var cell: PdfPCell
            var value1: Paragraph
            var paragraph: Paragraph
            // Shared horizontal padding for most cells. The date and name cells in data rows use
            // 3pt instead.
            var width=7f


                // Seven heading cells. The debit, credit and balance headings each include the
                // currency symbol in brackets.
                cell = PdfPCell()
                cell.setUseAscender(true)
                cell.setUseDescender(true)
                cell.setPaddingLeft(width)
                cell.setPaddingRight(width)
                cell.setPaddingTop(5f)
                cell.setPaddingBottom(5f)
                paragraph = Paragraph()
                paragraph.add(Phrase("Date", typeFaceValue))
                paragraph.alignment = Element.ALIGN_CENTER;
                cell.addElement(paragraph)
                table.addCell(cell)

                cell = PdfPCell()
                cell.setUseAscender(true)
                cell.setUseDescender(true)
                cell.setPaddingLeft(width)
                cell.setPaddingRight(width)
                cell.setPaddingTop(5f)
                cell.setPaddingBottom(5f)
                paragraph = Paragraph()
                paragraph.add(Phrase("Vch Type", typeFaceValue))
                paragraph.alignment = Element.ALIGN_CENTER;
                cell.addElement(paragraph)
                table.addCell(cell)

                cell = PdfPCell()
                cell.setUseAscender(true)
                cell.setUseDescender(true)
                cell.setPaddingLeft(width)
                cell.setPaddingRight(width)
                cell.setPaddingTop(5f)
                cell.setPaddingBottom(5f)
                paragraph = Paragraph()
                paragraph.add(Phrase("Vch No.", typeFaceValue))
                paragraph.alignment = Element.ALIGN_CENTER;
                cell.addElement(paragraph)
                table.addCell(cell)

                cell = PdfPCell()
                cell.setUseAscender(true)
                cell.setUseDescender(true)
                cell.setPaddingLeft(width)
                cell.setPaddingRight(width)
                cell.setPaddingTop(5f)
                cell.setPaddingBottom(5f)
                paragraph = Paragraph()
                paragraph.add(Phrase("Name", typeFaceValue))
                paragraph.alignment = Element.ALIGN_CENTER;
                cell.addElement(paragraph)
                table.addCell(cell)

                cell = PdfPCell()
                cell.setUseAscender(true)
                cell.setUseDescender(true)
                cell.setPaddingLeft(width)
                cell.setPaddingRight(width)
                cell.setPaddingTop(5f)
                cell.setPaddingBottom(5f)
                paragraph = Paragraph()
                paragraph.add(Phrase("Debit(",typeFaceValue ))
                paragraph.add(Phrase(
                    LoginHelper.getInstance().userData.currencyName,rs))
                paragraph.add(Phrase(")", typeFaceValue))
                paragraph.alignment = Element.ALIGN_CENTER;
                cell.addElement(paragraph)
                table.addCell(cell)

                cell = PdfPCell()
                cell.setUseAscender(true)
                cell.setUseDescender(true)
                cell.setPaddingLeft(width)
                cell.setPaddingRight(width)
                cell.setPaddingTop(5f)
                cell.setPaddingBottom(5f)
                paragraph = Paragraph()
                paragraph.add(Phrase("Credit(",typeFaceValue))
                paragraph.add(Phrase(
                    LoginHelper.getInstance().userData.currencyName,rs))
                paragraph.add(Phrase(")", typeFaceValue))
                paragraph.alignment = Element.ALIGN_CENTER;
                cell.addElement(paragraph)
                table.addCell(cell)

                cell = PdfPCell()
                cell.setUseAscender(true)
                cell.setUseDescender(true)
                cell.setPaddingLeft(width)
                cell.setPaddingRight(width)
                cell.setPaddingTop(5f)
                cell.setPaddingBottom(5f)
                paragraph = Paragraph()
                paragraph.add(Phrase("Balance(", typeFaceValue))
                paragraph.add(Phrase(
                    LoginHelper.getInstance().userData.currencyName,rs))
                paragraph.add(Phrase(")", typeFaceValue))
                paragraph.alignment = Element.ALIGN_CENTER;
                cell.addElement(paragraph)
                table.addCell(cell)

                // Opening balance row: a blank date, the "Opening Balance" label in the type
                // column, two blank cells, the amount in the debit or credit column, and a blank
                // balance.
                cell = PdfPCell()
                cell.setUseAscender(true)
                cell.setUseDescender(true)
                cell.setPaddingLeft(width)
                cell.setPaddingRight(width)
                cell.setPaddingTop(5f)
                cell.setPaddingBottom(5f)
                value1 = Paragraph("", typeFace)
                value1.alignment = Element.ALIGN_CENTER;
                cell.addElement(value1)
                table.addCell(cell)

                cell = PdfPCell()
                cell.setUseAscender(true)
                cell.setUseDescender(true)
                cell.setPaddingLeft(width)
                cell.setPaddingRight(width)
                cell.setPaddingTop(5f)
                cell.setPaddingBottom(5f)
                value1 = Paragraph("Opening Balance", typeFace)
                value1.alignment = Element.ALIGN_CENTER;
                cell.addElement(value1)
                table.addCell(cell)

                cell = PdfPCell()
                cell.setUseAscender(true)
                cell.setUseDescender(true)
                cell.setPaddingLeft(width)
                cell.setPaddingRight(width)
                cell.setPaddingTop(5f)
                cell.setPaddingBottom(5f)
                value1 = Paragraph("", typeFace)
                value1.alignment = Element.ALIGN_CENTER;
                cell.addElement(value1)
                table.addCell(cell)

                cell = PdfPCell()
                cell.setUseAscender(true)
                cell.setUseDescender(true)
                cell.setPaddingLeft(width)
                cell.setPaddingRight(width)
                cell.setPaddingTop(5f)
                cell.setPaddingBottom(5f)
                value1 = Paragraph("", typeFace)
                value1.alignment = Element.ALIGN_CENTER;
                cell.addElement(value1)
                table.addCell(cell)

                // A negative opening balance goes in the debit column, otherwise in the credit column
                if (openingBalance.toDouble() < 0) {
                    // For example, openingBalance "-1500" shows its formatted absolute value under
                    // Debit, with Credit empty. "1500" or "0" goes under Credit. Either branch
                    // adds exactly two cells, which keeps the row at seven.
                    cell = PdfPCell()
                    cell.setUseAscender(true)
                    cell.setUseDescender(true)
                    cell.setPaddingLeft(width)
                    cell.setPaddingRight(width)
                    cell.setPaddingTop(5f)
                    cell.setPaddingBottom(5f)
                    cell.setVerticalAlignment(Element.ALIGN_MIDDLE)
                    paragraph = Paragraph()
                    paragraph.add(Phrase(LoginHelper.getInstance().userData.currencyName,rs))
                    // Utility.getAbsoluteValue receives a Double here, and its result is turned
                    // into a string before formatting.
                    paragraph.add(Phrase(Utility.getFormattedAmountWithoutRupee(Utility.getAbsoluteValue(openingBalance.toDouble()).toString()), typeFace))
                    paragraph.alignment = Element.ALIGN_RIGHT;
                    cell.addElement(paragraph)
                    table.addCell(cell)

                    cell = PdfPCell()
                    cell.setUseAscender(true)
                    cell.setUseDescender(true)
                    cell.setPaddingLeft(width)
                    cell.setPaddingRight(width)
                    cell.setPaddingTop(5f)
                    cell.setPaddingBottom(5f)
                    cell.setVerticalAlignment(Element.ALIGN_MIDDLE)
                    table.addCell(cell)
                } else {
                    cell = PdfPCell()
                    cell.setUseAscender(true)
                    cell.setUseDescender(true)
                    cell.setPaddingLeft(width)
                    cell.setPaddingRight(width)
                    cell.setPaddingTop(5f)
                    cell.setPaddingBottom(5f)
                    cell.setVerticalAlignment(Element.ALIGN_MIDDLE)
                    table.addCell(cell)

                    cell = PdfPCell()
                    cell.setUseAscender(true)
                    cell.setUseDescender(true)
                    cell.setPaddingLeft(width)
                    cell.setPaddingRight(width)
                    cell.setPaddingTop(5f)
                    cell.setPaddingBottom(5f)
                    cell.setVerticalAlignment(Element.ALIGN_MIDDLE)
                    paragraph = Paragraph()
                    paragraph.add(Phrase(LoginHelper.getInstance().userData.currencyName,rs))
                    // The non-negative branch formats openingBalance directly, without the
                    // absolute-value step used in the negative branch.
                    paragraph.add(Phrase(Utility.getFormattedAmountWithoutRupee(openingBalance), typeFace))
                    paragraph.alignment = Element.ALIGN_RIGHT;
                    cell.addElement(paragraph)
                    table.addCell(cell)
                }

                // The seventh cell leaves the balance column empty for the opening row.
                cell = PdfPCell()
                cell.setUseAscender(true)
                cell.setUseDescender(true)
                cell.setPaddingLeft(width)
                cell.setPaddingRight(width)
                cell.setPaddingTop(5f)
                cell.setPaddingBottom(5f)
                value1 = Paragraph("", typeFace)
                value1.alignment = Element.ALIGN_CENTER;
                cell.addElement(value1)
                table.addCell(cell)

                // Seven cells per voucher, in list order: date, parent type, id, name, debit or
                // credit, and balance.
                for (i in salesModels.indices) {



                    cell = PdfPCell()
                    cell.setUseAscender(true)
                    cell.setUseDescender(true)
                    // The date cell uses 3pt side padding and 1pt vertical padding, tighter than
                    // the 7pt and 5pt of most columns.
                    cell.setPaddingLeft(3f)
                    cell.setPaddingRight(3f)
                    cell.setPaddingTop(1f)
                    cell.setPaddingBottom(1f)
                    cell.setVerticalAlignment(Element.ALIGN_MIDDLE)

                    // DateHelper reparses the date from the pattern "yyyy-MM-dd hh:mm:ss" into "dd
                    // MMM yy". What happens with a string in another shape is decided inside
                    // DateHelper.
                    var combinedDate = DateHelper.getFormattedDate("yyyy-MM-dd hh:mm:ss","dd MMM yy",salesModels[i].date)

                    value1 = Paragraph(combinedDate, typeFace)
                    value1.alignment = Element.ALIGN_CENTER;

                    cell.addElement(value1)
                    table.addCell(cell)

                    cell = PdfPCell()
                    cell.setUseAscender(true)
                    cell.setUseDescender(true)
                    cell.setPaddingLeft(width)
                    cell.setPaddingRight(width)
                    cell.setPaddingTop(5f)
                    cell.setPaddingBottom(5f)
                    cell.setVerticalAlignment(Element.ALIGN_MIDDLE)
                    // The Vch Type column prints the model's parentType.
                    value1 = Paragraph(salesModels[i].parentType, typeFace)
                    value1.alignment = Element.ALIGN_CENTER;
                    cell.addElement(value1)
                    table.addCell(cell)

                    cell = PdfPCell()
                    cell.setUseAscender(true)
                    cell.setUseDescender(true)
                    cell.setPaddingLeft(width)
                    cell.setPaddingRight(width)
                    cell.setPaddingTop(5f)
                    cell.setPaddingBottom(5f)
                    cell.setVerticalAlignment(Element.ALIGN_MIDDLE)
                    // The Vch No. column prints the model's id.
                    value1 = Paragraph(salesModels[i].id, typeFace)
                    value1.alignment = Element.ALIGN_CENTER;
                    cell.addElement(value1)
                    table.addCell(cell)

                    cell = PdfPCell()
                    cell.setUseAscender(true)
                    cell.setUseDescender(true)
                    cell.setPaddingLeft(3f)
                    cell.setPaddingRight(3f)
                    cell.setPaddingTop(1f)
                    cell.setPaddingBottom(1f)
                    cell.setVerticalAlignment(Element.ALIGN_MIDDLE)
                    value1 = Paragraph(salesModels[i].name, typeFace)
                    value1.alignment = Element.ALIGN_CENTER;
                    cell.addElement(value1)
                    table.addCell(cell)

                    // Same split as the opening balance: a negative amount fills Debit with its
                    // absolute value and leaves Credit empty, while zero or positive fills Credit.
                    // For example, "-250" lands under Debit and "250" under Credit.
                    if (salesModels[i].amount.toDouble() < 0) {
                        cell = PdfPCell()
                        cell.setUseAscender(true)
                        cell.setUseDescender(true)
                        cell.setPaddingLeft(width)
                        cell.setPaddingRight(width)
                        cell.setPaddingTop(5f)
                        cell.setPaddingBottom(5f)
                        cell.setVerticalAlignment(Element.ALIGN_MIDDLE)
                        paragraph = Paragraph()
                        paragraph.add(Phrase(LoginHelper.getInstance().userData.currencyName,rs))
                        paragraph.add(Phrase(Utility.getFormattedAmountWithoutRupee(Utility.getAbsoluteValue(salesModels[i].amount.toDouble()).toString()), typeFace))
                        paragraph.alignment = Element.ALIGN_RIGHT;
                        cell.addElement(paragraph)
                        table.addCell(cell)

                        cell = PdfPCell()
                        cell.setUseAscender(true)
                        cell.setUseDescender(true)
                        cell.setPaddingLeft(width)
                        cell.setPaddingRight(width)
                        cell.setPaddingTop(5f)
                        cell.setPaddingBottom(5f)
                        cell.setVerticalAlignment(Element.ALIGN_MIDDLE)
                        table.addCell(cell)
                    } else {
                        cell = PdfPCell()
                        cell.setUseAscender(true)
                        cell.setUseDescender(true)
                        cell.setPaddingLeft(width)
                        cell.setPaddingRight(width)
                        cell.setPaddingTop(5f)
                        cell.setPaddingBottom(5f)
                        cell.setVerticalAlignment(Element.ALIGN_MIDDLE)
                        table.addCell(cell)

                        cell = PdfPCell()
                        cell.setUseAscender(true)
                        cell.setUseDescender(true)
                        cell.setPaddingLeft(width)
                        cell.setPaddingRight(width)
                        cell.setPaddingTop(5f)
                        cell.setPaddingBottom(5f)
                        cell.setVerticalAlignment(Element.ALIGN_MIDDLE)
                        paragraph = Paragraph()
                        paragraph.add(Phrase(LoginHelper.getInstance().userData.currencyName,rs))
                        paragraph.add(Phrase(Utility.getFormattedAmountWithoutRupee(Utility.getAbsoluteValue(salesModels[i].amount.toDouble()).toString()), typeFace))
                        paragraph.alignment = Element.ALIGN_RIGHT;
                        cell.addElement(paragraph)
                        table.addCell(cell)
                    }

                    cell = PdfPCell()
                    cell.setUseAscender(true)
                    cell.setUseDescender(true)
                    cell.setPaddingLeft(width)
                    cell.setPaddingRight(width)
                    cell.setPaddingTop(5f)
                    cell.setPaddingBottom(5f)
                    cell.setVerticalAlignment(Element.ALIGN_MIDDLE)
                    paragraph = Paragraph()
                    paragraph.add(Phrase(LoginHelper.getInstance().userData.currencyName,rs))
                    // The balance in each row is printed as an absolute value, so its sign does
                    // not show in the PDF.
                    paragraph.add(Phrase(Utility.getFormattedAmountWithoutRupee(Utility.getAbsoluteValue(salesModels[i].balance.toDouble()).toString()), typeFace))
                    paragraph.alignment = Element.ALIGN_RIGHT;
                    cell.addElement(paragraph)
                    table.addCell(cell)
                }

                // Totals row: blank, "Total", two blanks, debitTotal, creditTotal and a blank
                // balance, seven cells in all.
                cell = PdfPCell()
                cell.setUseAscender(true)
                cell.setUseDescender(true)
                cell.setPaddingLeft(width)
                cell.setPaddingRight(width)
                cell.setPaddingTop(5f)
                cell.setPaddingBottom(5f)
                value1 = Paragraph("", typeFace)
                value1.alignment = Element.ALIGN_CENTER;
                cell.addElement(value1)
                table.addCell(cell)

                cell = PdfPCell()
                cell.setUseAscender(true)
                cell.setUseDescender(true)
                cell.setPaddingLeft(width)
                cell.setPaddingRight(width)
                cell.setPaddingTop(5f)
                cell.setPaddingBottom(5f)
                value1 = Paragraph("Total", typeFace)
                value1.alignment = Element.ALIGN_CENTER;
                cell.addElement(value1)
                table.addCell(cell)

                cell = PdfPCell()
                cell.setUseAscender(true)
                cell.setUseDescender(true)
                cell.setPaddingLeft(width)
                cell.setPaddingRight(width)
                cell.setPaddingTop(5f)
                cell.setPaddingBottom(5f)
                value1 = Paragraph("", typeFace)
                value1.alignment = Element.ALIGN_CENTER;
                cell.addElement(value1)
                table.addCell(cell)

                cell = PdfPCell()
                cell.setUseAscender(true)
                cell.setUseDescender(true)
                cell.setPaddingLeft(width)
                cell.setPaddingRight(width)
                cell.setPaddingTop(5f)
                cell.setPaddingBottom(5f)
                value1 = Paragraph("", typeFace)
                value1.alignment = Element.ALIGN_CENTER;
                cell.addElement(value1)
                table.addCell(cell)

                cell = PdfPCell()
                cell.setUseAscender(true)
                cell.setUseDescender(true)
                cell.setPaddingLeft(width)
                cell.setPaddingRight(width)
                cell.setPaddingTop(5f)
                cell.setPaddingBottom(5f)
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE)
                paragraph = Paragraph()
                paragraph.add(Phrase(LoginHelper.getInstance().userData.currencyName,rs))
                // debitTotal and creditTotal are shown as formatted absolute values, whatever
                // their sign.
                paragraph.add(Phrase(Utility.getFormattedAmountWithoutRupee(Utility.getAbsoluteValue(debitTotal.toDouble()).toString()), typeFace))
                paragraph.alignment = Element.ALIGN_RIGHT;
                cell.addElement(paragraph)
                table.addCell(cell)

                cell = PdfPCell()
                cell.setUseAscender(true)
                cell.setUseDescender(true)
                cell.setPaddingLeft(width)
                cell.setPaddingRight(width)
                cell.setPaddingTop(5f)
                cell.setPaddingBottom(5f)
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE)
                paragraph = Paragraph()
                paragraph.add(Phrase(LoginHelper.getInstance().userData.currencyName,rs))
                paragraph.add(Phrase(Utility.getFormattedAmountWithoutRupee(Utility.getAbsoluteValue(creditTotal.toDouble()).toString()), typeFace))
                paragraph.alignment = Element.ALIGN_RIGHT;
                cell.addElement(paragraph)
                table.addCell(cell)

                cell = PdfPCell()
                cell.setUseAscender(true)
                cell.setUseDescender(true)
                cell.setPaddingLeft(width)
                cell.setPaddingRight(width)
                cell.setPaddingTop(5f)
                cell.setPaddingBottom(5f)
                value1 = Paragraph("", typeFace)
                value1.alignment = Element.ALIGN_CENTER;
                cell.addElement(value1)
                table.addCell(cell)

                // Closing row: blank, "Closing Balance", two blanks, then the amount and a blank
                // balance, mirroring the opening row.
                cell = PdfPCell()
                cell.setUseAscender(true)
                cell.setUseDescender(true)
                cell.setPaddingLeft(width)
                cell.setPaddingRight(width)
                cell.setPaddingTop(5f)
                cell.setPaddingBottom(5f)
                value1 = Paragraph("", typeFace)
                value1.alignment = Element.ALIGN_CENTER;
                cell.addElement(value1)
                table.addCell(cell)

                cell = PdfPCell()
                cell.setUseAscender(true)
                cell.setUseDescender(true)
                cell.setPaddingLeft(width)
                cell.setPaddingRight(width)
                cell.setPaddingTop(5f)
                cell.setPaddingBottom(5f)
                value1 = Paragraph("Closing Balance", typeFace)
                value1.alignment = Element.ALIGN_CENTER;
                cell.addElement(value1)
                table.addCell(cell)

                cell = PdfPCell()
                cell.setUseAscender(true)
                cell.setUseDescender(true)
                cell.setPaddingLeft(width)
                cell.setPaddingRight(width)
                cell.setPaddingTop(5f)
                cell.setPaddingBottom(5f)
                value1 = Paragraph("", typeFace)
                value1.alignment = Element.ALIGN_CENTER;
                cell.addElement(value1)
                table.addCell(cell)

                cell = PdfPCell()
                cell.setUseAscender(true)
                cell.setUseDescender(true)
                cell.setPaddingLeft(width)
                cell.setPaddingRight(width)
                cell.setPaddingTop(5f)
                cell.setPaddingBottom(5f)
                value1 = Paragraph("", typeFace)
                value1.alignment = Element.ALIGN_CENTER;
                cell.addElement(value1)
                table.addCell(cell)

                // The closing balance follows the opening-balance rule: negative under Debit,
                // otherwise under Credit, both as absolute values.
                if (closingBalance.toDouble() < 0) {
                    cell = PdfPCell()
                    cell.setUseAscender(true)
                    cell.setUseDescender(true)
                    cell.setPaddingLeft(width)
                    cell.setPaddingRight(width)
                    cell.setPaddingTop(5f)
                    cell.setPaddingBottom(5f)
                    cell.setVerticalAlignment(Element.ALIGN_MIDDLE)
                    paragraph = Paragraph()
                    paragraph.add(Phrase(LoginHelper.getInstance().userData.currencyName,rs))
                    paragraph.add(Phrase(Utility.getFormattedAmountWithoutRupee(Utility.getAbsoluteValue(closingBalance.toDouble()).toString()), typeFace))
                    paragraph.alignment = Element.ALIGN_RIGHT;
                    cell.addElement(paragraph)
                    table.addCell(cell)

                    cell = PdfPCell()
                    cell.setUseAscender(true)
                    cell.setUseDescender(true)
                    cell.setPaddingLeft(width)
                    cell.setPaddingRight(width)
                    cell.setPaddingTop(5f)
                    cell.setPaddingBottom(5f)
                    cell.setVerticalAlignment(Element.ALIGN_MIDDLE)
                    table.addCell(cell)
                } else {
                    cell = PdfPCell()
                    cell.setUseAscender(true)
                    cell.setUseDescender(true)
                    cell.setPaddingLeft(width)
                    cell.setPaddingRight(width)
                    cell.setPaddingTop(5f)
                    cell.setPaddingBottom(5f)
                    cell.setVerticalAlignment(Element.ALIGN_MIDDLE)
                    table.addCell(cell)

                    cell = PdfPCell()
                    cell.setUseAscender(true)
                    cell.setUseDescender(true)
                    cell.setPaddingLeft(width)
                    cell.setPaddingRight(width)
                    cell.setPaddingTop(5f)
                    cell.setPaddingBottom(5f)
                    cell.setVerticalAlignment(Element.ALIGN_MIDDLE)
                    paragraph = Paragraph()
                    paragraph.add(Phrase(
                        LoginHelper.getInstance().userData.currencyName,rs))
                    paragraph.add(Phrase(Utility.getFormattedAmountWithoutRupee(Utility.getAbsoluteValue(closingBalance.toDouble()).toString()), typeFace))
                    paragraph.alignment = Element.ALIGN_RIGHT;
                    cell.addElement(paragraph)
                    table.addCell(cell)
                }

                cell = PdfPCell()
                cell.setUseAscender(true)
                cell.setUseDescender(true)
                cell.setPaddingLeft(width)
                cell.setPaddingRight(width)
                cell.setPaddingTop(5f)
                cell.setPaddingBottom(5f)
                value1 = Paragraph("", typeFace)
                value1.alignment = Element.ALIGN_CENTER;
                cell.addElement(value1)
                table.addCell(cell)

            document.add(table)
            // Both branches call setFooter with the same value as isPaid.
            if (isPaid) setFooter(document,true) else setFooter(document,false)
            document.close()
            writer.close()
            return path
        } catch (e: Exception) {
            return ""
        }
    }

    // Builds the balance sheet PDF and returns the path of the written file, or "" on failure.
    public fun getBalanceSheet(reportType : String,
                                    companyName : String,
                                    startDate : String,
                                    endDate : String,
                                    assetsModels : ArrayList<BalanceSheetModel>,
                                    liabilitiesModels : ArrayList<BalanceSheetModel>,
                                    assetsTotal : String,
                                    liabilitiesTotal : String,
                                    isPaid : Boolean) : String{
        // Writes a header of company name, report title and date range, then the four-column
        // table. It has a header row, one row whose two cells each span two columns and hold
        // nested three-column tables for liabilities and assets, and a totals row. Amounts pass
        // through Utility.getFormattedAmount of their absolute value, with no separate currency
        // phrase.
        try{
            var titleFont : Font = Font(Font.FontFamily.TIMES_ROMAN, 16f, com.itextpdf.text.Font.BOLD, BaseColor.BLACK);
            var addressFont : Font = Font(Font.FontFamily.TIMES_ROMAN, 12f, Font.NORMAL, BaseColor.BLACK);
            var invoiceFont : Font = Font(Font.FontFamily.TIMES_ROMAN, 12f, Font.BOLD, BaseColor.BLACK);
            var detailsFont : Font = Font(Font.FontFamily.TIMES_ROMAN, 8f, Font.NORMAL, BaseColor.BLACK);
            var detailsBoldFont : Font = Font(Font.FontFamily.TIMES_ROMAN, 8f, Font.BOLD, BaseColor.BLACK);
            FontFactory.getFont("assets/play.otf", "Identity-H", true, 10f);

            // The path is named after companyName. Opening the stream truncates any older file at
            // that path.
            var path : String = FileHelper.getPdfFilePath(companyName);
            var document : Document = Document();
            var pdfWriter : PdfWriter = PdfWriter.getInstance(document, FileOutputStream(path));
            document.open();
            document.addTitle(reportType);
            document.addSubject(reportType);
            document.addAuthor("Sample Books Company");
            document.addCreator("Sample Books Company");

            var companyParagraph = Paragraph(companyName.toUpperCase(), titleFont);
            companyParagraph.alignment = Element.ALIGN_CENTER;
            companyParagraph.spacingAfter = 10f;
            document.add(companyParagraph);

            var balanceSheetParagraph = Paragraph(reportType, invoiceFont);
            balanceSheetParagraph.alignment = Element.ALIGN_CENTER;
            document.add(balanceSheetParagraph);

            // The date range is printed as startDate, " To ", endDate, exactly as passed.
            var balanceSheetDate = "$startDate To $endDate";
            var date : Paragraph = Paragraph(balanceSheetDate, addressFont);
            date.alignment = Element.ALIGN_CENTER;
            date.spacingAfter = 20f;
            document.add(date);

            var balanceSheetTable = PdfPTable(4);
            // 30/20/30/20 splits the page into two equal halves, each with a label column and a
            // narrower value column.
            balanceSheetTable.setWidths(intArrayOf(30, 20, 30, 20));
            balanceSheetTable.widthPercentage = 100f;

            var liabilitiesHeader = PdfPCell();
            liabilitiesHeader.isUseAscender = true;
            liabilitiesHeader.isUseDescender = true;
            liabilitiesHeader.paddingLeft = 7f;
            liabilitiesHeader.paddingRight = 7f;
            liabilitiesHeader.paddingTop = 5f;
            // The label cell drops its right border and the date cell its left, so "Liabilities"
            // and "as at" plus endDate share one box. The assets pair below does the same.
            liabilitiesHeader.borderWidthRight = 0f;

            var liabilitiesHeaderPara = Paragraph("Liabilities", detailsBoldFont);
            liabilitiesHeaderPara.alignment = Element.ALIGN_LEFT;
            liabilitiesHeader.addElement(liabilitiesHeaderPara);
            balanceSheetTable.addCell(liabilitiesHeader);

            var liabilitiesDate= PdfPCell();
            liabilitiesDate.isUseAscender = true;
            liabilitiesDate.isUseDescender = true;
            liabilitiesDate.paddingLeft = 7f;
            liabilitiesDate.paddingRight = 7f;
            liabilitiesDate.paddingTop = 5f;
            liabilitiesDate.borderWidthLeft = 0f;

            var liabilitiesDatePara = Paragraph("as at $endDate", detailsFont);
            liabilitiesDatePara.alignment = Element.ALIGN_RIGHT;
            liabilitiesDate.addElement(liabilitiesDatePara);
            balanceSheetTable.addCell(liabilitiesDate);

            var assetsHeader = PdfPCell();
            assetsHeader.isUseAscender = true;
            assetsHeader.isUseDescender = true;
            assetsHeader.paddingLeft = 7f;
            assetsHeader.paddingRight = 7f;
            assetsHeader.paddingTop = 5f;
            assetsHeader.borderWidthRight = 0f;

            var assetsHeaderPara = Paragraph("Assets", detailsBoldFont);
            assetsHeaderPara.alignment = Element.ALIGN_LEFT;
            assetsHeader.addElement(assetsHeaderPara);
            balanceSheetTable.addCell(assetsHeader);

            var assetsDate= PdfPCell();
            assetsDate.isUseAscender = true;
            assetsDate.isUseDescender = true;
            assetsDate.paddingLeft = 7f;
            assetsDate.borderWidthLeft = 0f;
            assetsDate.paddingRight = 7f;
            assetsDate.paddingTop = 5f;

            var assetsDatePara = Paragraph("as at $endDate", detailsFont);
            assetsDatePara.alignment = Element.ALIGN_RIGHT;
            assetsDate.addElement(assetsDatePara);
            balanceSheetTable.addCell(assetsDate);

            // This cell spans both liability columns and carries the nested table. iText sizes the
            // row to the taller of the two halves, so the shorter side gets blank space at its
            // bottom.
            var liabilitiesCell : PdfPCell = PdfPCell();
            liabilitiesCell.isUseAscender = true;
            liabilitiesCell.isUseDescender = true;
            liabilitiesCell.colspan = 2;

            // Nested columns at 50/25/25. Group totals span the last two columns and print at the
            // far right, while item amounts sit in the middle column, giving the usual stepped
            // layout.
            var liabilitiesTable : PdfPTable = PdfPTable(3);
            liabilitiesTable.setWidths(intArrayOf(50, 25, 25));
            liabilitiesTable.widthPercentage = 100f;

            // Each group adds a heading row with its name and total, then one row per sub-item.
            // Groups and items follow list order.
            for (l : BalanceSheetModel in liabilitiesModels){
                var heading : PdfPCell = PdfPCell();

                heading.paddingTop = 10f;
                heading.paddingBottom = 5f;
                heading.isUseAscender = true;
                heading.isUseDescender = true;
                // Cells in the nested table have no borders, so the only lines are the outer
                // cell's box and the rules under each group's last item.
                heading.borderWidth = 0f;

                var headingPara: Paragraph = Paragraph(l.name, detailsBoldFont);
                headingPara.alignment = Element.ALIGN_LEFT;
                heading.addElement(headingPara);
                liabilitiesTable.addCell(heading);

                var amountCell : PdfPCell = PdfPCell();
                amountCell.paddingTop = 10f;
                amountCell.paddingBottom = 5f;
                amountCell.isUseAscender = true;
                amountCell.isUseDescender = true;
                amountCell.borderWidth = 0f;
                // colspan 2 completes the group's heading row with a single cell holding the
                // total.
                amountCell.colspan = 2;

                // The group amount goes through Utility.getAbsoluteValue and then
                // Utility.getFormattedAmount. Any sign is left to those helpers.
                var amountPara: Paragraph = Paragraph( Utility.getFormattedAmount(Utility.getAbsoluteValue(l.amount)), detailsBoldFont);
                amountPara.alignment = Element.ALIGN_RIGHT;
                amountCell.addElement(amountPara);
                liabilitiesTable.addCell(amountCell);

                for ((j, i) in l.arrayModels.withIndex()){
                    var description : PdfPCell = PdfPCell();
                    description.isUseAscender = true;
                    description.isUseDescender = true;
                    description.borderWidth = 0f;
                    description.paddingLeft = 5f;
                    description.paddingBottom = 5f;

                    var paragraph : Paragraph = Paragraph(i.name, detailsFont);
                    paragraph.alignment = Element.ALIGN_LEFT;
                    description.addElement(paragraph);
                    liabilitiesTable.addCell(description);

                    var empty : PdfPCell = PdfPCell();
                    empty.isUseAscender = true;
                    empty.isUseDescender = true;
                    empty.paddingBottom = 5f;
                    // Only the last sub-item of a group gets a bottom rule under its amount
                    if(j != (l.arrayModels.size - 1)){
                        // In a group with one item, j and size - 1 are both 0, so that item gets
                        // the rule. A group with no items gets no rule at all.
                        empty.borderWidth = 0f
                    }
                    else{
                        empty.borderWidthLeft = 0f;
                        empty.borderWidthRight = 0f;
                        empty.borderWidthTop = 0f;
                        empty.borderWidthBottom = 0.5f;
                    }

                    var emptyPara : Paragraph = Paragraph(Utility.getFormattedAmount(Utility.getAbsoluteValue(i.amount)), detailsFont);
                    emptyPara.alignment = Element.ALIGN_RIGHT;
                    empty.addElement(emptyPara);
                    liabilitiesTable.addCell(empty);

                    // The empty third cell keeps each item row at three cells, so the next group's
                    // heading starts a fresh row.
                    var fillerCell : PdfPCell = PdfPCell();
                    fillerCell.isUseAscender = true;
                    fillerCell.isUseDescender = true;
                    fillerCell.paddingBottom = 5f;
                    fillerCell.borderWidth = 0f;

                    var paragraphText : Paragraph = Paragraph("", detailsFont);
                    paragraphText.alignment = Element.ALIGN_RIGHT;
                    fillerCell.addElement(paragraphText);
                    liabilitiesTable.addCell(fillerCell);
                }
            }

            // A closing row of blank cells with 10pt bottom padding leaves space before the outer
            // cell's border.
            var lFooter : PdfPCell = PdfPCell();
            lFooter.paddingBottom = 10f;
            lFooter.isUseAscender = true;
            lFooter.isUseDescender = true;
            lFooter.borderWidth = 0f;

            var lFooterDesc: Paragraph = Paragraph("", detailsBoldFont);
            lFooterDesc.alignment = Element.ALIGN_LEFT;
            lFooter.addElement(lFooterDesc);
            liabilitiesTable.addCell(lFooter);

            var lFooterCell : PdfPCell = PdfPCell();
            lFooterCell.paddingBottom = 10f;
            lFooterCell.isUseAscender = true;
            lFooterCell.isUseDescender = true;
            lFooterCell.borderWidth = 0f;
            lFooterCell.colspan = 2;

            var lFooterPara: Paragraph = Paragraph("", detailsBoldFont);
            lFooterPara.alignment = Element.ALIGN_RIGHT;
            lFooterCell.addElement(lFooterPara);
            liabilitiesTable.addCell(lFooterCell);

            // The nested table becomes the single element of the spanning cell, filling the left
            // half of the row.
            liabilitiesCell.addElement(liabilitiesTable);
            balanceSheetTable.addCell(liabilitiesCell);

            var assetsCell : PdfPCell = PdfPCell();
            assetsCell.isUseAscender = true;
            assetsCell.isUseDescender = true;
            assetsCell.colspan = 2;

            var assetsTable : PdfPTable = PdfPTable(3);
            assetsTable.setWidths(intArrayOf(50, 25, 25));
            assetsTable.widthPercentage = 100f;

            // The assets half repeats the liabilities layout exactly, group by group, in its own
            // nested table.
            for (l : BalanceSheetModel in assetsModels){
                var heading : PdfPCell = PdfPCell();

                heading.paddingTop = 10f;
                heading.paddingBottom = 5f;
                heading.isUseAscender = true;
                heading.isUseDescender = true;
                heading.borderWidth = 0f;

                var headingPara: Paragraph = Paragraph(l.name, detailsBoldFont);
                headingPara.alignment = Element.ALIGN_LEFT;
                heading.addElement(headingPara);
                assetsTable.addCell(heading);

                var amountCell : PdfPCell = PdfPCell();
                amountCell.paddingTop = 10f;
                amountCell.paddingBottom = 5f;
                amountCell.isUseAscender = true;
                amountCell.isUseDescender = true;
                amountCell.borderWidth = 0f;
                amountCell.colspan = 2;

                var amountPara: Paragraph = Paragraph(Utility.getFormattedAmount(Utility.getAbsoluteValue(l.amount)), detailsBoldFont);
                amountPara.alignment = Element.ALIGN_RIGHT;
                amountCell.addElement(amountPara);
                assetsTable.addCell(amountCell);

                for ((j, i) in l.arrayModels.withIndex()){
                    var description : PdfPCell = PdfPCell();
                    description.isUseAscender = true;
                    description.isUseDescender = true;
                    description.borderWidth = 0f;
                    description.paddingLeft = 5f;
                    description.paddingBottom = 5f;

                    var paragraph : Paragraph = Paragraph(i.name, detailsFont);
                    paragraph.alignment = Element.ALIGN_LEFT;
                    description.addElement(paragraph);
                    assetsTable.addCell(description);

                    var empty : PdfPCell = PdfPCell();
                    empty.isUseAscender = true;
                    empty.isUseDescender = true;
                    empty.paddingBottom = 5f;
                    if(j != (l.arrayModels.size - 1)){
                        empty.borderWidth = 0f
                    }
                    else{
                        empty.borderWidthLeft = 0f;
                        empty.borderWidthRight = 0f;
                        empty.borderWidthTop = 0f;
                        empty.borderWidthBottom = 0.5f;
                    }
                    var emptyPara : Paragraph = Paragraph(Utility.getFormattedAmount(Utility.getAbsoluteValue(i.amount)), detailsFont);
                    emptyPara.alignment = Element.ALIGN_RIGHT;
                    empty.addElement(emptyPara);
                    assetsTable.addCell(empty);

                    var fillerCell : PdfPCell = PdfPCell();
                    fillerCell.isUseAscender = true;
                    fillerCell.isUseDescender = true;
                    fillerCell.paddingBottom = 5f;
                    fillerCell.borderWidth = 0f;

                    var paragraphText : Paragraph = Paragraph("", detailsFont);
                    paragraphText.alignment = Element.ALIGN_RIGHT;
                    fillerCell.addElement(paragraphText);
                    assetsTable.addCell(fillerCell);
                }
            }

            var aFooter : PdfPCell = PdfPCell();
            aFooter.paddingBottom = 10f;
            aFooter.isUseAscender = true;
            aFooter.isUseDescender = true;
            aFooter.borderWidth = 0f;

            var aFooterDesc: Paragraph = Paragraph("", detailsBoldFont);
            aFooterDesc.alignment = Element.ALIGN_LEFT;
            aFooter.addElement(aFooterDesc);
            assetsTable.addCell(aFooter);

            var aFooterCell : PdfPCell = PdfPCell();
            aFooterCell.paddingBottom = 10f;
            aFooterCell.isUseAscender = true;
            aFooterCell.isUseDescender = true;
            aFooterCell.borderWidth = 0f;
            aFooterCell.colspan = 2;

            var aFooterPara: Paragraph = Paragraph("", detailsBoldFont);
            aFooterPara.alignment = Element.ALIGN_RIGHT;
            aFooterCell.addElement(aFooterPara);
            assetsTable.addCell(aFooterCell);

            assetsCell.addElement(assetsTable);
            balanceSheetTable.addCell(assetsCell);

            // The totals row mirrors the header pairs: "Total" and liabilitiesTotal on the left,
            // "Total" and assetsTotal on the right, each pair sharing one box.
            var totalLiabilities = PdfPCell();
            totalLiabilities.isUseAscender = true;
            totalLiabilities.isUseDescender = true;
            totalLiabilities.paddingLeft = 7f;
            totalLiabilities.paddingRight = 7f;
            totalLiabilities.paddingTop = 5f;
            totalLiabilities.borderWidthRight = 0f;

            var totalLiabilitiesPara = Paragraph("Total", detailsBoldFont);
            totalLiabilitiesPara.alignment = Element.ALIGN_LEFT;
            totalLiabilities.addElement(totalLiabilitiesPara);
            balanceSheetTable.addCell(totalLiabilities);


            var totalLiabilitiesValue= PdfPCell();
            totalLiabilitiesValue.isUseAscender = true;
            totalLiabilitiesValue.isUseDescender = true;
            totalLiabilitiesValue.paddingLeft = 7f;
            totalLiabilitiesValue.paddingRight = 7f;
            totalLiabilitiesValue.paddingTop = 5f;
            totalLiabilitiesValue.borderWidthLeft = 0f;

            // The liabilities total is shown as a formatted absolute value, so its sign does not
            // appear in the PDF.
            var totalLiabilitiesValuePara = Paragraph( Utility.getFormattedAmount(Utility.getAbsoluteValue(liabilitiesTotal)), detailsBoldFont);
            totalLiabilitiesValuePara.alignment = Element.ALIGN_RIGHT;
            totalLiabilitiesValue.addElement(totalLiabilitiesValuePara);
            balanceSheetTable.addCell(totalLiabilitiesValue);


            var totalAssets = PdfPCell();
            totalAssets.isUseAscender = true;
            totalAssets.isUseDescender = true;
            totalAssets.paddingLeft = 7f;
            totalAssets.paddingRight = 7f;
            totalAssets.paddingTop = 5f;
            totalAssets.borderWidthRight = 0f;

            var totalAssetsPara = Paragraph("Total", detailsBoldFont);
            totalAssetsPara.alignment = Element.ALIGN_LEFT;
            totalAssets.addElement(totalAssetsPara);
            balanceSheetTable.addCell(totalAssets);

            var totalAssetsValue= PdfPCell();
            totalAssetsValue.isUseAscender = true;
            totalAssetsValue.isUseDescender = true;
            totalAssetsValue.paddingLeft = 7f;
            totalAssetsValue.borderWidthLeft = 0f;
            totalAssetsValue.paddingRight = 7f;
            totalAssetsValue.paddingTop = 5f;

            var totalAssetsValuePara = Paragraph( Utility.getFormattedAmount(Utility.getAbsoluteValue(assetsTotal)), detailsBoldFont);
            totalAssetsValuePara.alignment = Element.ALIGN_RIGHT;
            totalAssetsValue.addElement(totalAssetsValuePara);
            balanceSheetTable.addCell(totalAssetsValue);

            // The outer table is added last, after both halves and the totals row are complete.
            document.add(balanceSheetTable);
            setFooter(document, isPaid);
            document.close();
            pdfWriter.close();

            return path;
        }catch(ex : Exception){
            return "";
        }

    }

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
        // Same shape as getBalanceSheet, but both halves come from one list. Groups with a
        // negative amount go to the left nested table and groups with a positive amount to the
        // right. A group whose amount is exactly zero appears on neither side.
        try {
            val titleStyle = Font(Font.FontFamily.TIMES_ROMAN, 16f, Font.BOLD, BaseColor.BLACK)
            val headerStyle = Font(Font.FontFamily.TIMES_ROMAN, 12f, Font.NORMAL, BaseColor.BLACK)
            val headerStyle2 = Font(Font.FontFamily.TIMES_ROMAN, 12f, Font.BOLD, BaseColor.BLACK)
            val normalStyle = Font(Font.FontFamily.TIMES_ROMAN, 8f, Font.NORMAL, BaseColor.BLACK)
            val boldStyle = Font(Font.FontFamily.TIMES_ROMAN, 8f, Font.BOLD, BaseColor.BLACK)

            FontFactory.getFont("assets/play.otf", "Identity-H", true, 10f)

            // The path is named after companyName, and the FileOutputStream below overwrites any
            // earlier file at that path.
            val fileName = FileHelper.getPdfFilePath(companyName)

            val document = Document()
            var writer = PdfWriter.getInstance(document, FileOutputStream(fileName))
            document.open()

            document.addTitle(reportType)
            document.addSubject(reportType)
            document.addAuthor("Acme Ledger Works")
            document.addCreator("Acme Ledger Works")

            // The company name is uppercased under the default locale, in the 16pt bold title
            // style.
            var header = Paragraph(companyName.uppercase(Locale.getDefault()), titleStyle)
            header.alignment = Element.ALIGN_CENTER
            header.spacingAfter = 10f
            document.add(header)

            header = Paragraph(reportType, headerStyle2)
            header.alignment = Element.ALIGN_CENTER
            document.add(header)

            // The date range is printed under the report name and again in each half's header
            // cell.
            header = Paragraph("$startDate To $endDate", headerStyle)
            header.alignment = Element.ALIGN_CENTER
            header.spacingAfter = 20f
            document.add(header)


            // table for profit and loss
            var t = PdfPTable(4);
            // Label columns 20% and value columns 30%, the reverse of the balance sheet's 30/20.
            t.setWidths(intArrayOf(20, 30, 20, 30));
            t.widthPercentage = 100f

            // top row
            var c = PdfPCell()
            c.isUseAscender = true
            c.isUseDescender = true
            c.paddingLeft = 7f
            c.paddingRight = 7f
            c.paddingTop = 5f
            c.borderWidthRight = 0f

            // Each half's header pairs a bold "Particulars" with the date range, right aligned, in
            // one box.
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
            // The left half spans two columns and holds the nested table of negative groups.
            c.isUseAscender = true
            c.isUseDescender = true
            c.colspan = 2

            // Same 50/25/25 nested layout as the balance sheet: names, item amounts, and group
            // totals spanning the last two columns.
            val subTable = PdfPTable(3)
            subTable.setWidths(intArrayOf(50, 25, 25))
            subTable.widthPercentage = 100f

            for (mainModel in models) {
                try {
                    // For example, with amounts "-500", "800" and "0": "-500" goes here, "800"
                    // goes in the right table, and "0" appears nowhere.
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

                        // The group total is shown as a formatted absolute value, so a negative
                        // group prints without its sign.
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

                            // Only the last item of a group gets the 0.5pt rule under its amount.
                            // Earlier items stay borderless.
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

            // A spacer row of blank cells with 10pt bottom padding closes the left nested table.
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
            // The right half spans two columns and holds the nested table of positive groups.
            c.isUseAscender = true
            c.isUseDescender = true
            c.colspan = 2

            val subTable2 = PdfPTable(3)
            subTable2.setWidths(intArrayOf(50, 25, 25))
            subTable2.widthPercentage = 100f

            for (mainModel in models) {
                // Positive groups only. This loop has no inner try, so a parse failure here
                // reaches the outer catch and also yields an empty string.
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
            // Debit total box: "Total" with its right border removed, beside the value cell with
            // its left border removed.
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

            // debitTotal and creditTotal are shown as formatted absolute values, so the caller's
            // sign convention does not reach the PDF.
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

            // The table is added once both halves and the totals exist.
            document.add(t)

            // The footer comes after the table and before close, like in the other builders.
            setFooter(document,isPaid)
            document.close()
            writer.close()

            return fileName

        } catch (e: Exception) {
            return ""
        }
    }

    /*
    #################################
    OTHER
    #################################
     */
    const val JOURNAL_VOUCHER = "Journal Voucher"
    /**
     * Voucher type titles as plain strings. The builders here receive titles through their
     * reportType or type parameters rather than reading these.
     */
    const val PAYMENT_VOUCHER = "Payment Voucher"
    const val RECEIPT_VOUCHER = "Receipt Voucher"
    const val CONTRA_VOUCHER = "Contra Voucher"

    /**
     * Report titles. The builders print reportType verbatim, so a caller passing one of these gets
     * exactly this text as the PDF title.
     */
    const val PAYMENT_REPORTS = "Payment Reports"
    const val RECEIPT_REPORTS = "Receipt Reports"
    const val PROFIT_AND_LOSS_REPORTS = "Profit And Loss"
    const val BALANCE_SHEET_REPORTS = "Balance Sheet"
    const val LEDGER_REPORT = "Ledger Report"
    const val SALES_REPORT = "Sales Report"
    const val PURCHASE_REPORT = "Purchase Report"

    /**
     * Generic and per-voucher report titles, kept apart from the voucher names above.
     */
    const val REPORT = "Report"
    const val PAYMENT_REPORT = "Payment Report"
    const val RECEIPT_REPORT = "Receipt Report"
    const val CONTRA_REPORT = "Contra Report"

    /**
     * Titles matching the day book and trial balance builders.
     */
    const val DAY_BOOK_REPORT = "Day Book Report"
    const val TRIAL_BALANCE_REPORT = "Trial Balance Report"

    /**
     * Title text for a top-items style report. No builder here produces it.
     */
    const val TOP_REPORT = "Top Report"

    /**
     * Outstanding-type labels. getReceivable prints its type argument straight into its total
     * line, so RECEIVABLE would give "Total Outstanding Receivable Amount : ".
     */
    const val RECEIVABLE  = "Receivable"
    const val PAYABLE = "Payable"

    /**
     * Invoice titles. getSalesVoucherDetails prints reportType as its heading, so any of these can
     * serve as that title.
     */
    const val DEBIT_NOTE_INVOICE = "Debit Note Invoice"
    const val CREDIT_NOTE_INVOICE = "Credit Note Invoice"
    const val TAX_INVOICE = "Tax Invoice"
    /**
     * Must stay equal to the "Purchase Invoice" literal that getSalesVoucherDetails compares
     * reportType against. If a caller passes this constant and the two texts drift apart, the
     * issuer/recipient swap stops happening.
     */
    const val PURCHASE_INVOICE = "Purchase Invoice"

    /**
     * Title string for an inactive item report.
     */
    const val INACTIVE_ITEMREPORT = "Inactive Item Report"
}
