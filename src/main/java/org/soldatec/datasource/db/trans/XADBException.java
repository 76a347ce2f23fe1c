/*
 * Checked exception that carries XA and JDBC failures out of the transaction branch classes,
 * usually wrapping the original cause.
 */
package org.soldatec.datasource.db.trans;

public class XADBException extends Exception {
	public XADBException(String message) {
		super(message);
	}
	public XADBException(Throwable cource) {
		super(cource);
	}
	public XADBException(String message, Throwable cource) {
		super(message, cource);
	}
	public XADBException() {
		super();
	}
}
