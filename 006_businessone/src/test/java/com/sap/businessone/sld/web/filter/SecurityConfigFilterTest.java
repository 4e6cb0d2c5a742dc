/*
 * Checks that SecurityConfigFilter rewrites the JSON body of SecurityConfigs answers. The chain
 * stub writes a fixed body; for that URI the filter renames the SAML private-key entry and empties
 * its value, and for any other URI the body passes unchanged.
 */
package com.sap.businessone.sld.web.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class SecurityConfigFilterTest {

	private static final String BODY = "{\"d\" : {\"results\" : [{\"Name\" : \"saml2_private_key\", \"Value\" : \"S3CR3T\"}]}}";

	/**
	 * The chain writes through the response's writer, so the filter can change the body only by
	 * handing the chain a wrapped response and rewriting it afterwards.
	 */
	private static MockHttpServletResponse filter(String uri) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		new SecurityConfigFilter().doFilter(new MockHttpServletRequest("GET", uri), response,
				(req, res) -> res.getWriter().write(BODY));
		return response;
	}

	@Test
	void hidesSamlPrivateKeyInSecurityConfigsOnly() throws Exception {
		MockHttpServletResponse masked = filter("/sld/sld0100.svc/SecurityConfigs");
		String body = masked.getContentAsString();
		assertEquals("{\"d\" : {\"results\" : [{\"Name\" : \"saml2_Data\", \"Value\" : \"\"}]}}", body);
		// The content length is set to the UTF-8 byte count of the rewritten body, not the
		// original.
		assertEquals(body.getBytes(StandardCharsets.UTF_8).length, masked.getContentLength());

		assertEquals(BODY, filter("/sld/sld0100.svc/Users").getContentAsString());
	}
}
