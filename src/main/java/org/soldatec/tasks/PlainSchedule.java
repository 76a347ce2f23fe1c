/*
 * Polls the configured plans in a background loop and hands each due plan to PlainTaskDispatcher.
 * Each pass formats the current time as "yyyy mm w dd hh mi ss" and fills the '*' positions of a
 * plan's comma-separated runtime patterns from that string. It then converts the result to
 * milliseconds and runs the plan when that time is due. start() spawns the loop; stop() and
 * reloadPlains are static flags the loop reads on each pass.
 */
package org.soldatec.tasks;

import java.util.Calendar;
import java.util.List;

import org.soldatec.config.sysmanager.SysManager;
import org.soldatec.config.sysmanager.entity.Plain;
import org.soldatec.exception.ZReportException;
import org.soldatec.log.LogHelper;

/**
 * 定时任务监视/调度触发机制
 * 
 */
public class PlainSchedule implements Runnable {
	public static final int STATE_START = 0;
	public static final int STATE_STOP = 1;
	/**
	 * 当前状态
	 */
	public static int state = STATE_STOP;
	/**
	 * 是否重新加载所有任务计划对象
	 */
	public static boolean reloadPlains = false;
	/**
	 * 默认扫描间隔
	 */
	public static final int intever = 1000;

	/**
	 * 启动计划任务,在应用程序启动时或在系统管理中调用
	 * 
	 * @Title: start
	 * @return void
	 */
	public static void start() {
		// start does not check for a running loop, so each call adds another thread.
		state = PlainSchedule.STATE_START;
		PlainSchedule sch = new PlainSchedule();
		Thread t = new Thread(sch);
		t.start();
	}

	/**
	 * 停止计划任务线程,在应用程序停止时或在系统管理中调用
	 * 
	 * @Title: stop
	 * @return void
	 */
	public static void stop() {
		// Only sets the flag; the loop stops after finishing its current pass and 10 ms sleep.
		state = PlainSchedule.STATE_STOP;
	}

	/**
	 * 获得指定时间模式的时间，模式格式为 "年 月 周 日 时 分 秒"，比如 "**** ** * ** 00 00 00"
	 * 
	 * @param pattern
	 * @return 毫秒时间，解析失败时返回0
	 */
	private long patternToTime(String pattern) {
		try {
			if (pattern == null || pattern.equals("")) {
				pattern = "**** ** * ** 00 00 00";
			}
			// Fixed offsets need single-space separators and field widths 4,2,1,2,2,2,2; a '*'
			// left in any field makes parseInt throw, and the catch then returns 0.
			String year = pattern.substring(0, 4);
			String month = pattern.substring(5, 7);
			String week = pattern.substring(8, 9);
			String day = pattern.substring(10, 12);
			String hour = pattern.substring(13, 15);
			String minute = pattern.substring(16, 18);
			String second = pattern.substring(19, 21);
			// Starting from the current instant means unset fields, such as milliseconds, keep
			// their current values.
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(System.currentTimeMillis());
			int dw = c.get(Calendar.DAY_OF_WEEK);
			c.set(Integer.parseInt(year), Integer.parseInt(month) - 1,
					Integer.parseInt(day), Integer.parseInt(hour),
					Integer.parseInt(minute), Integer.parseInt(second));
			// The week digit counts from 0 for Sunday, while Calendar.SUNDAY is 1; the date moves
			// to that weekday when today's weekday differs.
			if (dw != (Integer.parseInt(week) + 1)) {
				c.set(Calendar.DAY_OF_WEEK, Integer.parseInt(week) + 1);
			}

			return c.getTime().getTime();
		} catch (Exception e) {
			// A result of 0 lies far in the past, so the run loop never finds an unparsable
			// pattern due.
			LogHelper.log(e, LogHelper.TYPE_ERROR);
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(0);
			return c.getTime().getTime();
		}
	}

	/**
	 * 对模式进行替换，模式中的*取value中对应位置的字符
	 * 
	 * @Title: replacePattern
	 * @param pattern
	 * @param value
	 * @return
	 * @return String
	 */
	private String replacePattern(String pattern, String value) {
		// Example: "**** ** * ** 08 30 00" against the current-time string gives the current year,
		// month, weekday and day followed by 08 30 00; positions beyond the shorter string stay as
		// they are.
		int len = Math.min(pattern.length(), value.length());
		for (int i = 0; i < len; i++) {
			if (pattern.substring(i, i + 1).equals("*")) {
				pattern = pattern.substring(0, i)
						+ value.substring(i, i + 1)
						+ pattern.substring(i + 1, pattern.length());
			}
		}
		return pattern;
	}

	/**
	 * 判断两个模式是否一样
	 * 
	 * @param first
	 * @param second
	 * @return
	 * @return boolean
	 */
	public boolean isLike(String first, String second) {
		// Lengths must be equal; a '*' on either side matches any character, so "** 5" is like "12
		// 5" but "12 4" is not.
		if(!(first.length() > second.length()) && !(second.length()>first.length())){
			int len = Math.min(first.length(), second.length());
			for(int i=0;i<len;i++){
				String c1 = first.substring(i,i+1);
				String c2 = second.substring(i,i+1);
				if(c1.equals("*") || c2.equals("*")){
					continue;
				}else if(!c1.equals(c2)){
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * 判断当前时间是否匹配计划任务时间，目前始终返回false
	 * 
	 * @Title: isMatch
	 * @return
	 * @return boolean
	 */
	public boolean isMatch(String pattern) {

		return false;
	}

	public void run() {
		try {
			state = PlainSchedule.STATE_START;
			List<Plain> pls = SysManager.loadPlains();
			while (true) {
				/**
				 * 重新加载
				 */
				if (reloadPlains) {
					// Plans are loaded once at start; changes are picked up only when reloadPlains
					// is set, and the flag is cleared here after reloading.
					pls = SysManager.loadPlains();
					reloadPlains = false;
				}
				long now = System.currentTimeMillis();
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(now);
				int y = c.get(Calendar.YEAR);
				int m = c.get(Calendar.MONTH) + 1;
				// Subtracting 1 gives 0 for Sunday, the numbering the pattern's week digit uses.
				int w = c.get(Calendar.DAY_OF_WEEK) - 1;
				int d = c.get(Calendar.DATE);
				int h = c.get(Calendar.HOUR_OF_DAY);
				int mi = c.get(Calendar.MINUTE);
				int s = c.get(Calendar.SECOND);
				String yyyy = String.valueOf(y);
				// Zero padding keeps each field at the width that patternToTime's offsets expect.
				String mm = m >= 10 ? String.valueOf(m) : "0" + String.valueOf(m);
				String ww = String.valueOf(w);
				String dd = d >= 10 ? String.valueOf(d) : "0" + String.valueOf(d);
				String hh = h >= 10 ? String.valueOf(h) : "0" + String.valueOf(h);
				String minu = mi >= 10 ? String.valueOf(mi) : "0" + String.valueOf(mi);
				String ss = s >= 10 ? String.valueOf(s) : "0" + String.valueOf(s);
				String currentTimePattern = yyyy + " " + mm + " " + ww + " " + dd + " " + hh + " " + minu + " " + ss;
				for (Plain p : pls) {
					if (p.getState() == null || p.getState().equals("0")) {
						continue;
					}
					String runtimePatternCfg = p.getRuntime();
					String[] runtimePatterns = runtimePatternCfg.split(",");
					String lastruntime = p.getLastruntime();
					long runtime = now;
					boolean doRun = false;
					for(int i=0;i<runtimePatterns.length;i++){
						String time = replacePattern(runtimePatterns[i], currentTimePattern);
						runtime = patternToTime(time);
						// Due means the resolved time is 0 to 1000 ms before now and, if a last
						// run is recorded, more than 1000 ms after it. Example: after a run
						// recorded at T, a pass 10 ms later that resolves to about T + 10 fails
						// the second test, so the same second does not fire twice. A non-numeric
						// lastruntime throws NumberFormatException, which none of run's catch
						// clauses handles, and the loop ends.
						if (	(lastruntime == null || lastruntime.trim().equals("") //上次时间为空
								|| (runtime - Long.parseLong(lastruntime)) > intever) //上次时间离当前时间大于扫描间隔
							&& 
								((now - runtime) >= 0 && (now - runtime) <= intever)) {
							doRun = true;
							break;
						}
					}
					
					if(doRun){
						try {
							LogHelper.log("启动任务线程：" + p.getName());
							// dispatch only submits to the pool, so the end message below follows
							// submission, not completion; a false return still records
							// lastruntime.
							PlainTaskDispatcher.dispatch(p);
							p.setLastruntime("" + runtime);
							LogHelper.log("结束任务线程：" + p.getName());
						} catch (Exception e) {
							LogHelper.log(e);
						}
					}
				}
				Thread.sleep(10);
				if (state == PlainSchedule.STATE_STOP) {
					PlainSchedule.state = PlainSchedule.STATE_STOP;
					break;
				}
			}
		} catch (InterruptedException e) {
			LogHelper.log(e);
		} catch (ZReportException e) {
			LogHelper.log(e);
		}
	}
	
	/**
	 * Prints calendar fields for a fixed instant and for now, then shows replacePattern filling a
	 * weekday-4 pattern.
	 */
	public static void main(String args[]){
		long now = System.currentTimeMillis();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(1385946000056L);
		System.out.println(c.get(Calendar.YEAR));
		System.out.println(c.get(Calendar.MONTH));
		System.out.println(c.get(Calendar.DATE));
		System.out.println(c.get(Calendar.HOUR_OF_DAY));
		
		c.setTimeInMillis(now);
		int y = c.get(Calendar.YEAR);
		int m = c.get(Calendar.MONTH) + 1;
		int w = c.get(Calendar.DAY_OF_WEEK) - 1;
		int d = c.get(Calendar.DATE);
		int h = c.get(Calendar.HOUR_OF_DAY);
		int mi = c.get(Calendar.MINUTE);
		int s = c.get(Calendar.SECOND);
		String yyyy = String.valueOf(y);
		String mm = m >= 10 ? String.valueOf(m) : "0" + String.valueOf(m);
		String ww = String.valueOf(w);
		String dd = d >= 10 ? String.valueOf(d) : "0" + String.valueOf(d);
		String hh = h >= 10 ? String.valueOf(h) : "0" + String.valueOf(h);
		String minu = mi >= 10 ? String.valueOf(mi) : "0" + String.valueOf(mi);
		String ss = s >= 10 ? String.valueOf(s) : "0" + String.valueOf(s);
		String currentTimePattern = yyyy + " " + mm + " " + ww + " " + dd + " " + hh + " " + minu + " " + ss;
		System.out.println(currentTimePattern);
		PlainSchedule p = new PlainSchedule();
		String b = p.replacePattern("**** ** 4 ** 00 00 00", currentTimePattern);
		System.out.println(b);
	}
}
