package com.lanvino.common.util.broadworks.xml;

import android.util.Xml;
import javax.xml.parsers.SAXParserFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.XMLReader;

/**
 * Robolectric has no native expat, which android.util.Xml's SAX reader is built on. This shadow (registered for all
 * tests in robolectric.properties) hands Xml.parse a namespace-aware JDK SAX reader instead; Xml.parse itself runs
 * unchanged, so documents are parsed as on a device.
 */
@Implements(Xml.class)
public class ShadowXml {
    @Implementation
    protected static XMLReader newXMLReader() throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newSAXParser().getXMLReader();
    }
}
