/*
 * Builds the smallest metadata the JSON parameter parser needs, then parses a request body with
 * it. A FunImportInfo links the function "Upload" to FileService.upload and maps the Java
 * parameter name content to Content. An ODataService "files" holds that import. An EDM function
 * import of the same name declares Content with the type the case passes in. The result is the map
 * of parameter values keyed by Content.
 */
package com.sap.businessone.odata4j.format.json;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sap.businessone.odata4j.config.FunImportInfo;
import com.sap.businessone.odata4j.config.ODataService;
import com.sap.businessone.odata4j.config.ParamInfo;
import com.sap.businessone.odata4j.core.ODataVersion;
import com.sap.businessone.odata4j.edm.EdmDataServices;
import com.sap.businessone.odata4j.edm.EdmEntityContainer;
import com.sap.businessone.odata4j.edm.EdmFunctionImport;
import com.sap.businessone.odata4j.edm.EdmFunctionParameter;
import com.sap.businessone.odata4j.edm.EdmSchema;
import com.sap.businessone.odata4j.edm.EdmSimpleType;
import com.sap.businessone.odata4j.format.Settings;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Function-import parameters read from a JSON request body, for a function "Upload" of the
 * service "files" that takes one parameter "Content" of the type each case gives.
 */
class JsonParametersParserTest {

	/**
	 * upload exists only so that getMethod can find it by reflection; the tests never call it.
	 */
	public static class FileService {
		public boolean upload(byte[] content) {
			return true;
		}
	}

	private static Map<String, Object> parse(EdmSimpleType<?> type, String body) throws Exception {
		FunImportInfo upload = new FunImportInfo(null, FileService.class.getMethod("upload", byte[].class), "Upload",
				null, false, false, false, Arrays.asList(new ParamInfo("content", "Content")));
		ODataService service = new ODataService("files", new ArrayList<>(), new ArrayList<>(),
				new ArrayList<>(Arrays.asList(upload)), null, null, null);
		EdmFunctionImport.Builder function = EdmFunctionImport.newBuilder().setName("Upload")
				.addParameters(EdmFunctionParameter.newBuilder().setName("Content").setType(type));
		EdmDataServices metadata = EdmDataServices.newBuilder().setODataService(service)
				.addSchemas(EdmSchema.newBuilder().setNamespace("Files").addEntityContainers(
						EdmEntityContainer.newBuilder().setName("Files").setIsDefault(true).addFunctionImports(function)))
				.build();
		// The settings are for OData V2 and name the function "Upload", the same name the EDM
		// import and the FunImportInfo carry.
		Settings settings = new Settings(ODataVersion.V2, metadata, "Upload", null, null, false);
		return new JsonParametersParser(settings).parse(new StringReader(body));
	}

	@Test
	void binaryParameterIsReadFromItsBase64Text() throws Exception {
		// the JSON writer writes binary values as Base64: the bytes 1, 2, 3 as "AQID"
		Map<String, Object> parameters = parse(EdmSimpleType.BINARY, "{\"Content\":\"AQID\"}");

		// The cast holds only if a BINARY parameter comes back as a byte array rather than as its
		// Base64 text.
		assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) parameters.get("Content"));
	}

	@Test
	void stringParameterKeepsItsApostrophe() throws Exception {
		// plain JSON text, as the installer and the licence proxy send a password
		Map<String, Object> parameters = parse(EdmSimpleType.STRING, "{\"Content\":\"it's\"}");

		// The apostrophe comes through unchanged: it is neither escaped nor doubled.
		assertEquals("it's", parameters.get("Content"));
	}
}
