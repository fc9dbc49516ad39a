/*
 * Runs UserDao, a proxy from DaoFactory, against the t_user table. The tests cover binding from a
 * bean, names, lists, arrays, maps and inline text; mapping rows to beans, maps, strings and
 * counts; transaction rollback; and the two binding errors. The table is dropped and recreated
 * before each test, so every test starts with no rows.
 */
package cn.quatevia.framework.jdbc.orm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import cn.quatevia.framework.base.util.ErrorCode;
import cn.quatevia.framework.jdbc.annotation.Dao;
import cn.quatevia.framework.jdbc.annotation.Delete;
import cn.quatevia.framework.jdbc.annotation.Insert;
import cn.quatevia.framework.jdbc.annotation.Select;
import cn.quatevia.framework.jdbc.annotation.SqlParam;
import cn.quatevia.framework.jdbc.annotation.Transaction;
import cn.quatevia.framework.jdbc.annotation.Update;
import cn.quatevia.framework.jdbc.db.ConnectionFactory;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class DaoTest {

	public static class User {
		private int id;
		private String name;
		private Integer age;

		/**
		 * mapRow builds each User through this public no-argument constructor before filling its
		 * fields by column name.
		 */
		public User() {
		}

		User(int id, String name, Integer age) {
			this.id = id;
			this.name = name;
			this.age = age;
		}
	}

	@Dao(name = "userDao")
	public interface UserDao {
		@Insert(sql = "insert into t_user(id, name, age) values(:id, :name, :age)")
		int insert(User user);

		/**
		 * The test expects a List bound to a single = placeholder to match each of its elements,
		 * returning the users with ids 1 and 3.
		 */
		@Select(sql = "select * from t_user where id = :ids order by id")
		List<User> findByIds(@SqlParam(name = "ids") List<Integer> ids);

		@Select(sql = "select * from t_user where id = :id")
		User find(@SqlParam(name = "id") int id);

		/**
		 * :age is a prefix of :ageMax; the test expects each to get its own value and the int[] to
		 * expand as a List does.
		 */
		@Select(sql = "select name from t_user where age >= :age and age <= :ageMax and id = :ids order by id")
		List<String> namesAged(@SqlParam(name = "age") int age, @SqlParam(name = "ageMax") int ageMax,
				@SqlParam(name = "ids") int[] ids);

		/**
		 * The test expects [CDATA[age]] to be replaced by the age argument while :id is bound as a
		 * parameter.
		 */
		@Select(sql = "select name from t_user where age > [CDATA[age]] and id <> :id order by id")
		List<String> namesOlderThan(@SqlParam(name = "id") int id, @SqlParam(name = "age") int age);

		@Select(sql = "select id, name from t_user where id in ([CDATA[ids]]) order by id")
		List<Map<String, Object>> rows(@SqlParam(name = "ids") Integer[] ids);

		/**
		 * A long return makes mapRow convert the count column to a Long, which the proxy can
		 * unbox.
		 */
		@Select(sql = "select count(*) from t_user")
		long count();

		@Update(sql = "update t_user set name = :name where id = :id")
		int rename(Map<String, Object> values);

		@Delete(sql = "delete from t_user where id = :id")
		int delete(@SqlParam(name = "id") int id);

		/**
		 * Both inserts use the same id, so the second breaks the primary key; the test expects the
		 * whole call to be undone.
		 */
		@Transaction
		@Insert(sql = "insert into t_user(id, name) values(:id, 'a'); insert into t_user(id, name) values(:id, 'b')")
		int insertTwice(@SqlParam(name = "id") int id) throws SQLException;

		/**
		 * The names id and ID differ only in case; the test expects REPEAT_PARAM.
		 */
		@Select(sql = "select * from t_user where id = :id")
		User repeated(@SqlParam(name = "id") int id, @SqlParam(name = "ID") int other) throws SqlException;

		/**
		 * Declaring SqlException lets the proxy rethrow it unchanged; an undeclared checked
		 * exception would arrive as UndeclaredThrowableException.
		 */
		@Update(sql = "update t_user set name = :name")
		int renameAll(Map<String, Object> values) throws SqlException;
	}

	private final UserDao dao = DaoFactory.getDao(UserDao.class);

	@Before
	public void createTable() throws Exception {
		ConnectionFactory.getThreadLocalConnection().createStatement()
				.execute("drop table if exists t_user; create table t_user(id int primary key, name varchar(20), age int)");
	}

	@Test
	public void runsTheSqlOfEachDaoMethod() {
		assertEquals(1, dao.insert(new User(1, "ann", 30)));
		assertEquals(1, dao.insert(new User(2, "bob", 40)));
		assertEquals(1, dao.insert(new User(3, "cid", null)));

		List<User> users = dao.findByIds(Arrays.asList(1, 3));
		assertEquals(2, users.size());
		assertEquals("ann", users.get(0).name);
		assertEquals(Integer.valueOf(30), users.get(0).age);
		assertNull(users.get(1).age);

		assertEquals(Collections.singletonList("bob"), dao.namesOlderThan(1, 20));
		// Map rows keep column order, with labels in upper case as this database reports them.
		assertEquals("[{ID=1, NAME=ann}, {ID=2, NAME=bob}]", dao.rows(new Integer[] { 1, 2 }).toString());

		Map<String, Object> values = new HashMap<String, Object>();
		values.put("id", 2);
		values.put("name", "ben");
		assertEquals(1, dao.rename(values));
		assertEquals("ben", dao.find(2).name);

		assertEquals(1, dao.delete(2));
		// After the delete, find gets no row and returns null.
		assertNull(dao.find(2));
		// Rows 1 and 3 remain.
		assertEquals(2L, dao.count());
	}

	@Test
	public void bindsNamesThatPrefixOthersAndPrimitiveArrays() {
		dao.insert(new User(1, "ann", 30));
		dao.insert(new User(2, "bob", 40));
		dao.insert(new User(3, "cid", 50));
		// Ages 30 and 40 fall within 30 to 45, while cid at 50 does not.
		assertEquals(Arrays.asList("ann", "bob"), dao.namesAged(30, 45, new int[] { 1, 2, 3 }));
	}

	@Test
	public void failedTransactionLeavesNothingBehind() {
		try {
			dao.insertTwice(7);
			fail();
		} catch (SQLException expected) {
		}
		// count stays 0 only if the first insert was rolled back along with the failed second one.
		assertEquals(0L, dao.count());
	}

	@Test
	public void rejectsParametersThatCannotBeBound() {
		try {
			dao.repeated(1, 2);
			fail();
		} catch (SqlException e) {
			assertEquals(ErrorCode.REPEAT_PARAM, e.getErrorCode());
		}
		Map<String, Object> values = new HashMap<String, Object>();
		// A plain Object has no SQL type; the test expects the binding to be rejected.
		values.put("name", new Object());
		try {
			dao.renameAll(values);
			fail();
		} catch (SqlException e) {
			assertEquals(ErrorCode.ERROR_PARAM_TYPE, e.getErrorCode());
		}
	}
}
