/*
 * Contract for a serializable renderer that writes a Report with its parameters to an output
 * stream and exposes run state and build time.
 */
package org.soldatec.core;

import java.io.OutputStream;
import java.io.Serializable;
import java.util.Map;

import org.soldatec.config.reporters.ReporterInfo;
import org.soldatec.config.sysmanager.entity.Report;
import org.soldatec.exception.ZReportException;

public interface IReporter extends Serializable {
	void showReport(OutputStream os, Report report, Map params)
			throws ZReportException;

	public void setReporterInfo(ReporterInfo info);

	int getState();

	void setState(int run);

	long getBuildTime();

	void setBuildTime(long t);
}
