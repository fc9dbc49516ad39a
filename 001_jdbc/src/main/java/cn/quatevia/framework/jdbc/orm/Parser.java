/*
 * Turns DAO SQL with :name and [CDATA[name]] markers into JDBC SQL with ? placeholders, collecting
 * the matching values in sqlFields from the paramMaps that wrapParam must fill first. :name
 * markers are handled first, with arrays expanding to IN lists; CDATA values are then inserted
 * into sqlFields at their placeholder's position.
 */
package cn.quatevia.framework.jdbc.orm;

import cn.quatevia.framework.base.util.StringUtils;

import java.lang.reflect.Array;
import java.sql.SQLException;

/**
 * sql parser
 * 
 */
public abstract class Parser extends Wrapper {

	public String parseSql() throws SQLException, SqlException {
		String sql = formatFirst(getSql());

		// match :param
		String[] sqlParams = StringUtils.substringsBetween(sql, ":", " ");
		if (sqlParams != null && sqlParams.length > 0) {
			for (String sqlParam : sqlParams) {
				// Lookup is by lower-cased name, matching the keys Wrapper stores, so :UserId
				// finds userId.
				Object value = paramMaps.get(sqlParam.toLowerCase());
				if (value == null) {
					sqlFields.add(null);
					sql = sql.replaceAll(new StringBuilder(":")
							.append(sqlParam).append("(?=\\s)").toString(), "?");
				} else if (value.getClass().isArray()) {
					// Arrays, including collections Wrapper turned into arrays, get one ? per
					// element; e.g. id = :ids with {1,2,3} ends as id IN(?,?,?), while an empty
					// array leaves ().
					StringBuffer inSql = new StringBuffer("(");
					// Array.get also reads primitive arrays, such as an int[] of ids
					for (int i = 0; i < Array.getLength(value); i++) {
						inSql.append("?,");
						sqlFields.add(Array.get(value, i));
					}
					if (inSql.lastIndexOf(",") >= 0) {
						inSql.deleteCharAt(inSql.lastIndexOf(","));
					}
					inSql.append(")");
					// The = before the marker becomes IN, so an equality test turns into a list
					// test.
					sql = sql.replaceAll(
							new StringBuilder("=\\s*:").append(sqlParam).append("(?=\\s)")
									.toString(), new StringBuilder(" IN :")
									.append(sqlParam).toString());
					sql = sql.replaceAll(new StringBuilder(":")
							.append(sqlParam).append("(?=\\s)").toString(), inSql.toString());
				} else {
					sqlFields.add(value);
					sql = sql.replaceAll(new StringBuilder(":")
							.append(sqlParam).append("(?=\\s)").toString(), "?");
				}
			}
		}
		// match [CDATA[attr]]
		String[] sqlCdataParams = StringUtils.substringsBetween(sql, "[CDATA[",
				"]]");
		if (sqlCdataParams != null && sqlCdataParams.length > 0) {
			for (String sqlParam : sqlCdataParams) {
				Object value = paramMaps.get(sqlParam.toLowerCase());
				if (value == null) {
					// By now every :name marker is already ?, so the value is inserted at the
					// index equal to the count of ? before the marker; e.g. with one ? before it,
					// it goes in at index 1.
					sqlFields.add(
							StringUtils.countAppearNums(
									sql.substring(
											0,
											sql.indexOf(new StringBuilder(
													"[CDATA[").append(sqlParam)
													.append("]]").toString())),
									"?"), null);
					sql = sql.replaceFirst(new StringBuilder("\\[CDATA\\[")
							.append(sqlParam).append("\\]\\]").toString(), "?");
				} else if (value.getClass().isArray()) {
					StringBuffer inSql = new StringBuffer();
					int index = StringUtils.countAppearNums(sql.substring(
							0,
							sql.indexOf(new StringBuilder("[CDATA[").append(
									sqlParam).append("]]").toString())), "?");
					for (int i = 0; i < Array.getLength(value); i++) {
						inSql.append("?,");
						sqlFields.add(index++, Array.get(value, i));
					}
					if (inSql.lastIndexOf(",") >= 0) {
						inSql.deleteCharAt(inSql.lastIndexOf(","));
					}
					sql = sql.replaceFirst(new StringBuilder("\\[CDATA\\[")
							.append(sqlParam).append("\\]\\]").toString(),
							inSql.toString());
				} else {
					sqlFields.add(StringUtils.countAppearNums(sql.substring(0,
							sql.indexOf(new StringBuilder("[CDATA[").append(
									sqlParam).append("]]").toString())), "?"),
							value);
					sql = sql.replaceFirst(new StringBuilder("\\[CDATA\\[")
							.append(sqlParam).append("\\]\\]").toString(), "?");
				}
			}
		}
		return formatLast(sql);
	}

	public abstract String getSql() throws SqlException;

	// format sql's first step
	private String formatFirst(String sql) {
		return new StringBuilder(sql.replaceAll(",", " , ")
				.replaceAll("\\(", " ( ").replaceAll("\\)", " ) ")).append(" ").toString();
	}

	// format sql's last step
	private String formatLast(String sql) {
		return sql.replaceAll("\\s+", " ").replaceAll("\\s\\(", "(")
				.replaceAll("\\s,", ",");
	}
}
