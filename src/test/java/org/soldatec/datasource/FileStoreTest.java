/*
 * Exercises the dfs file store end to end on one processor from FileProcessorFactory: save, list,
 * move, load, read over HTTP under /zreport/dfs, a failing copy, and remove. The steps depend on
 * order, because each one works on the file the step before it left.
 */
package org.soldatec.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.soldatec.WebAppServer;
import org.soldatec.dfs.AbstractFileProcessor;
import org.soldatec.dfs.FileItem;
import org.soldatec.dfs.FileProcessorFactory;
import org.soldatec.exception.ZReportException;

/**
 * 文件存储（dfs）与dfs地址
 */
public class FileStoreTest {

	@Test
	public void savesListsMovesAndRemoves() throws Exception {
		AbstractFileProcessor fs = FileProcessorFactory.getFileProcessor();
		assertTrue(fs.save("store/a.txt", new ByteArrayInputStream("hello".getBytes("UTF-8"))));
		// After the single save, exactly one file entry is expected under store.
		assertEquals(1, fs.list("store", null, 1, FileItem.TYPE_FILE).size());
		// After the move only the new path should exist, and the loads below read from it.
		fs.move("store/a.txt", "store/sub/b.txt");
		assertFalse(fs.exists("store/a.txt"));
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		fs.load("store/sub/b.txt", bos);
		assertEquals("hello", bos.toString("UTF-8"));
		// The same bytes are served over HTTP at /zreport/dfs followed by the store path.
		assertEquals("hello", WebAppServer.get("/zreport/dfs/store/sub/b.txt"));
		try {
			// Copying a source that does not exist must throw ZReportException.
			fs.copy("store/none.txt", "store/sub/b.txt");
			fail();
		} catch (ZReportException e) {
			// 源文件不存在时目标文件保留
			assertTrue(fs.exists("store/sub/b.txt"));
		}
		assertTrue(fs.remove("store/sub/b.txt"));
		assertFalse(fs.exists("store/sub/b.txt"));
	}
}
