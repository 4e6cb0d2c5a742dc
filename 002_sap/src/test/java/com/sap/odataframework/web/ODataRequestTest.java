/*
 * Starts the web application listener on a mock servlet context, stores one category and five
 * items through JPA, then initialises the OData servlet. Each test builds mock requests, passes
 * them to servlet.service and checks the status, headers and JSON. All tests share one database,
 * and the items created or renamed by one test stay for the others in any run order. The filters
 * are chosen so that this never changes a count: Cup at 40 and Tray at 70 fall outside every price
 * range that is counted.
 */
package com.sap.odataframework.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.odataframework.testservice.Category;
import com.sap.odataframework.testservice.Item;
import com.sap.odataframework.web.context.servlet.DefaultODataServlet;
import com.sap.odataframework.web.listener.DefaultODataInitialListener;

import javax.persistence.EntityManager;
import javax.servlet.ServletContextEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

/**
 * Requests to the test service, through the web application's start (DefaultODataInitialListener
 * with the Spring XML of src/test/resources/odata) and the OData servlet (DefaultODataServlet),
 * down the command chains of odata/odata-command.xml to an H2 database.
 */
class ODataRequestTest {

	private static MockServletContext servletContext;
	private static DefaultODataInitialListener listener;
	private static DefaultODataServlet servlet;

	@BeforeAll
	static void start() throws Exception {
		servletContext = new MockServletContext();
		servletContext.addInitParameter("contextConfigLocation", "classpath:odata/applicationContext.xml");
		listener = new DefaultODataInitialListener();
		listener.contextInitialized(new ServletContextEvent(servletContext));

		EntityManager em = JPASession.currentEntityManager();
		em.getTransaction().begin();
		Category office = new Category(1, "Office");
		em.persist(office);
		em.persist(new Item(1, "Pen", 3, office));
		em.persist(new Item(2, "Book", 12, null));
		em.persist(new Item(3, "Ink", 5, office));
		em.persist(new Item(4, "Lamp", 30, null));
		em.persist(new Item(5, "O'Neil", 50, null));
		em.getTransaction().commit();
		JPASession.closeSession();

		MockServletConfig config = new MockServletConfig(servletContext, "odata");
		config.addInitParameter("contextConfigLocation", "classpath:odata/odata-servlet.xml");
		config.addInitParameter("odata4j.version", "test0100");
		servlet = new DefaultODataServlet();
		servlet.init(config);
	}

	@AfterAll
	static void stop() {
		servlet.destroy();
		listener.contextDestroyed(new ServletContextEvent(servletContext));
		JPASession.clear();
	}

	private static MockHttpServletRequest request(String method, String path, String query) {
		MockHttpServletRequest request = new MockHttpServletRequest(servletContext, method, "/ctx/odata.svc/" + path);
		request.setContextPath("/ctx");
		request.setServletPath("/odata.svc");
		request.setPathInfo("/" + path);
		// A null query string means the request has no query.
		request.setQueryString(query);
		return request;
	}

	private static MockHttpServletResponse send(MockHttpServletRequest request) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.service(request, response);
		return response;
	}

	private static MockHttpServletResponse send(String method, String path, String query) throws Exception {
		return send(request(method, path, query));
	}

	/**
	 * Always asks for JSON output through $format=json and sends the body as UTF-8 bytes labelled
	 * application/json.
	 */
	private static MockHttpServletResponse sendJson(String method, String path, String body) throws Exception {
		MockHttpServletRequest request = request(method, path, "$format=json");
		request.setContentType("application/json");
		request.addHeader("Content-Type", "application/json");
		request.setContent(body.getBytes("UTF-8"));
		return send(request);
	}

	/**
	 * Parses the whole body as one JSON object, so a response that is not JSON fails the test
	 * here.
	 */
	private static JsonObject json(MockHttpServletResponse response) throws Exception {
		return JsonParser.parseString(response.getContentAsString()).getAsJsonObject();
	}

	@Test
	void entitySetIsReadWithFilterAndOrder() throws Exception {
		// The filter keeps Pen (3) and Ink (5), and descending order by name puts Pen first. The
		// count is requested alongside, and the assertions below read it as the string "2".
		MockHttpServletResponse response = send("GET", "Items",
				"$filter=Price%20lt%2010&$orderby=Name%20desc&$inlinecount=allpages&$format=json");

		assertEquals(200, response.getStatus());
		assertTrue(response.getContentType().startsWith("application/json"));
		JsonObject feed = json(response).getAsJsonObject("d");
		JsonArray results = feed.getAsJsonArray("results");
		assertEquals(2, results.size());
		JsonObject first = results.get(0).getAsJsonObject();
		assertEquals("Pen", first.get("Name").getAsString());
		assertEquals(3, first.get("Price").getAsInt());
		assertEquals("http://localhost:80/ctx/odata.svc/Items(1)",
				first.getAsJsonObject("__metadata").get("uri").getAsString());
		assertEquals("Ink", results.get(1).getAsJsonObject().get("Name").getAsString());
		assertEquals("2", feed.get("__count").getAsString());

		// $top=0 gives no results, yet the inline count still counts every match of the filter.
		JsonObject countOnly = json(send("GET", "Items",
				"$filter=Price%20lt%2010&$top=0&$inlinecount=allpages&$format=json")).getAsJsonObject("d");
		assertEquals(0, countOnly.getAsJsonArray("results").size());
		assertEquals("2", countOnly.get("__count").getAsString());
	}

	@Test
	void functionImportIsCalledWithItsParameter() throws Exception {
		// The string parameter is passed in single quotes, and the JSON answer carries the result
		// under d.Greeting.
		MockHttpServletResponse response = send("GET", "Greeting", "Name='World'&$format=json");

		assertEquals(200, response.getStatus());
		assertEquals("Hello World", json(response).getAsJsonObject("d").get("Greeting").getAsString());
	}

	@Test
	void navigationAndExpandReachTheRelatedEntities() throws Exception {
		// Navigation from category 1 returns only its items, Pen and Ink, typed in the TestModel
		// namespace.
		JsonArray items = json(send("GET", "Categories(1)/Items", "$format=json")).getAsJsonObject("d")
				.getAsJsonArray("results");
		assertEquals(2, items.size());
		JsonObject pen = items.get(0).getAsJsonObject();
		assertEquals("TestModel.Item", pen.getAsJsonObject("__metadata").get("type").getAsString());
		assertEquals("Pen", pen.get("Name").getAsString());

		// With $expand the category is embedded in the item. Without it, as in the earlier
		// navigation answer read through pen, the property is only a __deferred link.
		JsonObject item = json(send("GET", "Items(3)", "$expand=Category&$format=json")).getAsJsonObject("d");
		assertEquals("Office", item.getAsJsonObject("Category").get("Name").getAsString());
		assertEquals("http://localhost:80/ctx/odata.svc/Items(1)/Category",
				pen.getAsJsonObject("Category").getAsJsonObject("__deferred").get("uri").getAsString());
	}

	@Test
	void serviceErrorsAnswerWithTheirCodeStatusAndMessage() throws Exception {
		// The empty quoted name makes ItemService throw code 601, which is answered with status
		// 400 and the error code and message as JSON.
		MockHttpServletResponse refused = send("GET", "Greeting", "Name=''&$format=json");
		assertEquals(400, refused.getStatus());
		JsonObject error = json(refused).getAsJsonObject("error");
		assertEquals("601", error.get("code").getAsString());
		assertEquals("Parameter Name is required", error.getAsJsonObject("message").get("value").getAsString());
		// the same empty text in a JSON body
		MockHttpServletResponse emptyJson = sendJson("POST", "Greeting", "{\"Name\":\"\"}");
		// The response body is the assertion message, so a failure shows what the server answered.
		assertEquals(400, emptyJson.getStatus(), emptyJson.getContentAsString());

		// A resource name the service does not know is answered with 404 and an error naming it.
		MockHttpServletResponse unknown = send("GET", "Nothing", "$format=json");
		assertEquals(404, unknown.getStatus());
		assertEquals("Resource Nothing not found",
				json(unknown).getAsJsonObject("error").getAsJsonObject("message").get("value").getAsString());
	}

	@Test
	void quoteInFilterTextIsMatchedLiterally() throws Exception {
		// Inside a quoted literal, two single quotes stand for one, so the filter compares against
		// O'Neil and matches only item 5.
		MockHttpServletResponse response = send("GET", "Items", "$filter=Name%20eq%20'O''Neil'&$format=json");

		assertEquals(200, response.getStatus());
		JsonArray results = json(response).getAsJsonObject("d").getAsJsonArray("results");
		assertEquals(1, results.size());
		assertEquals(5, results.get(0).getAsJsonObject().get("ID").getAsInt());
	}

	@Test
	void countIsPlainText() throws Exception {
		// $count answers plain text. Price above 10 and below 40 keeps Book (12) and Lamp (30),
		// which makes "2"; Cup (40) and Tray (70), added by other tests, stay outside.
		MockHttpServletResponse response = send("GET", "Items/$count", "$filter=Price%20gt%2010%20and%20Price%20lt%2040");

		assertEquals(200, response.getStatus());
		assertTrue(response.getContentType().startsWith("text/plain"));
		assertEquals("2", response.getContentAsString());
	}

	@Test
	void createdEntityIsStoredAndAnsweredWithItsLocation() throws Exception {
		// A create answers 201, with a Location built from the new key 10.
		MockHttpServletResponse response = sendJson("POST", "Items", "{\"ID\":10,\"Name\":\"Cup\",\"Price\":40}");

		assertEquals(201, response.getStatus());
		assertEquals("http://localhost:80/ctx/odata.svc/Items(10)", response.getHeader("Location"));
		MockHttpServletResponse read = send("GET", "Items(10)", "$format=json");
		assertEquals("Cup", json(read).getAsJsonObject("d").get("Name").getAsString());
	}

	@Test
	void mergeChangesOnlyTheGivenProperties() throws Exception {
		// The method is carried by the X-HTTP-METHOD header on a POST. Only Name is sent, so Price
		// must keep its seeded 30.
		MockHttpServletRequest merge = request("POST", "Items(4)", "$format=json");
		merge.addHeader("X-HTTP-METHOD", "MERGE");
		merge.addHeader("Content-Type", "application/json");
		merge.setContent("{\"Name\":\"Lantern\"}".getBytes("UTF-8"));
		assertEquals(200, send(merge).getStatus());

		JsonObject item = json(send("GET", "Items(4)", "$format=json")).getAsJsonObject("d");
		assertEquals("Lantern", item.get("Name").getAsString());
		assertEquals(30, item.get("Price").getAsInt());
	}

	@Test
	void batchOfReadsAnswersEveryPart() throws Exception {
		// One multipart part holding a complete HTTP request, with %d filled in with the item key.
		// Lines end in CRLF, and the empty line ends the part's headers and then the inner
		// request's headers.
		String part = "--b1\r\nContent-Type: application/http\r\nContent-Transfer-Encoding: binary\r\n\r\n"
				+ "GET /ctx/odata.svc/Items(%d) HTTP/1.1\r\nAccept: application/json\r\n\r\n";
		MockHttpServletRequest batch = request("POST", "$batch", null);
		batch.addHeader("Content-Type", "multipart/mixed; boundary=b1");
		// The closing delimiter "--b1--" ends the batch after the two parts.
		batch.setContent((String.format(part, 1) + String.format(part, 2) + "--b1--").getBytes("UTF-8"));

		MockHttpServletResponse response = send(batch);

		// The batch itself answers 202, and each part's own answer is in the body.
		assertEquals(202, response.getStatus());
		String body = response.getContentAsString();
		// Matched as text, so the check depends on the spaces the serializer puts around each
		// colon.
		assertTrue(body.contains("\"Name\" : \"Pen\""), body);
		assertTrue(body.contains("\"Name\" : \"Book\""), body);

		// A batch with one create part: the inner answer must carry its own 201 status line and a
		// Location for key 11.
		MockHttpServletRequest create = request("POST", "$batch", null);
		create.addHeader("Content-Type", "multipart/mixed; boundary=b1");
		create.setContent(("--b1\r\nContent-Type: application/http\r\nContent-Transfer-Encoding: binary\r\n\r\n"
				+ "POST /ctx/odata.svc/Items HTTP/1.1\r\nContent-Type: application/json\r\n\r\n"
				+ "{\"ID\":11,\"Name\":\"Tray\",\"Price\":70}\r\n--b1--").getBytes("UTF-8"));
		body = send(create).getContentAsString();
		assertTrue(body.contains("HTTP/1.1 201 Created"), body);
		assertTrue(body.contains("Location: http://localhost:80/ctx/odata.svc/Items(11)\r\n"), body);
	}
}
