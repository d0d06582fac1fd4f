/*
 * Maps numeric codes to code page numbers and holds byte signatures for Unicode encodings. A
 * static initializer fills the map once, before any lookup.
 */
package com.aspose.diagram.support;

import com.aspose.diagram.Encoding;

import java.util.HashMap;

public class CodePages
{
	private static HashMap codePageMap;

	/**
	 * Each array holds the leading bytes that mark text in the encoding its name gives.
	 */
	private static byte[] utf7Signature = new byte[] { 0x2b, 0x2f, 0x76, 0x38, 0x2d };
	private static byte[] utf8Signature = new byte[] { (byte) 0xef, (byte) 0xbb, (byte) 0xbf };
	private static byte[] utf16LeSignature = new byte[] { (byte) 0xff, (byte) 0xfe };
	private static byte[] utf16BeSignature = new byte[] { (byte) 0xfe, (byte) 0xff };
	private static byte[] utf32LeSignature = new byte[] { (byte) 0xff, (byte) 0xfe, 0x00, 0x00 };
	private static byte[] utf32BeSignature = new byte[] { 0x00, 0x00, (byte) 0xfe, (byte) 0xff };
	/**
	 * Parallel to encodings: the signature at index i belongs to encodings[i], so both arrays must
	 * keep the same order.
	 */
	private static byte[] signatures[] = new byte[][]
	{
			utf8Signature, utf7Signature, utf16LeSignature, utf16BeSignature
	};
	private static Encoding encodings[] = new Encoding[]
	{
			Encoding.getUTF8(), Encoding.getUTF7(), Encoding.getUnicode(), Encoding.getBigEndianUnicode()
	};

	static
	{
		codePageMap = new HashMap();
		codePageMap.put(0, 1252);
		codePageMap.put(1, 1252);
		codePageMap.put(77, 10000);
		codePageMap.put(78, 10001);
		codePageMap.put(79, 10003);
		codePageMap.put(80, 10008);
		codePageMap.put(81, 10002);
		codePageMap.put(83, 10005);
		codePageMap.put(84, 10004);
		codePageMap.put(85, 10006);
		codePageMap.put(86, 10081);
		codePageMap.put(87, 10021);
		codePageMap.put(88, 10029);
		codePageMap.put(89, 10007);
		codePageMap.put(128, 932);
		codePageMap.put(129, 949);
		codePageMap.put(130, 1361);
		codePageMap.put(134, 936);
		codePageMap.put(136, 950);
		codePageMap.put(161, 1253);
		codePageMap.put(162, 1254);
		codePageMap.put(163, 1258);
		codePageMap.put(177, 1255);
		codePageMap.put(178, 1256);
		codePageMap.put(186, 1257);
		codePageMap.put(204, 1251);
		codePageMap.put(222, 874);
		codePageMap.put(238, 1250);
		codePageMap.put(254, 437);
		codePageMap.put(255, 850);
	}

	public static int getCodePage(int code, int fallback)
	{
		Object pageObj = codePageMap.get(code);
		// A hit unboxes the stored value: getCodePage(128, 1252) returns 932, while an unmapped
		// code such as 5 returns the fallback 1252; codes 0 and 1 both map to 1252.
		if (pageObj != null) return (int)pageObj;
		else return fallback;
	}

	public static byte[] getUtf7Signature()
	{
		return utf7Signature;
	}
}
