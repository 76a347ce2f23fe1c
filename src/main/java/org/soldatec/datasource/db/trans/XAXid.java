/*
 * XA transaction id that passes the format id, global transaction id and branch qualifier straight
 * to the Oracle driver's OracleXid.
 */
package org.soldatec.datasource.db.trans;

import javax.transaction.xa.XAException;

import oracle.jdbc.xa.OracleXid;

/**
 * XA事务标识：格式号、全局事务号、分支号，由Oracle驱动的OracleXid保存（长度不得超过64字节）
 */
public class XAXid extends OracleXid {

	public XAXid(int formatId, byte[] gtrid, byte[] bqual) throws XAException {
		super(formatId, gtrid, bqual);
	}
}
