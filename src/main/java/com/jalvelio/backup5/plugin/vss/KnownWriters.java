/*
 * Holds fixed VSS writer identifiers, each converted once at class load from GUID text into the
 * hex form built by guidToHexString.
 */
package com.jalvelio.backup5.plugin.vss;

import com.jalvelio.util.convert.HexConvert;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class KnownWriters {
	
	/**
	 * Strips the dashes and decodes the 32 hex digits into 16 bytes. It then reverses the byte
	 * order of the first four-byte field and of each of the next two two-byte fields, and copies
	 * the last eight bytes unchanged. For example, bytes 01 02 03 04, 05 06, 07 08 come out as 04
	 * 03 02 01, 06 05, 08 07.
	 */
	private static String guidToHexString(String uid) {
		byte[] bt = new byte[16];
		HexConvert.HexToBin(uid.replace("-","").getBytes(),bt);
		
		ByteBuffer src = ByteBuffer.wrap(bt);
		src.order(ByteOrder.LITTLE_ENDIAN);
		
		ByteBuffer out = ByteBuffer.allocate(16);
		out.order(ByteOrder.BIG_ENDIAN);
		// Reading little-endian and writing big-endian is what reverses the bytes of each field.
		out.putInt(src.getInt());
		out.putShort(src.getShort());
		out.putShort(src.getShort());
		out.put(src);
		
		out.position(0);
		bt = out.array();		
		
		StringBuffer buf = new StringBuffer(bt.length*2+4);
		for(int i = 0; i < bt.length; i++)
		  buf.append(Integer.toHexString(0xFF & bt[i]));		
		return buf.toString();
		
	}
			
	public static final String EXCHANGE_GUID = guidToHexString("76FE1AC4-15F7-4BCD-987E-8E1ACB462FB7");
	public static final String SQL_SERVER_2000_GUID = guidToHexString("F8544AC1-0611-4FA5-B04B-F7EE00B03277");
	public static final String SQL_SERVER_GUID = guidToHexString("A65FAA63-5EA8-4EBC-9DBD-A0C4DB26912A");
	
	public static final String MS_SERVICE_STATE = guidToHexString("E38C2E3C-D4FB-4F4D-9550-FCAFDA8AAE9A");
	public static final String MS_BOOTABLE_STATE = guidToHexString("F2436E37-09F5-41AF-9B2A-4CA2435DBFD5");	
	
	public static final String ASR_WRITER = guidToHexString("BE000CBE-11FE-4426-9C58-531AA6355FC4");
	public static final String BITS_WRITER = guidToHexString("4969D978-BE47-48B0-B100-F328F07AC1E0");
	public static final String EVT_WRITER = guidToHexString("EEE8C692-67ED-4250-8D86-390603070D00");
	public static final String SYS_WRITER = guidToHexString("E8132975-6F93-4464-A53E-1050253AE220");
	public static final String REG_WRITER = guidToHexString("AFBAB4A2-367D-4D15-A586-71DBB18F8485");
	public static final String COMREG_WRITER = guidToHexString("542DA469-D3E1-473C-9F4F-7847F01FC64F");
	public static final String NTDS_WRITER = guidToHexString("B2014C9E-8711-4C5C-A5A9-3CF384484757");
	public static final String FRS_WRITER = guidToHexString("D76F5A28-3092-4589-BA48-2958FB88CE29");
	public static final String WMI_WRITER = guidToHexString("A6AD56C2-B509-4E6C-BB19-49D8F43532F0");
	public static final String IISMETA_WRITER = guidToHexString("59B1f0CF-90EF-465F-9609-6CA8B2938366");
	public static final String OPT_WRITER = guidToHexString("4DC3BDD4-AB48-4D07-ADB0-3BEE2926FD7F");
	public static final String IISCONFIG_WRITER = guidToHexString("2A40FD15-DFCA-4aa8-A654-1F8C654603F6");
	public static final String HYPERV_WRITER = guidToHexString("66841CD4-6DED-4F4B-8F17-FD23F8DDC3DE");		 	
}
