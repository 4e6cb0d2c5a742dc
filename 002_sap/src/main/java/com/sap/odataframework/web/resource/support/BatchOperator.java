package com.sap.odataframework.web.resource.support;

import com.sap.odataframework.web.resource.enums.ResourceConstant;

/**
 * Batch 操作
 * 
 * 
 */
public interface BatchOperator
{
	
  /**
   * MIME lines in a batch body end in CRLF.
   */
  public final static String LINE_SEPARATOR = "\r\n"; // Line separator

  /**
   * Name of the Content-Type parameter that carries the batch delimiter, e.g. "multipart/mixed;
   * boundary=batch_1".
   */
  public final static String BOUNDARY = "boundary"; // Key for boundary value
  
  public final static String CHANGESET_BOUNDARY = "changeset";

  public final static String BATCH_BOUNDARY = "batch";

  /**
   * Prefixed to the boundary to form a delimiter line. "--batch_1" starts a part and "--batch_1--"
   * closes the body.
   */
  public final static String STRIKETHROUGH = "--"; // default strike through value

  /**
   * Matched case-insensitively when batch lines are scanned.
   */
  public final static String CONTENT_TYPE = "Content-Type";

  public final static String CONTENT_ID = "Content-ID";

  public final static String CHARSET = "charset";

  /**
   * Separates the request URI from the trailing HTTP version on a part's request line.
   */
  public final static String SPACES = " ";

  /* START - CXF Specific Static Final */
  public final static String HTTP_REQUEST = "HTTP.REQUEST";
  public final static String HTTP_RESPONSE = "HTTP.RESPONSE";
  public final static String HTTP_CONTEXT = "HTTP.CONTEXT";
  public final static String HTTP_CONFIG = "HTTP.CONFIG";
  public final static String HTTP_CONTEXT_MATCH_STRATEGY = "HTTP_CONTEXT_MATCH_STRATEGY";

  public final static String CXF_CONTINUATION_MESSAGE = "cxf.continuation.message";
  

  /** $inlinecount : 显示通过客户端的过滤查询后，实体列表中实体项的数目 */
  /** $ top : 将返回的实体列表最大显示的实体的数目 */
  /** $ skip : 表示在显示的当页中要过滤掉的实体数目 */
  /** $ filter : 求值结果为false的实体将从返回的结果集合中删除 */
  /** $ orderby: 按照关键字对返回的实体列表进行排序 */
  /** $ format : 如果将$format系统查询选项的值设置为json, 返回结果就也是json */
  /** $ callback: 方法的名字  */
  /** $ skiptoken: 通过使用自定义生成的服务器端令牌表示下一页的起始项*/
  /** $ expand: 当我们请求检索一个Entry时,相关联的内容在包含的 */
  /** $ select: 对于相关联的内容你可以指定选择特定的属性 */
  public final static String[] queryPara = new String[] {
    ResourceConstant.INLINE_COUNT,
    ResourceConstant.TOP,
    ResourceConstant.SKIP,
    ResourceConstant.FILTER,
    ResourceConstant.ORDER_BY,
    ResourceConstant.FORMAT,
    ResourceConstant.CALLBACK,
    ResourceConstant.SKIP_TOKEN,
    ResourceConstant.EXPAND,
    ResourceConstant.SELECT
  
    };
}
