/*
 * Creates codes_test before GlobalCodes.init, because the "tables" list must then hold CODES_TEST
 * mapped to itself. "yesno" has two entries with "1" giving 是. An unknown code name returns null,
 * not an empty map.
 */
package org.soldatec.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;

import org.junit.Test;
import org.soldatec.datasource.db.DBManager;

public class GlobalCodesTest {

	@Test
	public void codeListsFromConfigAndFromAQuery() {
		new DBManager().execute("zreport", "create table if not exists codes_test(id int)");
		GlobalCodes.init();
		assertEquals("是", GlobalCodes.getCodeValue("yesno", "1", new HashMap()));
		assertEquals(2, GlobalCodes.getCode("yesno", new HashMap()).size());
		assertEquals("CODES_TEST", GlobalCodes.getCode("tables", new HashMap()).get("CODES_TEST"));
		assertNull(GlobalCodes.getCode("nosuchcode", new HashMap()));
	}
}
