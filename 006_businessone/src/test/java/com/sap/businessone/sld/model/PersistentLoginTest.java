/*
 * Checks PersistentLogin's two decisions, isValid(now, days) and canDelete(now, days), each
 * against a fixed now. The inputs are a creation time, an optional end date, a one-time flag and a
 * day limit counted from creation. In these tests a limit of -1 leaves a 400-day-old token valid.
 */
package com.sap.businessone.sld.model;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * A remembered log-on (a user's or a service user's token) lets its user in while it is valid,
 * and is deleted once it is no longer valid or, for a one-time token, once it has been used.
 */
class PersistentLoginTest {
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms. The long literal keeps multiples such as 400 * DAY =
	 * 34,560,000,000 out of int overflow.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	/**
	 * The constructor takes no creation time, so it is set afterwards to place the token in the
	 * past.
	 */
	private static PersistentLogin token(Date created, Date validUntil, boolean oneTime) {
		PersistentLogin login = new PersistentLogin(new User(), "jane", "hash", validUntil, oneTime);
		login.setCreatedAt(created);
		return login;
	}

	@Test
	void serviceTokenWithoutEndStaysValidAndIsKept() {
		Date now = new Date();
		PersistentLogin login = token(new Date(now.getTime() - 400 * DAY), null, false);

		assertTrue(login.isValid(now, -1));
		assertFalse(login.canDelete(now, -1));
	}

	@Test
	void tokenPastItsDaysOrItsEndIsInvalidAndDeleted() {
		Date now = new Date();
		// Eight days old with no end date: inside a 10-day limit, past a 7-day one.
		PersistentLogin old = token(new Date(now.getTime() - 8 * DAY), null, false);
		// This token's end date is 1 ms before now, so it has ended whatever the day limit.
		PersistentLogin ended = token(new Date(now.getTime() - DAY), new Date(now.getTime() - 1), false);

		assertTrue(old.isValid(now, 10));
		assertFalse(old.isValid(now, 7));
		assertTrue(old.canDelete(now, 7));
		assertFalse(ended.isValid(now, 10));
		assertTrue(ended.canDelete(now, 10));
	}

	@Test
	void oneTimeTokenLetsInOnceAndIsThenDeleted() {
		Date now = new Date();
		PersistentLogin login = token(now, new Date(now.getTime() + DAY), true);

		assertTrue(login.isValid(now, -1));
		// A one-time token is valid and deletable at the same moment, so it is removed right after
		// its one use.
		assertTrue(login.canDelete(now, -1));
	}
}
