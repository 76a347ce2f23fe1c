/*
 * Holds one report log record as plain text: every field is a String with a matching getter and
 * setter, and no method validates, parses or derives anything, so each getter returns exactly what
 * was last set, or null.
 */
package org.soldatec.config.sysmanager.entity;

/**
 * Inherits whatever BaseEntity carries; only the report log fields are declared here.
 */
public class Reportlog extends BaseEntity {
	private String logid;
	private String reportname;
	private String reporttitle;
	private String ip;
	/**
	 * Request and response times are stored as text, so a caller must parse them before ordering
	 * or subtracting them.
	 */
	private String requesttime;
	private String responsetime;
	private String reportmessage;
	private String used;
	/**
	 * Nothing here computes this from requesttime and responsetime; it stays null until
	 * setTimeused is called.
	 */
	private String timeused;

	public String getLogid() {
		return logid;
	}
	
	/**
	 * Writes to logid even though the parameter is named id.
	 */
	public void setLogid(String id) {
		this.logid = id;
	}
	
	public String getReportname() {
		return reportname;
	}

	public void setReportname(String reportname) {
		this.reportname = reportname;
	}
	
	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getRequesttime() {
		return requesttime;
	}

	public void setRequesttime(String requesttime) {
		this.requesttime = requesttime;
	}

	public String getResponsetime() {
		return responsetime;
	}

	public void setResponsetime(String responsetime) {
		this.responsetime = responsetime;
	}

	public String getReportmessage() {
		return reportmessage;
	}

	public void setReportmessage(String message) {
		this.reportmessage = message;
	}

	/**
	 * @return the reporttitle
	 */
	public String getReporttitle() {
		return reporttitle;
	}

	/**
	 * @param reporttitle the reporttitle to set
	 */
	public void setReporttitle(String reporttitle) {
		this.reporttitle = reporttitle;
	}

	/**
	 * @return the used
	 */
	public String getUsed() {
		return used;
	}

	/**
	 * @param used the used to set
	 */
	public void setUsed(String used) {
		this.used = used;
	}

	/**
	 * @return the timeused
	 */
	public String getTimeused() {
		return timeused;
	}

	/**
	 * @param timeused the timeused to set
	 */
	public void setTimeused(String timeused) {
		this.timeused = timeused;
	}

}
