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

/**
 * Builds report PDFs with iText. Each call writes one file and returns its path, or "" on failure.
 */
class ReportHelper {

    /**
     * Writes a three-column report: a centred header with party details, a totals sentence, period
     * and group, then one row per model.
     */
    fun getSalesReportStock(partyName:String,reportType:String, date:String, period:String,group:String, total:String,totalType:String,totalReturn:String,address:String,stin:String,
                            pinCode:String,dataModels:ArrayList<SalesReportModel>,isPaid:Boolean):String{
        try {
            val bold=Font(Font.FontFamily.TIMES_ROMAN, 16F, Font.BOLD, BaseColor.BLACK)
            val print=Font(Font.FontFamily.TIMES_ROMAN, 12F, Font.NORMAL, BaseColor.BLACK)
            val bold_small=Font(Font.FontFamily.TIMES_ROMAN, 12F, Font.BOLD, BaseColor.BLACK)

            // Currency names are drawn in this font loaded from assets/play.otf with IDENTITY_H
            // and embedding on, because the built-in Times Roman fonts use a single-byte encoding
            // that lacks many currency symbols. Every currency Phrase below must use this font or
            // the symbol may not appear.
            val ruppe=FontFactory.getFont("assets/play.otf", BaseFont.IDENTITY_H, true,10f)

            val filePath=FileHelper.getPdfFilePath(partyName)
            val doc=Document()
            // The writer must be attached before doc.open(), or nothing added to the document
            // reaches the file.
            val docWriter=PdfWriter.getInstance(doc, FileOutputStream(filePath))
            doc.open()
            doc.addTitle(reportType)
            doc.addSubject(reportType)
            doc.addAuthor("Acme Reports Company")
            doc.addCreator("Acme Reports Company")

            val titlePP=Paragraph(reportType,bold)
            titlePP.alignment= Paragraph.ALIGN_CENTER
            // 20pt after the title and after the last header line separates blocks; the 5pt gaps
            // keep the header lines together.
            titlePP.setSpacingAfter(20F)
            doc.add(titlePP)

            val companyNamePP=Paragraph(partyName.toUpperCase(),print)
            companyNamePP.alignment= Paragraph.ALIGN_CENTER
            companyNamePP.setSpacingAfter(5F)
            doc.add(companyNamePP)

            val addressPP=Paragraph()
            addressPP.add(Phrase("${address}", print))
            addressPP.alignment= Paragraph.ALIGN_CENTER
            addressPP.setSpacingAfter(5F)
            doc.add(addressPP)

            // An empty pin code or GST number leaves its line out rather than printing a bare
            // label.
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

            var detail=""

            val detailP=Paragraph()
            detailP.add(Phrase("These customers bought items worth ",print))
            detailP.add(Phrase(LoginHelper.getInstance().getUserData().currencyName, ruppe))
            // With total "1500" and totalType "Dr" this gives "1500( Dr ) ". The trailing space is
            // why the return clause below needs no leading space.
            detail="$total( ${totalType} ) "
            detailP.add(Phrase(detail,print))
            // With an empty totalReturn the sentence ends after the total and no return amount is
            // shown.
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
            // Relative widths across the full page width, so the item column gets 55% and the
            // others 20% and 25%.
            table.setWidths(intArrayOf(55,20,25))
            table.widthPercentage=100F

            val cell1=PdfPCell()
            // Measuring padding from the font's ascent and descent keeps text evenly spaced inside
            // the cell borders instead of riding on the top edge.
            cell1.isUseAscender=true
            cell1.isUseDescender=true
            cell1.setPaddingLeft(7F)
            cell1.setPaddingRight(7F)
            cell1.setPaddingTop(5F)
            cell1.setPaddingBottom(5F)

            val pp1= Paragraph("Item",bold_small)
            pp1.alignment = Paragraph.ALIGN_CENTER
            // Content goes in with addElement, so the Paragraph's alignment controls horizontal
            // placement and the cell's own alignment is not used.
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
            pp3.add(Phrase("Amount( ",bold_small))
            pp3.add(Phrase(LoginHelper.getInstance().getUserData().currencyName, ruppe))
            pp3.add(Phrase(")",bold_small))
            pp3.alignment = Paragraph.ALIGN_CENTER
            cell3.addElement(pp3)
            table.addCell(cell3)

            // Cells fill the table row by row, three per row, so each pass must add exactly three
            // cells. iText lays out a row only once all its cells are present, so a skipped cell
            // would shift later data into the wrong columns and drop the last row. An empty list
            // leaves just the header row.
            for (i in 0 until dataModels.size){
                val p1=PdfPCell()
                p1.isUseAscender=true
                p1.isUseDescender=true
                p1.setPaddingLeft(7F)
                p1.setPaddingRight(7F)
                p1.setPaddingTop(5F)
                p1.setPaddingBottom(5F)
                // Middle alignment keeps short cells level with a neighbouring cell whose text
                // wraps onto several lines.
                p1.setVerticalAlignment(Element.ALIGN_MIDDLE)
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
                val pp6= Paragraph()
                pp6.add(Phrase(LoginHelper.getInstance().getUserData().currencyName, ruppe))
                pp6.add(Phrase(" ${dataModels[i].amount}",print))
                // Amounts are right-aligned so figures line up down the column.
                pp6.alignment = Paragraph.ALIGN_RIGHT
                p3.addElement(pp6)
                table.addCell(p3)
            }

            doc.add(table)
            // Runs after the table and before doc.close(), so anything it adds goes after the rows
            // while the document is still open.
            setFooter(doc,isPaid)
            // Closing the document writes the end of the PDF, so the path is only returned once
            // the file is complete.
            doc.close()
            docWriter.close()
            return filePath
        }catch (c:Exception){
            return ""
        }
    }

    /**
     * Writes a five-column voucher listing for one ledger. It takes no totalType, and its title
     * font is 24pt rather than 16pt.
     */
    fun getSalesVoucher(partyName:String,reportType:String, date:String, period:String, address:String,stin:String,
                        pinCode:String,total:String,totalReturn:String,ledgerName:String,dataModels:ArrayList<SalesVoucherModel>,isPaid:Boolean):String{
        try {
            val bold=Font(Font.FontFamily.TIMES_ROMAN, 24F, Font.BOLD, BaseColor.BLACK)
            val print=Font(Font.FontFamily.TIMES_ROMAN, 12F, Font.NORMAL, BaseColor.BLACK)
            val bold_small=Font(Font.FontFamily.TIMES_ROMAN, 12F, Font.BOLD, BaseColor.BLACK)

            val ruppe=FontFactory.getFont("assets/play.otf", BaseFont.IDENTITY_H, true,10f)
            // Bold variant used only in the Amount header, so the symbol matches the bold label
            // around it.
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
                doc.add(gstPP)
            }

            val headPP=Paragraph()
            headPP.add(Phrase(ledgerName,bold))
            headPP.alignment= Paragraph.ALIGN_CENTER
            // Spacing both above and below sets the ledger name apart from the party details and
            // the date.
            headPP.setSpacingBefore(20F)
            headPP.setSpacingAfter(20F)
            doc.add(headPP)

            val datePP=Paragraph()
            datePP.add(Phrase("Date : ", print))
            datePP.add(Phrase("${date}", print))
            datePP.alignment= Paragraph.ALIGN_CENTER
            datePP.setSpacingAfter(5F)
            doc.add(datePP)

            val detailP=Paragraph()
            detailP.add(Phrase("These customers bought items worth ",print))
            detailP.add(Phrase(LoginHelper.getInstance().getUserData().currencyName, ruppe))
            detailP.add(Phrase(total, print))
            if (totalReturn.isNotEmpty()){
                // The leading space is needed here because total is added with no trailing space.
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
            periodPP.setSpacingAfter(20F)
            doc.add(periodPP)

            val table= PdfPTable(5)
            // Relative widths 15:20:20:20:25 across the full page; the amount column is widest.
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
            // The Amount header is right-aligned so it lines up with the right-aligned amounts
            // below it.
            pp5.alignment = Paragraph.ALIGN_RIGHT
            cell5.addElement(pp5)
            table.addCell(cell5)

            // Each pass must add exactly five cells, matching the five columns, or every later row
            // shifts and the last incomplete row is not drawn.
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
            return filePath
        }catch (c:Exception){
            return ""
        }
    }

}
