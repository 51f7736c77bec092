package com.pelvara.livekeeping.reports

import com.pelvara.livekeeping.helpers.FileHelper
import com.pelvara.livekeeping.models.BalanceSheetModel
import com.pelvara.livekeeping.utils.Utility
import com.itextpdf.text.BaseColor
import com.itextpdf.text.Document
import com.itextpdf.text.Element
import com.itextpdf.text.Font
import com.itextpdf.text.FontFactory
import com.itextpdf.text.Paragraph
import com.itextpdf.text.pdf.PdfPCell
import com.itextpdf.text.pdf.PdfPTable
import com.itextpdf.text.pdf.PdfWriter
import java.io.FileOutputStream

/**
 * Builds report PDFs with iText. getBalanceSheet puts liabilities on the left half and assets on
 * the right half of one four-column table.
 */
public class ReportHelper(){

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
        try{
            var titleFont : Font = Font(Font.FontFamily.TIMES_ROMAN, 16f, com.itextpdf.text.Font.BOLD, BaseColor.BLACK);
            var addressFont : Font = Font(Font.FontFamily.TIMES_ROMAN, 12f, Font.NORMAL, BaseColor.BLACK);
            var invoiceFont : Font = Font(Font.FontFamily.TIMES_ROMAN, 12f, Font.BOLD, BaseColor.BLACK);
            var detailsFont : Font = Font(Font.FontFamily.TIMES_ROMAN, 8f, Font.NORMAL, BaseColor.BLACK);
            var detailsBoldFont : Font = Font(Font.FontFamily.TIMES_ROMAN, 8f, Font.BOLD, BaseColor.BLACK);
            FontFactory.getFont("assets/play.otf", "Identity-H", true, 10f);

            // The same companyName picks the output file and, in upper case, becomes the title
            // line.
            var path : String = FileHelper.getPdfFilePath(companyName);
            var document : Document = Document();
            // The writer must be attached before open() so it receives everything added
            // afterwards. FileOutputStream creates or truncates the file at path here.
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

            // The period line is "startDate To endDate", using the strings exactly as passed in;
            // no date parsing happens here.
            var balanceSheetDate = "$startDate To $endDate";
            var date : Paragraph = Paragraph(balanceSheetDate, addressFont);
            date.alignment = Element.ALIGN_CENTER;
            date.spacingAfter = 20f;
            document.add(date);

            // Four columns at 30/20/30/20: columns one and two hold liabilities, columns three and
            // four hold assets, so each side gets half the width. Every row must fill all four
            // columns, and a colspan-2 cell counts as two.
            var balanceSheetTable = PdfPTable(4);
            balanceSheetTable.setWidths(intArrayOf(30, 20, 30, 20));
            balanceSheetTable.widthPercentage = 100f;

            var liabilitiesHeader = PdfPCell();
            // The cell is sized from the font's ascender and descender instead of its leading,
            // which keeps text from sitting low or being clipped. Every cell here sets both.
            liabilitiesHeader.isUseAscender = true;
            liabilitiesHeader.isUseDescender = true;
            liabilitiesHeader.paddingLeft = 7f;
            liabilitiesHeader.paddingRight = 7f;
            liabilitiesHeader.paddingTop = 5f;
            // The right border is dropped here and the left border is dropped on the next cell, so
            // label and date read as one box with no rule between them.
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

            // Both column headers show only endDate.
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

            var liabilitiesCell : PdfPCell = PdfPCell();
            liabilitiesCell.isUseAscender = true;
            liabilitiesCell.isUseDescender = true;
            // This cell spans both liabilities columns and holds the whole liabilities list as a
            // nested table. Together with the assets cell it forms one row, whose height is that
            // of the taller side.
            liabilitiesCell.colspan = 2;

            var liabilitiesTable : PdfPTable = PdfPTable(3);
            // The nested layout is 50/25/25. Names go in the first column and sub-item amounts in
            // the middle one. Group amounts span the last two columns and are right-aligned, so
            // they sit one step further right than their sub-items.
            liabilitiesTable.setWidths(intArrayOf(50, 25, 25));
            liabilitiesTable.widthPercentage = 100f;

            for (l : BalanceSheetModel in liabilitiesModels){
                var heading : PdfPCell = PdfPCell();

                heading.paddingTop = 10f;
                heading.paddingBottom = 5f;
                heading.isUseAscender = true;
                heading.isUseDescender = true;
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
                // The name cell plus this two-column span make exactly three columns, which
                // completes the group row.
                amountCell.colspan = 2;

                // getAbsoluteValue drops the sign before formatting, so a negative amount prints
                // like its positive value. The same applies to sub-items and to both totals.
                var amountPara: Paragraph = Paragraph( Utility.getFormattedAmount(Utility.getAbsoluteValue(l.amount)), detailsBoldFont);
                amountPara.alignment = Element.ALIGN_RIGHT;
                amountCell.addElement(amountPara);
                liabilitiesTable.addCell(amountCell);

                // j is the position and i the sub-item. The position is needed to find the last
                // entry, which gets the bottom rule.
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

                    // The empty third column keeps every sub-item row at exactly three cells, so
                    // the next group heading starts on a fresh row.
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

            // This trailing row, one cell plus a two-column span, adds 10pt of space below the
            // last group. With an empty list it is the only row in the nested table.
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

            liabilitiesCell.addElement(liabilitiesTable);
            balanceSheetTable.addCell(liabilitiesCell);

            var assetsCell : PdfPCell = PdfPCell();
            assetsCell.isUseAscender = true;
            assetsCell.isUseDescender = true;
            assetsCell.colspan = 2;

            var assetsTable : PdfPTable = PdfPTable(3);
            assetsTable.setWidths(intArrayOf(50, 25, 25));
            assetsTable.widthPercentage = 100f;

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
                    // Same rule as the liabilities side: only the last sub-item's amount gets a
                    // 0.5pt bottom line.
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

            var totalLiabilities = PdfPCell();
            totalLiabilities.isUseAscender = true;
            totalLiabilities.isUseDescender = true;
            totalLiabilities.paddingLeft = 7f;
            totalLiabilities.paddingRight = 7f;
            totalLiabilities.paddingTop = 5f;
            // Same split as the header row: no border between the "Total" label and its value.
            totalLiabilities.borderWidthRight = 0f;

            var totalLiabilitiesPara = Paragraph("Total", detailsBoldFont);
            totalLiabilitiesPara.alignment = Element.ALIGN_LEFT;
            totalLiabilities.addElement(totalLiabilitiesPara);
            balanceSheetTable.addCell(totalLiabilities);


            // The liabilities total sits in column two, right-aligned, so it lines up under the
            // group amounts of the nested table above.
            var totalLiabilitiesValue= PdfPCell();
            totalLiabilitiesValue.isUseAscender = true;
            totalLiabilitiesValue.isUseDescender = true;
            totalLiabilitiesValue.paddingLeft = 7f;
            totalLiabilitiesValue.paddingRight = 7f;
            totalLiabilitiesValue.paddingTop = 5f;
            totalLiabilitiesValue.borderWidthLeft = 0f;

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

            document.add(balanceSheetTable);
            // The footer has to be added before close(), because a closed Document accepts no more
            // content.
            setFooter(document, isPaid);
            document.close();
            pdfWriter.close();

            return path;
        }catch(ex : Exception){
            return "";
        }

    }

}
