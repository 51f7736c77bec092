package com.pelvara.livekeeping.reports

import com.pelvara.livekeeping.helpers.FileHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.models.ReceivableDetailsModel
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

object ReportHelper {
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
        // Any exception here, whether from file creation, font loading or iText, ends in the
        // empty-string result, so callers must check for "" before using the path.
        return try {
            val vFontTitle =
                Font(Font.FontFamily.TIMES_ROMAN, 16f, Font.BOLD, BaseColor.BLACK)
            val vFontForSubTitle =
                Font(Font.FontFamily.TIMES_ROMAN, 12f, Font.NORMAL, BaseColor.BLACK)
            val vFontForTable =
                Font(Font.FontFamily.TIMES_ROMAN, 12f, Font.BOLD, BaseColor.BLACK)

            // The currency name is always drawn in this embedded Identity-H font, because the
            // built-in Times font uses a single-byte encoding and cannot show glyphs outside it,
            // such as currency symbols.
            val vFont: Font = FontFactory.getFont("assets/play.otf", "Identity-H", true, 10f)

            val pdfFilePath = FileHelper.getPdfFilePath(clientCompany)

            val document = Document()

            // The writer must be attached before document.open(), or the content added afterwards
            // never reaches the file.
            val pdfWriter = PdfWriter.getInstance(document, FileOutputStream(pdfFilePath))

            document.open()

            document.addTitle(outstandingTypeLabel)
            document.addSubject(outstandingTypeLabel)
            document.addAuthor("Sample Software Co.")
            document.addCreator("Sample Software Co.")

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

            note.add(
                Phrase(
                    "This is a reminder that your account balance of ",
                    vFontForSubTitle
                )
            )
            // The currency name and the total are separate phrases with no space between them, so
            // "Rs" followed by "1,200.00" renders as "Rs1,200.00".
            note.add(
                Phrase(
                    LoginHelper.getInstance().getUserData().currencyName,
                    vFont
                )
            )
            note.add(
                Phrase(
                    grandTotal,
                    vFontForSubTitle
                )
            )
            // This sentence begins with a space so it reads correctly after the total. The same
            // today value is also used for the Date and Outstanding lines.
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
            state.add(Phrase("State. $stateName - $country.", vFontForSubTitle))

            state.alignment = Element.ALIGN_CENTER
            state.spacingAfter = 5f
            document.add(state)

            // An empty pin code drops the whole line, including its label, instead of printing
            // "Pin code : " with no value.
            if (pinCode.isNotEmpty()) {
                val pinCodeParagraph =
                    Paragraph()
                pinCodeParagraph.add(Phrase("Pin code : ", vFontForSubTitle))
                pinCodeParagraph.add(Phrase(pinCode, vFontForSubTitle))

                pinCodeParagraph.alignment = Element.ALIGN_CENTER
                pinCodeParagraph.spacingAfter = 5f
                document.add(pinCodeParagraph)

            }

            // A GSTIN of "-", with or without surrounding spaces, counts as absent. A value of
            // only spaces is not empty, so it still prints the label.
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

            partyName.alignment = Element.ALIGN_CENTER
            // The extra space before separates the client block from the business block above it.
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

            // These are the same skip rules as for the business pin code and GSTIN, applied to the
            // client fields.
            if (clientPinCode.isNotEmpty()) {
                val pinCodeParagraph =
                    Paragraph()
                pinCodeParagraph.add(Phrase("Pin code : ", vFontForSubTitle))
                pinCodeParagraph.add(Phrase(clientPinCode, vFontForSubTitle))

                pinCodeParagraph.alignment = Element.ALIGN_CENTER
                pinCodeParagraph.spacingAfter = 5f
                document.add(pinCodeParagraph)

            }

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
            outstandingTitle.add(Phrase("Outstanding bills due : Before ", vFontForSubTitle))
            outstandingTitle.add(Phrase(today, vFontForSubTitle))

            outstandingTitle.alignment = Element.ALIGN_CENTER
            outstandingTitle.spacingAfter = 10f
            document.add(outstandingTitle)

            // Cells fill the table row by row, five to a row. The header and each loop pass must
            // add exactly five cells, or later values shift into the wrong columns.
            val pdfPTable =
                PdfPTable(5)
            // These are relative widths summing to 100, so each number is that column's share of
            // the full-width table; for example, Pending Amount gets 25% of the page width.
            pdfPTable.setWidths(intArrayOf(20, 15, 25, 17, 23))
            pdfPTable.widthPercentage = 100f //Width 100%
            val pdfPCellHeaderOne =
                PdfPCell()
            // With ascender and descender on, the padding is measured from the font's real glyph
            // extents, which keeps the text evenly placed inside the 5pt top and bottom padding.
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
            // The header is right-aligned to line up with the right-aligned amounts in this
            // column.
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

            // With an empty list the table still renders, holding only the header row.
            for (i in 0 until dataModels.size) {

                val pdfPCellDataOne =
                    PdfPCell()
                pdfPCellDataOne.useAscender = true
                pdfPCellDataOne.useDescender = true
                pdfPCellDataOne.paddingLeft = 7f
                pdfPCellDataOne.paddingRight = 7f
                pdfPCellDataOne.paddingTop = 5f
                pdfPCellDataOne.paddingBottom = 5f
                // Middle alignment keeps short values centred when another cell in the same row
                // wraps onto several lines.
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
                // The currency name is added separately in vFont, and the amount text follows it
                // with no space, matching the note above.
                totalAmountValue.add(
                    Phrase(
                        LoginHelper.getInstance().getUserData().currencyName,
                        vFont
                    )
                )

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
                val overdueValue =
                    Paragraph(
                        dataModels[i].noOfDays,
                        vFontForSubTitle
                    )
                overdueValue.alignment = Element.ALIGN_CENTER
                pdfPCellDataFive.addElement(overdueValue)
                pdfPTable.addCell(pdfPCellDataFive)
            }

            // The table is added only after all rows are built; nothing is written for it until
            // this call.
            document.add(pdfPTable)

            // The footer must be added before document.close(), since a closed document accepts no
            // more content.
            setFooter(document, isPaid)

            // Closing the document finishes the PDF structure; the writer is closed after it.
            document.close()
            pdfWriter.close()

            // The path is returned only after the document and writer have both closed without an
            // exception.
            pdfFilePath
        } catch (e: Exception) {
            ""
        }
    }

}
