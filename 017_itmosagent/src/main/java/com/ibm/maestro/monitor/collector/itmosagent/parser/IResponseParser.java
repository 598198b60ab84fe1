/*
 * Defines the single operation that the CPU, disk, memory and network parsers implement: read an
 * agent's XML response from a stream and return it as a JSONObject. Failures surface as parser,
 * I/O, XPath or ItmException errors.
 */
package com.ibm.maestro.monitor.collector.itmosagent.parser;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.monitor.collector.itmosagent.request.ItmException;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.xml.sax.SAXException;

public interface IResponseParser {
    
    public JSONObject encapsulateResponseObject(InputStream is)
    		throws ParserConfigurationException, IOException,SAXException, XPathExpressionException, ItmException;
    
    
}
