/*
 * Holds a PDF template's id and name, plus the isChecked selection flag.
 */
package com.pelvara.livekeeping.models

data class PdfTemplateModel(
    var id : String = "",
    var name: String = "",
    var isChecked : Boolean = false
)
