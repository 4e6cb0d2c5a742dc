/*
 * Turns an XML error document read from a Reader into an exception object, which it returns rather
 * than throws. parse builds a DOM with external entities and DOCTYPE declarations disabled. It
 * then takes the text of the first code element and the first message element anywhere in the
 * tree, and picks the exception class from the code. A parse or configuration failure is logged
 * and thrown as a BusinessException carrying that failure's message.
 */
package com.sap.businessone.odata4j.format.xml;

import com.sap.businessone.odata4j.format.FormatParser;
import com.sap.sbo.common.exception.BaseException;
import com.sap.sbo.common.exception.BusinessException;
import com.sap.sbo.common.exception.SystemException;
import com.sap.sbo.common.log.Logger;
import com.sap.sbo.common.log.LoggerFactory;

import java.io.Reader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XmlExceptionFormatParser extends XmlFormatParser implements FormatParser<BaseException> {
  private static Logger logger = LoggerFactory.getLogger(XmlExceptionFormatParser.class);

  public XmlExceptionFormatParser() {

  }

  @Override
  public BaseException parse(Reader reader) {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    try {
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder db = dbf.newDocumentBuilder();

      Document document = db.parse(new InputSource(reader));
      // Get the first element by name
      NodeList params = document.getElementsByTagName("code");
      String code = params.getLength() == 0 ? "" : getValue(params.item(0));
      params = document.getElementsByTagName("message");
      String message = params.getLength() == 0 ? "" : getValue(params.item(0));

      //translate system exception and business exception
      if (StringUtils.contains(code, "S")) {
        return new SystemException(code, message);
      } else {
        return new BusinessException(code, message);
      }
    } catch (Exception e) {
      logger.error(e.getMessage());
      throw new BusinessException(e.getMessage());
    }
  }

  /**
   * Yields text only when the node's first child is a text node. An empty element, or one whose
   * first child is an element or comment, gives "".
   */
  private String getValue(Node node) {
    NodeList params = node.getChildNodes();
    if (params.getLength() > 0 && params.item(0).getNodeType() == Node.TEXT_NODE) {
      return params.item(0).getNodeValue();
    }
    return "";
  }
}
