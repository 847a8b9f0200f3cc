package com.lanvino.common.util.broadworks.xml

import android.util.Xml

object XsiNames {
    /** XSI documents are UTF-8; the parser is fed strings as UTF-8 bytes. */
    val XML_ENCODING = Xml.Encoding.UTF_8

    /** The default namespace of every XSI document. */
    const val XSI_NAMESPACE = "http://schema.broadsoft.com/xsi"
}
