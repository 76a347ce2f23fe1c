/*
 * Base for loggers that record an exception or a message with a type string; subclasses get shared
 * settings through getParams.
 */
package org.soldatec.log;

import org.soldatec.config.params.Params;
import org.soldatec.config.params.ParamsManager;

public abstract class AbstractLogger {
	public Params getParams() {
		return ParamsManager.getParams();
	}

	public abstract void log(Throwable e, String type);

	public abstract void log(String msg, String type);
}
