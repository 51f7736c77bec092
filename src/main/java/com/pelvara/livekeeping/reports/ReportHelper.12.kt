package com.pelvara.livekeeping.reports

import com.pelvara.livekeeping.helpers.DateHelper
import com.pelvara.livekeeping.helpers.FileHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.models.CashDetailsVouchersModel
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

/**
 * Stateless: the class holds no fields, so one instance can build any number of reports, one call
 * per file.
 */
class ReportHelper {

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
        // Any failure inside this block makes the method return "": an amount string that does not
        // parse as a number, a file that cannot be opened, or an iText error.
        try {
            val typeFace = Font(Font.FontFamily.TIMES_ROMAN, 10f, Font.NORMAL, BaseColor.BLACK)
            val typeFaceTitle = Font(Font.FontFamily.TIMES_ROMAN, 16f, Font.BOLD, BaseColor.BLACK)
            val typeFaceValue = Font(Font.FontFamily.TIMES_ROMAN, 10f, Font.BOLD, BaseColor.BLACK)
            // The currency name is set in this font, embedded with the Identity-H encoding, so
            // characters outside the built-in Times Roman encoding can render. All other text uses
            // Times Roman.
            val rs = FontFactory.getFont("assets/play.otf","Identity-H", true, 10f)
                // FileOutputStream truncates an existing file at this path, so a new report
                // replaces an earlier one with the same path.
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

                // Only the company name line is upper-cased. The document title and subject keep
                // the name as passed in.
                var headerName: Paragraph = Paragraph(companyName.toUpperCase(), typeFaceValue)
                headerName.alignment = Element.ALIGN_CENTER
                headerName.spacingAfter = 5f
                document!!.add(headerName)


                var value: Paragraph = Paragraph(address, typeFace)
                value.alignment = Element.ALIGN_CENTER
                value.spacingAfter = 0f
                document!!.add(value)

                // The state line is always printed, even when state is empty, unlike the pin code
                // and GSTIN lines below.
                var paragrah: Paragraph = Paragraph()
                paragrah.add(Phrase("State : ", typeFace))
                paragrah.add(Phrase(state, typeFace))
                paragrah.alignment = Element.ALIGN_CENTER
                paragrah.spacingAfter = 5f
                document!!.add(paragrah)

                // The pin code line is added only for a non-empty value, so the header has no
                // dangling "Pin code : " label.
                if (pinCode.length > 0) {
                    paragrah = Paragraph()
                    paragrah.add(Phrase("Pin code : ", typeFace))
                    paragrah.add(Phrase(pinCode, typeFace))
                    paragrah.alignment = Element.ALIGN_CENTER
                    paragrah.spacingAfter = 5f
                    document!!.add(paragrah)
                }
                // The GSTIN line follows the same rule: it is left out when gstIn is empty.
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

                paragrah = Paragraph()
                paragrah.add(Phrase("Group : ", typeFace))
                paragrah.add(Phrase(group, typeFace))
                paragrah.alignment = Element.ALIGN_CENTER
                // The group line gets 10pt of spacing instead of 5pt to separate the header block
                // from the table.
                paragrah.spacingAfter = 10f
                document!!.add(paragrah)

            // PdfPTable fills cells left to right and wraps every 7. Every row below must add
            // exactly 7 cells, blank ones included, or all later cells shift into the wrong
            // columns.
            var table: PdfPTable =
                PdfPTable(7)
            // The weights sum to 100, so each reads as a percentage of the page width. For
            // example, Name gets 25%, and Debit, Credit and Balance get 14% each.
            table.setWidths(intArrayOf( 11, 12, 10, 25, 14, 14, 14))
            table.setWidthPercentage(100f)



            var cell: PdfPCell
            var value1: Paragraph
            var paragraph: Paragraph
            // This is the horizontal padding for most cells. Vertical padding is 5pt.
            var width=7f


                cell = PdfPCell()
                // Using the font ascender and descender for cell height keeps the text vertically
                // centered inside the padding, instead of sitting on the line leading.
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
                // Each amount header mixes two fonts in one paragraph: the label and brackets in
                // bold Times, and the currency name in the embedded font.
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

                // Opening row: blank, "Opening Balance", two blanks, a debit/credit pair, then a
                // blank Balance cell, for 7 cells.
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
                    paragraph.add(Phrase(Utility.getFormattedAmountWithoutRupee(Utility.getAbsoluteValue(openingBalance.toDouble()).toString()), typeFace))
                    paragraph.alignment = Element.ALIGN_RIGHT;
                    cell.addElement(paragraph)
                    table.addCell(cell)

                    // An empty cell with no paragraph still takes one of the 7 slots, keeping the
                    // credit column aligned.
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
                    // Zero is not below 0, so a zero opening balance is printed in the credit
                    // column as 0.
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
                    // The raw string is formatted here without taking the absolute value, because
                    // this branch only runs for values of 0 or more.
                    paragraph.add(Phrase(Utility.getFormattedAmountWithoutRupee(openingBalance), typeFace))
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

                // One 7-cell row per voucher. With an empty list the table has only the header,
                // opening, total and closing rows.
                for (i in salesModels.indices) {



                    // The date and name cells use 3pt side and 1pt vertical padding instead of 7pt
                    // and 5pt, leaving more text width in those columns.
                    cell = PdfPCell()
                    cell.setUseAscender(true)
                    cell.setUseDescender(true)
                    cell.setPaddingLeft(3f)
                    cell.setPaddingRight(3f)
                    cell.setPaddingTop(1f)
                    cell.setPaddingBottom(1f)
                    cell.setVerticalAlignment(Element.ALIGN_MIDDLE)

                    // The stored date is parsed with the pattern "yyyy-MM-dd hh:mm:ss" and
                    // reprinted as day, short month name and two-digit year.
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
                    // The voucher id fills the "Vch No." column.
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

                    // A negative amount goes in the debit column and anything else in the credit
                    // column. Both print the absolute value, for example 2500.0 for -2500.0. A
                    // zero amount lands in credit.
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

                    // The running balance is always printed as its absolute value, so its sign
                    // does not appear in this column.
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
                    paragraph.add(Phrase(Utility.getFormattedAmountWithoutRupee(Utility.getAbsoluteValue(salesModels[i].balance.toDouble()).toString()), typeFace))
                    paragraph.alignment = Element.ALIGN_RIGHT;
                    cell.addElement(paragraph)
                    table.addCell(cell)
                }

                // Totals row: blank, "Total", two blanks, debit total, credit total, then a blank
                // Balance cell, for 7 cells.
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
                // Both totals are printed as absolute values, whatever sign the caller passes.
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

                // Closing row: two blanks, "Closing Balance", two blanks, a debit/credit pair,
                // then a blank, for 7 cells. Here the label sits in the third column, not the
                // second as in the opening row.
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

                // The same side rule as the opening balance: negative goes to debit, zero or
                // positive to credit, and both print the absolute value.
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

            // The table is added only after all rows are built, so iText lays it out in one pass,
            // splitting across pages as needed.
            document.add(table)
            // The footer must be added while the document is still open, so this has to come
            // before close().
            if (isPaid) setFooter(document,true) else setFooter(document,false)
            // Closing the document writes out the remaining PDF content. The writer is closed
            // after it.
            document.close()
            writer.close()
            return path
        } catch (e: Exception) {
            // The partly written file is not removed, and callers tell failure apart only by the
            // empty string.
            return ""
        }
    }


}
