/*
 * Runs a remote key injection session that relays messages between a card device, reached through
 * a CommunicationManagerBase, and a key server, reached over a TCP socket. InjectionJob drives the
 * steps in a fixed order: a handshake that yields the server host and port, opening the socket,
 * then three request/reply rounds (PEDI, PEDK repeated while the server reports keys remaining,
 * and PEDV). In each round a prepare method fills sendBuffer, sendToRkms writes it, a ReaderThread
 * gathers the reply into receivedData, and a process method checks fields and forwards
 * certificates, randoms, hashes and signatures to the device. Every device command goes through
 * dataTransfer.SentRecvMSG, whose reply list is read as a status byte at index 1 and payload from
 * index 2. Any nonzero status ends the job, and every return after the devInfo check hands
 * callBack back to the manager.
 */
package com.landicorp.rkmssrc;

import android.annotation.SuppressLint;
import android.os.ConditionVariable;
import android.os.StrictMode;
import android.util.Log;

import com.landicorp.emv.comm.api.CommunicationCallBack;
import com.landicorp.emv.comm.api.CommunicationManagerBase;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class RKMSInjection {
	/**
	 * Opened by a reader thread once a complete server reply has arrived, or when a read fails
	 * while not stopped, and awaited by InjectionJob for up to 120 s; InjectionJob closes it after
	 * each wait so the next round blocks again.
	 */
	private ConditionVariable responseSignal = new ConditionVariable();
	/**
	 * Each ReaderThread clears this when it starts and loops until closeSocket sets it; an
	 * IOException raised after it is set does not open responseSignal.
	 */
	public volatile boolean mStop = false;	
	private Socket socket = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	/**
	 * Outgoing server message: each prepare method resets sendLength to 0, writes the opening byte
	 * 0x5B, adds fields through appendField and ends with 0x5D; sendToRkms then writes the first
	 * sendLength bytes. Nothing checks the 10240-byte limit.
	 */
	private byte[] sendBuffer = new byte[1024*10];
	private int sendLength = 0;
	/**
	 * Server reply text, one char per received byte; cleared before every send and parsed by
	 * extractField.
	 */
	private String receivedData = "";
	/**
	 * Device random from the latest getDeviceRandom call, kept so the matching process method can
	 * place it in the data it hashes; deviceRandomLength holds its length.
	 */
	private byte[] deviceRandom = new byte[10];
	private int deviceRandomLength = 0;
	
	/**
	 * Its mManager is set in InjectionJob before the first device command.
	 */
	private DataTransfer dataTransfer = new DataTransfer();
	/**
	 * Sent as the DG field of the PEDI message; taken from InjectionJob's devInfo.
	 */
	private String deviceInfo = "";

	/**
	 * Filled from the handshake reply and used by openSocket; empty and 0 until then.
	 */
	private String ipAddress = "";
	private int port = 0;
	/**
	 * KN value from the latest PEDK reply; InjectionJob repeats the PEDK round while it is
	 * nonzero.
	 */
	private int remainLength = 0;
	
	
	/**
	 * Sends the signature bytes as command 0x42 0x00 plus signLen bytes and returns 0 only when
	 * the exchange works and the reply status is zero; a send failure and a rejected signature
	 * both give 1.
	 */
	private byte startVerifySign(byte[] signInfo, int signLen)
	{
		byte data[] = new byte[signLen + 256];
		List<Byte> out = new ArrayList<Byte>();
		
		Log.d("RKMS_Injection&Switch","1.0.5.0105--EA_RKIStartVerifySign begin--");
		data[0] = (byte)0x42;
		data[1] = (byte)0x00;
		System.arraycopy(signInfo, 0, data, 2, signLen);
		
		if(dataTransfer.SentRecvMSG(data, signLen+2, 10*1000, out) != 0)
		{
			Log.d("RKMS_Injection&Switch","1.0.5.0105--EA_RKIStartVerifySign:sent command fail");
			return 1;
		}
		
		if(out.get(1) != 0)
		{
			Log.d("RKMS_Injection&Switch","1.0.5.0105--EA_RKIStartVerifySign:verifysign fail!");
			return 1;
		}
		
		return 0;
	}
	
	/**
	 * Asks the device for a certificate of type certType with 0x42 0x03 (processPedis asks for
	 * 0x31, then 0x30). On status 0 the payload is copied to the start of cert. pCertLen[0] gets
	 * the payload length whatever the status, and the status byte is returned, or 1 when the
	 * exchange fails.
	 */
	private byte getDeviceCert(byte certType, byte[] cert, int[] pCertLen)
	{
		byte data[] = new byte[3];
		List<Byte> out = new ArrayList<Byte>();
		byte rt = 0;
		
		Log.d("RKMS_Injection&Switch","1.0.5.0105--EA_RKIGetDeviceCert begin--");
		data[0] = (byte)0x42;
		data[1] = (byte)0x03;
		data[2] = certType;
		if(dataTransfer.SentRecvMSG(data, 3, 10*1000, out) != 0)
		{
			Log.d("RKMS_Injection&Switch","1.0.5.0105--EA_RKIGetDeviceCert:devicecert fail");
			return 1;
		}
		
		rt = out.get(1);
		if(rt == 0)
		{
			for(int i = 2; i< out.size(); i++)
			{
				cert[i-2] = out.get(i);
			}
		}
		
		pCertLen[0] = out.size()-2;
		return rt;
	}	
	
	/**
	 * Reports a result byte to the device with 0x42 0x0A. The process methods send a nonzero code
	 * before aborting and 0 once the server's answer is "Y". Returns the device's status, or 1 if
	 * the send fails.
	 */
	private byte sendRetCode(byte retCode)
	{
		List<Byte> out = new ArrayList<Byte>();
		byte data[] = new byte[3];	
		
		Log.d("RKMS_Injection&Switch","1.0.5.0105--EA_RKISendRetCode begin--");
		data[0] = (byte)0x42;
		data[1] = (byte)0x0A;
		data[2] = retCode;
		if(dataTransfer.SentRecvMSG(data, 3, 10*1000, out) != 0)
		{
			Log.d("RKMS_Injection&Switch","1.0.5.0105--EA_RKISendRetCode:sent return code fail");
			return 1;
		}
		
		byte rt = out.get(1);
		if(rt == 0)
		{
			Log.d("RKMS_Injection&Switch","1.0.5.0105--EA_RKISendRetCode:done");
		}
			
		return rt;
	}
		
	/**
	 * Forwards a server certificate with the header 0x42 0x04, type, 0x00; processPedisResponse
	 * passes type 0 for the CD value and 1 for CC. Returns the reply status, or 1 on a send
	 * failure.
	 */
	private byte sendRkmsCert(byte type, byte[] cert, int certLen)
	{
		byte data[] = new byte[certLen+256];
		List<Byte> out = new ArrayList<Byte>();
		
		Log.d("RKMS_Injection&Switch","1.0.5.0105--EA_RKISendRKMSCert begin--");
		data[0] = (byte)0x42;
		data[1] = (byte)0x04;
		data[2] = type;
		data[3] = (byte)0x00;
		System.arraycopy(cert, 0, data, 4, certLen);
		
		if(dataTransfer.SentRecvMSG(data, certLen+4, 10*1000, out) != 0)
		{
			Log.d("RKMS_Injection&Switch","1.0.5.0105--EA_RKISendRKMSCert: sent RKMS cert fail!");
			return 1;
		}
		
		return out.get(1);
	}
		
	/**
	 * Gives the device data to hash with the header 0x42 0x01 0x00 hashType; the PEDK package uses
	 * type 0x03 and the PEDV package 0x05. Returns the reply status, or 1 on a send failure.
	 */
	private byte hashData(byte hashType, byte[] hashData, int dataLen)
	{
		byte data[] = new byte[dataLen + 256];
		List<Byte> out = new ArrayList<Byte>();
		
		Log.d("RKMS_Injection&Switch","1.0.5.0105--EA_RKIHashData begin--");
		data[0] = (byte)0x42;
		data[1] = (byte)0x01;
		data[2] = (byte)0x00;
		data[3] = hashType;
		System.arraycopy(hashData, 0, data, 4, dataLen);
		
		if(dataTransfer.SentRecvMSG(data, dataLen+4, 10*1000, out) != 0)
		{
			Log.d("RKMS_Injection&Switch","1.0.5.0105--EA_RKIHashData: sent hash fail!");
			return 1;
		}
		
		return out.get(1);
	}	
	
	/**
	 * Fixed command 0x42 0x06 0x04; on status 0 the payload goes to outRandom, and the length is
	 * set whatever the status. Callers copy the result into the 10-byte deviceRandom.
	 */
	private byte getDeviceRandom(byte[] outRandom, int[] pRandomLen)
	{
		byte data[] = {0x42,0x06,0x04};
		List<Byte> out = new ArrayList<Byte>();
		byte rt = 0;
		
		Log.d("RKMS_Injection&Switch","1.0.5.0105--EA_RKIGetDeviceRandom begin--");
		rt = dataTransfer.SentRecvMSG(data, 3, 10*1000, out);
		if(rt != 0)
		{
			Log.d("RKMS_Injection&Switch","1.0.5.0105--EA_RKIGetDeviceRandom:get device random fail!");
			return 1;
		}
		
		rt = out.get(1);
		if(rt == 0)
		{
			for(int i = 2; i< out.size(); i++)
			{
				outRandom[i-2] = out.get(i);
			}
		}
		pRandomLen[0] = out.size()-2;
		
		return rt;
	}
	
	/**
	 * Command 0x42 0x07 signType; prepareKeyInfo asks for type 0x02 and prepareKvData for 0x04,
	 * and each sends the result as hex in KA.
	 */
	private byte getSignData(byte signType, byte[] signData, int[] pSignDataLen)
	{
		byte data[] = new byte[3];
		List<Byte> out = new ArrayList<Byte>();
		byte rt = 0;
		
		Log.d("RKMS_Injection&Switch","1.0.5.0105--EA_RKIGetSignData begin--");
		data[0] = (byte)0x42;
		data[1] = (byte)0x07;
		data[2] = signType;
		if(dataTransfer.SentRecvMSG(data, 3, 10*1000, out) != 0)
		{
			Log.d("RKMS_Injection&Switch","1.0.5.0105--EA_RKIGetSignData:get sign data fail");
			return 1;
		}
		
		rt = out.get(1);
		if(rt == 0)
		{
			for(int i = 2; i< out.size(); i++)
			{
				signData[i-2] = out.get(i);
			}
		}
		
		pSignDataLen[0] = out.size()-2;
		return rt;
	}	
	
	/**
	 * Passes the server's RD bytes to the device after the header 0x42 0x0B; returns the reply
	 * status, or 1 on a send failure.
	 */
	private byte sendRkmsRandom(byte[] rkmsRandom, int randomLen)
	{
		byte data[] = new byte[randomLen+256];
		List<Byte> out = new ArrayList<Byte>();
		
		Log.d("RKMS_Injection&Switch","1.0.5.0105--EA_RKISendRKMSRandom begin--");
		data[0] = (byte)0x42;
		data[1] = (byte)0x0B;
		System.arraycopy(rkmsRandom, 0, data, 2, randomLen);
		
		if(dataTransfer.SentRecvMSG(data, randomLen+2, 10*1000, out) != 0)
		{
			Log.d("RKMS_Injection&Switch","1.0.5.0105--EA_RKISendRKMSRandom:sent RD-RKMS fail");
			return 1;
		}
		
		return out.get(1);
	}	
	
	/**
	 * Builds the PEDI message: AO, VS, DG, then RG and RF from the device's algorithm info, the CC
	 * and CD device certificates and CE, closed with 0x5D. Returns 0 with sendBuffer complete, or
	 * the failing status with the buffer half built, in which case InjectionJob aborts before
	 * sending.
	 */
	private byte processPedis()
	{
		byte rt = 0;
		byte[] data = new byte[1024*2];
		byte[] tlvData = new byte[512];
		int[] dataLen = new int[1];
		byte[] inBuffer;
		List<Byte> out = new ArrayList<Byte>();
		
		sendLength = 0;
		sendBuffer[sendLength] = 0x5B;
		sendLength++;//init send buffer
		appendField("AO","PEDI");
		appendField("VS","2");
		byte data_3[] = {0x42,0x0C};//get Algorithm info
		inBuffer = new byte[512];
		Log.d("RKMS_Injection&Switch","1.0.5.0105--EA_RKIGetAlgrithminfo begin--");
		if(dataTransfer.SentRecvMSG(data_3, 2, 10*1000, out) != 0)
		{
			Log.d("RKMS_Injection&Switch","1.0.5.0105--EA_RKIGetAlgrithminfo:sent command fail");
			rt = 1;
		}
		else
		{
			rt = out.get(1);
			if(rt == 0)
			{
				for(int i = 2; i< out.size(); i++)
				{
					inBuffer[i] = out.get(i);
				}
				System.arraycopy(inBuffer, 2, data, 0, out.size());
			}
			dataLen[0] = out.size()-2;
		}
		
		if(rt != 0)
		{
			Log.d("RKMS_Injection&Switch","1.0.5.0105--PEDIS:get Algrithm info fail!");
			return rt;
		}
		
		appendField("DG", deviceInfo);
		int i = 0;
		int bFitRKMSMethod = 0;
		byte tag;
		byte len;
		
		// The algorithm info payload is read as records of tag, one length byte and value, and the
		// loop needs two bytes left to start a record. Example: payload 03 01 31 gives tag 0x03
		// and length 1, appends RF "1" and marks the RF method as found.
		while(i + 1 < dataLen[0])
		{
			tag = data[i++];
			len = data[i++];
			// The length is compared with the whole payload length only; a larger one returns 1.
			if(len <= dataLen[0])
			{
				System.arraycopy(data, i, tlvData, 0, len);
			}
			else
			{
				Log.d("RKMS_Injection&Switch","1.0.5.0105--PEDIS:TLV length error!");
				return 1;
			}
			
			i += len;
			// Tag 0x01 is skipped. Tags 0x02 and 0x03 append RG or RF as "1" when the first value
			// byte is 0x31 and "0" otherwise. Any other tag sets len to 0, so the check below
			// returns 0x81, as does a known tag whose value length is 0.
			switch(tag)
			{			
				case (byte)0x01:
					break;
				case (byte)0x02:
					Log.d("","");
					if(tlvData[0] == 0x31)
						appendField("RG","1");
					else
						appendField("RG","0");
					break;
				case (byte)0x03:
					if(tlvData[0] == 0x31)
						appendField("RF","1");
					else
						appendField("RF","0");
					bFitRKMSMethod = 1;
					break;
				default:
					len = 0;
					break;				
			}
			
			if(len == 0)
			{
				Log.d("RKMS_Injection&Switch","1.0.5.0105--PEDIS:TLV Tag error");
				return (byte)0x81;
			}
		}
		
		// Without a tag 0x03 record the job stops with 0x82 and no certificate is read.
		if(bFitRKMSMethod == 0)
		{
			Log.d("RKMS_Injection&Switch","1.0.5.0105--PEDIS:do not have RKMS cert return method");
			return (byte)0x82;
		}
		
		// data and dataLen are reused: the 0x31 certificate goes out as CC and the 0x30 one as CD,
		// both as uppercase hex.
		rt = getDeviceCert((byte)0x31, data, dataLen);
		if(rt != 0)
		{
			Log.d("RKMS_Injection&Switch","1.0.5.0105--PEDIS:EA_RKIGetDeviceCert encrypt cert error!");
			return rt;
		}		
		appendField("CC", bytesToHex(data, dataLen[0]));
		
		rt = getDeviceCert((byte)0x30, data, dataLen);
		if(rt != 0)
		{
			Log.d("RKMS_Injection&Switch","1.0.5.0105--PEDIS:EA_RKIGetDeviceCert sign cert error!");
			return rt;
		}	
		appendField("CD", bytesToHex(data, dataLen[0]));		
		
		appendField("CE", "1");		
		
		sendBuffer[sendLength] = 0x5D;
		sendLength++;
		return rt;
	}
	
	/**
	 * Checks the PEDI reply: AO, then AN, then forwards CD, CC and RD to the device in that order.
	 * A missing field or a non-"Y" answer is reported to the device with sendRetCode and that code
	 * is returned. When the device rejects a forwarded item, its status is returned without
	 * another report.
	 */
	private byte processPedisResponse()
	{
		byte rt = 0;
		byte[] rkmsCert = new byte[1024*8];
		int[] certLen = new int[1];
		
		String strAO = extractField("AO");
		if(strAO.length() == 0)
		{
			Log.d("RKMS_Injection&Switch","1.0.5.0105--PEDIS2:can't get code id");
			sendRetCode((byte)0x47);
			return (byte)0x47;
		}
		
		// The device is told 0x01, but the returned status comes from handleErrorResponse, so an
		// ERRO reply maps its AM code and anything else gives 1.
		if(strAO.compareTo("PEDI") != 0)
		{
			Log.d("RKMS_Injection&Switch","1.0.5.0105--PEDIS2:it's not PEDI");
			sendRetCode((byte)0x01);
			return handleErrorResponse(strAO);
		}
	
		String strAN = 	extractField("AN");
		if(strAN.length() == 0)
		{
			sendRetCode((byte)0x01);
			Log.d("RKMS_Injection&Switch","1.0.5.0105--PEDIS2:can not get answer code");
			return (byte)0x01;
		}
		
		// "N" gives 0x49; any other answer but "Y" gives 1.
		if(strAN.compareTo("Y") != 0)
		{
			Log.d("RKMS_Injection&Switch","1.0.5.0105--PEDIS2:answer code is wrong");
			if(strAN.compareTo("N") == 0)
			{
				rt = (byte)0x49;
				sendRetCode(rt);
				return rt;
			}
			
			rt = 1;
			sendRetCode(rt);
			return rt;
		}
		
		// The 0 acknowledgement is sent only after a "Y" answer and before any certificate is
		// forwarded.
		rt = sendRetCode((byte)0);
		if(rt != 0)
		{
			Log.d("RKMS_Injection&Switch","1.0.5.0105--PEDIS2:send retcode fail");
			return rt;
		}
		
		String strCD = extractField("CD");
		if(strCD.length() == 0)
		{
			Log.d("RKMS_Injection&Switch","1.0.5.0105--PEDIS2:get RKMS(CD) sign cert fail");
			sendRetCode((byte)0x30);
			return (byte)0x30;
		}
		
		// hexToBytes stops at the 8192-byte buffer, which is reused for CC and RD.
		hexToBytes(strCD, rkmsCert, certLen);		
		rt = sendRkmsCert((byte)0, rkmsCert, certLen[0]); 	
		if(rt != 0)
		{
			Log.d("RKMS_Injection&Switch","1.0.5.0105--PEDIS2:send RKMS(CD) sign cert fail");
			return rt;
		}
		
		String strCC = extractField("CC");
		if(strCC.length() == 0)
		{
			sendRetCode((byte)0x31);
			Log.d("RKMS_Injection&Switch","1.0.5.0105--PEDIS2:can not get encrypt cert");
			return (byte)0x31;
		}
		
		hexToBytes(strCC, rkmsCert, certLen);		
		rt = sendRkmsCert((byte)1, rkmsCert, certLen[0]); 		
		if(rt != 0)
		{
			Log.d("RKMS_Injection&Switch","1.0.5.0105--PEDIS2:sent RKMS cert fail");
			return rt;
		}
		
		String strRD = extractField("RD");
		if(strRD.length() == 0)
		{
			sendRetCode((byte)0x32);
			Log.d("RKMS_Injection&Switch","1.0.5.0105--PEDIS2:get random data fail");
			return (byte)0x32;
		}
		
		hexToBytes(strRD, rkmsCert, certLen);
		rt = sendRkmsRandom(rkmsCert,certLen[0]);
		if(rt != 0)
		{
			Log.d("RKMS_Injection&Switch","1.0.5.0105--PEDIS2:send random data fail");			
			return rt;			
		}		
		
		return 0;
	}
	
	/**
	 * Builds the PEDK message: AO, FC, CE, then KN (key count from 0x42 0x02), RD (a fresh device
	 * random, also kept in deviceRandom for processKeyResponse) and KA (sign data type 0x02).
	 */
	private byte prepareKeyInfo()
	{
		byte rt = 0;
		byte[] data = new byte[1024*2];
		int pLen[] = new int[1];
		List<Byte> out = new ArrayList<Byte>();
		
		sendLength = 0;
		sendBuffer[sendLength] = 0x5B;
		sendLength++;		
		appendField("AO","PEDK");
		appendField("FC","1");
		appendField("CE","1");
		
		byte data_3[] = {0x42,0x02};//get key number information
		Log.d("RKMS_Injection&Switch","1.0.5.0105--EA_RKIGetKeyNum begin--");
		if(dataTransfer.SentRecvMSG(data_3, 2, 10*1000, out) != 0)
		{
			Log.d("RKMS_Injection&Switch","1.0.5.0105--EA_RKIGetKeyNum:get key num fail");
			rt = 1;
		}
		else
		{
			rt = out.get(1);
			if(rt == 0)
			{
				for(int i = 2; i< out.size(); i++)
				{
					data[i-2] = out.get(i);
				}
			}
			pLen[0] = out.size()-2;
		}
		
		if(rt != 0)
		{
			Log.d("RKMS_Injection&Switch","1.0.5.0105--PEDKS:get key num fail");
			return rt;
		}
		
		// The two nibble terms add up to data[1] & 0xFF. Example: {0x01, 0x2A} gives 256 + 2*16 +
		// 10 = 298, sent as KN "298". data[0] is a signed byte, so values from 0x80 up make the
		// sum negative.
		int nKeyNum = (data[0]*256 + ((data[1]>>4)&0x0f) * 16 + (data[1] & 0x0f));
		appendField("KN", Integer.toString(nKeyNum));
		
		rt = getDeviceRandom(data,pLen);
		if(rt != 0)
		{
			Log.d("RKMS_Injection&Switch","1.0.5.0105--PEDKS:get dev RD fail");
			return rt;
		}
		
		deviceRandomLength = pLen[0];
		System.arraycopy(data, 0, deviceRandom, 0, pLen[0]);
		appendField("RD", bytesToHex(data, pLen[0]));
				
		rt = getSignData((byte)0x02, data, pLen);
		if(rt != 0)
		{
			Log.d("RKMS_Injection&Switch","1.0.5.0105--PEDKS:get sign data fail");
			return rt;
		}
		appendField("KA", bytesToHex(data, pLen[0]));
		
		sendBuffer[sendLength] = 0x5D;
		sendLength++;
		
		return 0;
	}
	/**
	 * Checks the PEDK reply and drives the device: acknowledgement, RKMS random, hash of a package
	 * built from the reply, verification of KA, then the AP bytes (0x42 0x08) and the KB bytes
	 * (0x42 0x09). It also stores KN in remainLength, which decides whether InjectionJob runs
	 * another PEDK round.
	 */
	private byte processKeyResponse()
	{
		byte rt = 0;
		int[] pLen = new int[1];
		byte[] data = new byte[1024*8];
		byte[] pkg = new byte[1024*8];
		
		String strAO = extractField("AO");
		if(strAO.length() == 0)
		{
			Log.d("RKMS_Injection&Switch","1.0.5.0105--PEDKS2:AO[cannot get code id]");
			rt = (byte)0x47;
			sendRetCode(rt);
			return rt;
		}
		
		if(strAO.compareTo("PEDK") != 0)
		{
			Log.d("RKMS_Injection&Switch","1.0.5.0105--PEDKS2:PEDK[code id error]");
			rt = (byte)0x01;
			sendRetCode(rt);
			
			return handleErrorResponse(strAO);
		}
		
		String strKN = extractField("KN");
		if(strKN.length() == 0)
		{
			Log.d("RKMS_Injection&Switch","1.0.5.0105--PEDKS2:PEDK[code id error]");
			rt = (byte)0x33;
			sendRetCode(rt);
			return rt;
		}
		
		// A non-numeric KN throws NumberFormatException, which nothing here catches. remainLength
		// is set before AN is checked.
		int nLen = Integer.parseInt(strKN);
		remainLength = nLen;
		Log.d("RKMS_Injection&Switch","1.0.5.0105--PEDKS2: RemainLen=" + Integer.toString(nLen));
		// KN fills the first two package bytes. Example: 42 gives {0, 42} and 250 gives {2, 50}; a
		// negative value takes the else branch.
		if(nLen >= 0 && nLen<100)
		{
			pkg[0] = 0x00;
			pkg[1] = (byte)(nLen & 0xFF);
		}
		else
		{
			pkg[0] = (byte)(nLen/100);
			pkg[1] = (byte)(nLen%100);
		}		
		String strAN = extractField("AN");
		if(strAN.length() == 0)
		{
			Log.d("RKMS_Injection&Switch","1.0.5.0105--PEDKS2:AN[cannot get answer code]");
			rt = (byte)0x38;
			sendRetCode(rt);
			return rt;
		}
		
		if(strAN.compareTo("Y") != 0)
		{
			Log.d("RKMS_Injection&Switch","1.0.5.0105--PEDKS2:answer code is wrong");
			if(strAN.compareTo("N") == 0)
			{
				rt = (byte)0x49;
				sendRetCode(rt);
				return rt;
			}
			
			rt = 1;
			sendRetCode(rt);
			return rt;
		}	
		
		// The hashed package is: two KN bytes, 0x59, the AP and KB bytes, deviceRandom, the server
		// RD bytes and a final 0x01.
		pkg[2] = 0x59;
		rt = sendRetCode((byte)0);
		if(rt != 0)
		{
			Log.d("RKMS_Injection&Switch","1.0.5.0105--PEDKS2:sent return code fail");
			return rt;
		}
		
		String strAP = extractField("AP");
		if(strAP.length() == 0)
		{
			Log.d("RKMS_Injection&Switch","1.0.5.0105--PEDKS2:AP[cannot get tr34block]");
			rt = (byte)0x34;
			sendRetCode(rt);
			return rt;
		}
		
		String strTR34 = "";
		// AP and KB are joined as hex text before decoding, so their bytes sit back to back only
		// when AP has an even number of digits.
		strTR34 = strTR34 + strAP;
		
		String strKB = extractField("KB");
		if(strKB.length() == 0)
		{
			Log.d("RKMS_Injection&Switch","1.0.5.0105--PEDKS2:KB[cannot get asn1kb]");
			rt = (byte)0x35;
			sendRetCode(rt);
			return rt;
		}
		
		strTR34 = strTR34 + strKB;
		
		Log.d("RKMS_Injection&Switch","1.0.5.0105--PEDKS2:KB="+strKB);
		
		hexToBytes(strTR34, data, pLen);
		// The data must fit in the 8192-byte package behind the 3 leading bytes, with room for
		// deviceRandom.
		if(pLen[0] + 3 + deviceRandomLength > pkg.length)
		{
			Log.d("RKMS_Injection&Switch","1.0.5.0105--PEDKS2:AP/KB length error");
			rt = 1;
			sendRetCode(rt);
			return rt;
		}
		System.arraycopy(data, 0, pkg, 3, pLen[0]);
		
		int nOffset = 0;
		nOffset = pLen[0] + 3;
		System.arraycopy(deviceRandom, 0, pkg, nOffset, deviceRandomLength);		
		nOffset += deviceRandomLength;
		
		String strRD = extractField("RD");
		if(strRD.length() == 0)
		{
			Log.d("RKMS_Injection&Switch","1.0.5.0105--PEDKS2:RD[cannot not get padding method]");
			rt = (byte)0x32;
			sendRetCode(rt);
			return rt;			
		}
		
		hexToBytes(strRD, data, pLen);
		// Makes sure RD and the trailing 0x01 still fit.
		if(nOffset + pLen[0] + 1 > pkg.length)
		{
			Log.d("RKMS_Injection&Switch","1.0.5.0105--PEDKS2:RD length error");
			rt = 1;
			sendRetCode(rt);
			return rt;
		}
		// The RD bytes go to the device before they are copied into the package.
		rt = sendRkmsRandom(data,pLen[0]);
		if(rt != 0)
		{				
			Log.d("RKMS_Injection&Switch","1.0.5.0105--PEDKS2:sent RKMS Random fail");
			return rt;		
		}
		
		System.arraycopy(data, 0, pkg, nOffset, pLen[0]);
		nOffset += pLen[0];
		
		// Only the presence of CE is checked; its value is not used, and the package always ends
		// with 0x01.
		String strCE = extractField("CE");
		if(strCE.length() == 0)
		{
			Log.d("RKMS_Injection&Switch","1.0.5.0105--PEDKS2:CE[cannot get padding method]");
			rt = (byte)0x36;
			sendRetCode(rt);
			return rt;
		}
		pkg[nOffset] = 0x01;
		nOffset++;
		
		rt = hashData((byte)0x03, pkg, nOffset);
		if(rt != 0)
		{
			Log.d("RKMS_Injection&Switch","1.0.5.0105--PEDKS2:sent HASH fail");			
			return rt;		
		}
		
		String strKA = extractField("KA");
		if(strKA.length() == 0)
		{
			Log.d("RKMS_Injection&Switch","1.0.5.0105--PEDKS2:get sign data fail");
			rt = (byte)0x37;
			sendRetCode(rt);
			return rt;
		}

		// data is decoded three more times, for KA, AP and KB, so each step overwrites the bytes
		// the previous one used.
		hexToBytes(strKA, data, pLen);
		rt = startVerifySign(data, pLen[0]);
		if(rt != 0)
		{
			Log.d("RKMS_Injection&Switch","1.0.5.0105--PEDKS2:KA[verifysign fail]");
			return rt;
		}
		
		// AP and KB are sent on their own, not as the joined form that was hashed; the device
		// status at index 1 is the result.
		hexToBytes(strAP, data, pLen);
		byte data_3[] = new byte[pLen[0] + 256];
		List<Byte> out = new ArrayList<Byte>();	
		Log.d("RKMS_Injection&Switch","1.0.5.0105--EA_RKISendEncTK begin--");
		data_3[0] = 0x42;
		data_3[1] = 0x08;
		System.arraycopy(data, 0, data_3, 2, pLen[0]);
		
		if(dataTransfer.SentRecvMSG(data_3, pLen[0]+2, 10*1000, out) != 0)
		{
			Log.d("RKMS_Injection&Switch","1.0.5.0105--EA_RKISendEncTK:sent command fail!");
			rt = 1;
		}
		else
		{
			rt = out.get(1);
		}
		
		if(rt != 0)
		{
			Log.d("RKMS_Injection&Switch","1.0.5.0105--PEDKS2:sent EncTK fail");
			return rt;
		}
		
		hexToBytes(strKB, data, pLen);
		data_3 = new byte[pLen[0] + 256];
		out = new ArrayList<Byte>();	
		Log.d("RKMS_Injection&Switch","1.0.5.0105--EA_RKISendEnckey begin--");
		data_3[0] = 0x42;
		data_3[1] = 0x09;
		System.arraycopy(data, 0, data_3, 2, pLen[0]);
		
		if(dataTransfer.SentRecvMSG(data_3, pLen[0]+2, 10*1000, out) != 0)
		{
			Log.d("RKMS_Injection&Switch","1.0.5.0105--EA_RKISendEnckey:send enckey fail");
			rt = 1;
		}
		else
		{
			rt = out.get(1);
		}
		
		if(rt != 0)
		{
			Log.d("RKMS_Injection&Switch","1.0.5.0105--PEDKS2:sent Enckey fail");
			return rt;
		}
		
		return 0;
	}
	/**
	 * Builds the PEDV message: AO, CE, RD (a fresh device random, also kept in deviceRandom), KV
	 * (payload of 0x42 0x0D) and KA (sign data type 0x04).
	 */
	private byte prepareKvData()
	{
		byte rt = 0;
		byte[] data = new byte[1024*2];
		int[] pLen = new int[1];
		List<Byte> out = new ArrayList<Byte>();
		
		sendLength = 0;
		sendBuffer[sendLength] = 0x5B;
		sendLength++;		
		appendField("AO","PEDV");		
		appendField("CE","1");
		
		rt = getDeviceRandom(data,pLen);
		if(rt != 0)
		{
			Log.d("RKMS_Injection&Switch","1.0.5.0105--PEDVS:get dev RD fail");
			return rt;
		}
		
		deviceRandomLength = pLen[0];
		System.arraycopy(data, 0, deviceRandom, 0, pLen[0]);
		appendField("RD", bytesToHex(data, pLen[0]));
		
		byte data_3[] = {0x42,0x0D};//get KV data
		Log.d("RKMS_Injection&Switch","1.0.5.0105--EA_RKIGetKV begin--");
		if(dataTransfer.SentRecvMSG(data_3, 2, 10*1000, out) != 0)
		{
			Log.d("RKMS_Injection&Switch","1.0.5.0105--EA_RKIGetKV:get kv fail");
			rt = 1;
		}
		else
		{
			rt = out.get(1);
			if(rt == 0)
			{
				for(int i = 2; i< out.size(); i++)
				{
					data[i-2] = out.get(i);
				}
			}
			pLen[0] = out.size()-2;
		}
		
		if(rt != 0)
		{
			Log.d("RKMS_Injection&Switch","1.0.5.0105--PEDVS:get KV fail!");
			return rt;
		}
		appendField("KV", bytesToHex(data, pLen[0]));
		
		rt = getSignData((byte)0x04, data, pLen);
		if(rt != 0)
		{
			Log.d("RKMS_Injection&Switch","1.0.5.0105--PEDVS:get sign data fail");
			return rt;
		}
		appendField("KA", bytesToHex(data, pLen[0]));
		
		sendBuffer[sendLength] = 0x5D;
		sendLength++;
		
		return 0;
	}
	/**
	 * Checks the PEDV reply, which carries its answer in BB rather than AN. It hashes a package of
	 * 0x59, deviceRandom, the server RD bytes and 0x01 with type 0x05, verifies KA, and then sends
	 * 0x42 0x0F 0x00, whose status is the job's final result.
	 */
	private byte processKvResponse()
	{
		byte rt = 0;
		int[] pLen = new int[1];
		byte[] data = new byte[1024*2];
		byte[] pkg = new byte[1024];
		
		String strAO = extractField("AO");
		if(strAO.length() == 0)
		{
			rt = (byte)0x47;
			sendRetCode(rt);
			Log.d("RKMS_Injection&Switch","1.0.5.0105--PEDVS2:cannot get code id");
			return rt;
		}
		
		if(strAO.compareTo("PEDV") != 0)
		{
			Log.d("RKMS_Injection&Switch","1.0.5.0105--PEDVS2:cod id is not PEDV");
			rt = (byte)0x01;
			sendRetCode(rt);
			return handleErrorResponse(strAO);
		}
		
		String strBB = extractField("BB");
		if(strBB.length() == 0)
		{
			Log.d("RKMS_Injection&Switch","1.0.5.0105--PEDVS2:cannot get return code");
			rt = (byte)0x39;
			sendRetCode(rt);
			return rt;
		}
		
		if(strBB.compareTo("Y") != 0)
		{
			Log.d("RKMS_Injection&Switch","1.0.5.0105--PEDVS2:answer code is error!");
			if(strBB.compareTo("N") == 0)
			{
				rt = (byte)0x49;
				sendRetCode(rt);
				return rt;
			}
			
			rt = 1;
			sendRetCode(rt);
			return rt;
		}
		
		pkg[0] = 0x59;		
		rt = sendRetCode((byte)0);
		if(rt != 0)
		{
			Log.d("RKMS_Injection&Switch","1.0.5.0105--PEDVS2:send return code fail");
			return rt;
		}
		int nOffset = 1;
		// Unlike the PEDK package there is no KN prefix, so the device random starts at offset 1.
		System.arraycopy(deviceRandom, 0, pkg, nOffset, deviceRandomLength);
		nOffset += deviceRandomLength;
		String strRD = extractField("RD");
		if(strRD.length() == 0)
		{
			Log.d("RKMS_Injection&Switch","1.0.5.0105--PEDVS2:get RKMS RD fail");
			rt = (byte)0x32;
			sendRetCode(rt);
			return rt;
		}
		
		hexToBytes(strRD, data, pLen);
		// RD plus the trailing 0x01 must fit in the 1024-byte package.
		if(nOffset + pLen[0] + 1 > pkg.length)
		{
			Log.d("RKMS_Injection&Switch","1.0.5.0105--PEDVS2:RKMS RD length error");
			rt = 1;
			sendRetCode(rt);
			return rt;
		}
		System.arraycopy(data, 0, pkg, nOffset, pLen[0]);
		nOffset += pLen[0];
		String strCE = extractField("CE");
		if(strCE.length() == 0)
		{
			Log.d("RKMS_Injection&Switch","1.0.5.0105--PEDVS2:CE[cannot get padding method]");
			rt = (byte)0x36;
			sendRetCode(rt);
			return rt;
		}
		pkg[nOffset] = 0x01;
		nOffset++;
		
		rt = hashData((byte)0x05, pkg, nOffset);
		if(rt != 0)
		{
			Log.d("RKMS_Injection&Switch","1.0.5.0105--PEDVS2:send RKIHashData fail");			
			return rt;					
		}
		
		String strKA = extractField("KA");
		if(strKA.length() == 0)
		{
			Log.d("RKMS_Injection&Switch","1.0.5.0105--PEDVS2:get sign data fail");			
			rt = (byte)0x37;
			sendRetCode(rt);
			return rt;
		}
		
		hexToBytes(strKA, data, pLen);
		rt = startVerifySign(data, pLen[0]);
		if(rt != 0)
		{
			Log.d("RKMS_Injection&Switch","1.0.5.0105--PEDVS2:sent VerifySign fail");
			return rt;						
		}
		
		List<Byte> out = new ArrayList<Byte>();
		byte data_3[] = {0x42,0x0F,0x00};
		if(dataTransfer.SentRecvMSG(data_3, 3, 10*1000, out) != 0)
		{
			Log.d("RKMS_Injection&Switch","1.0.5.0105--EA_RKICompleteInject:send CompleteInject command fail");
			rt = 1;
		}
		else			
		{
			rt = out.get(1);
		}

		if(rt != 0)
		{
			Log.d("RKMS_Injection&Switch","1.0.5.0105--PEDVS2:send CompleteInject command fail");
			return rt;
		}
		return 0;
	}
		
	/**
	 * Replaces the calling thread's StrictMode policy with one that only logs disk and network
	 * use, so the blocking connect below is logged rather than penalized. Resolves ipAddress,
	 * connects to port and keeps both streams. Returns 0, or 1 when resolving or connecting
	 * throws; InjectionJob maps 1 to 0x42.
	 */
	@SuppressLint("NewApi")
	private byte  openSocket()
	{
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.detectDiskReads()
				.detectDiskWrites().detectNetwork()
				.penaltyLog().build();
		StrictMode.setThreadPolicy(policy);
		try {
			InetAddress servAddress;
			servAddress=InetAddress.getByName(ipAddress);
			socket = new Socket(servAddress, port);
			
			Log.d("RKMS_Injection&Switch","1.0.5.0105--openSocket:socket open success");
			outputStream = socket.getOutputStream();
			Log.d("RKMS_Injection&Switch","1.0.5.0105--openSocket:get outputstream success");
			inputStream = socket.getInputStream();
			Log.d("RKMS_Injection&Switch","1.0.5.0105--openSocket:get inputstream success");
		
			return 0;
		} catch (UnknownHostException e) {
			Log.d("RKMS_Injection&Switch","1.0.5.0105--openSocket:error!");
			e.printStackTrace();
		} catch (IOException e) {
			Log.d("RKMS_Injection&Switch","1.0.5.0105--openSocket IOException:"+e.getMessage());
			e.printStackTrace();
		}
		
		return 1;
		
	}
	/**
	 * Writes and flushes len bytes from data in pieces. Example: 10000 bytes go out as 4096, 4096
	 * and 1808. Returns 0 when everything is written, including len 0, or 1 at the first
	 * IOException, leaving earlier pieces already sent.
	 */
	private byte sendToRkms(byte[] data, int len)
	{
		byte rt = 0;	
		int nSendLen = len;
		int nOffset = 0;		
		
		// write the data in chunks of at most 4096 bytes
		while(nSendLen != 0)
		{
			byte[] buff = new byte[1024*4];	
			int l = 1024*4;
			if(nSendLen <= buff.length)
			{
				l = nSendLen;
			}
				
			System.arraycopy(data, nOffset, buff, 0, l);
			String s = new String(buff);
		
			try
			{
				outputStream.write(buff, 0, l);		         
				Log.d("RKMS_Injection&Switch","1.0.5.0105--Send2RKMS:write data to stream success:"+s);
				outputStream.flush();
				Log.d("RKMS_Injection&Switch","1.0.5.0105--Send2RKMS:flush stream success");
				nOffset += l;
				nSendLen -= l;
			} catch(IOException e)
			{
				rt = 1;
				Log.d("RKMS_Injection&Switch","1.0.5.0105--Send2RKMS:an error occurs while writing to this stream");
				Log.d("RKMS_Injection&Switch","1.0.5.0105--Send2RKMS:"+e.getMessage());
				e.printStackTrace();
				break;
			}
		}
		return rt;
	}

	/**
	 * Sets mStop before closing so the reader loop ends without opening responseSignal. Needs
	 * streams from a successful openSocket; only IOException is caught.
	 */
	private void closeSocket()
	{
		try {
			mStop = true;
			inputStream.close();
			outputStream.close();
			socket.close();
			socket = null;
			inputStream = null;
			outputStream = null;
			Log.d("RKMS_Injection&Switch","1.0.5.0105--colseSocket:close socket success");
		} catch (IOException e) {
			Log.d("RKMS_Injection&Switch","1.0.5.0105--colseSocket:close socket fail" + e.getMessage());
			e.printStackTrace();
		}
	}
	
    /**
     * Two uppercase hex digits per byte for the first pLen bytes. Example: {0x1A, (byte)0xF0}
     * gives "1AF0"; pLen 0 gives "". Masking after the shift keeps negative bytes in 0..15, so the
     * default case is never reached.
     */
    private static String bytesToHex(byte[] bytes, int pLen)
    {
        String r = "";
        for (int i = 0; i < pLen; i ++)
        {
            switch ((bytes[i] >> 4) & 0x0f)
            {
                case 0:
                    r += '0';
                    break;
                case 1:
                    r += '1';
                    break;
                case 2:
                    r += '2';
                    break;
                case 3:
                    r += '3';
                    break;
                case 4:
                    r += '4';
                    break;
                case 5:
                    r += '5';
                    break;
                case 6:
                    r += '6';
                    break;
                case 7:
                    r += '7';
                    break;
                case 8:
                    r += '8';
                    break;
                case 9:
                    r += '9';
                    break;
                case 10:
                    r += 'A';
                    break;
                case 11:
                    r += 'B';
                    break;
                case 12:
                    r += 'C';
                    break;
                case 13:
                    r += 'D';
                    break;
                case 14:
                    r += 'E';
                    break;
                case 15:
                    r += 'F';
                    break;
                default:
                	break;
            }

            switch (bytes[i] & 0x0f)
            {
                case 0:
                    r += '0';
                    break;
                case 1:
                    r += '1';
                    break;
                case 2:
                    r += '2';
                    break;
                case 3:
                    r += '3';
                    break;
                case 4:
                    r += '4';
                    break;
                case 5:
                    r += '5';
                    break;
                case 6:
                    r += '6';
                    break;
                case 7:
                    r += '7';
                    break;
                case 8:
                    r += '8';
                    break;
                case 9:
                    r += '9';
                    break;
                case 10:
                    r += 'A';
                    break;
                case 11:
                    r += 'B';
                    break;
                case 12:
                    r += 'C';
                    break;
                case 13:
                    r += 'D';
                    break;
                case 14:
                    r += 'E';
                    break;
                case 15:
                    r += 'F';
                    break;
                default:
                	break;
            }
        }

        return r;
    }
    
    /**
     * Turns pairs of digits into bytes. Example: "1A3F" gives {0x1A, 0x3F} and length 2. With
     * "1A3" the last digit sets the high half of outBytes[1], yet the length stays 1. Decoding
     * stops when outBytes is full, and any character other than 0-9 or A-F leaves the byte's half
     * as it was.
     */
    private static void hexToBytes(String hexString, byte[] outBytes, int[] bytesLen)
    {
    	int i =0, j=0;
    	
    	while(i < hexString.length() && j < outBytes.length)
    	{
    		
    		switch(hexString.charAt(i))
    		{
    			case '0':
    				outBytes[j] = 0x00;
    				break;
    			case '1':
    				outBytes[j] = 0x10;
    				break;
    			case '2':
    				outBytes[j] = 0x20;
    				break;
    			case '3':
    				outBytes[j] = 0x30;
    				break;
    			case '4': 
    				outBytes[j] = 0x40;
    				break;
    			case '5': 
    				outBytes[j] = 0x50;
    				break;
    			case '6':
    				outBytes[j] = 0x60;
    				break;
    			case '7': 
    				outBytes[j] = 0x70;
    				break;
    			case '8':
    				outBytes[j] = (byte)0x80;
    				break;
    			case '9':
    				outBytes[j] = (byte)0x90;
    				break;
    			default:
    				// Only uppercase letters are matched; lowercase ones fall through without a
    				// change.
    				switch(hexString.charAt(i))
    				{
    					case 'A':
    						outBytes[j] = (byte)0xa0;
    						break;
    					case 'B':
    						outBytes[j] = (byte)0xb0;   
    						break;
    					case 'C':
    						outBytes[j] = (byte)0xc0;
    						break;
    					case 'D':
    						outBytes[j] = (byte)0xd0;
    						break;
    					case 'E':
    						outBytes[j] = (byte)0xe0;
    						break;
    					case 'F':
    						outBytes[j] = (byte)0xf0;
    						break;
    				}
    				break;
    		}
    		
    		i++;
    		// A trailing single digit ends decoding before j is incremented, so that byte is not
    		// counted.
    		if(i==hexString.length())
    			break;
    		
    		switch (hexString.charAt(i))
			{
				case '0':
					outBytes[j] &= 0xf0;
					break;
				case '1':
					outBytes[j] &= (byte)0xf0;
					outBytes[j] |= 0x01;
					break;
				case '2':
					outBytes[j] &= (byte)0xf0;
					outBytes[j] |= 0x02;
					break;
				case '3':
					outBytes[j] &= (byte)0xf0;
					outBytes[j] |= 0x03;
					break;
				case '4': 
					outBytes[j] &= (byte)0xf0;
					outBytes[j] |= 0x04;
					break;
				case '5': 
					outBytes[j] &= (byte)0xf0;
					outBytes[j] |= 0x05;
					break;
				case '6':
					outBytes[j] &= (byte)0xf0;
					outBytes[j] |= 0x06;
					break;
				case '7': 
					outBytes[j] &= (byte)0xf0;
					outBytes[j] |= 0x07;
					break;
				case '8':
					outBytes[j] &= (byte)0xf0;
					outBytes[j] |= 0x08;
					break;
				case '9':
					outBytes[j] &= (byte)0xf0;
					outBytes[j] |= 0x09;
					break;
				default:
					switch(hexString.charAt(i))
					{
						case 'A':
							outBytes[j] &= (byte)0xf0;
							outBytes[j] |= 0x0a;
							break;
						case 'B':
							outBytes[j] &= (byte)0xf0;
							outBytes[j] |= 0x0b;
							break;
						case 'C':
							outBytes[j] &= (byte)0xf0;
							outBytes[j] |= 0x0c;
							break;
						case 'D':
							outBytes[j] &= (byte)0xf0;
							outBytes[j] |= 0x0d;
							break;
						case 'E':
							outBytes[j] &= (byte)0xf0;
							outBytes[j] |= 0x0e;
							break;
						case 'F':
							outBytes[j] &=(byte)0xf0;
							outBytes[j] |= 0x0f;
							break;
					}
					break;
			}

    		j++;
    		i++;
    	}
    	bytesLen[0] = j;
    }
    
    /**
     * Returns the text after a two-letter field name up to the next ';'. Example: in
     * "[AOPEDI;ANY;]", "AO" is found at 1, so the value starts at 3 and gives "PEDI"; ";AN" is
     * found at 7, the value starts at 10 and gives "Y". A missing field and one with no closing
     * ';' both give "".
     */
    private String extractField(String FieldName)
    {
    	int nStartIdx = 0;
    	int nEndIdx = 0;
    	int i = 0;
    	
    	// AO is looked for without a separator because it opens the message; every other name must
    	// follow a ';', so a name inside a value is not matched.
    	if(FieldName.compareTo("AO") == 0)
    		nStartIdx = receivedData.indexOf(FieldName);
    	else
    		nStartIdx = receivedData.indexOf(";" + FieldName);    	
    	
    	//field not found
    	if(nStartIdx < 0)
    		return "";
    	
    	if(FieldName.compareTo("AO") == 0)
    		nStartIdx += 2;
    	else
    		nStartIdx += 3;
    	
    	for(i = nStartIdx; i < receivedData.length(); i++)
    	{
    		char ch = receivedData.charAt(i);
    		if(ch == ';')
    		{
    			nEndIdx = i;
    			break;
    		}    			
    	}
    	
    	if(i == receivedData.length())
    		return "";
    	
    	return receivedData.substring(nStartIdx, nEndIdx);
    }
    
    /**
     * Appends the first two characters of FieldName, each character of FieldValue cut to a byte,
     * and the separator 0x3B. Example: ("KN", "298") adds 6 bytes. Writing past sendBuffer's 10240
     * bytes throws ArrayIndexOutOfBoundsException.
     */
    private void appendField(String FieldName, String FieldValue)
    {
    	sendBuffer[sendLength] = (byte)FieldName.charAt(0);
    	sendLength++;
    	sendBuffer[sendLength] = (byte)FieldName.charAt(1);
    	sendLength++;
    	
    	for(int i=0; i<FieldValue.length(); i++)
    	{
    		sendBuffer[sendLength] = (byte)FieldValue.charAt(i);
    		sendLength++;
    	}
    	
    	sendBuffer[sendLength] = (byte)0x3B;
    	sendLength++;
    }
	
	/**
	 * Returns 0 on success, 0x43 for empty devInfo, 1 when the manager is missing or not connected
	 * or the handshake fails, 0x42 when the socket cannot open, 0x45, 0x48 or 0x4A when sending
	 * the PEDI, PEDK or PEDV message fails, and 0x46 when a reply takes over 120 s; otherwise it
	 * returns the status of the failing step. The caller's thread blocks through every round.
	 */
	public byte InjectionJob(CommunicationManagerBase mManager, String devInfo, CommunicationCallBack callBack)
	{
		byte rt = 0;
		
		if(devInfo == null || devInfo.length() == 0)
		{
			if(mManager != null)
				mManager.setCallBack(callBack);
			return (byte)0x43;
		}		
		deviceInfo = devInfo;
		
		// Amounts to a null manager or one that is not connected.
		if(mManager == null || (mManager != null) && (!mManager.isConnected()))
		{
			Log.d("RKMS_Injection&Switch","1.0.5.0105--InjectionJob:bluetooth is close;mManager == null");
			if(mManager != null)
				mManager.setCallBack(callBack);
			return 1;
		}		
		dataTransfer.mManager = mManager;
		
		byte data1[] = new byte[2];//step 1.shakehand with 75X
		data1[0] = (byte)0x99;
		data1[1] = (byte)0x30;
		
		List<Byte> out = new ArrayList<Byte>();		
		Log.d("RKMS_Injection&Switch","1.0.5.0105--shake hand begin--");
		if(dataTransfer.SentRecvMSG(data1, 2, 10*1000, out) != 0)
		{
			Log.d("RKMS_Injection&Switch","1.0.5.0105--EA_ShakeHandhand:shake cmd sent fail");
			rt = 1;
		}
		else
		{
			// The payload after the status is read as text "host;port". Example: "host;1234" gives
			// ipAddress "host" and port 1234. Without a ';' substring throws
			// StringIndexOutOfBoundsException, and a non-numeric port throws
			// NumberFormatException; neither is caught.
			if(out.get(1) == 0)
			{
				rt = 0;
				String str, strIP, strPort;
				str="";
				strIP =""; strPort="";
				
				for(int i=2; i<out.size(); i++)
				{
					str = str + (char)out.get(i).byteValue();
				}
				
				int nret = str.indexOf(";");
				strIP = str.substring(0,nret);
				ipAddress = strIP;
				nret++;
				strPort = str.substring(nret,str.length());
				port = Integer.parseInt(strPort);
				Log.d("RKMS_Injection&Switch", "1.0.5.0105IP=" + ipAddress + "  Port=" + str.substring(nret, str.length()));
			}
			else
			{
				Log.d("RKMS_Injection&Switch","1.0.5.0105--EA_ShakeHandhand:hand shake fail!");
				rt = 1;
			}			
		}
		
		if(rt != 0)
		{
			Log.d("RKMS_Injection&Switch","1.0.5.0105--InjectionJob:shake hand fail!");	
			mManager.setCallBack(callBack);
			return rt;
		}
		
		Log.d("RKMS_Injection&Switch","1.0.5.0105--InjectionJob:shake hand success!");

		//step 2. open socket
		if(openSocket() != 0)
		{
			Log.d("RKMS_Injection&Switch","1.0.5.0105--InjectionJob:InjectionJob:openSocket fail");			
			mManager.setCallBack(callBack);
			return (byte)0x42;
		}
		
		//step 3.get PEDIS data from RP75X				
		rt = processPedis();
		if(rt != 0)
		{
			closeSocket();
			Log.d("RKMS_Injection&Switch","1.0.5.0105--InjectionJob:get data from RP75X fail!");	
			mManager.setCallBack(callBack);
			return rt;
		}
		
		Log.d("RKMS_Injection&Switch","1.0.5.0105--InjectionJob:PEDIS:get data from RP75X success!");
		
		//step 4. sent data to RKMS
		receivedData = "";
		// receivedData is cleared and the reader started before the send, so a fast reply is
		// gathered from its first byte.
		Thread t = new Thread(new ReaderThread());
        t.start();
        
		rt = sendToRkms(sendBuffer, sendLength);
		if(rt != 0)
		{
			closeSocket();
			Log.d("RKMS_Injection&Switch","1.0.5.0105--InjectionJob:PEDIS send data to RKMS fail!");
			sendRetCode((byte)0x01);
			mManager.setCallBack(callBack);
			return (byte)0x45;
		}
		
		Log.d("RKMS_Injection&Switch","1.0.5.0105--InjectionJob:PEIDS send data to RKMS success!");
		
		//step 5. read from socket
		long lTimeout = 1000*120;
		// block returns false when no complete reply arrives within 120 s; close resets the signal
		// so the next round waits again.
		boolean bState = responseSignal.block(lTimeout);
		if(bState == false)
		{
			responseSignal.close();
			closeSocket();
			Log.d("RKMS_Injection&Switch","1.0.5.0105--PEDIS recv from RKMS:data error!");
			sendRetCode((byte)0x01);
			mManager.setCallBack(callBack);
			return (byte)0x46;
		}
		
		responseSignal.close();
		
		//step 6.process pedis2 response
		Log.d("RKMS_Injection&Switch","1.0.5.0105--InjectionJob:read data from RKMS success!recvlen:"+Integer.toString(receivedData.length()));
		rt = processPedisResponse();
		if(rt != 0)
		{
			closeSocket();
			Log.d("RKMS_Injection&Switch","1.0.5.0105--InjectionJob:PEDIS2 operation fail!");	
			mManager.setCallBack(callBack);
			return rt;
		}		
		
		Log.d("RKMS_Injection&Switch","1.0.5.0105--InjectionJob:PEDIS2 operation success!");
		
		// The loop runs at least once, and each pass gets a fresh device random and key count. It
		// ends when a reply carries KN "0".
		remainLength = 0;
		do
		{
			//step 7.get PEDKS data from RP75X			
			rt = prepareKeyInfo();
			if(rt != 0)
			{
				closeSocket();
				Log.d("RKMS_Injection&Switch","1.0.5.0105--InjectionJob:PEDKS:get data from RP75X fail!");	
				mManager.setCallBack(callBack);
				return rt;
			}
			
			Log.d("RKMS_Injection&Switch","1.0.5.0105--InjectionJob:PEDKS:get data from RP75X success!");
			
			//step 8. sent data to RKMS
			receivedData = "";
			t = new Thread(new ReaderThread());
	        t.start();
	        
			rt = sendToRkms(sendBuffer, sendLength);
			if(rt != 0)
			{
				closeSocket();
				Log.d("RKMS_Injection&Switch","1.0.5.0105--InjectionJob:PEDKS send data to RKMS fail!");
				sendRetCode((byte)0x01);
				mManager.setCallBack(callBack);
				return (byte)0x48;
			}
			
			Log.d("RKMS_Injection&Switch","1.0.5.0105--InjectionJob:PEDKS send data to RKMS success!");
			
			//step 9. read from socket
			lTimeout = 1000*120;
			bState = responseSignal.block(lTimeout);
			if(bState == false)
			{
				responseSignal.close();
				closeSocket();
				Log.d("RKMS_Injection&Switch","1.0.5.0105--PEDKS recv from RKMS:data error!");
				sendRetCode((byte)0x01);
				mManager.setCallBack(callBack);
				return (byte)0x46;
			}
			
			responseSignal.close();
			
			//step 10.process PEDKS2 response
			Log.d("RKMS_Injection&Switch","1.0.5.0105--InjectionJob:read data from RKMS success!recvlen:"+Integer.toString(receivedData.length()));
			rt = processKeyResponse();
			if(rt != 0)
			{
				closeSocket();
				Log.d("RKMS_Injection&Switch","1.0.5.0105--InjectionJob:PEDKS2:operation fail!");	
				mManager.setCallBack(callBack);
				return rt;
			}		
			
			Log.d("RKMS_Injection&Switch","1.0.5.0105--InjectionJob:PEDKS2:operation success!");
			
		}while (remainLength != 0);
			
		//step 11.get PEDVS data from RP75X			
		rt = prepareKvData();
		if(rt != 0)
		{
			closeSocket();
			Log.d("RKMS_Injection&Switch","1.0.5.0105--InjectionJob:PEDVS:get data from RP75X fail!");	
			mManager.setCallBack(callBack);
			return rt;
		}
		
		Log.d("RKMS_Injection&Switch","1.0.5.0105--InjectionJob:PEDV:get data from RP75X success!");
		
		//step 12. sent data to RKMS
		receivedData = "";
		t = new Thread(new ReaderThread());
        t.start();
        
		rt = sendToRkms(sendBuffer, sendLength);
		if(rt != 0)
		{
			closeSocket();
			Log.d("RKMS_Injection&Switch","1.0.5.0105--InjectionJob:PEDVS send data to RKMS fail!");
			sendRetCode((byte)0x01);
			mManager.setCallBack(callBack);
			return (byte)0x4A;
		}
		
		Log.d("RKMS_Injection&Switch","1.0.5.0105--InjectionJob:PEDVS send data to RKMS success!");
		
		//step 13. read from socket
		lTimeout = 1000*120;
		bState = responseSignal.block(lTimeout);
		if(bState == false)
		{
			responseSignal.close();
			closeSocket();
			Log.d("RKMS_Injection&Switch","1.0.5.0105--PEDVS recv from RKMS:data error!");
			sendRetCode((byte)0x01);
			mManager.setCallBack(callBack);
			return (byte)0x46;
		}
		
		responseSignal.close();
		
		//step 14.process PEDVS2 response
		Log.d("RKMS_Injection&Switch","1.0.5.0105--InjectionJob:read data from RKMS success!recvlen:"+Integer.toString(receivedData.length()));
		rt = processKvResponse();
		if(rt != 0)
		{
			closeSocket();
			Log.d("RKMS_Injection&Switch","1.0.5.0105--InjectionJob:PEDVS2:send data to RP75X fail!");	
			mManager.setCallBack(callBack);
			return rt;
		}		
		
		Log.d("RKMS_Injection&Switch","1.0.5.0105--InjectionJob:PEDVS2:send data to RP75X success!");
		
		// The normal end also closes the socket, which stops the last reader.
		closeSocket();
		mManager.setCallBack(callBack);
		
		return 0;
	}	
	
	
	/**
	 * Polls inputStream with available() and no pause, reads up to 3072 bytes at a time and adds
	 * them to receivedData one char per byte. When the text ends with ']' it opens responseSignal
	 * and returns, so a new reader is needed for each round. On an IOException it opens the signal
	 * only if not stopped, which wakes InjectionJob early to parse whatever has arrived.
	 */
	final class ReaderThread extends Thread {
        @Override
        public final void run() {
        	   	
        	// Cleared on start so this reader runs even though closeSocket may have set the flag
        	// before; closeSocket sets it again to end the loop.
        	mStop = false;
        	InputStream in = inputStream;
        	
            while (!mStop) { 
            	try {
                    if (in.available() == 0) {
                        continue;
                    }
            		byte[] buffer = new byte[3072];
            		int l = in.read(buffer, 0, buffer.length);
            		Log.d("RKMS_Injection&Switch","1.0.5.0105--ReadfromRKMS:read from stream success1:"+Integer.toString(l));
            		if(l <= 0)
            			continue;
            		String s = "";
            		for(int i = 0; i < l; i++)
            			s = s + ((char)buffer[i]);
            		
            		receivedData = receivedData + s;
            		Log.d("RKMS_Injection&Switch","1.0.5.0105--ReadfromRKMS:read from stream success2:"+s);
            		// a complete response ends with ']'
            		if(receivedData.charAt(receivedData.length()-1) != ']')
            			continue;    
            		
            		responseSignal.open();
            		return;
            	}catch (IOException e){	
            		Log.d("RKMS_Injection&Switch","1.0.5.0105--ReadfromRKMS:"+e.getMessage());
            		e.printStackTrace();
            		if (!mStop)
            			responseSignal.open();
            		return;
            	}
            }
        }
	}
	
	/**
	 * Only an "ERRO" code id is mapped, through the AM field; any other code id gives 1, and an
	 * ERRO reply without AM gives 1 through the mapping's last case.
	 */
	private byte handleErrorResponse(String strAO)
	{
		   String AO = strAO;
		   String ErrorCode = "";

		   if (AO.compareTo("ERRO")== 0)
		   {
		       ErrorCode = extractField("AM");
		   
		       return MapErrorCodeTostatus(ErrorCode);
		   }
		   
		   return 1;
	}
	
	// maps the RKMS error code (AM field) to the returned status byte
	private static byte MapErrorCodeTostatus(String errorCode)
	{
		   // Listed codes map to statuses that rise from 0x50 in table order, skipping the
		   // unlisted codes. Example: "13" gives 0x57 and "65" gives 0x64 because "64" is not
		   // listed. Any other text, including "", gives 1.
		   if (errorCode.compareTo("01") == 0)
		       return (byte)0x50;
		   else if (errorCode.compareTo("02") == 0)
		       return (byte)0x51;
			else if (errorCode.compareTo("03") == 0)
			   return (byte)0x52;
			else if (errorCode.compareTo("04") == 0)
			   return (byte)0x53;
			else if (errorCode.compareTo("06") == 0)
			   return (byte)0x54;
			else if (errorCode.compareTo("08") == 0)
			   return (byte)0x55;
			else if (errorCode.compareTo("09") == 0)
			   return (byte)0x56;
			else if (errorCode.compareTo("13") == 0)
			   return (byte)0x57;
			else if (errorCode.compareTo("14") == 0)
			   return (byte)0x58;
			else if (errorCode.compareTo("19") == 0)
			   return (byte)0x59;
			else if (errorCode.compareTo("34") == 0)
			   return (byte)0x5A;
			else if (errorCode.compareTo("48") == 0)
			   return (byte)0x5B;
			else if (errorCode.compareTo("52") == 0)
			   return (byte)0x5C;
			else if (errorCode.compareTo("57") == 0)
			   return (byte)0x5D;
			else if (errorCode.compareTo("58") == 0)
			   return (byte)0x5E;
			else if (errorCode.compareTo("59") == 0)
			   return (byte)0x5F;
			else if (errorCode.compareTo("60") == 0)
			   return (byte)0x60;
			else if (errorCode.compareTo("61") == 0)
			   return (byte)0x61;
			else if (errorCode.compareTo("62") == 0)
			   return (byte)0x62;
			else if (errorCode.compareTo("63") == 0)
			   return (byte)0x63;
			else if (errorCode.compareTo("65") == 0)
			   return (byte)0x64;
			else if (errorCode.compareTo("66") == 0)
			   return (byte)0x65;
			else if (errorCode.compareTo("67") == 0)
			   return (byte)0x66;
			else if (errorCode.compareTo("68") == 0)
			   return (byte)0x67;
			else if (errorCode.compareTo("70") == 0)
			   return (byte)0x68;
			else if (errorCode.compareTo("71") == 0)
			   return (byte)0x69;
			else if (errorCode.compareTo("72") == 0)
			   return (byte)0x6A;
			else if (errorCode.compareTo("73") == 0)
			   return (byte)0x6B;
			else if (errorCode.compareTo("74") == 0)
			   return (byte)0x6C;
			else if (errorCode.compareTo("75") == 0)
			   return (byte)0x6D;
			else if (errorCode.compareTo("76") == 0)
			   return (byte)0x6E;
			else if (errorCode.compareTo("77") == 0)
			   return (byte)0x6F;
			else if (errorCode.compareTo("78") == 0)
			   return (byte)0x70;
			else if (errorCode.compareTo("79") == 0)
			   return (byte)0x71;
			else if (errorCode.compareTo("80") == 0)
			   return (byte)0x72;
			else if (errorCode.compareTo("81") == 0)
			   return (byte)0x73;
			else if (errorCode.compareTo("82") == 0)
			   return (byte)0x74;
			else
			   return 1;
	}
	
	/**
	 * Port from the last successful handshake, 0 before one.
	 */
	public int GetPort()
	{
		return	this.port;
	}

	/**
	 * Host text from the last successful handshake, empty before one.
	 */
	public String GetIP()
	{
		return this.ipAddress;
	}
	
    /**
     * The same version text prefixes every log message in this class.
     */
    public static String getLibVersion(){
        return "1.0.5.0105";
    }
	
}
