/*
 * Stateless static helpers used for networking and identity. They send one UDP datagram per call,
 * list the device's non-loopback IPv4 interface addresses, and check whether two dotted IPv4
 * strings share a subnet for a given prefix length. They also read the app version and a derived
 * major.minor protocol version from package info, and return the device's ANDROID_ID. Errors are
 * printed rather than thrown, except in isSameSubnet and getDeviceID.
 */
package com.welvozo.remote.client;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.conn.util.InetAddressUtils;

public class Util {
	/**
	 * Any failure (unknown host, socket or send error) is printed and swallowed, so callers get no
	 * sign that the datagram was not sent. The string is encoded with the platform default
	 * charset.
	 */
	static public void sendUDP(String ip, int port, String data, boolean isBroadcast) {
		DatagramSocket s = null;
		try{
			byte[] data_bytes = data.getBytes();
			// A new socket is opened for every send and closed below.
			s = new DatagramSocket(); 
			s.setBroadcast(isBroadcast);
			InetAddress targetIA = InetAddress.getByName(ip); 
			DatagramPacket p = new DatagramPacket(data_bytes, data_bytes.length, targetIA, port); 
			s.send(p); 
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if (s != null)
				s.close();
		}
	}
	
	/**
	 * Returns an empty list when no address qualifies and null when enumerating throws, so callers
	 * must check for null.
	 */
	static public List<InterfaceAddress> getLocalIpAddress() { 
		List<InterfaceAddress> intfAddrRet =  new ArrayList<InterfaceAddress>();
	    try { 
	        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) { 
	            NetworkInterface intf = en.nextElement(); 
	            if (intf.isLoopback() == false ) {
	                List<InterfaceAddress> intfAddr = intf.getInterfaceAddresses(); 
	                for (int i = 0; i < intfAddr.size(); i++) { 
	                    InterfaceAddress addr = intfAddr.get(i);  
	                    // Only addresses whose host string is IPv4 are kept; IPv6 entries of the
	                    // same interface are dropped.
	                    if (InetAddressUtils.isIPv4Address(addr.getAddress().getHostAddress()))
	                        intfAddrRet.add(addr);
	                } 
	            } 
	        } 
	    } catch (Exception ex) { 
	    	intfAddrRet =  null;
	        ex.printStackTrace(); 
	    } 
	    return intfAddrRet; 
	}
	
	static public boolean isSameSubnet(String ip1, String ip2, short netPrefixLen) {
		int ipNum1 = (Integer.valueOf(ip1.split("[.]")[0]) << 24) + 
				(Integer.valueOf(ip1.split("[.]")[1]) << 16) + 
				(Integer.valueOf(ip1.split("[.]")[2]) << 8) + 
				Integer.valueOf(ip1.split("[.]")[3]);
		
		int ipNum2 = (Integer.valueOf(ip2.split("[.]")[0]) << 24) + 
				(Integer.valueOf(ip2.split("[.]")[1]) << 16) + 
				(Integer.valueOf(ip2.split("[.]")[2]) << 8) + 
				Integer.valueOf(ip2.split("[.]")[3]);
		// Example: prefix 24 gives 1 << 8 = 256, minus 1 is 0xFF, and inverted gives 0xFFFFFF00,
		// so only the first three octets are compared.
		int netmask = ~((1 << (32-netPrefixLen)) - 1);
		if ((ipNum1 & netmask) == (ipNum2 & netmask))
			return true;
		
		return false;
	}
	
	static public String getVersion(Context ctx) {
		String ver = Remote.VER_DEFAULT;
		try {
			ver = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return ver;
	}
	
	static public String getProtocolVersion(Context ctx) {
		// Keeps the leading digits.digits of versionName, so "1.2.3" yields "1.2"; without such a
		// prefix PROT_VER_DEFAULT is returned.
		String protVer = Remote.PROT_VER_DEFAULT;
		try {
			String versionName = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
			
			Pattern pt = Pattern.compile("^[0-9]+[.][0-9]+");
			Matcher m = pt.matcher(versionName);
			if (m.find()) {
				protVer = m.group();
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return protVer;
	}
	
	static public String getDeviceID(Context ctx) {
		return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
