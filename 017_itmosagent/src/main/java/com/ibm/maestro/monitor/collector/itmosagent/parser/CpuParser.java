/*
 * Turns an XML agent response into a JSON object with one "CPU" entry built from a single table
 * row. The DOM is parsed once, the ROWCOUNT value is read, and when there is more than one row the
 * rows are scanned in order for the first whose CPUID column holds -1; otherwise row 1 is used.
 * The chosen row's column texts go to UtilParser.getData, and a missing ROWCOUNT or row ends in a
 * logged ItmException.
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

public class CpuParser implements IResponseParser {

    private static final String CLASS_NAME = CpuParser.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.monitor.collector.itmosagent.i18n.CWZMOMessages");

    /**
     * Set up once in the constructor and reused, so every parse on this instance gets the same
     * entity and DTD settings.
     */
    private DocumentBuilderFactory domFactory;

    public CpuParser() {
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
 
        // A fresh builder per call, since DocumentBuilder instances are not guaranteed to be
        // thread-safe while the factory field is shared.
        DocumentBuilder builder = domFactory.newDocumentBuilder();
        Document doc = builder.parse(is);             
        XPath xpath = XPathFactory.newInstance().newXPath();
        String expression = "//SQLTABLE/ROWCOUNT/text()";
        XPathExpression expr = xpath.compile(expression);
        Object result   = expr.evaluate(doc, XPathConstants.NODESET);
        NodeList nodes  = (NodeList) result;
        // Stays 1 when ROWCOUNT is 0 or 1, or when no row has CPUID -1, so the first row is the
        // fallback.
        int rowNumber = 1;
        // No ROWCOUNT text node means the response is not a usable table, so parsing stops here.
        if(nodes == null || nodes.getLength() == 0){  
            logger.logp(Level.SEVERE, CLASS_NAME, "encapsulateResponseObject", "CWZMO2014E");
            throw new ItmException(I18NUtils.format("CWZMO2014E"));
        }else{
           // Non-numeric ROWCOUNT text makes parseInt throw NumberFormatException, which is not
           // caught here.
           int rowCount = Integer.parseInt(nodes.item(0).getNodeValue());
           if(rowCount > 1){
                 for(int j = 0; j < rowCount; j++){//for CPU RECORD ID = -1
                    int flag = 0;
                    // XPath positions start at 1, so loop index j maps to ROW[j+1].
                    expression = "//SQLTABLE/ROW[" + (j+1) + "]/COLUMN/*/text()";
                    expr = xpath.compile(expression);
                    result   = expr.evaluate(doc, XPathConstants.NODESET);
                    nodes  = (NodeList) result;                                    
                           if(nodes != null){
                                  // The text nodes come as name, value pairs, so i steps by 2;
                                  // e.g. [CPUID, -1, ...] in row 3 matches at i=0, reads -1 from
                                  // i+1 and sets rowNumber to 3.
                                  for(int i=0; i < nodes .getLength();i = i + 2){
                                         if(nodes.item(i).getNodeValue().equalsIgnoreCase("CPUID")){                                          
                                                int temp = Integer.parseInt(nodes.item(i+1).getNodeValue());                                                
                                                  if(temp == -1){
                                                         flag = 1;
                                                         rowNumber = j + 1;
                                                         break;
                                                  }
                                         }
                                  }
                           }
                           // Only the first matching row is kept; the flag ends the outer scan
                           // once the inner loop has found it.
                           if(flag == 1)
                                  break;
                    
                 }
           }
    }

	
        
        // Evaluated again for the chosen row because nodes was overwritten by the scan above.
        expression = "//SQLTABLE/ROW[" + rowNumber + "]/COLUMN/*/text()";
        expr = xpath.compile(expression);
        result   = expr.evaluate(doc, XPathConstants.NODESET);
        
        nodes  = (NodeList) result;

        if( nodes != null){
                 // The whole name, value list of the row is handed over with "CPU" as its section
                 // name.
                 JSONObject data = UtilParser.getData(this, nodes, "CPU");
                 parameter.put("CPU", data);
        } else {
               logger.logp(Level.SEVERE, CLASS_NAME, "encapsulateResponseObject", "CWZMO2006E", "CPU");
               throw new ItmException(I18NUtils.format("CWZMO2006E", "CPU"));
        }
        
        return parameter;
    }

	

    /**
     * Runs the parser by hand on a sample file from the working directory and prints the JSON.
     */
    public static void main(String[] args) throws Exception {
	CpuParser inst = new CpuParser();
	// UtilParser is initialised before parsing, since getData is called from
	// encapsulateResponseObject.
	UtilParser.init("lz");
       FileInputStream is = new FileInputStream("resource/CPUtest.xml");
       JSONObject json = inst.encapsulateResponseObject(is);
       System.out.println(json);

    }

}
