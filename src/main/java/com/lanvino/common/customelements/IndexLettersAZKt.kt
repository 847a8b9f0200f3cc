@file:JvmName("IndexLettersAZKt")

package com.lanvino.common.customelements

private const val TAG = "IndexLettersView"

fun <T> List<T>.calcClusters(selector: (T) -> String): List<IndexLettersAZ.Cluster> {

    return asSequence().calcClusters(selector)

}

fun <T> Sequence<T>.calcClusters(selector: (T) -> String): List<IndexLettersAZ.Cluster> {

    // Keys must be non-empty. distinctBy keeps the first occurrence, so each cluster holds the
    // position of the first item with that letter.
    return map { selector(it) } // extract key name

            .map { it.substring(0, 1) } // extract first letter

            .mapIndexed { index, s -> // map to cluster items (includes the index position)

                IndexLettersAZ.Cluster(s, index)

            }.distinctBy { it.letter } // remove duplicates

            .toList() // transform sequence to a list

}
