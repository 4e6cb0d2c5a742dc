/*
 * Prints a random UUID to standard output as true&uuid, or false& followed by the exception
 * message, so the reader can split on the ampersand.
 */
package com.sap.businessone.sld.tool;

import java.util.UUID;

public class GenerateUUID {
	 public static void main(String[] args) {
		  try {
		   String uuid = UUID.randomUUID().toString();
		   System.out.print("true&"+uuid);  //返回生成的UUID给调用的程序
		  } catch (Exception e) {
		   System.out.print("false&"+e.getMessage());  //返回异常信息给调用的程序
		  }
		 }
}
