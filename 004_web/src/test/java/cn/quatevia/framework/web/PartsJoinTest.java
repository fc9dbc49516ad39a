/*
 * Checks the framework against a database and the scheduler through the shared embedded server. It
 * covers DAO and transaction routes writing rows, job start-up, and multipart uploads.
 */
package cn.quatevia.framework.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.quatevia.framework.jdbc.db.ConnectionFactory;
import cn.quatevia.framework.web.WebServer.Response;
import cn.quatevia.framework.web.fixture.ItemJob;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

public class PartsJoinTest {

	@BeforeClass
	public static void start() throws Exception {
		// The table is created on this thread's connection before the server starts, so the item
		// routes find it.
		ConnectionFactory.getThreadLocalConnection().createStatement()
				.execute("create table t_item(id int primary key, name varchar(20))");
		WebServer.start();
	}

	@Test
	public void daoResourceAndTransactionsReachTheDatabase() throws Exception {
		assertEquals("added", WebServer.request("POST", "/items/1", null, null).body);
		Response failed = WebServer.request("POST", "/items/2?fail=yes", null, null);
		assertEquals(500, failed.status);
		assertEquals("failed\n", failed.body);
		// Only item 1 is listed, so the insert of the failed request did not persist.
		assertEquals("[{\"ID\":1,\"NAME\":\"item1\"}]", WebServer.get("/items").body);
	}

	@Test
	public void startsEnabledJobsOnly() throws Exception {
		long deadline = System.currentTimeMillis() + 2000;
		// Polls for up to two seconds for the enabled job's first run instead of sleeping a fixed
		// time.
		while (ItemJob.runs.get() == 0 && System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
		}
		assertEquals(1, ItemJob.runs.get());
		assertTrue(ItemJob.daoFilled);
		assertEquals(0, ItemJob.disabledRuns.get());
	}

	@Test
	public void uploadsReachFileAndFieldParameters() throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		String[][] parts = { { "files", "a.txt", "one" }, { "files", "b.txt", "two" }, { "single", "c.txt", "three" },
				{ "note", null, "hello" } };
		for (String[] part : parts) {
			body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"" + part[0] + "\""
					+ (part[1] == null ? "" : "; filename=\"" + part[1] + "\"\r\nContent-Type: text/plain")
					+ "\r\n\r\n" + part[2] + "\r\n").getBytes(StandardCharsets.UTF_8));
		}
		body.write("--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
		Response response = WebServer.request("POST", "/items/upload", "multipart/form-data; boundary=XyZ", body.toByteArray());
		// c.txt:5 is the size of three, five bytes; hello comes from the note field.
		assertEquals("a.txt:one,b.txt:two,c.txt:5|hello", response.body);
	}
}
