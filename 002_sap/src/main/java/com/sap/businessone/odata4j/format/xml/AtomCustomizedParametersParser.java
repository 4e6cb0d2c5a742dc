/*
 * Reads an XML parameters body for one function import into a map from parameter name to Java
 * value. parse builds a DOM, walks the "param" elements, resolves each one's declared ParamInfo
 * through the service metadata for functionName, and passes the element's children to
 * getParameterValue. That method picks one of four shapes (simple, simple collection, complex
 * collection or complex) from the declared class and component class. The complex readers call
 * back into it for each bean property, so nested values of any depth are read the same way. Simple
 * text is converted through EdmSimpleType and OSimpleObjects, and complex values are new bean
 * instances filled through PropertyUtils.
 */
package com.sap.businessone.odata4j.format.xml;

import com.sap.businessone.odata4j.config.ComplexTypeInfo;
import com.sap.businessone.odata4j.config.FunImportInfo;
import com.sap.businessone.odata4j.config.ODataService;
import com.sap.businessone.odata4j.config.ParamInfo;
import com.sap.businessone.odata4j.config.PropInfo;
import com.sap.businessone.odata4j.core.OSimpleObject;
import com.sap.businessone.odata4j.core.OSimpleObjects;
import com.sap.businessone.odata4j.edm.EdmDataServices;
import com.sap.businessone.odata4j.edm.EdmSimpleType;
import com.sap.businessone.odata4j.format.FormatParser;
import com.sap.businessone.odata4j.utils.ClassUtil;
import com.sap.sbo.common.log.Logger;
import com.sap.sbo.common.log.LoggerFactory;

import java.io.Reader;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class AtomCustomizedParametersParser extends XmlFormatParser implements FormatParser<Map<String, Object>> {
  private static Logger logger = LoggerFactory.getLogger(AtomCustomizedParametersParser.class);

  /**
   * Supplies the ODataService used to resolve both the function's parameter declarations and the
   * complex type info for bean classes.
   */
  private EdmDataServices metadata;
  /**
   * Service name of the function import whose parameters are read; it also appears in the
   * blank-name error message.
   */
  private String functionName;

  public AtomCustomizedParametersParser(EdmDataServices metadata, String functionName) {
    this.metadata = metadata;
    this.functionName = functionName;
  }

  @Override
  public Map<String, Object> parse(Reader reader) {
    // Parameters with no param element are absent from the map, and a repeated name keeps the
    // value of the last param read.
    Map<String, Object> parameters = new HashMap<>();
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    try {
      // These settings turn off external entity resolution and reject any DOCTYPE, so a body that
      // declares one fails in db.parse and reaches the caller as the wrapped RuntimeException
      // below.
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      DocumentBuilder db = dbf.newDocumentBuilder();
      Document document = db.parse(new InputSource(reader));
      // The factory is not set to be namespace aware, so this matches the literal node name
      // "param" in document order; a prefixed name such as "m:param" is not matched.
      NodeList params = document.getElementsByTagName("param");

      for (int i = 0; i < params.getLength(); i++) {
        Node n = params.item(i);
        NamedNodeMap attributes = n.getAttributes();
        // name attribute
        String name = attributes.getNamedItem("name").getNodeValue();
        // An empty or whitespace-only name is rejected; that exception is caught below and wrapped
        // again, so callers see a RuntimeException whose cause is this one.
        if (StringUtils.isBlank(name)) {
          throw new RuntimeException("Function<" + functionName + ">Parameter Name is required.");
        }

        // null value
        Node nullNode = attributes.getNamedItem("null");
        // Attribute names are matched as written, so the unprefixed "null" is tried first and the
        // literal "m:null" second.
        if (nullNode == null) {
          nullNode = attributes.getNamedItem("m:null");
        }
        // Any non-blank value, "true" or otherwise, marks the parameter as null; the key is stored
        // with a null value rather than left out.
        if (nullNode != null && !StringUtils.isBlank(nullNode.getNodeValue())) {
          parameters.put(name, null);
          continue;
        }
        NodeList childNodes = n.getChildNodes();
        // The declared parameter type and component type decide how the children are read, not
        // anything in the XML itself.
        ParamInfo paramInfo = getParamInfo(name);
        parameters.put(name, this.getParameterValue(paramInfo.getParameterType(),
            paramInfo.getComponentType(), childNodes));

      }
    } catch (Exception e) {
      // Any failure is logged by message and rethrown wrapped, so no partial map is returned. That
      // includes XML errors, metadata lookups, conversion and bean population.
      logger.error(e.getMessage());
      throw new RuntimeException(e);
    }
    return parameters;
  }

  /**
   * The branch is chosen from two tests: whether EdmSimpleType knows the class, and whether
   * ClassUtil treats clazz as a collection. For example, a declared List with component Integer
   * takes the second branch and yields a list of Integer. The simple branch converts with
   * componentType, so for a simple parameter the component type is the class used for conversion.
   */
  private Object getParameterValue(Class<?> clazz, Class<?> componentType, NodeList childNodes)
      throws IllegalAccessException, InvocationTargetException, NoSuchMethodException,
      InstantiationException {
    if (EdmSimpleType.forJavaType(clazz) != null && !ClassUtil.isCollection(clazz)) {
      // simple type parameter
      return this.getSimpleValue(childNodes, componentType);
    }
    if (EdmSimpleType.forJavaType(componentType) != null && ClassUtil.isCollection(clazz)) {
      // simple collection type parameter
      List<Object> values = this.getSimpleCollectionValue(childNodes, componentType);
      // The array is built with the declared component class.
      if (clazz.isArray()) {
        // For an array class such as Integer[], the collected list is copied into an array of the
        // array's component type.
        return this.toTypedArray(clazz, values);
      }
      return values;
    }
    if (EdmSimpleType.forJavaType(componentType) == null && ClassUtil.isCollection(clazz)) {
      // complex type collection parameter
      List<Object> values = this.getComplexTypeCollectionValue(childNodes, componentType);
      if (clazz.isArray()) {
        return this.toTypedArray(clazz, values);
      }

      return values;
    }
    if (EdmSimpleType.forJavaType(componentType) == null && !ClassUtil.isCollection(clazz)) {
      // complex type parameter
      return this.getComplexTypeValue(childNodes, componentType);
    }
    // Reached only when clazz is not a collection, clazz itself is not a known simple type, and
    // componentType is one.
    return null;
  }

  /**
   * Array.set unboxes values for primitive component types, so an Integer list fills an int[]. A
   * null element headed for a primitive array makes Array.set throw IllegalArgumentException.
   */
  private Object toTypedArray(Class<?> clazz, List<Object> values) {
    Object array = Array.newInstance(clazz.getComponentType(), values.size());
    for (int i = 0; i < values.size(); i++) {
      Array.set(array, i, values.get(i));
    }
    return array;
  }

  /**
   * An empty element has no child node and is read as empty text.
   */
  private Object getSimpleValue(NodeList childNodes, Class<?> clazz) {
    // TODO assume child nodes just have 1 node which is Text node, then we can get its
    // nodeValue directly.
    String value = childNodes.getLength() == 0 ? "" : childNodes.item(0).getNodeValue();
    // cast to specific Java class
    return this.cast(clazz, value);
  }

  /**
   * Only element children named exactly "element" or "d:element" become items, in document order;
   * whitespace text and other elements are skipped, and an empty element is converted from "".
   */
  private List<Object> getSimpleCollectionValue(NodeList nodes, Class<?> clazz) {
    List<Object> values = new ArrayList<>();
    for (int i = 0; i < nodes.getLength(); i++) {
      Node n = nodes.item(i);
      if (n.getNodeType() == Node.ELEMENT_NODE && (n.getNodeName().equals("element") || n.getNodeName().equals("d:element"))) {
        NodeList childNodes = n.getChildNodes();
        values.add(this.getSimpleValue(childNodes, clazz));
      }
    }
    return values;
  }

  /**
   * Uses the same child filter as the simple collection reader, and each matching element produces
   * a new, separately populated instance of clazz.
   */
  private List<Object> getComplexTypeCollectionValue(NodeList nodes, Class<?> clazz)
      throws IllegalAccessException, InvocationTargetException, NoSuchMethodException,
      InstantiationException {
    List<Object> values = new ArrayList<>();
    for (int i = 0; i < nodes.getLength(); i++) {
      Node n = nodes.item(i);
      if (n.getNodeType() == Node.ELEMENT_NODE && (n.getNodeName().equals("element") || n.getNodeName().equals("d:element"))) {
        NodeList childNodes = n.getChildNodes();
        Object value = this.getComplexTypeValue(childNodes, clazz);
        values.add(value);
      }
    }
    return values;
  }

  private Object getComplexTypeValue(NodeList nodes, Class<?> clazz) throws IllegalAccessException,
      InvocationTargetException, NoSuchMethodException, InstantiationException {
    // clazz needs an accessible no-argument constructor; properties absent from the XML keep
    // whatever value that constructor leaves.
    Object complex = clazz.newInstance();
    ComplexTypeInfo cti = this.getComplexTypeInfo(clazz);
    for (int i = 0; i < nodes.getLength(); i++) {
      Node n = nodes.item(i);
      if (n.getNodeType() == Node.ELEMENT_NODE) {
        String name = n.getNodeName();
        // "d:Street" becomes "Street"; because the test is indexOf > 0, a name that starts with
        // ':' is kept whole.
        if (name.indexOf(':') > 0) {
          name = name.split(":")[1];
        }
        // Elements are matched by service name, and ones with no matching property are ignored.
        PropInfo prop = cti.findPropertyByServiceName(name);
        if (prop == null) {
          continue;
        }
        NamedNodeMap attributes = n.getAttributes();
        Node nullNode = attributes.getNamedItem("null");
        if (nullNode == null) {
          nullNode = attributes.getNamedItem("m:null");
        }
        // A property flagged null is not set at all, so the bean keeps its constructed value
        // instead of receiving null.
        if (nullNode != null && !StringUtils.isBlank(nullNode.getNodeValue())) {
          continue;
        }
        Object propValue =
            this.getParameterValue(prop.getType(), prop.getComponentType(), n.getChildNodes());

        // The value is set under the Java property name from PropInfo, not the XML service name,
        // and the bean must expose a setter for it.
        PropertyUtils.setProperty(complex, prop.getName(), propValue);
      }
    }
    return complex;
  }

  /**
   * Maps the Java class back to its EdmSimpleType, parses the text with it, and unwraps the
   * resulting OSimpleObject into a plain Java value.
   */
  private Object cast(Class<?> clazz, String value) {
    EdmSimpleType<?> type = EdmSimpleType.forJavaType(clazz);
    OSimpleObject<?> oo = OSimpleObjects.parse(type, value);
    return oo.getValue();
  }

  /**
   * Both lookups run again for every parameter; the function is found by its service name, then
   * the parameter by name.
   */
  private ParamInfo getParamInfo(String name) {
    ODataService oDataService = this.metadata.getODataService();
    FunImportInfo fii = oDataService.findFunImportInfoByServiceName(this.functionName);
    return fii.findParamInfo(name);
  }

  private ComplexTypeInfo getComplexTypeInfo(Class<?> clazz) {
    ODataService oDataService = this.metadata.getODataService();

    return oDataService.getComplexTypeInfoByClass(clazz);

  }
}
