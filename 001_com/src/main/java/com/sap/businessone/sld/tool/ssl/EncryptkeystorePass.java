/*
 * Command-line tool that rewrites a server.xml in place, replacing the keystorePass attribute of
 * each Connector element with that password encrypted by the cipher adapter. main takes the plain
 * password as the first argument and an optional target path as the second, and does nothing
 * without arguments. The constructor must run first because it configures the shared parser.
 * encrypt then parses the file, updates the attributes and hands the document to writeXML. Any
 * failure prints a stack trace and ends the process, with status 1 for reading or encrypting and 2
 * for writing.
 */
package com.sap.businessone.sld.tool.ssl;

import com.sap.b1.sld.cipher.adapter.CipherAdapter;
import com.sap.businessone.sld.CipherAdapterBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.net.URLDecoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EncryptkeystorePass {

	/**
	 * It is static, yet every constructor assigns it. If parser configuration fails it stays null,
	 * and encrypt then fails and exits with status 1.
	 */
	private static DocumentBuilder builder = null;
	private String fileName;
	private CipherAdapter<String, String> cipher = CipherAdapterBuilder.build();
	private static boolean debugLogEnabled = false;
	
	public EncryptkeystorePass(){
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// keep external entities and DTDs out of the parsed configuration
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			builder = factory
					.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
	}

	private String getDefaultFileName() throws Exception{
		String configPath = null;
		String currentPath=URLDecoder.decode(this.getClass().getResource("/").getPath(), "UTF-8");
		if(currentPath==null || currentPath.trim().isEmpty()){
			throw new NullPointerException("URL of current path is Null");
		}
		try{
			// When "lib" is absent, lastIndexOf gives -1 and substring throws, which sends control
			// to the fallback; e.g. "/srv/app/lib/" gives "/srv/app/conf/server.xml".
			configPath = currentPath.substring(0, currentPath.lastIndexOf("lib"))  + "conf/server.xml";
		}catch(Exception e){//fall back to the Tomcat installation folder
			// If this folder name is missing too, the exception reaches encrypt, which exits with
			// status 1.
			configPath =  currentPath.substring(0, currentPath.lastIndexOf("apache-tomcat-7.0.64")) + "apache-tomcat-7.0.64/conf/server.xml";
		}
		return  configPath;
	}
		
	private void encrypt(String passWord) throws Exception {
		try {
			// A path given through setFileName wins; otherwise the default is computed once and
			// kept in the field.
			if(fileName==null){
				fileName=getDefaultFileName();
			}
			if(debugLogEnabled){
				System.out.println("Target file for modification: "+fileName);
			}
			
			File xmlFilePath = new File(fileName);
			Document doc = builder.parse(xmlFilePath);

			
			NodeList nodeElems = doc.getElementsByTagName("Connector");
			for (int i = 0; i < nodeElems.getLength(); i++) {
				Node locNode = nodeElems.item(i);
				NamedNodeMap attrs = locNode.getAttributes();
				// Every matching attribute gets its own encryption of the same password;
				// Connectors lacking keystorePass are left as they are and none is added.
				for (int j = 0; j < attrs.getLength(); j++) {
					if (attrs.item(j).getNodeName().toString()
							.equals("keystorePass")) {
						try {
							attrs.item(j).setNodeValue(cipher.encrypt(passWord));
						
						} catch (Exception e) {
							e.printStackTrace();
							System.exit(1);
						}
					}
				}
			}
			
			// Writes back to the same path that was parsed.
			writeXML(doc, fileName);

		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	private void writeXML(Document doc, String eFileName) {
		try {

			doc.normalize();

			TransformerFactory transFactory = TransformerFactory.newInstance();
			Transformer transformer = transFactory.newTransformer();

			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");

			DOMSource source = new DOMSource(doc);
			// Opening this stream truncates the file before any XML is written.
			PrintWriter pw = new PrintWriter(new FileOutputStream(eFileName));

			StreamResult result = new StreamResult(pw);
			transformer.transform(source, result);

		} catch (Exception e) {
			e.printStackTrace();
			System.exit(2);
		}
	}
	
	void setFileName(String fileName){
		this.fileName=fileName;
	}

	public static void main(String[] args) throws Exception {

		if (args.length > 0) {
			EncryptkeystorePass encryptorEXE = new EncryptkeystorePass();
			// Arguments past the second are ignored.
			if(args.length>=2){
				encryptorEXE.setFileName(args[1]);
			}
			encryptorEXE.encrypt(args[0]);
		}

	}

}
