/*
 * Builds JDOM SAXBuilders, with or without validation, and SAX1 parsers, each fitted with a
 * resolver that answers every external entity lookup with an in-memory stream, so publicId and
 * systemId locations are never opened.
 */
package com.lanvadex.airspeed.util;

import com.lanvadex.airspeed.main.ConfigProperty;

import java.io.StringBufferInputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.helpers.ParserFactory;

public class SAXParserFactory {
    
    private static final Logger logger = LogManager.getLogger(SAXParserFactory.class);
 	
    private static class NoAccessEntityResolver implements EntityResolver{
        public InputSource resolveEntity (String publicId, String systemId) 
        {
            // The same reply serves every entity, whatever its ids.
            return new InputSource( new StringBufferInputStream("") );
        }
    }

    public static SAXBuilder getSAXBuilder() {
        SAXBuilder builder = new SAXBuilder();
        builder.setEntityResolver(new NoAccessEntityResolver());
        return builder;
    }
    
    public static SAXBuilder getSAXBuilder(boolean validate) {
        SAXBuilder builder = new SAXBuilder(validate);
        builder.setEntityResolver(new NoAccessEntityResolver());
        return builder;
    }
    
    public static Parser getSAXParser() throws Exception {
        // The parser class is chosen by the name held in ConfigProperty.sax1Parser, and the call
        // throws if it cannot be instantiated.
        Parser parser =  ParserFactory.makeParser(ConfigProperty.sax1Parser);
        parser.setEntityResolver(new NoAccessEntityResolver());
        return parser;
    } 
}
