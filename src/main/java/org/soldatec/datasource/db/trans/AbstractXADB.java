/*
 * Base for one branch of an XA two-phase transaction on a single datasource, keyed by the shared
 * Xid. Subclasses open the XAConnection and its XAResource. Callers drive the branch through
 * begin, end, prepare, then commit or rollback, and finally close.
 */
package org.soldatec.datasource.db.trans;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.soldatec.config.datasources.DatasourceInfo;

abstract class AbstractXADB {
	protected Xid xid;
	protected DatasourceInfo info;
	
	/**
	 * Holds each Connection returned by getConnection so that close can release them.
	 */
	protected List<Connection> connectionList = new ArrayList<Connection>();
	
	protected XAConnection conn = null;
	protected XAResource res = null;
	public DatasourceInfo getInfo() {
		return info;
	}
	public void setInfo(DatasourceInfo info) {
		this.info = info;
	}

	public Xid getXid() {
		return xid;
	}

	public void setXid(Xid xid) {
		this.xid = xid;
	}

	public XAResource getRes() {
		return res;
	}

	public void setRes(XAResource res) {
		this.res = res;
	}
	
	/**
	 * Asks this branch's resource whether the other branch's resource reaches the same resource
	 * manager; XAException is wrapped. Both branches need res set first.
	 */
	public boolean isSameRM(AbstractXADB db) throws XADBException {
		boolean result = false;
		try {
			result = res.isSameRM(db.getRes());
			return result;
		} catch (XAException e) {
			throw new XADBException(e);
		}
	}
	
	public AbstractXADB(DatasourceInfo info, Xid xid) {
		this.info = info;
		this.xid = xid;
	}
	
	public abstract Connection getConnection() throws XADBException;
	public abstract boolean begin() throws XADBException;
	public abstract boolean end() throws XADBException;
	public abstract int prepare() throws XADBException;
	public abstract boolean commit() throws XADBException;
	public abstract boolean rollback() throws XADBException;
	public abstract boolean close() throws XADBException;
}
