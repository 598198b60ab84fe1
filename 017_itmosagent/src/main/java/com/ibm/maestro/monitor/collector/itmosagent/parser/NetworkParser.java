/*
 * Turns an agent's XML network response into a JSONObject with one entry under "NETWORK".
 * encapsulateResponseObject parses the stream to a DOM and checks the ROWCOUNT query. It then
 * reads the second row rather than the first and hands that row's column text to
 * UtilParser.getData with the tag "NETWORK". One DocumentBuilderFactory per instance, set up in
 * the constructor, serves every parse.
 */
package com.ibm.maestro.monitor.collector.itmosagent.parser;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.monitor.collector.itmosagent.i18n.I18NUtils;
import com.ibm.maestro.monitor.collector.itmosagent.request.ItmException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class NetworkParser implements IResponseParser {

    private static final String CLASS_NAME = NetworkParser.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.monitor.collector.itmosagent.i18n.CWZMOMessages");

    /**
     * Each call draws a fresh DocumentBuilder from it, so the feature settings made in the
     * constructor apply to every response.
     */
    private DocumentBuilderFactory domFactory;
    
    public NetworkParser(){
        domFactory = DocumentBuilderFactory.newInstance();
        try {
            // agent responses must not pull in external entities or DTDs
            domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException e) {
            // parser does not support these features; it keeps its defaults
        }
    }
    
    /* (non-Javadoc)
     * @see com.ibm.maestro.monitor.collector.itmosagent.parser.IResponseParser#
     * encapsulateResponseObject(java.io.InputStream)
     */
    @Override
    public JSONObject encapsulateResponseObject(InputStream is) throws ParserConfigurationException, IOException, SAXException,
    XPathExpressionException, ItmException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "encapsulateResponseObject");
        }

        JSONObject parameter = new JSONObject();
        
        DocumentBuilder builder = domFactory.newDocumentBuilder();
        Document doc = builder.parse(is);             
        XPath xpath = XPathFactory.newInstance().newXPath();
        // The count itself is not used; the query only decides whether CWZMO2014E is logged and
        // thrown before any row is read.
        String expression = "//SQLTABLE/ROWCOUNT/text()";
        XPathExpression expr = xpath.compile(expression);
        Object result   = expr.evaluate(doc, XPathConstants.NODESET);
        NodeList nodes  = (NodeList) result;
		        
        if( nodes == null){
              logger.logp(Level.SEVERE, CLASS_NAME, "encapsulateResponseObject", "CWZMO2014E");
              throw new ItmException(I18NUtils.format("CWZMO2014E"));                
      	}
		            
       // Fixed at 2, so the first row is skipped and only the second is reported; a response with
       // a single row leaves the next query with an empty node list.
       int rowNumber = 2;
		        
       // Gathers, in document order, the text of each child element under the COLUMN elements of
       // row 2.
       expression = "//SQLTABLE/ROW[" + rowNumber + "]/COLUMN/*/text()";
       expr = xpath.compile(expression);
       result   = expr.evaluate(doc, XPathConstants.NODESET);
       nodes  = (NodeList) result;
		        
       if( nodes != null){
              // getData receives the row's text nodes and the tag, and its result is stored under
              // the same "NETWORK" key.
              JSONObject data = UtilParser.getData(this, nodes, "NETWORK");
              parameter.put("NETWORK", data);
       }else{
              // Logs bundle key CWZMO2006E with "NETWORK" at SEVERE, then throws an ItmException
              // whose message I18NUtils formats from the same key.
              logger.logp(Level.SEVERE, CLASS_NAME, "encapsulateResponseObject", "CWZMO2006E", "NETWORK");
              throw new ItmException(I18NUtils.format("CWZMO2006E", "NETWORK"));				
       }
		        
       return parameter;
    }
    
    /**
     * Standalone check that calls UtilParser.init, parses resource/Nettest.xml relative to the
     * working directory and prints the JSON.
     */
    public static void main(String[] args) throws Exception {
       NetworkParser inst = new NetworkParser();
       UtilParser.init("lz");
       FileInputStream is = new FileInputStream("resource/Nettest.xml");
       JSONObject json = inst.encapsulateResponseObject(is);
       System.out.println(json);
    }      
    
}
