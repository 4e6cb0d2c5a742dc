package com.sap.odataframework.core.exception;

/**
 * 
 * <p>
 * This class defined ExceptionType
 * </p>
 */
public enum ExceptionType {
   /**
    * normal Exception
    */
   ODataException,
   /**
    * The helper's static setup registers no handler for this type.
    */
   JDBCException
}
