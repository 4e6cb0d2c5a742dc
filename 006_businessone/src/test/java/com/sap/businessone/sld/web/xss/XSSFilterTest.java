/*
 * Checks that XSSFilter passes the chain a request whose parameter values have script markup
 * removed. A lambda captures whatever request object reaches the chain, and the test reads
 * parameters from it; multipart requests keep their values untouched.
 */
package com.sap.businessone.sld.web.xss;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.ServletRequest;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class XSSFilterTest {

	private static ServletRequest filter(MockHttpServletRequest request) throws Exception {
		// The lambda can't assign a local variable, so the request seen by the chain is stored in
		// an AtomicReference.
		AtomicReference<ServletRequest> seen = new AtomicReference<ServletRequest>();
		new XSSFilter().doFilter(request, new MockHttpServletResponse(), (req, res) -> seen.set(req));
		return seen.get();
	}

	@Test
	void stripsScriptFromParametersButLeavesMultipartAlone() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/sld/sld0100.svc/Users");
		request.addParameter("name", "<script>alert(1)</script>Anna");
		request.addParameter("$filter", "Name eq 'Anna' and Age gt 3");
		request.addParameter("link", "javascript:alert(1)");
		ServletRequest wrapped = filter(request);
		// The script element goes together with its content, and the text after it stays.
		assertEquals("Anna", wrapped.getParameter("name"));
		// OData filter syntax with quotes and "gt" passes unchanged, so ordinary query parameters
		// keep working.
		assertEquals("Name eq 'Anna' and Age gt 3", wrapped.getParameter("$filter"));
		// The "javascript:" prefix is removed through getParameterValues as well, not only
		// getParameter.
		assertEquals("alert(1)", wrapped.getParameterValues("link")[0]);

		MockHttpServletRequest upload = new MockHttpServletRequest("POST", "/sld/upload");
		// A multipart content type makes the filter leave parameters as they are, so the script
		// text comes back intact.
		upload.setContentType("multipart/form-data; boundary=x");
		upload.addParameter("name", "<script>x</script>");
		assertEquals("<script>x</script>", filter(upload).getParameter("name"));
	}
}
