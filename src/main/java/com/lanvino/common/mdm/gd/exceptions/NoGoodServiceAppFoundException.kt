package com.lanvino.common.mdm.gd.exceptions

/** No app of the MDM container offers the service asked for. */
class NoGoodServiceAppFoundException(message: String) : Exception(message)
