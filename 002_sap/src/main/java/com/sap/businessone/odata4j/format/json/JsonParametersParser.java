/*
 * Turns a function-import request into a map from parameter name to typed Java value. parse reads
 * the whole body, and parseCustomOptions picks the raw string values. Those come from the request
 * URI when the body is blank. Otherwise they come from the body alone, read as JSON when it is
 * wrapped in braces or brackets and as url-encoded pairs when it is not. getFunctionParameters
 * then walks the function's declared parameters, and parseObj converts each raw string by its EDM
 * type. For collections and complex types it uses the Java classes named in the service's
 * parameter infos.
 */
package com.sap.businessone.odata4j.format.json;

import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import com.sap.businessone.odata4j.config.FunImportInfo;
import com.sap.businessone.odata4j.config.ODataService;
import com.sap.businessone.odata4j.config.ParamInfo;
import com.sap.businessone.odata4j.core.OFunctionParameters;
import com.sap.businessone.odata4j.core.OObject;
import com.sap.businessone.odata4j.core.OSimpleObject;
import com.sap.businessone.odata4j.edm.EdmCollectionType;
import com.sap.businessone.odata4j.edm.EdmComplexType;
import com.sap.businessone.odata4j.edm.EdmFunctionImport;
import com.sap.businessone.odata4j.edm.EdmFunctionParameter;
import com.sap.businessone.odata4j.edm.EdmSimpleType;
import com.sap.businessone.odata4j.edm.EdmType;
import com.sap.businessone.odata4j.format.FormatParser;
import com.sap.businessone.odata4j.format.Settings;
import com.sap.businessone.odata4j.producer.resources.OptionsQueryParser;
import com.sap.businessone.odata4j.utils.GsonUtil;
import com.sap.odataframework.utils.WebUtils;
import com.sap.odataframework.web.http.UriInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Array;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringUtils;
import org.springframework.util.MultiValueMap;

public class JsonParametersParser extends JsonFormatParser implements FormatParser<Map<String, Object>> {

  private ODataService service = null;
  private EdmFunctionImport function = null;
  private UriInfo uriInfo = null;
  
  public JsonParametersParser(Settings settings) {
    super(settings);
    service = settings.metadata.getODataService();
    // The settings' entity set name is used to look up the function import; metadata is inherited,
    // set up by the superclass constructor.
    function = metadata.findEdmFunctionImport(settings.entitySetName);
    uriInfo = settings.uriInfo;
  }

  @Override
  public Map<String, Object> parse(Reader reader) {
		// payload parameters (json or url-encoded) replace those from the request uri
		Map<String,String> parameters=parseCustomOptions(getStrFromReader(reader));
		return getFunctionParameters(parameters);
  }

  /**
   * Joins the lines without their line breaks, so "a\nb" gives "ab". A null reader gives null,
   * which parseCustomOptions treats as blank. An IOException ends reading and keeps what was read
   * so far.
   */
  private String getStrFromReader(Reader reader) {
    if (reader == null) {
      return null;
    }
    
    BufferedReader br = new BufferedReader(reader);
    StringBuffer sb = new StringBuffer();
    String line = null;
    try {
      while((line = br.readLine()) != null) {
        sb.append(line);
      }
    }
    catch (IOException e) {
    }
    return sb.toString();
  }
  
  /**
   * Only declared parameters that appear in opts reach the result. Unknown keys are ignored, and
   * missing parameters are absent rather than null. A blank raw value such as "" or "  " is stored
   * as null, whatever parseObj returned.
   */
  private Map<String,Object> getFunctionParameters(Map<String,String> opts){
		Map<String,Object> m = new HashMap<String,Object>();
		String funName=function.getName();
		FunImportInfo functionInfo= service.findFunImportInfoByServiceName(funName);
		Collection<ParamInfo> paraList = functionInfo.getParamInfos();
       
		for(EdmFunctionParameter p : function.getParameters()){
           
			if(!opts.containsKey(p.getName())) continue;
			String val=opts.get(p.getName());
			Map<String,Class<?>[]> classMap = buildComplexTypeMap(paraList);
			//parsing type with opts
			Object obj= parseObj(classMap,p,val);
			//if parameter is blank,set null
			m.put(p.getName(), StringUtils.isBlank(val)? null: obj);
		}
		return m;
   }

  /**
   * Maps each info's name to a pair, component type first and parameter type second, which
   * parseObj reads by index; a later info with the same name replaces an earlier one.
   */
  private static Map<String, Class<?>[]> buildComplexTypeMap(Collection<ParamInfo> paraList) {
    Map<String,Class<?>[]> classMap = new LinkedHashMap<String, Class<?>[]>();
    for(ParamInfo info: paraList){
       Class<?> component = info.getComponentType();
       Class<?> parameter = info.getParameterType();
       classMap.put(info.getName(), new Class[]{component,parameter});
   }
    return classMap;
  }
    
    @SuppressWarnings({ "unused", "unchecked" })
    private Object parseObj(Map<String, Class<?>[]> classMap,EdmFunctionParameter p, String val) {
		EdmType edmType=p.getType();	
		Object obj= null;
		Class<?> classz = null;
		Class<?> paraclass=null;

		if(edmType instanceof EdmCollectionType){
			EdmType itemEdmType = ((EdmCollectionType)p.getType()).getItemType();
			
			if(itemEdmType instanceof EdmComplexType){
				classz = classMap.get(p.getName())[0];
				paraclass = classMap.get(p.getName())[1];	
			}
			else{
				classz = classMap.get(p.getName())[0];
				paraclass = classMap.get(p.getName())[1];
			}
			Type targetType = new TypeToken<Set<?>>(){}.getType();
			// The raw value is read as JSON into a Set, so elements equal to each other are kept
			// once; [1,2,1] gives two elements.
			Set<Object> paraSet = (Set<Object>) GsonUtil.fromJson(val,targetType);
			if (paraSet == null) {
				return null;
			}
			
			// The declared parameter class, not the EDM type, decides the shape: an array class
			// gets a typed array of the component class, and anything else gets a List.
			if(paraclass.isArray()){
				obj= getArraysObj(paraSet, classz); 
			}else{
				obj= getListObj(paraSet, classz);
			}
			
        }else if((edmType instanceof EdmComplexType)){
    		String name = p.getName();
     		classz = classMap.get(name)[0];
			// Complex values are deserialized straight into the component class, the first entry
			// of the info pair.
			obj = GsonUtil.fromJsonComplexType(val, classz);
        	return obj;
        }else if((edmType instanceof EdmSimpleType))
        {
        	// The quoted strings and X'..' forms that getParaFromJson builds are handed to
        	// OFunctionParameters.parse here, and only an OSimpleObject result is unwrapped.
        	OObject oObject = OFunctionParameters.parse(p.getName(), p.getType(), val).getValue();
        	if(oObject instanceof OSimpleObject){
                obj = ((OSimpleObject<?>)oObject).getValue();
            }
        }
    	return obj;
  }
    @SuppressWarnings("deprecation")
	private static Object getArraysObj(Set<Object> paraSet,
			Class<?> cls) { 
		// The array's length is the set size and its element class is cls. Each element is turned
		// back into text with toString and parsed again: as a simple type when EdmSimpleType knows
		// cls, and as a complex type otherwise.
		Object res=Array.newInstance(cls, paraSet.size());
		int i=0;
		for(Iterator<Object> iter = paraSet.iterator();iter.hasNext();){

			Object obj=iter.next();
			if(EdmSimpleType.forJavaType(cls) != null){
				Array.set(res, i, GsonUtil.fromJson(obj.toString(),cls));
			}else{
				Array.set(res, i, GsonUtil.fromJsonComplexType(obj.toString(),cls));
			}
			
			i++;
		}
		
		return res;
	}
    
    @SuppressWarnings({ "unchecked", "deprecation" })
	private static Object getListObj(Set<Object> paraSet,
			Class<?> cls) {
    	@SuppressWarnings("rawtypes")
		List paraList=new ArrayList();
		for(Iterator<Object> iter = paraSet.iterator();iter.hasNext();){		
			Object obj= iter.next();
			if(EdmSimpleType.forJavaType(cls) != null){
				paraList.add(GsonUtil.fromJson(obj.toString(),cls));
			}
			else{
				paraList.add(GsonUtil.fromJsonComplexType(obj.toString(),cls));
			}
		}
    	return paraList;
	}

	private Map<String,String> parseCustomOptions(String payload) {
    
    // URI parameters are the result only when the payload is blank. Any non-blank payload replaces
    // them entirely rather than merging, so a body {"a":1} drops b=2 given in the URI.
    Map<String,String> rt = OptionsQueryParser.getParaFromUriInfo(uriInfo);
   
    if(StringUtils.isBlank(payload)) return rt;

    // The check looks at the raw first and last characters, so a body with leading spaces, such as
    // " {...}", falls to url-encoded parsing.
    if((StringUtils.startsWith(payload, "{") && StringUtils.endsWith(payload, "}")) 
    		|| (StringUtils.startsWith(payload, "[") && StringUtils.endsWith(payload, "]")))    {
		{
			rt=getParaFromJson(payload,function);//{"name":"value","todos":[1000,2000]}
		}
		
	} 
    else 
	{
		rt=getParaFromURL(payload);
	}
    return rt;
}

	private Map<String, String> getParaFromURL(String payload){ //passed as url-format arguments
		Map<String, String> rt = new HashMap<String, String>();
		// Pairs are split on &. Keys starting with $ are skipped, and only the first value
		// MultiValueMap holds for a repeated key is kept, so a=1&a=2&$top=5 gives {a=1}.
		MultiValueMap<String, String> params = WebUtils.getStructuredParams(payload , "&", true);
		for (String key : params.keySet()) {
			if (!key.startsWith("$")) {
				rt.put(key, params.getFirst(key));
			}
		}	
		return rt;
	}

	@SuppressWarnings({ "unchecked", "deprecation" })
	private static  Map<String, String> getParaFromJson(String payload, EdmFunctionImport function){
		Map<String, String> rt= new HashMap<String, String>();

		Map<String, EdmType> paraMap = new HashMap<String, EdmType>();
		List<EdmFunctionParameter> paraList = function.getParameters();
		for(EdmFunctionParameter para:paraList ){
			paraMap.put(para.getName(), para.getType());
		}

		Type listType = new TypeToken<Map<String, Object>>(){}.getType();
		Map<String, Object> jsonMap = (Map<String, Object>) GsonUtil.fromJson(payload, listType);
		
		for (Map.Entry<String, Object> e : jsonMap.entrySet()) {
			String key = e.getKey();
			Object val = e.getValue();
			EdmType type = paraMap.get(key);

			// Strings are wrapped in single quotes, their own quotes doubled, unless already there:
			// abc becomes 'abc', it's becomes 'it''s', 'abc' stays 'abc', and the empty string
			// becomes ''.
			if (EdmSimpleType.STRING.equals(type)) {

				// Simple-typed values must arrive as JSON primitives; the cast throws
				// ClassCastException for a JSON object or array.
				val = ((JsonPrimitive) val).getAsString();
				if (!StringUtils.startsWith(val.toString(), "'")) {
					val = "'" + StringUtils.replace(val.toString(), "'", "''") + "'";
				}
				// Also closes a value that opened with a quote but lacks a closing one, so 'abc
				// becomes 'abc', and turns a lone ' into ''.
				if (!StringUtils.endsWith(val.toString(), "'") || val.toString().length() == 1) {
					val = val + "'";
				}
			} else if (EdmSimpleType.INT16.equals(type)) {
				val = ((JsonPrimitive) val).getAsShort();
			} else if (EdmSimpleType.INT32.equals(type)) {
				val = ((JsonPrimitive) val).getAsInt();
			} else if (EdmSimpleType.INT64.equals(type)) {
				val = ((JsonPrimitive) val).getAsLong();
			} else if (EdmSimpleType.BINARY.equals(type)) {
				// Base64 text, as the JSON writer writes binary values, becomes the literal X'hex'.
				val = "X'" + Hex.encodeHexString(Base64.decodeBase64(((JsonPrimitive) val).getAsString())) + "'";
			} else if (EdmSimpleType.BOOLEAN.equals(type)) {
				
				val = ((JsonPrimitive) val).getAsBoolean();
			} else if (EdmSimpleType.DECIMAL.equals(type)) {
				val = ((JsonPrimitive) val).getAsBigDecimal();
			} else if (EdmSimpleType.DOUBLE.equals(type)) {
				val = ((JsonPrimitive) val).getAsDouble();
			}else if (EdmSimpleType.SINGLE.equals(type)) {
				val = ((JsonPrimitive) val).getAsFloat();
			}
		
			// Numbers are re-rendered by their Java toString: 5 stays "5" for INT32 but becomes
			// "5.0" for DOUBLE, and a DECIMAL 1.50 keeps its scale as "1.50".
			rt.put(e.getKey(), val.toString());
		}
		return rt;
	}

}
