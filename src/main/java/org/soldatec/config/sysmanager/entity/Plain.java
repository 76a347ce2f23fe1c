/*
 * Holds one scheduled plan's settings as strings with defaults, and splits its runtime string into
 * fixed-position fields for year, month, weekday, day, hour, minute and second; main prints those
 * fields for a sample string.
 */
package org.soldatec.config.sysmanager.entity;

import java.io.Serializable;

/**
 * 计划任务类
 */
public class Plain extends BaseEntity implements Serializable{
	
	//计划状态：有效
	public static final String STATE_ACTIVE = "1";
	//计划状态：无效
	public static final String STATE_DISACTIVE = "0";
	//记录度登录：记录
	public static final String LOG_ACTIVE = "1";
	//记录度登录：不记录
	public static final String LOG_DISACTIVE = "0";
	
	private String name="";					//计划名称
	private String runtime="";				//执行时刻
	private String lastruntime="";			//上次执行时刻
	private String type="";					//类型
	private String desc="";					//描述
	private String params="";				//参数
	/**
	 * The default state equals STATE_ACTIVE and the default log equals LOG_DISACTIVE.
	 */
	private String state="1";		//状态
	private String log="0";			//是否记录日志
	/**
	 * Defaults to the largest long value written in decimal.
	 */
	private String nexttime = String.valueOf(Long.MAX_VALUE);		//下次执行时刻

	public String getLastruntime() {
		return lastruntime;
	}
	
	public void setLastruntime(String lastruntime) {
		this.lastruntime = lastruntime;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		// Null is replaced by STATE_ACTIVE, matching the field default.
		if(state==null) state = STATE_ACTIVE;
		this.state = state;
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getRuntime() {
		return runtime;
	}
	public void setRuntime(String runtime) {
		// A null or empty runtime falls back to a pattern whose hour field is 12 and whose minute
		// and second fields are 00.
		if(runtime==null||runtime.equals("")) runtime = "**** ** * ** 12 00 00";
		this.runtime = runtime;
	}
	
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public String getParams() {
		return params;
	}
	public void setParams(String params) {
		this.params = params;
	}
	/**
	 * Layout: 4-char year, 2-char month, 1-char weekday, then 2-char day, hour, minute and second,
	 * each field followed by one separator. Every getter returns "" when runtime is too short to
	 * hold its field.
	 */
	public String getRunYear(){
		if(runtime!=null&&runtime.length()>=4)
			return runtime.substring(0, 4);
		return "";
	}
	public String getRunMonth(){
		// Index 4 is the separator after the year, so the month occupies indices 5 and 6.
		if(runtime!=null&&runtime.length()>=7)
			return runtime.substring(5, 7);
		return "";
	}
	public String getRunWeekDay(){
		if(runtime!=null&&runtime.length()>=9)
			return runtime.substring(8, 9);
		return "";
	}
	public String getRunDay(){
		if(runtime!=null&&runtime.length()>=12)
			return runtime.substring(10, 12);
		return "";
	}
	public String getRunHour(){
		if(runtime!=null&&runtime.length()>=15)
			return runtime.substring(13, 15);
		return "";
	}
	public String getRunMinute(){
		if(runtime!=null&&runtime.length()>=18)
			return runtime.substring(16, 18);
		return "";
	}
	public String getRunSecond(){
		if(runtime!=null&&runtime.length()>=21)
			return runtime.substring(19, 21);
		return "";
	}

	public String getNexttime() {
		return nexttime;
	}

	public void setNexttime(String nexttime) {
		this.nexttime = nexttime;
	}

	public String getLog() {
		return log;
	}

	public void setLog(String log) {
		this.log = log;
	}
	
	/**
	 * For "**** ** 3 ** 12 00 00" this prints ****, **, 3, **, 12, 00, 00.
	 */
	public static void main(String args[]){
		
		Plain p = new Plain();
		p.setRuntime("**** ** 3 ** 12 00 00");
		System.out.println(p.getRunYear());
		System.out.println(p.getRunMonth());
		System.out.println(p.getRunWeekDay());
		System.out.println(p.getRunDay());
		System.out.println(p.getRunHour());
		System.out.println(p.getRunMinute());
		System.out.println(p.getRunSecond());
	}
}
