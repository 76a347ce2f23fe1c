/*
 * Turns JDBC column values into display strings: null stays null, SQL dates and timestamps use
 * fixed patterns, Time uses its own toString, and byte arrays, Blobs and Clobs are read as text.
 * Any other type, and a Blob or Clob whose read throws, falls back to toString.
 */
package org.soldatec.datasource.utils;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.text.SimpleDateFormat;

public class DatabaseValueParser {
	

	public static String valueToString(Object val)
	{
		if(val==null){
			return null;
		}
		if(val instanceof byte[]){
			// Bytes are decoded with the platform default charset, as is the Blob case.
			return new String((byte[])val);
		}else if(val instanceof java.sql.Date){
			// A new formatter per call keeps the non-thread-safe SimpleDateFormat from being
			// shared.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			return sdf.format((java.sql.Date)val);
		}else if(val instanceof java.sql.Time){
			return ((java.sql.Time) val).toString();
		}else if(val instanceof java.sql.Timestamp){
			// Fractional seconds are dropped by this pattern.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			return sdf.format((java.sql.Timestamp)val);			
		}else if(val instanceof Blob){
			InputStream is = null;
			try {
				Blob blob = (Blob)val;
				long length = blob.length();
				// A length above Integer.MAX_VALUE makes parseInt throw NumberFormatException,
				// which is not caught here.
				int len = Integer.parseInt("" + length);
				byte[] bytes = new byte[len];
				is = blob.getBinaryStream();
				// A null stream yields null instead of the toString fallback.
				if(is==null){
					return null;
				}
				is.read(bytes);
				return new String(bytes);
			} catch (SQLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if(is!=null){
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}			
			}
		}else if(val instanceof Clob){
			java.io.Reader is = null;
			try {
				Clob clob = (Clob)val;
				long length = clob.length();
				int len = Integer.parseInt("" + length);
				char[] bytes = new char[len];
				is = clob.getCharacterStream();
				if(is==null){
					return null;
				}
				int off = 0, n;
				// Reader.read may return fewer chars than asked, so the loop continues until len
				// chars or end of stream; with len 10, reads of 6 then 4 fill the array.
				while(off < len && (n = is.read(bytes, off, len - off)) > 0){
					off += n;
				}
				// Only the chars actually read are kept when the stream ends early.
				return new String(bytes, 0, off);
			} catch (SQLException e) {
				// Errors are printed and control falls through to the toString fallback.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if(is!=null){
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}			
			}
		}
		return val.toString();
	}

}
