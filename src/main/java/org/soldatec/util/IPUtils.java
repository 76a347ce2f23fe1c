/*
 * Scans network interfaces, skipping loopback and down ones, and returns the first IPv4 address in
 * enumeration order. A socket error is logged and yields null, the same as finding no address.
 */
package org.soldatec.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

import org.soldatec.log.LogHelper;

/**
 * IP地址工具
 */
public class IPUtils {

	/**
	 * 本机第一个非回环的IPv4地址，没有时返回null
	 */
	public static String getLocalIP() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (ni.isLoopback() || !ni.isUp()) {
					continue;
				}
				for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
					if (addr instanceof Inet4Address) {
						return addr.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
			LogHelper.log(e);
		}
		return null;
	}
}
