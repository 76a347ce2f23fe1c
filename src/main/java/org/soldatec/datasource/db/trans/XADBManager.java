/*
 * Groups XA database branches under a small integer key so that several data sources can be driven
 * as one distributed transaction. registXADB builds one branch per data source, with an Xid whose
 * global id byte is the key and whose branch byte is its position in the list. begin,
 * getConnection, commit or rollback, and then close act on the branches under a key in
 * registration order. The static map is shared by all callers; only registration and close are
 * synchronized.
 */
package org.soldatec.datasource.db.trans;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.transaction.xa.Xid;

import org.soldatec.config.datasources.DatasourceInfo;

public class XADBManager {
	/**
	 * Key to its branches in registration order; that order fixes each branch qualifier and the
	 * order in which every operation visits the branches.
	 */
	private static Map<Integer,List<AbstractXADB>> dbs = new ConcurrentHashMap<Integer,List<AbstractXADB>>();
	
	
	/**
	 * Builds 64-byte gtrid and bqual arrays that are zero except the first byte; e.g. key 5 with
	 * two branches already listed gives gtrid[0]=5 and bqual[0]=3, with format id 256.
	 */
	private static Xid createXid(int id) throws XADBException {
		try {
			byte[] gid = new byte[1];
			gid[0] = (byte) id;
			// Counted before the new branch is added, so the first branch under a key gets 1 and
			// each later one the next number.
			int b = dbs.get(id)==null ? 1 :dbs.get(id).size() + 1;
			byte[] bid = new byte[1];
			bid[0] = (byte) b;
			byte[] gtrid = new byte[64];
			byte[] bqual = new byte[64];
			System.arraycopy(gid, 0, gtrid, 0, 1);
			System.arraycopy(bid, 0, bqual, 0, 1);
			Xid xid = new XAXid(256, gtrid, bqual);
			
			return xid;
		} catch (Exception e) {
			throw new XADBException(e);
		}
	}
	
	
	public static synchronized void registXADB(Integer key,DatasourceInfo info) throws XADBException{
		if(key==null)
			throw new XADBException("key不能为空");
		if(info==null)
			throw new XADBException("info不能为空");
		if(info.getName()==null)
			throw new XADBException("DatasourceInfo中name 不能为空");
		// The key is written into a single signed byte of the gtrid, so it must not exceed 127.
		if(key>127)
			throw new XADBException("KEY的值必须在1~127之间");
		List<AbstractXADB> dblist =dbs.get(key);
		if(dblist==null){
			dblist = new ArrayList<AbstractXADB>();
			dbs.put(key, dblist);
		}
		// Must run before dblist.add so that the branch number still reflects the list size before
		// this branch.
		Xid xid = createXid(key);
		AbstractXADB db = null;
		// Every branch is built as an OracleXADB, whatever the data source info holds.
		db = new OracleXADB(info, xid);
		
		dblist.add(db);
	}
	
	public static Connection getConnection(Integer key,String dbname) throws XADBException{
		if(key>127)
			throw new XADBException("KEY的值必须在1~127之间");
		Connection c;
		List<AbstractXADB> dblist =dbs.get(key);
		// Returns null when the key has no branches or no name matches; with duplicate names the
		// first registered branch wins.
		if(dblist==null ||dblist.size()==0){
			return null;
		}
		for(AbstractXADB db : dblist){
			if(db.getInfo().getName().equals(dbname)){
				c =  db.getConnection();
				return c;
			}
		}
		return null;
	}

	public static boolean begin(Integer key) throws XADBException{
		if(key>127)
			throw new XADBException("KEY的值必须在1~127之间");
		List<AbstractXADB> dblist =dbs.get(key);
		if(dblist==null ||dblist.size()==0){
			return false;
		}
		// If one branch throws, the branches before it stay started.
		for(int i=0;i<dblist.size();i++){
			AbstractXADB d = dblist.get(i);
			d.begin();
		}
		return true;
	}
	
	public static boolean rollback(Integer key) throws XADBException{
		if(key>127)
			throw new XADBException("KEY的值必须在1~127之间");
		List<AbstractXADB> dblist =dbs.get(key);
		if(dblist==null ||dblist.size()==0){
			return false;
		}
		for(int i=0;i<dblist.size();i++){
			AbstractXADB d = dblist.get(i);
			d.rollback();
		}
		return true;
	}
	
	public static boolean commit(Integer key) throws XADBException{
		if(key>127)
			throw new XADBException("KEY的值必须在1~127之间");
		List<AbstractXADB> dblist =dbs.get(key);
		if(dblist==null ||dblist.size()==0){
			return false;
		}
		// Every branch is ended before any is prepared, and all are prepared before any commit.
		for(int i=0;i<dblist.size();i++){
			AbstractXADB d = dblist.get(i);
			d.end();
		}
		boolean docommit = false;
		int[] rets = new int[dblist.size()];
		for(int i=0;i<dblist.size();i++){
			AbstractXADB d = dblist.get(i);
			rets[i] = d.prepare();
		}
		for(int i=0;i<rets.length;i++){
			// Any vote other than 0 or 3 returns false with nothing committed; e.g. votes {0,3}
			// pass, and only branch 0 is committed.
			if(rets[i]!=0 && rets[i]!=3){
				return false;
			}
		}
		for(int i=0;i<rets.length;i++){
			if(rets[i]==0){
				dblist.get(i).commit();
			}
		}
		return true;
	}
	
	public static synchronized boolean close(Integer key) throws XADBException{
		if(key>127)
			throw new XADBException("KEY的值必须在1~127之间");
		List<AbstractXADB> dblist =dbs.get(key);
		if(dblist==null ||dblist.size()==0){
			return false;
		}
		for(AbstractXADB d : dblist){
			d.close();
		}
		// The emptied list stays in the map, so later registrations under this key number their
		// branches from 1 again.
		dblist.clear();
		return true;
	}
	
	/**
	 * Enlists two sources under key 1 and inserts into each, then commits; on an exception it
	 * rolls back, and it closes the key either way.
	 */
	public static void main(String[] args){
		DatasourceInfo info1 = new DatasourceInfo();
		info1.setName("stage");
		info1.setUrl("jdbc:oracle:thin:@localhost:1521:stage");
		info1.setUserid("report_user");
		info1.setPassword("changeit");
		
		DatasourceInfo info2 = new DatasourceInfo();
		info2.setName("source");
		info2.setUrl("jdbc:oracle:thin:@localhost:1521:stage");
		info2.setUserid("report_user");
		info2.setPassword("changeit");
		
		Connection c1 = null;
		Connection c2 = null;
		PreparedStatement ps1 = null;
		PreparedStatement ps2 = null;
		try {
			XADBManager.registXADB(1, info1);
			XADBManager.registXADB(1, info2);
			XADBManager.begin(1);
			c1 = XADBManager.getConnection(1, "stage");
			c2 = XADBManager.getConnection(1, "source");
			ps1 = c1.prepareStatement("insert into test(a,b,c,d,e) values('y',sysdate,1,'a',?)");
			ps1.setInt(1, 123455555);
			ps1.execute();
			ps2 = c2.prepareStatement("insert into test(a,b,c,d,e) values('y',sysdate,1,'a',?)");
			ps2.setInt(1, 123555555);
			ps2.execute();
			XADBManager.commit(1);
			
		} catch (Exception e) {
			try {
				XADBManager.rollback(1);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		}finally{
			try {
				XADBManager.close(1);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
