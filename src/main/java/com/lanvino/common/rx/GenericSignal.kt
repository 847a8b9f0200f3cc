package com.lanvino.common.rx

/** A value that only says "something happened". */
object GenericSignal
