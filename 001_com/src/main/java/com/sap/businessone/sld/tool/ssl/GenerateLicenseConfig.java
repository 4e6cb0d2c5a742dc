/*
 * Command-line tool that encrypts the second argument with the cipher adapter and writes the
 * result as the whole content of the file named by the first. Any other argument count prints
 * "Invalid input!" and exits with -1.
 */
package com.sap.businessone.sld.tool.ssl;

import com.sap.b1.sld.cipher.adapter.CipherAdapter;
import com.sap.businessone.sld.CipherAdapterBuilder;

import java.io.FileWriter;
import java.io.IOException;

public class GenerateLicenseConfig {

	private CipherAdapter<String, String> cipher = CipherAdapterBuilder.build();
	
	/**
	 * Cipher failures are printed and become a null result instead of an exception.
	 */
	private String encrypt(String origin) throws Exception {
		try {
			return cipher.encrypt(origin);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	@SuppressWarnings("unused")
	private String decrypt(String origin) throws Exception{
		try {
			return cipher.decrypt(origin);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Overwrites rather than appends. Write errors are printed, not thrown, and the finally block
	 * closes the writer whenever it was opened.
	 */
	public static void genFile(String fileName,String content) {
		FileWriter writer = null;
		try {
			writer = new FileWriter(fileName);  
			writer.write(content, 0, content.length());
			writer.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			try {
				if(writer != null)
				writer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
	}
	
	/**
	 * @param args args[0]-> fileName ; args[1] ->content
	 */
	public static void main(String[] args) throws Exception {
		if(args.length == 2){
			GenerateLicenseConfig config = new GenerateLicenseConfig();
			String encoded = config.encrypt(args[1]);
			genFile(args[0],encoded);
		}
		else{
			System.out.println("Invalid input!");
			System.exit(-1);
		}
	}
}
