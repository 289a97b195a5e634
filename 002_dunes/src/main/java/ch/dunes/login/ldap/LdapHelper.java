package ch.dunes.login.ldap;

import ch.dunes.query.DunesQuery;
import ch.dunes.query.QueryAnd;
import ch.dunes.query.QueryExpressionEqual;
import ch.dunes.query.QueryExpressionLike;

/**
 * Builds the queries of the user directory searches: the users or the groups whose common name
 * contains the text, without regard to case.
 */
public final class LdapHelper {

	private LdapHelper() {
	}

	/**
	 * @param limit the most results wanted; -1 for no limit
	 */
	public static DunesQuery createLdapUserQuery(String text, long limit) {
		return createQuery(LdapUser.class, text, limit);
	}

	/**
	 * @param limit the most results wanted; -1 for no limit
	 */
	public static DunesQuery createLdapGroupQuery(String text, long limit) {
		return createQuery(LdapGroup.class, text, limit);
	}

	private static DunesQuery createQuery(Class<? extends LdapElement> type, String text, long limit) {
		QueryExpressionLike name = new QueryExpressionLike("commonName", "*" + (text == null ? "" : text) + "*");
		return new DunesQuery(new QueryAnd(new QueryExpressionEqual("class", type), name), limit);
	}
}
