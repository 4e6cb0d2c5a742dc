package com.sap.odataframework.web.resource.enums;

/**
 * 
 * resource层接收到客户端的请求后,
 * 如果是查询,
 * 通过URI去判断具体data层的接口类型,
 * 决定执行哪个producer层的message
 *
 */
public enum ResourceOperation
{
  /**
   * The $batch path itself is mapped to ODateBatchResource.
   */
  ENTITY, // like /Sales.Invoices
  FUNCTION, // like getDocDate()
  METADATA, // like $metadata
  BATCH// like $batch
}
