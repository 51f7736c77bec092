/*
 * Sorts ItemDetailsSummaryModel items by name in reverse, so "B" comes before "A"; a null item
 * throws.
 */
package com.pelvara.livekeeping.activities

import com.pelvara.livekeeping.models.ItemDetailsSummaryModel
import java.util.Comparator

class MasterItemDetailsSummaryComparator : Comparator<ItemDetailsSummaryModel> {
    override fun compare(ledger1: ItemDetailsSummaryModel?, ledger2: ItemDetailsSummaryModel?): Int {
        return ledger2!!.name.compareTo(ledger1!!.name)
    }

}
