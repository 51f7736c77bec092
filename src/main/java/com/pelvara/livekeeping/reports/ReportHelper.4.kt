package com.pelvara.livekeeping.reports

import com.pelvara.livekeeping.helpers.FileHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.utils.Utility
import com.itextpdf.text.BaseColor
import com.itextpdf.text.Chunk
import com.itextpdf.text.Document
import com.itextpdf.text.Element
import com.itextpdf.text.FontFactory
import com.itextpdf.text.Paragraph
import com.itextpdf.text.Phrase
import com.itextpdf.text.pdf.BaseFont
import com.itextpdf.text.pdf.PdfPCell
import com.itextpdf.text.pdf.PdfPTable
import com.itextpdf.text.pdf.PdfWriter
import java.io.FileOutputStream
import java.util.Locale

class ReportHelper {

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
        // The whole build runs inside one try, so the method returns either the finished file's
        // path or "".
        try {
            val titleBoldFont = com.itextpdf.text.Font(com.itextpdf.text.Font.FontFamily.TIMES_ROMAN, 14f, com.itextpdf.text.Font.BOLD, BaseColor.BLACK)
            val boldFont = com.itextpdf.text.Font(com.itextpdf.text.Font.FontFamily.TIMES_ROMAN, 10f, com.itextpdf.text.Font.BOLD, BaseColor.BLACK)
            val normalFont = com.itextpdf.text.Font(com.itextpdf.text.Font.FontFamily.TIMES_ROMAN, 10f, com.itextpdf.text.Font.NORMAL, BaseColor.BLACK)
            val declarationBoldFont = com.itextpdf.text.Font(com.itextpdf.text.Font.FontFamily.TIMES_ROMAN, 8f, com.itextpdf.text.Font.BOLD, BaseColor.BLACK)
            val declarationFont = com.itextpdf.text.Font(com.itextpdf.text.Font.FontFamily.TIMES_ROMAN, 8f, com.itextpdf.text.Font.NORMAL, BaseColor.BLACK)
            // Identity-H encoding with embedding set to true lets this font carry Unicode glyphs
            // that the built-in Times Roman fonts above cannot encode. Throughout the method it is
            // used only for the currency name.
            val font = FontFactory.getFont("assets/play.otf", BaseFont.IDENTITY_H, true, 12f)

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
            // On purchase invoices the counterparty is the seller, so the two parties swap places.
            // The party then fills the top block, names the file and is named on the signature
            // line, and the company moves into "Billed To". This is an exact, case-sensitive
            // match, so any other reportType keeps the company as the sender.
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

            // The file name, PDF title and subject all come from the sender after the swap, so a
            // purchase invoice is named after the billed-to party.
            val fileName = fromHeading
            val pdfFilePath = FileHelper.getPdfFilePath(fileName)
            val file = Document()
            // The writer must be attached to the document before open(). The output stream to
            // pdfFilePath is opened here, before any content exists.
            val write = PdfWriter.getInstance(file, FileOutputStream(pdfFilePath))
            file.open()
            file.addTitle(fileName)
            file.addSubject(fileName)
            file.addAuthor("Sample Accounts Co.")
            file.addCreator("Sample Accounts Co.")
            // The title line is reportType verbatim. That string also decides the party swap
            // below.
            val preface = Paragraph(reportType, titleBoldFont)
            preface.alignment = Element.ALIGN_CENTER
            preface.spacingAfter = 20f
            file.add(preface)

            // These are relative widths: the party block takes half the page, and each label
            // column takes a quarter.
            var widths = intArrayOf(50, 25, 25)
            var table = PdfPTable(3)
            table.setWidths(widths)
            table.widthPercentage = 100f
            var cell : PdfPCell
            var para : Paragraph
            cell = PdfPCell()
            // Ascender and descender make the padding measure from the font's glyph extents rather
            // than from line leading, so the text sits evenly inside the box.
            cell.setUseAscender(true)
            cell.setUseDescender(true)
            cell.paddingLeft = 7f
            cell.paddingRight = 7f
            cell.paddingTop = 5f
            cell.paddingBottom = 5f
            // The uppercase conversion uses the device's default locale, so letters that case
            // differently in some locales change accordingly.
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
            // With rowspan 4 the sender block fills the left column. The eight label cells that
            // follow fill the two right columns, two per row, over those four rows.
            cell.rowspan = 4
            table.addCell(cell)
            cell = PdfPCell()
            cell.setUseAscender(true)
            cell.setUseDescender(true)
            cell.paddingLeft = 7f
            cell.paddingRight = 7f
            cell.paddingTop = 5f
            cell.paddingBottom = 5f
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
            // The rowspan cell plus eight single cells fill all four rows exactly, so completeRow
            // pads nothing here. It would only pad if that cell count changed.
            table.completeRow()
            cell = PdfPCell()
            cell.setUseAscender(true)
            cell.setUseDescender(true)
            cell.paddingLeft = 7f
            cell.paddingRight = 7f
            cell.paddingTop = 5f
            cell.paddingBottom = 5f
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
            // Rowspan 3 matches the right-hand side below it: two rows of two cells, then Terms of
            // Delivery spanning both columns.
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
            // With colspan 2 this cell closes the third row beside the rowspan-3 billed-to block.
            cell.colspan = 2
            table.addCell(cell)
            table.completeRow()
            file.add(table)

            // Each bill model gets its own transporter, consignor and consignee tables, in list
            // order. An empty billModels list prints none of them.
            for (h in billModels.indices) {

                val billModel = billModels[h]
                // The "Transporter Details" heading appears only when the bill has transporter
                // entries. Each entry then gets its own two-column table, with four fields on each
                // side.
                if (billModel.salesVoucherDetailsTransporterModels.size > 0) {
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
                        table.completeRow()
                        file.add(table)
                    }
                }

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
                // Each of the four address cells opens with a centred heading paragraph. Address2
                // and Place are always printed with empty values.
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

            // The item header is a separate table, so these seven widths must stay identical to
            // the body table's widths below, or the columns stop lining up. The widths sum to 100,
            // so each is a share of the page width: Description of Goods gets 33 of 100.
            widths = intArrayOf(8, 33, 10, 9, 11, 9, 20)
            table = PdfPTable(7)
            table.setWidths(widths)
            table.widthPercentage = 100f
            cell = PdfPCell()
            para = Paragraph("Sr No.", boldFont)
            para.alignment = Paragraph.ALIGN_CENTER
            cell.addElement(para)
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

            // This table holds the item rows, the TOTAL row and the GST rows, and is added to the
            // document once, after the GST loop.
            widths = intArrayOf(8, 33, 10, 9, 11, 9, 20)
            table = PdfPTable(7)
            table.setWidths(widths)
            table.widthPercentage = 100f

            for (l in dataModels.indices) {

                cell = PdfPCell()
                cell.paddingLeft = 5f
                cell.paddingRight = 5f
                // Only the first item row gets top padding, to clear the header table. Later rows
                // sit directly under the previous one.
                if (l == 0) cell.paddingTop = 5f
                else cell.paddingTop = 0f
                cell.paddingBottom = 5f
                cell.setUseDescender(true)
                cell.setUseAscender(true)
                // Top and bottom borders are removed so each column of items reads as one
                // continuous box. The fully bordered TOTAL row closes it at the bottom.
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
                // Every column except Sr No. drops its left border, so the neighbouring cell's
                // right border is the only divider and lines are not doubled.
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
                // The currency name is drawn in the embedded font and the amount in Times Roman,
                // separated by one space. The user data is read again for every row.
                para.add(Phrase(LoginHelper.getInstance().getUserData().currencyName, font))
                para.add(Phrase(" " + Utility.getFormattedAmountWithoutRupee(dataModels[l].amount), normalFont))
                para.alignment = Paragraph.ALIGN_RIGHT
                cell.addElement(para)
                table.addCell(cell)
            }

            // Every item adds exactly seven cells, so all rows are already full here. With an
            // empty dataModels list the TOTAL row sits directly under the header table.
            table.completeRow()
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
            // The TOTAL row fills all seven columns: blank, label, blank, qty under Quantity, two
            // blanks, then the total under Amount.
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
            // Unlike the item rows, no space separates the currency name from the total amount.
            para.add(Phrase(Utility.getFormattedAmountWithoutRupee(totalAmount), boldFont))
            para.alignment = Paragraph.ALIGN_RIGHT
            cell.addElement(para)
            table.addCell(cell)
            table.completeRow()



            // Each GST line is a seven-cell row aligned to the item columns: name under
            // Description, hsnCode under HSN/SAC, amount under Amount, and the rest blank.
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
                table.completeRow()
            }
            // A single add places the item rows, the TOTAL row and the GST rows together.
            file.add(table)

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
            // This cell drops its right border and the next cell drops its left border, so
            // "Invoice Total(INR)" and its amount read as one box.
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
            // Colspan 3 gives the amount in words a full-width row of its own.
            cell.colspan = 3
            cell.addElement(para)
            table.addCell(cell)
            file.add(table)

            // Same state (GSTIN state code or state name matches): CGST/SGST table, otherwise IGST table
            var isAppliedHSNWiseTaxation: Boolean
            // An empty buyer GSTIN, or one that is just "-", skips the code comparison and counts
            // as same-state, so the CGST/SGST table is printed.
            if (toGSTIN.isNotEmpty() && toGSTIN.trim() != "-") {
                // The first two characters of a GSTIN are its state code, so the sender's GSTIN
                // must start with the same two characters as the receiver's to count as
                // same-state. An empty fromGSTIN never matches here and falls through to the
                // state-name check below.
                isAppliedHSNWiseTaxation = fromGSTIN.startsWith(toGSTIN.substring(0, 2))
            } else {
                isAppliedHSNWiseTaxation = true
            }
            // State names are a second chance at same-state and can overrule mismatched GSTIN
            // codes. "Gujarat" and "gujarat" match because both sides are lowercased with the
            // device locale.
            if (!isAppliedHSNWiseTaxation && toState.lowercase(Locale.getDefault()) == fromState.lowercase(Locale.getDefault())) isAppliedHSNWiseTaxation = true


            // False means inter-state, which prints the five-column IGST table; true prints the
            // seven-column CGST/SGST table. Either branch prints nothing when dataHSNModels is
            // empty.
            if (!isAppliedHSNWiseTaxation) {
                var i: Int
                if (dataHSNModels.size > 0) {
                    // These widths sum to 100. In the header, HSN/SAC, Taxable Value and Total Tax
                    // Amount span two rows and IGST spans two columns. The Rate and Amount cells
                    // then fill the two free slots of the second row, under IGST.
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
                    i = 0
                    // Each HSN line is a five-cell row: name, taxable value, IGST rate with "%",
                    // IGST amount and total tax.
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
                    // In the totals row the cell under the IGST rate is blank, and totalIndiaValue
                    // sits under the IGST amount.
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
                // These widths sum to 100. HSN/SAC, Taxable Value and Total Tax Amount span two
                // rows, while CGST and SGST span two columns each. That leaves four slots in the
                // second header row for the two Rate/Amount pairs.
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
                // Each row has seven cells: name, taxable value, central rate and amount, state
                // rate and amount, then total tax.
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
                // In the totals row the cells under both rate columns are blank, so the sums line
                // up under their amount columns.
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

            // The closing table uses the same 50/25/25 split as the top block, so its columns line
            // up with it.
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
            // After the swap this names the sender, so a purchase invoice is signed "for" the
            // billed-to party.
            para = Paragraph("for " + fromHeading.uppercase(Locale.getDefault()), declarationBoldFont)
            para.alignment = Paragraph.ALIGN_RIGHT
            para.spacingAfter = 20f
            cell.addElement(para)
            para = Paragraph("Authorised Signatory", declarationFont)
            para.alignment = Paragraph.ALIGN_RIGHT
            cell.addElement(para)
            // Colspan 2 lets the signature cell sit beside the PAN/LBT cell and fill the
            // three-column row. The declaration below spans all three columns.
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
            cell.colspan = 3
            table.addCell(cell)
            table.completeRow()
            file.add(table)
            // The footer is set while the document is still open. Nothing can be added once
            // close() has run.
            setFooter(file, isPaid)
            // The document is closed before the writer. The path is returned only after both calls
            // finish without throwing.
            file.close()
            write.close()
            return pdfFilePath
        } catch (e: Exception) {
            return ""
        }
    }

}
