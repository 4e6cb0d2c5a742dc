/*
 * Each test opens an in-memory H2 database with an OUSR table of three users. LightDAG gets a
 * proxy for the connection that records every PreparedStatement it returns. After each call, a
 * test checks both the result and whether the recorded statement is closed. After each test, the
 * table is dropped and the DAG is closed.
 */
package com.sap.businessone.sbo.dag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.businessone.sbo.enums.Column;
import com.sap.businessone.sbo.enums.Table;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The queries of LightDAG on a company's user table (an H2 database in memory), over a connection
 * that keeps each statement it prepares, so that a test can see whether LightDAG closed it.
 */
class LightDAGTest {
	private Connection database;
	/**
	 * Filled in the order LightDAG prepares statements, so index 0 is the first statement prepared
	 * in the test.
	 */
	private final List<PreparedStatement> prepared = new ArrayList<>();
	private LightDAG dag;

	@BeforeEach
	void openTheCompany() throws Exception {
		// The table is dropped in closeTheCompany, so the next test's CREATE TABLE does not find
		// it already there.
		database = DriverManager.getConnection("jdbc:h2:mem:company", "sa", "");
		try (Statement stmt = database.createStatement()) {
			stmt.execute("CREATE TABLE \"OUSR\" (\"USER_CODE\" VARCHAR(25), \"GROUPS\" VARCHAR(10), \"Locked\" VARCHAR(1))");
			// Two users are in group 1 and one is in group 99, all unlocked; the expected counts
			// follow from these rows.
			stmt.execute("INSERT INTO \"OUSR\" VALUES ('manager', '1', 'N'), ('clerk', '1', 'N'), ('gone', '99', 'N')");
		}
		Connection keeping = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Connection.class},
				(proxy, method, args) -> {
					Object result;
					try {
						// Every call is forwarded to the real connection. The target's exception
						// is rethrown unwrapped, so callers see the SQLException itself rather
						// than an InvocationTargetException.
						result = method.invoke(database, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
					// Only results that are PreparedStatements are recorded; plain Statements are
					// not tracked.
					if (result instanceof PreparedStatement) {
						prepared.add((PreparedStatement) result);
					}
					return result;
				});
		dag = new LightDAG(keeping);
	}

	@AfterEach
	void closeTheCompany() throws Exception {
		try (Statement stmt = database.createStatement()) {
			stmt.execute("DROP TABLE \"OUSR\"");
		}
		dag.close();
	}

	@Test
	void countClosesItsStatement() throws Exception {
		int count = dag.count(Column.OUSR_USER_CODE, Table.OUSR, new LightDAGFilter().and(Column.OUSR_GROUPS, Operator.EQ, "1"));

		assertEquals(2, count);
		// Exactly one statement was prepared for the count.
		assertEquals(1, prepared.size());
		assertTrue(prepared.get(0).isClosed());
	}

	@Test
	void selectClosesItsStatement() throws Exception {
		List<HashMap<Column, String>> users = dag.select(Arrays.asList(Column.OUSR_USER_CODE), Table.OUSR,
				new LightDAGFilter().and(Column.OUSR_USER_CODE, Operator.EQ, "manager"));

		assertEquals(Collections.singletonList(Collections.singletonMap(Column.OUSR_USER_CODE, "manager")), users);
		assertEquals(1, prepared.size());
		assertTrue(prepared.get(0).isClosed());
	}

	@Test
	void updateClosesItsStatement() throws Exception {
		int changed = dag.update(Collections.singletonMap(Column.OUSR_LOCKED, "Y"), Table.OUSR,
				new LightDAGFilter().and(Column.OUSR_USER_CODE, Operator.EQ, "clerk"));

		assertEquals(1, changed);
		// This count prepares a second statement, so only index 0, the update's statement, is
		// checked for closing.
		assertEquals(1, dag.count(Column.OUSR_USER_CODE, Table.OUSR, new LightDAGFilter().and(Column.OUSR_LOCKED, Operator.EQ, "Y")));
		assertTrue(prepared.get(0).isClosed());
	}

	@Test
	void insertAndDeleteCloseTheirStatements() throws Exception {
		HashMap<Column, String> user = new HashMap<>();
		user.put(Column.OUSR_USER_CODE, "new");
		user.put(Column.OUSR_GROUPS, "1");
		// An empty list is passed first to check that it is accepted alongside a real insert.
		dag.insert(Collections.emptyList(), Table.OUSR);
		dag.insert(Collections.singletonList(user), Table.OUSR);
		dag.delete(Table.OUSR, new LightDAGFilter().and(Column.OUSR_USER_CODE, Operator.EQ, "gone"));

		// Three users plus "new" minus "gone" gives 3. A null filter counts every row.
		assertEquals(3, dag.count(Column.OUSR_USER_CODE, Table.OUSR, null));
		assertTrue(prepared.get(0).isClosed());
		assertTrue(prepared.get(1).isClosed());
	}
}
