/*
 * Manual test loop: after a three-second pause, it fetches the zreport_cache_cloud cache once a
 * second, writes two counters, and prints one of them read back, until the process is stopped.
 */
package org.soldatec.cache;

public class CacheTest2 {
	public static void main(String[] args) {
		try {
			Thread.sleep(3000L);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		int i = 0;
		while (true) {
			ICache c = CacheFactory.getInstance().getCache("zreport_cache_cloud");
			// i is incremented twice per pass, so this key gets 0, 2, 4 and "test" gets 1, 3, 5.
			c.put("zreport_key_report_processor_input0", i++);
			c.put("test", i++);
			Object val = c.get("zreport_key_report_processor_input0");
			System.out.println("服务2设置" + val);
			System.out.println("-------------");
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
		}
	}
}
