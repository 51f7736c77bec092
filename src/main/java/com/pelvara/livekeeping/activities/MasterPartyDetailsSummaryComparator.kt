/*
 * Sorts PartyDetailsSummaryModel items by name in reverse, so "B" comes before "A"; a null item
 * throws.
 */
package com.pelvara.livekeeping.activities

import com.pelvara.livekeeping.models.PartyDetailsSummaryModel
import java.util.Comparator

class MasterPartyDetailsSummaryComparator : Comparator<PartyDetailsSummaryModel> {
    override fun compare(ledger1: PartyDetailsSummaryModel?, ledger2: PartyDetailsSummaryModel?): Int {
        return ledger2!!.name.compareTo(ledger1!!.name)
    }
}
