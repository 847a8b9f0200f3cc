package com.lanvino.common.customelements.internal.views.indexer

import com.lanvino.common.customelements.IndexLettersAZ
import com.lanvino.common.customelements.calcClusters

/** The letter sections of a sorted list, for the A–Z index beside it. */
class Sections(sortedNames: List<String>) {
    val clusters: List<IndexLettersAZ.Cluster> = sortedNames.calcClusters { it }
}
