/*
 * Builds outgoing packets as hex strings and writes them to a socket the caller supplies. start
 * picks the mode. Type 1 wraps the content in a fixed header, the serial number and a trailer, and
 * sends one packet. Type 2 treats the content as a file path and sends a start packet, then one
 * framed packet per read of up to 200 bytes, then an end packet. Everything passes through
 * HexString2Bytes, so the serial number and text content must be even-length hex, and write errors
 * are logged, not thrown.
 */
package com.dralarel.xunbao.network;

import android.util.Log;

import com.dralarel.xunbao.util.Hex;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.Socket;

public class ClientSendThread {

	private int type;// 1-文本包,2-文件传输
	private String serialNum;// 序列号
	private String content;// 包内容
	private long sendTime=0;
	private Socket mSocket;
	/**
	 * Synchronized so that two callers cannot interleave packets on the stream of one instance.
	 * Any type other than 1 or 2 sends nothing.
	 */
	public  synchronized void start(Socket socket,int ty, String serialNumber, String contence) {
		mSocket=socket;
		this.type = ty;
		this.serialNum = serialNumber;
		this.content = contence;
		FileInputStream fileInputStream = null;
		try {
			OutputStream outputStream = mSocket.getOutputStream();
			if (type == 1) {// 文本
				String contentTextLocation =  "40240011" + serialNum +content+ "ffff0d0a";
				byte[] str = HexString2Bytes(contentTextLocation);
				outputStream.write(str, 0, str.length);
				outputStream.flush();
				 // Only text sends set this timestamp, so getSendtime returns 0 until the first
				 // type 1 packet has been written.
				 sendTime = System.currentTimeMillis();
				
			}else if (type == 2) {// 文件传输
				File file = new File(contence);
				if (file.exists()) {
					int byteSum = 0;
					fileInputStream = new FileInputStream(contence);
					byte[] buffer1 = HexString2Bytes("40240016" + serialNum +"90837374617274"+"ffff0d0a");
					outputStream.write(buffer1, 0, buffer1.length);
					outputStream.flush();
					Log.e("传输文件", "开始");
					byte[] buffer = new byte[200];
					byte[] frameEnd = HexString2Bytes("ffff0d0a");
					byte[] buffer3 = HexString2Bytes("40240012" + serialNum +"9083");
					int byteCount;
					// 每块数据: 包头(含长度) + 文件数据 + 包尾
					while ((byteCount = fileInputStream.read(buffer)) != -1) {
						Log.e("转换前",(byteCount+buffer3.length+frameEnd.length)+"=>");
						// The length counts header, data and trailer. For a full 200-byte read
						// with an 8-hex-digit serial, buffer3 is 4+4+2=10 bytes and the trailer is
						// 4, giving 214.
						String length= Hex.formattingH(byteCount+buffer3.length+frameEnd.length);
						Log.e("转换后",(byteCount+buffer3.length+frameEnd.length)+"=>"+length);
						byte[] buffer2 = HexString2Bytes("4024"+length+serialNum+"9083");
						byte[] buffer4 = new byte[buffer2.length + byteCount + frameEnd.length];
						System.arraycopy(buffer2, 0, buffer4, 0, buffer2.length);
						System.arraycopy(buffer, 0, buffer4, buffer2.length, byteCount);
						System.arraycopy(frameEnd, 0, buffer4, buffer2.length
								+ byteCount, frameEnd.length);
						outputStream.write(buffer4, 0, buffer4.length);
						outputStream.flush();
						byteSum += byteCount;
					}
					fileInputStream.close();
				}
				// This is sent even when the file does not exist, so every type 2 call ends with
				// this packet unless a write fails first.
				byte[] buffer2 = HexString2Bytes("40240014" + serialNum +  "9083656E64ffff0d0a");
				outputStream.write(buffer2, 0, buffer2.length);
				Log.e("传输文件", "完毕");
			}
		} catch (Exception e) {
			Log.e("Socket发送失败 ","++++++++++++++++++++++++++++++++++++++++++++++++++++");
			// A failed write leaves the file loop early, before its own close.
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (Exception closing) {
				}
			}
		}
	}

	
	
	
	/**
	 * 十六进制表示的字符串转换为字节数组
	 * 
	 * @param hexstr
	 *            十六进制表示的字符串
	 * @return byte[] 字节数组
	 */
	private static byte[] HexString2Bytes(String hexstr) {
		// Two hex digits make one byte; for example "ff" gives (15<<4)|15 = 0xff. An odd trailing
		// digit is dropped by the integer division.
		byte[] b = new byte[hexstr.length() / 2];
		int j = 0;
		for (int i = 0; i < b.length; i++) {
			char c0 = hexstr.charAt(j++);
			char c1 = hexstr.charAt(j++);
			b[i] = (byte) ((parse(c0) << 4) | parse(c1));
		}
		return b;
	}

	/**
	 * 十六进制字符转换成对应的数值
	 * 
	 * @param c
	 * @return
	 */
	private static int parse(char c) {
		if (c >= 'a')
			return (c - 'a' + 10) & 0x0f;
		if (c >= 'A')
			return (c - 'A' + 10) & 0x0f;
		return (c - '0') & 0x0f;
	}
	// 获取发送命令的时间
	  public  long getSendtime(){
		  	
		  return sendTime;
	  }
}
