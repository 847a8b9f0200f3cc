package com.lanvino.common.rx

import io.reactivex.Flowable
import io.reactivex.functions.Function5

data class Quintuple<A, B, C, D, E>(val first: A, val second: B, val third: C, val fourth: D, val fifth: E)

/** The latest values of five sources, each time one of them emits (once all have). */
fun <A : Any, B : Any, C : Any, D : Any, E : Any> combineLatest(
    a: Flowable<A>, b: Flowable<B>, c: Flowable<C>, d: Flowable<D>, e: Flowable<E>
): Flowable<Quintuple<A, B, C, D, E>> =
    Flowable.combineLatest(a, b, c, d, e, Function5 { va, vb, vc, vd, ve -> Quintuple(va, vb, vc, vd, ve) })
