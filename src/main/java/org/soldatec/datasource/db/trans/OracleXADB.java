/*
 * Oracle form of an XA branch. The constructor opens an XAConnection through the Oracle XA data
 * source and takes its XAResource. Each lifecycle method passes the stored Xid straight to that
 * resource and wraps checked failures in XADBException. main is a manual demonstration across two
 * databases.
 */
package org.soldatec.datasource.db.trans;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import oracle.jdbc.xa.client.OracleXADataSource;

import org.soldatec.config.datasources.DatasourceInfo;

public class OracleXADB extends AbstractXADB {
	
	private OracleXADataSource ds;
	
	public OracleXADB(DatasourceInfo info, Xid xid) throws XADBException{
		super(info, xid);
		try {
			ds = new OracleXADataSource();
			ds.setURL(info.getUrl());
			// Opening the connection here means a bad URL or bad credentials fail construction
			// rather than a later call.
			conn = ds.getXAConnection(info.getUserid(),info.getPassword());
			res = conn.getXAResource();
		} catch (Exception e) {
			throw new XADBException(e);
		}
	}

	@Override
	public boolean begin() throws XADBException {
		try {
			// TMNOFLAGS starts a fresh branch for xid; joining an existing one would need TMJOIN.
			res.start(xid, XAResource.TMNOFLAGS);
		} catch (Exception e) {
			e.printStackTrace();
			throw new XADBException(e);
		}
		return true;
	}
	@Override
	public boolean end() throws XADBException {
		try {
			// TMSUCCESS marks the branch's work as complete so it can be prepared.
			res.end(xid, XAResource.TMSUCCESS);
		} catch (Exception e) {
			throw new XADBException(e);
		}
		return false;
	}
	@Override
	public int prepare() throws XADBException {
		try {
			// The resource returns XA_OK or XA_RDONLY; a read-only branch needs no commit.
			int ret = res.prepare(xid);
			return ret;
		} catch (Exception e) {
			throw new XADBException(e);
		}
	}
	@Override
	public boolean commit() throws XADBException {
		try {
			// The false flag asks for a two-phase commit, so the branch is expected to be prepared
			// first.
			res.commit(xid, false);
		} catch (Exception e) {
			throw new XADBException(e);
		}
		return true;
	}
	@Override
	public boolean rollback() throws XADBException {
        try {  
            res.rollback(xid);  
        } catch (XAException ex) {  
            // If rollback fails, forget asks the resource manager to discard the branch; a failure
            // there is only printed, and the method still returns true.
            try {  
            	res.forget(xid);  
            } catch (XAException ex1) {  
                System.out.println("rollback/forget failed: " + ex1.errorCode);  
            }  
        } 
		return true;
	}
	@Override
	public boolean close() throws XADBException {
		try {
			// Logical connections are closed before the physical XA connection, and the list is
			// cleared so they are not closed twice.
			for(Connection c : this.connectionList){
				if(!c.isClosed()){
					c.close();
				}
			}
			connectionList.clear();
			conn.close();
		} catch (SQLException e) {
			throw new XADBException(e);
		}
		
		return true;
	}

	@Override
	public Connection getConnection() throws XADBException {
		try {
			Connection c = conn.getConnection();
			// Auto-commit is turned off because commit and rollback go through the XA resource,
			// not the JDBC connection.
			c.setAutoCommit(false);
			connectionList.add(c);
			return c;
		} catch (SQLException e) {
			throw new XADBException(e);
		}
	}
	
	/**
	 * Inserts one row into each of two databases, then commits through m1; on any failure it rolls
	 * m1 back, and both branches are closed in finally.
	 */
	public static void main(String[] args){
		DatasourceInfo info = new DatasourceInfo();
		info.setUrl("jdbc:oracle:thin:@localhost:1521:stage");
		info.setUserid("report_user");
		info.setPassword("changeit");
		
		DatasourceInfo info2 = new DatasourceInfo();
		info2.setUrl("jdbc:oracle:thin:@192.168.86.130:1521:source");
		info2.setUserid("report_user");
		info2.setPassword("changeit");
		
		OracleXADB m1 = null;
		OracleXADB m2 = null;
		Connection c1 = null;
		Connection c2 = null;
		PreparedStatement ps1 = null;
		PreparedStatement ps2 = null;
		try {
			// Both ids use format 100 and the same global and branch bytes.
			XAXid xid1 = new XAXid(100, new byte[]{1}, new byte[]{2});
			XAXid xid2 = new XAXid(100, new byte[]{1}, new byte[]{2});
			
			m1 = new OracleXADB(info, xid1);
			m2 = new OracleXADB(info2, xid2);
			
			m1.begin();
			c1 = m1.getConnection();
			c2 = m2.getConnection();
			ps1 = c1.prepareStatement("insert into test(a,b,c,d,e) values('y',sysdate,1,'a',5)");
			ps2 = c2.prepareStatement("insert into test(a,b,c,d,e) values('y',sysdate,1,'a',4)");
			ps1.execute();
			ps2.execute();
			m1.commit();
			
		} catch (Exception e) {
			try {
				m1.rollback();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		}finally{
			try {
				if(m1 != null)
					m1.close();
				if(m2 != null)
					m2.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
