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
import java.util.ArrayList
import java.util.Locale

/**
 * Builds report PDFs with iText. Each public method writes one file and returns its path, or an
 * empty string if any step throws.
 */
class ReportHelper {

    /**
     * Builds the ledger report PDF and returns its file path, or an empty string on failure.
     */
    fun getLedgerReports(
        partyName: String, reportType: String, date: String, period: String,
        address: String, stin: String, pinCode: String, name: String,
        dataModels: ArrayList<LedgerReportModel>, isPaid: Boolean
    ): String {
        try {
            val headFont = Font(Font.FontFamily.TIMES_ROMAN, 24f, Font.BOLD, BaseColor.BLACK)
            val textFont = Font(Font.FontFamily.TIMES_ROMAN, 12f, Font.NORMAL, BaseColor.BLACK)
            val boldFont = Font(Font.FontFamily.TIMES_ROMAN, 12f, Font.BOLD, BaseColor.BLACK)
            // The currency text is set in this embedded font with Identity-H encoding, so any
            // glyph in play.otf can render, not just those the built-in Times Roman encoding
            // covers. The font is embedded so the viewer does not need it installed.
            val mFont = FontFactory.getFont(
                "assets/play.otf",
                BaseFont.IDENTITY_H, BaseFont.EMBEDDED,
                12f
            )

            // The output path is derived only from partyName here.
            val report_name = FileHelper.getPdfFilePath(partyName)
            val document = Document()

            // The writer must be attached before document.open(), or nothing is written to the
            // stream.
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

            // Uppercasing follows the device's default locale rules.
            val partyPara = Paragraph(partyName.uppercase(Locale.getDefault()), textFont)
            partyPara.alignment = Element.ALIGN_CENTER
            partyPara.spacingAfter = 5f
            document.add(partyPara)

            // The address line is always added, even when empty. Only the pincode and GST lines
            // are skipped when blank.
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
            namePara.add(Phrase(name, headFont))
            namePara.alignment = Element.ALIGN_CENTER
            // This spacing separates the name from the GST line, which sets no spacingAfter of its
            // own.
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

            // The relative widths 13+24+11+16+16+20 sum to 100. With widthPercentage 100, each
            // column gets that share of the usable page width, for example 24% for "Vch Type".
            val reportTable = PdfPTable(6)
            reportTable.setWidths(intArrayOf(13, 24, 11, 16, 16, 20))
            reportTable.widthPercentage = 100f

            val nameCell = PdfPCell()
            // Padding is measured from the font's real ascender and descender rather than the
            // leading, so the text sits evenly inside the 5pt top and bottom padding.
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

            // Cells fill the table row by row, six at a time. Every iteration must add exactly six
            // cells, or the data shifts into the wrong columns and iText does not render an
            // incomplete last row. An empty list yields a header-only table.
            for (i in 0 until size) {
                val nameBody = PdfPCell()
                nameBody.isUseAscender = true
                nameBody.isUseDescender = true
                nameBody.paddingLeft = 7f
                nameBody.paddingRight = 7f
                nameBody.paddingTop = 5f
                nameBody.paddingBottom = 5f
                // Keeps short cells centred when another cell in the same row wraps onto more
                // lines.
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
                // An empty amount leaves the cell blank, but the cell is still added below so the
                // row keeps its six cells.
                if (dataModels[i].debitAmount.isNotEmpty()) {
                    val costPara = Paragraph()
                    // The currency name is read from the logged-in user's data for every amount
                    // cell.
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

            document.add(reportTable)
            // The footer must be added before close(), since no content can be added to a closed
            // document.
            setFooter(document, isPaid)

            // The file is complete only after close(), so the path is returned only after this
            // point.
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
        try {
            val headFont = Font(Font.FontFamily.TIMES_ROMAN, 24f, Font.BOLD, BaseColor.BLACK)
            val textFont = Font(Font.FontFamily.TIMES_ROMAN, 12f, Font.NORMAL, BaseColor.BLACK)
            val boldFont = Font(Font.FontFamily.TIMES_ROMAN, 12f, Font.BOLD, BaseColor.BLACK)
            // The currency font is 10pt here, against 12pt in the ledger report.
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
            periodPara.spacingAfter = 10f
            document.add(periodPara)

            // Two columns split 75/25 across the full page width: details, then amount.
            val reportTable = PdfPTable(2)
            reportTable.setWidths(intArrayOf(75, 25))
            reportTable.widthPercentage = 100f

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

            // Each iteration adds exactly two cells to keep rows aligned. An empty list yields a
            // header-only table.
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
                // Detail text is left-aligned while amounts are right-aligned, so figures line up
                // on the right edge.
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
                // Unlike the ledger cells, the amount is not checked for emptiness, so a blank
                // amount still shows the currency text. No space is placed between the currency
                // and the amount.
                nameSalesPara.add(Phrase(LoginHelper.instance.userData.currencyName, mFont))
                nameSalesPara.add(Phrase(dataModels[i].amount, textFont))
                nameSalesPara.alignment = Element.ALIGN_RIGHT
                salesBody.addElement(nameSalesPara)
                reportTable.addCell(salesBody)
            }

            document.add(reportTable)

            // Added before close() for the same reason as in the ledger report.
            setFooter(document, isPaid)

            document.close()
            pdfWriter.close()

            return report_name
        } catch (ex: Exception) {
            return ""
        }

    }

}
