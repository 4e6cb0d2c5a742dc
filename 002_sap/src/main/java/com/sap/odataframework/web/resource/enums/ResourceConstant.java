/*
 * Holds the OData system query option names used when reading request URIs, such as "$top" and
 * "$filter", as string constants.
 */
package com.sap.odataframework.web.resource.enums;

/**
 * 跟URI请求资源相关的参数
 * 
 * 
 */
public class ResourceConstant
{
  public static final String INLINE_COUNT = "$inlinecount";
  public static final String TOP = "$top";
  public static final String SKIP = "$skip";
  public static final String FILTER = "$filter";
  public static final String ORDER_BY = "$orderby";
  public static final String FORMAT = "$format";
  public static final String CALLBACK = "$callback";
  public static final String SKIP_TOKEN = "$skipToken";
  public static final String EXPAND = "$expand";
  public static final String SELECT = "$select";
  public static final String METADATA = "$metadata";
  /**
   * Unlike the other options, this one and METADATA are not in BatchOperator.queryPara, so code
   * iterating that array never sees them.
   */
  public static final String count = "$count";
  
}
