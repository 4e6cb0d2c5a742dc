/*
 * Reads and rewrites the server.xml beside the running classes, working on the Resource element
 * named sld and on Connector elements. Every path locates the file the same way, parses it with
 * the shared builder, edits attribute values in place, then saves the whole document through
 * writeXML. encrypt and getJDBCURL are static entry points for other tools. main runs either the
 * decrypt pass or the Jdpapi-to-secure-storage migration. Failures mostly end the process through
 * System.exit with codes 1, 2 or 3.
 */
package com.sap.businessone.sld.tool;

import com.sap.b1.sld.cipher.adapter.CipherAdapter;
import com.sap.b1.sld.cipher.adapter.JdpapiCipherAdapter;
import com.sap.b1.sld.cipher.adapter.SecureStorageCipherAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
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
import org.xml.sax.SAXException;

public class ParseXML {
	/**
	 * Shared by every method; each method re-creates builder from it before parsing, so builder
	 * holds only the most recent parser.
	 */
	private DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	private DocumentBuilder builder = null;
	/**
	 * Fixed to the secure-storage adapter whatever SLDTypeIdentifier reports; encrypt, decrypt and
	 * the migration target all go through it.
	 */
	private CipherAdapter<String, String> cipherAdapter = SecureStorageCipherAdapter.getInstance();
	//加密帐号密码
	private void updateAccount(String username,String password) throws Exception{

		// A ParserConfigurationException is only printed, leaving builder null, so the parse below
		// would then fail.
		try {
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		try {
			// The classpath root is URL-decoded so escaped characters such as %20 become real path
			// characters. The file is taken from the conf folder next to the last lib segment,
			// e.g. /opt/sld/lib/classes/ gives /opt/sld/conf/server.xml.
			String path = URLDecoder.decode(this.getClass().getResource("/").getPath());
 			String fileAdress = null;
			// When the path has no lib, lastIndexOf returns -1 and substring throws, which selects
			// the fallback under the apache-tomcat-6.0.35 folder instead.
			try{
				int dex = path.toString().lastIndexOf("lib");
				fileAdress = path.toString().substring(0,dex)+"conf/server.xml";
			}catch(Exception e){
				fileAdress = path.toString().substring(0,path.toString().lastIndexOf("apache-tomcat-6.0.35"))+"apache-tomcat-6.0.35/conf/server.xml";
			}
			Document doc = builder.parse(new File(fileAdress));
			NodeList nodeList = doc.getElementsByTagName("Resource");
			NamedNodeMap namedNodeMap = null;
			// If several Resource elements are named sld, the last one wins. A Resource with no
			// name attribute makes getNamedItem return null and throws a NullPointerException.
			for(int i=0;i<nodeList.getLength();i++){
				Node Locnode=nodeList.item(i);
				NamedNodeMap attrOfLocnode = Locnode.getAttributes();
				if(attrOfLocnode.getNamedItem("name").getNodeValue().equals("sld")){
					namedNodeMap = nodeList.item(i).getAttributes();
				}
			}
			// With no sld Resource, namedNodeMap stays null and this throws a
			// NullPointerException. The catch below covers only SAX and IO errors, so the
			// exception leaves through the declared throws Exception.
			for(int k=0;k<namedNodeMap.getLength();k++){
					if(namedNodeMap.item(k).getNodeName().toString().equals("username")){
						try{
							// Encryption failure on either attribute exits the JVM with status 1
							// before anything is written, so server.xml keeps its old content.
							namedNodeMap.item(k).setNodeValue(cipherAdapter.encrypt(username));
						}catch(Exception e){
							System.exit(1);
						}
					}
					if(namedNodeMap.item(k).getNodeName().toString().equals("password")){
						try{
							namedNodeMap.item(k).setNodeValue(cipherAdapter.encrypt(password));
						}catch(Exception e){
							System.exit(1);
						}
					}
			}
			writeXML(doc,fileAdress);
		} catch (org.xml.sax.SAXException|IOException e) {
			System.exit(1);
		}
}
	
	//将更改后的xml内容写入文件
	private void writeXML(Document doc,String fileAdress){
		// Normalizing merges adjacent text nodes before output. The transform then overwrites the
		// file in UTF-8 with indentation, and any failure exits with status 2.
		try{
			builder = factory.newDocumentBuilder();
			// 将给定 document 结构规范化
			doc.normalize();
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			// 设置编码属性
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			// 设置缩进属性
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			DOMSource source = new DOMSource(doc);
			PrintWriter pw = new PrintWriter(new FileOutputStream(fileAdress));
			StreamResult result = new StreamResult(pw);
			transformer.transform(source, result);
		}catch(Exception e){
			System.exit(2);
		}

	}

	//读取server.xml中sld数据源的JDBC URL
	public String getURL() {

		// Returns the url attribute of the sld Resource. It returns null when that element has no
		// url attribute, and any parse or lookup error exits with status 3.
		try {
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		try {
 			String path = URLDecoder.decode(this.getClass().getResource("/").getPath());
			String fileAdress = null;
			try{
				int dex = path.toString().lastIndexOf("lib");
				fileAdress = path.toString().substring(0,dex)+"conf/server.xml";
			}catch(Exception e){
				fileAdress = path.toString().substring(0,path.toString().lastIndexOf("apache-tomcat-6.0.35"))+"apache-tomcat-6.0.35/conf/server.xml";
			}
			Document doc = builder.parse(new File(fileAdress));
			NodeList nodeList = doc.getElementsByTagName("Resource");
			NamedNodeMap namedNodeMap = null;
			for(int i=0;i<nodeList.getLength();i++){
				Node Locnode=nodeList.item(i);
				NamedNodeMap attrOfLocnode = Locnode.getAttributes();
				if(attrOfLocnode.getNamedItem("name").getNodeValue().equals("sld")){
					namedNodeMap = nodeList.item(i).getAttributes();
				}
			}
			for(int k=0;k<namedNodeMap.getLength();k++){
				if(namedNodeMap.item(k).getNodeName().toString().equals("url")){
					return namedNodeMap.item(k).getNodeValue();
				}
			}
			
		} catch (Exception e) {
			System.exit(3);
		}
		return null;
	}

	//解密帐号密码
	private void decryptForInstall() throws Exception{

		// Reverses updateAccount: the username and password attributes are replaced by their
		// decrypted values through the same cipherAdapter and written back. Any failure exits with
		// status 1.
		try {
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		try {
			String path = URLDecoder.decode(this.getClass().getResource("/").getPath());

			String fileAdress = null;
			try{
				int dex = path.toString().lastIndexOf("lib");
				fileAdress = path.toString().substring(0,dex)+"conf/server.xml";
			}catch(Exception e){
				fileAdress = path.toString().substring(0,path.toString().lastIndexOf("apache-tomcat-6.0.35"))+"apache-tomcat-6.0.35/conf/server.xml";
			}
			Document doc = builder.parse(new File(fileAdress));
			NodeList nodeList = doc.getElementsByTagName("Resource");
			NamedNodeMap namedNodeMap = null;
			for(int i=0;i<nodeList.getLength();i++){
				Node Locnode=nodeList.item(i);
				NamedNodeMap attrOfLocnode = Locnode.getAttributes();
				if(attrOfLocnode.getNamedItem("name").getNodeValue().equals("sld")){
					namedNodeMap = nodeList.item(i).getAttributes();
				}
			}
			for(int k=0;k<namedNodeMap.getLength();k++){
				if(namedNodeMap.item(k).getNodeName().toString().equals("username")){
					try{
						String decryptUsername=namedNodeMap.item(k).getNodeValue();
						namedNodeMap.item(k).setNodeValue(cipherAdapter.decrypt(decryptUsername));
					}catch(Exception e){
						System.exit(1);
					}
				}
				if(namedNodeMap.item(k).getNodeName().toString().equals("password")){
					try{
						String decryptPassword=namedNodeMap.item(k).getNodeValue();
						namedNodeMap.item(k).setNodeValue(cipherAdapter.decrypt(decryptPassword));
					}catch(Exception e){
						System.exit(1);
					}
				}
			}
			writeXML(doc,fileAdress);
		} catch (Exception e) {
			System.exit(1);
		}
	}

	/**
	 * Migrates stored secrets from the Jdpapi adapter to cipherAdapter: each value is decrypted
	 * with Jdpapi and re-encrypted, first for the sld username and password, then for every
	 * Connector keystorePass. Old and new values are printed as it goes.
	 */
	private  boolean updatePassword() throws Exception{
		CipherAdapter jdpapiAdapter=JdpapiCipherAdapter.getInstance();
		try {
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		try {
			String path = URLDecoder.decode(this.getClass().getResource("/").getPath());
			String fileAdress = null;
			try{
				int dex = path.toString().lastIndexOf("lib");
				fileAdress = path.toString().substring(0,dex)+"conf/server.xml";
			}catch(Exception e){
				fileAdress = path.toString().substring(0,path.toString().lastIndexOf("apache-tomcat-6.0.35"))+"apache-tomcat-6.0.35/conf/server.xml";
			}
			Document doc = builder.parse(new File(fileAdress));
			NodeList nodeList = doc.getElementsByTagName("Resource");
			NamedNodeMap namedNodeMap = null;
			for(int i=0;i<nodeList.getLength();i++){
				Node Locnode=nodeList.item(i);
				NamedNodeMap attrOfLocnode = Locnode.getAttributes();
				if(attrOfLocnode.getNamedItem("name").getNodeValue().equals("sld")){
					namedNodeMap = nodeList.item(i).getAttributes();
				}
			}
			// Per-attribute failures are only logged, so one value that will not decrypt leaves
			// that attribute unchanged while the others are still converted.
			for(int k=0;k<namedNodeMap.getLength();k++){
					String oldU = null;
					if(namedNodeMap.item(k).getNodeName().toString().equals("username")){
						try{
							oldU =namedNodeMap.item(k).getNodeValue();
							// Null or whitespace-only values are skipped and stay as they are in
							// the file.
							if(oldU!=null && !oldU.trim().equals("")){
								System.out.println(String.format("old username:%s",oldU));
								String pass = (String)jdpapiAdapter.decrypt(oldU);
								String newU = cipherAdapter.encrypt(pass);
								System.out.println(String.format("new username:%s",newU));
								namedNodeMap.item(k).setNodeValue(newU);
							}
						}catch(Exception e){
							System.out.println(String.format("updatePassword method for parseXML [get username]:%s",oldU));
							e.printStackTrace();
						}
					}
					String oldP = null;
					if(namedNodeMap.item(k).getNodeName().toString().equals("password")){
						try{
							oldP = namedNodeMap.item(k).getNodeValue();
							System.out.println(String.format("old password:%s",oldP));
							if(oldP!=null && !oldP.trim().equals("")){
								String pass = (String)jdpapiAdapter.decrypt(oldP);
								String newPassword =  cipherAdapter.encrypt(pass);
								System.out.println(String.format("new password:%s",newPassword));;
								namedNodeMap.item(k).setNodeValue(newPassword);
							}
						}catch(Exception e){
							System.out.println(String.format("updatePassword method for parseXML [get password]:%s",oldP));
					 	    e.printStackTrace();
						}
					}

			}
			//读取Server.xml中Connector节点信息的逻辑
			NodeList nodeListConnector = doc.getElementsByTagName("Connector");
			NamedNodeMap namedNodeMapNoeds = null;
			// The keystorePass of every Connector element that has one is converted.
			if(nodeListConnector!=null){
				for(int i=0;i<nodeListConnector.getLength();i++){
				   namedNodeMapNoeds=nodeListConnector.item(i).getAttributes();

				   for(int j=0;j<namedNodeMapNoeds.getLength();j++){
					if(namedNodeMapNoeds.item(j).getNodeName().toString().equals("keystorePass")){
						String oldK =namedNodeMapNoeds.item(j).getNodeValue();
						try{
							if(oldK!=null && !oldK.trim().equals("")){
						        System.out.println(String.format("old keystorePass :%s",oldK));
								String pass = (String)jdpapiAdapter.decrypt(oldK);
								String newP =  cipherAdapter.encrypt(pass) ;
								System.out.println(String.format("new keystorePass :%s",newP));
								namedNodeMapNoeds.item(j).setNodeValue(newP);
						    }
						}catch(Exception e){
							System.out.println(String.format("updatePassword method for parseXML [get keystorePass]:%s",oldK));
							e.printStackTrace();
						}
					 }
				   }
				}
			}

			// The document is saved even when some conversions failed, and the method returns true
			// on every path, including when parsing itself threw.
			writeXML(doc,fileAdress);
			System.out.println("finished writeXML for Server.xml");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}


	/**
	 * Each static entry builds a fresh ParseXML, so no builder state carries over between calls.
	 */
	public static void encrypt(String username,String password) throws Exception{
		ParseXML p = new ParseXML();
		p.updateAccount(username,password);
	}

	public static String getJDBCURL() {
		ParseXML p = new ParseXML();
		return p.getURL();
	}

	/**
	 * Each -updatePassword argument, matched case-insensitively, runs one migration pass, so
	 * repeating the flag repeats the pass. Arguments that match nothing do nothing.
	 */
	public static void main(String[] args) throws Exception {
		ParseXML p = new ParseXML();
		if(args.length>0){
			for(int i = 0; i < args.length; i++) {
				if(args[i].equalsIgnoreCase("-updatePassword")){
					p.updatePassword();
				}
			}
		}
		// Only a run with no arguments at all decrypts the credentials.
		if(args.length==0){
			p.decryptForInstall();
		}
	}

}
