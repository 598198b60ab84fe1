/*
 * Turns an agent's XML memory response into a JSONObject with one entry under "MEMORY".
 * encapsulateResponseObject parses the stream to a DOM and confirms that the ROWCOUNT query gave a
 * result. It then reads the column text of row 1 only and passes it to UtilParser.getData with the
 * tag "MEMORY". The DocumentBuilderFactory is created and configured once per instance and shared
 * by every call on it.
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

public class MemoryParser implements IResponseParser {

    private static final String CLASS_NAME = MemoryParser.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.monitor.collector.itmosagent.i18n.CWZMOMessages");

    /**
     * Each call asks it for a new DocumentBuilder, so parses on one instance share its settings
     * but not a builder.
     */
    private DocumentBuilderFactory domFactory;
    
    public MemoryParser(){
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
        
        // newDocumentBuilder can throw ParserConfigurationException, and parse can throw
        // SAXException or IOException; all of these pass to the caller, as IResponseParser
        // declares.
        DocumentBuilder builder = domFactory.newDocumentBuilder();
        Document doc = builder.parse(is);             
        XPath xpath = XPathFactory.newInstance().newXPath();
        String expression = "//SQLTABLE/ROWCOUNT/text()";
        XPathExpression expr = xpath.compile(expression);
        Object result   = expr.evaluate(doc, XPathConstants.NODESET);
        NodeList nodes  = (NodeList) result;
		        
        // The ROWCOUNT text is not read here; with no result the method logs CWZMO2014E and stops
        // before any row is queried.
        if( nodes == null){
            logger.logp(Level.SEVERE, CLASS_NAME, "encapsulateResponseObject", "CWZMO2014E");
            throw new ItmException(I18NUtils.format("CWZMO2014E"));               
        } 
		            
	   // Row 1 is reported however many rows the response lists, since XPath row positions count
	   // from 1.
	   int rowNumber = 1;
		        
	   // Collects, in document order, the text of each child element under row 1's COLUMN
	   // elements.
	   expression = "//SQLTABLE/ROW[" + rowNumber + "]/COLUMN/*/text()";
	   expr = xpath.compile(expression);
	   result   = expr.evaluate(doc, XPathConstants.NODESET);
	   nodes  = (NodeList) result;
		        
	   if( nodes != null){
             JSONObject data = UtilParser.getData(this, nodes, "MEMORY");
             parameter.put("MEMORY", data);
	   }else{
            // CWZMO2006E is resolved from the logger's resource bundle, and I18NUtils formats the
            // same key with "MEMORY" as the exception message.
            logger.logp(Level.SEVERE, CLASS_NAME, "encapsulateResponseObject", "CWZMO2006E", "MEMORY");
            throw new ItmException(I18NUtils.format("CWZMO2006E", "MEMORY"));				
	   }
		        
           return parameter;
    }
    
    /**
     * Standalone check that initialises UtilParser, parses resource/Memorytest.xml relative to the
     * working directory and prints the JSON.
     */
    public static void main(String[] args) throws Exception {	
        MemoryParser inst = new MemoryParser();
        UtilParser.init("lz");
        FileInputStream is = new FileInputStream("resource/Memorytest.xml");
        JSONObject json = inst.encapsulateResponseObject(is);
        System.out.println(json);						        
    }      
}
