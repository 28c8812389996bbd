/*
 * Builds fixed-layout command frames for a Bluetooth LE peer and runs each one as a blocking
 * request/reply exchange with whatever waits on m_TxEvent. Each command method locks
 * m_TxObjCritical and writes a header byte, a command code, any payload and an XOR check byte into
 * m_sendObj. It then sets m_ResFromSendThread to 1, resets m_SendFuncEvent, signals m_TxEvent and
 * waits on m_SendFuncEvent. A value of 2 after the wait counts as a completed write, and the reply
 * is then read from m_receiObj, where for most commands a byte 0 equal to FRAMEFLAG4 marks
 * acceptance. Decoded replies are stored into the shared MyApp object, while sendAsyn alone skips
 * the handshake and writes straight to the BLE service.
 */
package com.example.honzenproj;

import java.nio.charset.Charset;
import java.util.Arrays;

public class BleComApi
{
	/**
	 * Command codes, sent as byte 1 of a frame; CC_GET_LOCK_STATE (0xF2) and CC_CHECK_IMEI (0xF3)
	 * also serve as byte 0 of the short query frames and the mode or lock frames below.
	 */
	final byte CC_LOG_IN = 0x10;
	final byte CC_LOG_OUT = 0x20;
	final byte CC_LOG_ORIGINAL = 0x30;
	final byte CC_LOG_NEW = 0x40;
	final byte CC_PHONE_ORIGINAL = 0x50;
	final byte CC_PHONE_NEW = 0x60;
	final byte CC_MANAGER_ORIGINAL = 0x70;
	final byte CC_MANAGER_NEW = (byte)0x80;
	final byte CC_MODIFY_LOCK_MODE = (byte)0x90;
	final byte CC_CHECK_PHONE_CODE = (byte)0xa0;
	final byte CC_MODIFY_BIND_MODE = (byte)0xb0;
	final byte CC_SEND_IMEI = (byte)0xc0;
	final byte CC_LOCK_COMMAND = (byte)0xd0;
	final byte CC_CHECK_USER = (byte)0xe0;
	final byte CC_CHECK_DEALER = (byte)0xf0;
	final byte CC_CHECK_SUPPLIER = (byte)0xf1;
	final byte CC_GET_LOCK_STATE = (byte)0xf2;
	final byte CC_CHECK_IMEI = (byte)0xf3;
	final byte CC_CLEAR_HIS_FAULT = (byte)0xF6;
	final byte CC_WRITE_PARAM = (byte)0xF7;
	final byte CC_WRITE_CONTROL_A = (byte)0xF8;
	final byte CC_CHECK_CONNECT = (byte)0xF9;
	final byte CC_GET_VEHICLE_INFO = (byte)0xFF;
	
	/**
	 * Frame header bytes; FRAMEFLAG4 (0xFA) is also the byte 0 a reply must carry for the checked
	 * commands to report success.
	 */
	final byte FRAMEFLAG1 = (byte)0xFD;
	final byte FRAMEFLAG2 = (byte)0xFC;
	final byte FRAMEFLAG3 = (byte)0xFB;
	final byte FRAMEFLAG4 = (byte)0xFA;
	final byte FRAMEFLAG5 = (byte)0xF9;
	final byte FRAMEFLAG6 = (byte)0xF8;
	final byte FRAMETAIL = (byte)0xFF;
	final byte COMMANDHEAD = (byte)0xFE;
	final byte FRAMELOCK = (byte)0xF7;
	final byte FRAMELOCKSTATE = (byte)0xF6;
	
	
	/**
	 * Each reply-code value also appears among the frame constants above (SENDAGAIN equals
	 * COMMANDHEAD, the rest equal FRAMEFLAG1-5), so a byte only has meaning by its position in a
	 * frame.
	 */
	final byte REVSUCCEED = (byte)0xFC;
	final byte SENDAGAIN = (byte)0xFE;
	final byte READOK = (byte)0xFD;
	final byte WRITEOK = (byte)0xFB;
	final byte LOCKRIGHT = (byte)0xFA;
	final byte LOCKWRONG = (byte)0xF9;
	
	
	/**
	 * Written just before m_TxEvent is signaled, so it already holds the current request's value
	 * for the whole exchange.
	 */
	public byte m_codeFlag = 0; //0,读取状态；1，读取车型信息
	
	
	private MyApp myapp;
	/**
	 * Every command method holds this lock from building the frame until the reply has been read,
	 * and releases it on every return path. sendSyn holds it only while copying.
	 */
	Mutex m_TxObjCritical;
	Mutex m_RxObjCritical;
	public Event m_TxEvent;
	public Event m_SendFuncEvent;
	public Event m_RxEvent;
	public Event m_Rx2TxEvent;
	public Event m_DisconnEvent;
	public Event m_ConnEvent;
	public Event m_GetServiceEvent;
	public Event m_findDeviceEvent;
	public Event m_RxWaitEvent;
	
	public BleSendObj m_sendObj;
	public BleReceiveObj m_receiObj;
	
	public DataBuf receiveBuf;
	
	public DataBuf receiveBufToRemote;
	
	/**
	 * Handshake result: every sender primes it to 1, and after m_SendFuncEvent fires, 2 is read as
	 * a completed write and any other value as failure or timeout.
	 */
	public byte m_ResFromSendThread;
	
	/**
	 * Only stores selfApp; the MyApp fields the commands use, such as phoneIMEI and
	 * mBluetoothLeService, are read at call time.
	 */
	public BleComApi(MyApp selfApp)
	{
		myapp = selfApp;
		
		
		m_TxObjCritical = new Mutex();
		m_RxObjCritical = new Mutex();
		
		m_TxEvent = new Event();
		m_SendFuncEvent = new Event();
		m_RxEvent = new Event();
		m_Rx2TxEvent = new Event();
		m_DisconnEvent = new Event();
		m_ConnEvent = new Event();
		m_GetServiceEvent = new Event();
		m_findDeviceEvent = new Event();
		m_RxWaitEvent = new Event();
		
		
		m_sendObj = new BleSendObj(20);
		m_receiObj = new BleReceiveObj(256);
		
		
		// Each receive buffer is 5 * 1024 * 1024 = 5,242,880 bytes.
		receiveBuf = new DataBuf(1024*1024*5);
		
		receiveBufToRemote = new DataBuf(1024*1024*5);
	}
	
	
	/**
	 * Copies the first bytes entries of txData into m_sendObj and unlocks before signaling, so
	 * unlike the command methods the lock is not held during the wait. Because bytes is a signed
	 * byte, at most 127 bytes can be passed. Returns true only when m_ResFromSendThread is 2 after
	 * the wait.
	 */
	public boolean sendSyn(byte[] txData,byte bytes)
	{
		boolean res = true;
		int i;
		
		m_TxObjCritical.lock();
		for(i=0;i<bytes;i++)
		{
			m_sendObj.m_Data[i] = txData[i];
		}		
		m_sendObj.m_DataBytes = bytes;
		m_TxObjCritical.unlock();
		
		// The result is primed and m_SendFuncEvent cleared before m_TxEvent is set, so a
		// completion signal left from an earlier exchange is cleared before this one begins.
		m_ResFromSendThread = 1;
		m_SendFuncEvent.resetEvent();
		m_TxEvent.setEvent();
		m_SendFuncEvent.waitEvent();	//此处等待数据发送完毕
		
		if(2 == m_ResFromSendThread)
		{
			res = true;
		}
		else
		{
			res = false;
		}
		return res;
	}
	
	
	/**
	 * Skips the lock, the handshake and the check byte and writes Data as given; when no device is
	 * connected the data is dropped and nothing reports it.
	 */
	public void sendAsyn(byte[] Data,byte DataBytes) 
	{
		if (myapp.m_cur_connect_ble_device == null) {
			return;
		} else {
			myapp.mBluetoothLeService.WriteValue(Data, DataBytes);
		}	
		
		return;
	}
	


	/**
	 * Sends a 9-byte frame: FRAMEFLAG6, a code picked by select (0 CC_LOG_IN, 1 CC_LOG_ORIGINAL, 2
	 * CC_LOG_NEW, 3 CC_PHONE_ORIGINAL, 4 CC_PHONE_NEW, 5 CC_MANAGER_ORIGINAL, 6 CC_MANAGER_NEW, 7
	 * CC_CHECK_PHONE_CODE, 8 CC_CHECK_USER, 9 CC_CHECK_DEALER, 10 CC_CHECK_SUPPLIER), six code
	 * bytes and a check byte. Returns 0 when the reply starts with FRAMEFLAG4, 1 for any other
	 * reply and 2 when the write did not complete.
	 */
	public int sendPassWordCode(int select, String strPassWord)
	{
		int res = 0;//0,succeed; 1,defeated; 2,timeout
		byte[] passWordCodebyte = Arrays.copyOf(strPassWord.getBytes(), 6);
		
		m_TxObjCritical.lock();
		
		m_sendObj.m_Data[0] = FRAMEFLAG6;
		
		if(0 == select)
		{
			m_sendObj.m_Data[1] = CC_LOG_IN;
		}
		else if(1 == select)
		{
			m_sendObj.m_Data[1] = CC_LOG_ORIGINAL;
		}
		else if(2 == select)
		{
			m_sendObj.m_Data[1] = CC_LOG_NEW;
		}
		else if(3 == select)
		{
			m_sendObj.m_Data[1] = CC_PHONE_ORIGINAL;
		}
		else if(4 == select)
		{
			m_sendObj.m_Data[1] = CC_PHONE_NEW;
		}		
		else if(5 == select)
		{
			m_sendObj.m_Data[1] = CC_MANAGER_ORIGINAL;
		}
		else if(6 == select)
		{
			m_sendObj.m_Data[1] = CC_MANAGER_NEW;
		}
		else if(7 == select)
		{
			m_sendObj.m_Data[1] = CC_CHECK_PHONE_CODE;
		}		
		else if(8 == select)
		{
			m_sendObj.m_Data[1] = CC_CHECK_USER;
		}
		else if(9 == select)
		{
			m_sendObj.m_Data[1] = CC_CHECK_DEALER;
		}		
		else if(10 == select)
		{
			m_sendObj.m_Data[1] = CC_CHECK_SUPPLIER;
		}
		

		// A code under 6 bytes in the platform charset is padded with zeros. Bytes past the sixth
		// are not sent.
		m_sendObj.m_Data[2] = passWordCodebyte[0];
		m_sendObj.m_Data[3] = passWordCodebyte[1];
		m_sendObj.m_Data[4] = passWordCodebyte[2];
		m_sendObj.m_Data[5] = passWordCodebyte[3];
		m_sendObj.m_Data[6] = passWordCodebyte[4];
		m_sendObj.m_Data[7] = passWordCodebyte[5];
		
		//异或校验
		byte res_xor = 0;
		// The check byte is the XOR of bytes 0-7, so XORing all nine bytes of the frame gives 0.
		for(int i = 0;i<8;i++)
		{
			res_xor ^= m_sendObj.m_Data[i];
		}
		m_sendObj.m_Data[8] = res_xor;
		
		m_sendObj.m_DataBytes = 9;
		
		m_ResFromSendThread = 1;
		m_SendFuncEvent.resetEvent();
		m_TxEvent.setEvent();
		m_SendFuncEvent.waitEvent();	//此处等待数据发送完毕
		
		
		// m_RxWaitEvent is set only on the completed-write paths, after byte 0 of the reply has
		// been examined; the timeout path just unlocks.
		if(2 == m_ResFromSendThread)//write ok
		{
			if(FRAMEFLAG4 == m_receiObj.m_Data[0])
			{
				m_RxWaitEvent.setEvent();
				
				
				m_TxObjCritical.unlock();				
				res = 0;
			}
			else//密码错误
			{	
				m_RxWaitEvent.setEvent();
				
				
				m_TxObjCritical.unlock();
				
				res = 1;
			}
		}
		else//超时
		{
			m_TxObjCritical.unlock();
			res = 2;
			
		}

		return res;
	}
	
	
	/**
	 * Three-byte frame 0xF2, CC_LOG_OUT (0x20) and check byte 0xF2 ^ 0x20 = 0xD2; true only if the
	 * write completes and the reply starts with FRAMEFLAG4.
	 */
	public boolean sendLogOutCode()
	{
		boolean res = true;
		m_TxObjCritical.lock();
		
		m_sendObj.m_Data[0] = CC_GET_LOCK_STATE;
		m_sendObj.m_Data[1] = CC_LOG_OUT;
		
		byte res_xor = 0;
		for(int i = 0;i<2;i++)
		{
			res_xor ^= m_sendObj.m_Data[i];
		}
		m_sendObj.m_Data[2] = res_xor;
		
		m_sendObj.m_DataBytes = 3;
		
		
		m_ResFromSendThread = 1;
		m_SendFuncEvent.resetEvent();
		m_TxEvent.setEvent();
		m_SendFuncEvent.waitEvent();	//此处等待数据发送完毕
		
		
		if(2 == m_ResFromSendThread)//write ok
		{
			if(m_receiObj.m_Data[0] == FRAMEFLAG4)
			{
				m_RxWaitEvent.setEvent();
				
				
				m_TxObjCritical.unlock();
				res = true;
			}
			else
			{	
				m_RxWaitEvent.setEvent();
				
				
				m_TxObjCritical.unlock();				
				res = false;
			}
		}
		else
		{
			m_TxObjCritical.unlock();
			res = false;
		}
		
		return res;
	}
	
	
	/**
	 * Byte 2 is 1 for true and 2 for false; for true the frame is F3 90 01 with check byte 0xF3 ^
	 * 0x90 ^ 0x01 = 0x62.
	 */
	public boolean sendModifyLockMode(boolean lockMode)
	{
		boolean res = true;
		m_TxObjCritical.lock();
		
		m_sendObj.m_Data[0] = CC_CHECK_IMEI;
		m_sendObj.m_Data[1] = CC_MODIFY_LOCK_MODE;
		
		if(lockMode)
		{
			m_sendObj.m_Data[2] = 0x01;//auto lock
		}
		else
		{
			m_sendObj.m_Data[2] = 0x02;//manual lock
		}
		
		byte res_xor = 0;
		for(int i = 0;i<3;i++)
		{
			res_xor ^= m_sendObj.m_Data[i];
		}
		m_sendObj.m_Data[3] = res_xor;
		
		m_sendObj.m_DataBytes = 4;
		
		m_ResFromSendThread = 1;
		m_SendFuncEvent.resetEvent();
		m_TxEvent.setEvent();
		m_SendFuncEvent.waitEvent();	//此处等待数据发送完毕
		
		
		if(2 == m_ResFromSendThread)//write ok
		{
			if(m_receiObj.m_Data[0] == FRAMEFLAG4)
			{
				m_RxWaitEvent.setEvent();
				
				
				m_TxObjCritical.unlock();
				res = true;
			}
			else
			{	
				m_RxWaitEvent.setEvent();
				
				
				m_TxObjCritical.unlock();				
				res = false;
			}
		}
		else
		{
			m_TxObjCritical.unlock();
			res = false;
		}
		
		return res;
	}
	
	/**
	 * Same layout as sendModifyLockMode but with CC_MODIFY_BIND_MODE (0xB0); for false the check
	 * byte is 0xF3 ^ 0xB0 ^ 0x02 = 0x41.
	 */
	public boolean sendModifyBindMode(boolean bindMode)
	{
		boolean res = true;
		m_TxObjCritical.lock();
		
		m_sendObj.m_Data[0] = CC_CHECK_IMEI;
		m_sendObj.m_Data[1] = CC_MODIFY_BIND_MODE;
		
		if(bindMode)
		{
			m_sendObj.m_Data[2] = 0x01;//can bind
		}
		else
		{
			m_sendObj.m_Data[2] = 0x02;//cant bind
		}
		
		byte res_xor = 0;
		for(int i = 0;i<3;i++)
		{
			res_xor ^= m_sendObj.m_Data[i];
		}
		m_sendObj.m_Data[3] = res_xor;
		
		m_sendObj.m_DataBytes = 4;
		
		m_ResFromSendThread = 1;
		m_SendFuncEvent.resetEvent();
		m_TxEvent.setEvent();
		m_SendFuncEvent.waitEvent();	//此处等待数据发送完毕
		
		
		if(2 == m_ResFromSendThread)//write ok
		{
			if(m_receiObj.m_Data[0] == FRAMEFLAG4)
			{
				m_RxWaitEvent.setEvent();
				
				
				m_TxObjCritical.unlock();
				res = true;
			}
			else
			{	
				m_RxWaitEvent.setEvent();
				
				
				m_TxObjCritical.unlock();				
				res = false;
			}
		}
		else
		{
			m_TxObjCritical.unlock();
			res = false;
		}
		
		return res;
	}

	
	/**
	 * Returns false without locking or sending when myapp.phoneIMEI is null; otherwise sends
	 * FRAMEFLAG1 and CC_SEND_IMEI followed by the padded code.
	 */
	public boolean sendPhoneIMEI()
	{
		boolean res = false;
		
		String strIMEI = myapp.phoneIMEI;
		if(strIMEI!=null)
		{
		byte[] imeibyte = Arrays.copyOf(strIMEI.getBytes(), 15);
		
		
		m_TxObjCritical.lock();
		
		m_sendObj.m_Data[0] = FRAMEFLAG1;
		m_sendObj.m_Data[1] = CC_SEND_IMEI;
		
		
		int i;
		// A phoneIMEI under 15 bytes is padded with zeros. Only the first 15 go into bytes 2-16,
		// and the check byte is byte 17, for 18 bytes in all.
		for(i=0;i<15;i++)
		{
			m_sendObj.m_Data[2+i] = imeibyte[i];
		}			
		
		byte res_xor = 0;
		for(i = 0;i<17;i++)
		{
			res_xor ^= m_sendObj.m_Data[i];
		}
		m_sendObj.m_Data[17] = res_xor;//检验位
		
		m_sendObj.m_DataBytes = 18;
		
		m_ResFromSendThread = 1;
		m_SendFuncEvent.resetEvent();
		m_TxEvent.setEvent();
		m_SendFuncEvent.waitEvent();	//此处等待数据发送完毕
		
		
		if(2 == m_ResFromSendThread)//write ok
		{
			if(m_receiObj.m_Data[0] == FRAMEFLAG4)
			{
				res = true;
				
				m_RxWaitEvent.setEvent();
				
				
				m_TxObjCritical.unlock();
				
			}
			else
			{	
				m_RxWaitEvent.setEvent();
				
				
				m_TxObjCritical.unlock();				
				res = false;
			}
		}
		else
		{
			m_TxObjCritical.unlock();
			res = false;
		}
		
		return res;
		}
		else
		{
			return false;
		}
		
		
	}
	
	/**
	 * Byte 2 is 1 for true and 2 for false; for true the check byte is 0xF3 ^ 0xD0 ^ 0x01 = 0x22.
	 * The result follows the same write-then-FRAMEFLAG4 test as the other boolean commands.
	 */
	public boolean sendLockCommand(boolean bLockCommand)
	{
		boolean res = true;
		m_TxObjCritical.lock();
		
		m_sendObj.m_Data[0] = CC_CHECK_IMEI;
		m_sendObj.m_Data[1] = CC_LOCK_COMMAND;
		
		if(bLockCommand)
		{
			m_sendObj.m_Data[2] = 0x01;
		}
		else
		{
			m_sendObj.m_Data[2] = 0x02;
		}
		
		byte res_xor = 0;
		for(int i = 0;i<3;i++)
		{
			res_xor ^= m_sendObj.m_Data[i];
		}
		m_sendObj.m_Data[3] = res_xor;
		
		m_sendObj.m_DataBytes = 4;
		
		m_ResFromSendThread = 1;
		m_SendFuncEvent.resetEvent();
		m_TxEvent.setEvent();
		m_SendFuncEvent.waitEvent();	//此处等待数据发送完毕
		
		
		if(2 == m_ResFromSendThread)//write ok
		{
			if(m_receiObj.m_Data[0] == FRAMEFLAG4)
			{
				m_RxWaitEvent.setEvent();
				
				
				m_TxObjCritical.unlock();
				res = true;
			}
			else
			{	
				m_RxWaitEvent.setEvent();
				
				
				m_TxObjCritical.unlock();				
				res = false;
			}
		}
		else
		{
			m_TxObjCritical.unlock();
			res = false;
		}
		
		return res;
	}
	
	
	/**
	 * Queries with frame 0xF2 0xF2 and check byte 0x00, since two equal bytes cancel in the XOR.
	 * An accepted reply has its byte 1 flags, bytes 2-3, bytes 4-11 and byte 12 decoded into myapp
	 * before unlocking. Returns 0 then, 1 for another reply and 2 when the write did not complete.
	 */
	public int getEcuState() 
	{
		int res = 0;//0,succeed; 1,defeated; 2,timeout
		m_TxObjCritical.lock();
		
		m_sendObj.m_Data[0] = CC_GET_LOCK_STATE;
		m_sendObj.m_Data[1] = CC_GET_LOCK_STATE;
		
		byte res_xor = 0;
		for(int i = 0;i<2;i++)
		{
			res_xor ^= m_sendObj.m_Data[i];
		}
		m_sendObj.m_Data[2] = res_xor;
		
		m_sendObj.m_DataBytes = 3;
		
		// Set before the send so it reads 0 for the whole exchange; getVehicleInfo sets 1.
		m_codeFlag = 0; // 状态查询
		
		m_ResFromSendThread = 1;
		m_SendFuncEvent.resetEvent();
		m_TxEvent.setEvent();

		m_SendFuncEvent.waitEvent();	//此处等待数据发送完毕
		
		
		if(2 == m_ResFromSendThread)//write ok
		{
			if(m_receiObj.m_Data[0] == FRAMEFLAG4)
			{
				// Bit 0 of byte 1 gives m_isInLockState 1 when set and 2 when clear. Bits 1 and 3
				// map to m_isAutoLockOpened and m_isPhoneBind the same way, and the other bits of
				// byte 1 are not read.
				byte inLockStateHigh = (byte)(m_receiObj.m_Data[1]&1);
				if(inLockStateHigh == 1)
				{
					myapp.m_isInLockState = 1;//in lock state
				}
				else
				{
					myapp.m_isInLockState = 2;//in normal state
				}
				
				if(((byte)(m_receiObj.m_Data[1]&2)) == 2)
				{
					myapp.m_isAutoLockOpened = 1;//opened
				}
				else
				{
					myapp.m_isAutoLockOpened = 2;//unopened
				}
				
				if(((byte)(m_receiObj.m_Data[1]&8)) == 8)
				{
					myapp.m_isPhoneBind = 1;//has phone been bind
				}
				else
				{
					myapp.m_isPhoneBind = 2;//unbind
				}
				
				// Little-endian: byte 2 is low, byte 3 is high. Byte 3 sign-extends when shifted, so
				// the 0xffff mask below is required. For example, 0x34 and 0x80 give 0xFFFF8034
				// before the mask and 0x8034 (32820) after it.
				myapp.goalRpm = (m_receiObj.m_Data[2]&0xff)|(m_receiObj.m_Data[3]<<8);
				myapp.goalRpm = myapp.goalRpm&0xffff;
				
				// Bytes 4-11 are appended one char each with no stop at a zero byte, so a zero
				// becomes a NUL char. A byte at or above 0x80 sign-extends in the char cast, so
				// 0x80 becomes U+FF80.
				myapp.version = "";
				for(int i=4;i<8;i++)
				{
					myapp.version = myapp.version + (char)m_receiObj.m_Data[i];
				}
				for(int i=8;i<12;i++)
				{
					myapp.version = myapp.version + (char)m_receiObj.m_Data[i];
				}
				
				// Bits 0-1 go to runMode, 2-3 to controlMode, 4-5 to fastStopTime and bit 6 to
				// isFastQiTing; bit 7 is not read. For example, 0x5A gives runMode 2, controlMode
				// 2, fastStopTime 1 and isFastQiTing 1.
				byte controlB = m_receiObj.m_Data[12];
				
				myapp.runMode = (byte)((controlB>>0)&0x03);
				myapp.controlMode = (byte)((controlB>>2)&0x03);
				myapp.isFastQiTing = (byte)((controlB>>6)&0x01);
				myapp.fastStopTime = (byte)((controlB>>4)&0x03);
				
				m_RxWaitEvent.setEvent();
				
				m_TxObjCritical.unlock();			
				res = 0;
			}
			else//应答失败
			{	
				m_RxWaitEvent.setEvent();
				
				
				m_TxObjCritical.unlock();
				
				res = 1;
			}
		}
		else
		{
			m_TxObjCritical.unlock();
			res = 2;
			
		}

		return res;
	}
	
	/**
	 * Frame 0xF2, CC_CHECK_CONNECT (0xF9) with check byte 0xF2 ^ 0xF9 = 0x0B; true only when the
	 * write completes and the reply starts with FRAMEFLAG4.
	 */
	public boolean checkConnect()
	{
		boolean res = true;
		m_TxObjCritical.lock();
		
		m_sendObj.m_Data[0] = CC_GET_LOCK_STATE;
		m_sendObj.m_Data[1] = CC_CHECK_CONNECT;
		
		byte res_xor = 0;
		for(int i = 0;i<2;i++)
		{
			res_xor ^= m_sendObj.m_Data[i];
		}
		m_sendObj.m_Data[2] = res_xor;
		
		m_sendObj.m_DataBytes = 3;
		
		m_ResFromSendThread = 1;
		m_SendFuncEvent.resetEvent();
		m_TxEvent.setEvent();
		m_SendFuncEvent.waitEvent();	//此处等待数据发送完毕
		
		
		if(2 == m_ResFromSendThread)//write ok
		{
			if(m_receiObj.m_Data[0] == FRAMEFLAG4)
			{
				m_RxWaitEvent.setEvent();
				
				
				m_TxObjCritical.unlock();
				res = true;
			}
			else
			{	
				m_RxWaitEvent.setEvent();
				
				
				m_TxObjCritical.unlock();				
				res = false;
			}
		}
		else
		{
			m_TxObjCritical.unlock();
			res = false;
		}
		
		return res;
	}
	
	/**
	 * Same 18-byte layout as sendPhoneIMEI but with CC_CHECK_IMEI as byte 1. The code is
	 * zero-padded or cut to 15 bytes, and a null phoneIMEI returns false without sending.
	 */
	public boolean checkIMEI()
	{
		boolean res = false;
		
		String strIMEI = myapp.phoneIMEI;
		if(strIMEI!=null)
		{
		byte[] imeibyte = Arrays.copyOf(strIMEI.getBytes(), 15);//length = 15
		
		
		m_TxObjCritical.lock();
		
		m_sendObj.m_Data[0] = FRAMEFLAG1;
		m_sendObj.m_Data[1] = CC_CHECK_IMEI;
		
		
		int i;
		for(i=0;i<15;i++)
		{
			m_sendObj.m_Data[2+i] = imeibyte[i];
		}			
		
		byte res_xor = 0;
		for(i = 0;i<17;i++)
		{
			res_xor ^= m_sendObj.m_Data[i];
		}
		m_sendObj.m_Data[17] = res_xor;
		
		m_sendObj.m_DataBytes = 18;
		
		m_ResFromSendThread = 1;
		m_SendFuncEvent.resetEvent();
		m_TxEvent.setEvent();	
		m_SendFuncEvent.waitEvent();	//此处等待数据发送完毕
		
		
		if(2 == m_ResFromSendThread)//write ok
		{
			if(m_receiObj.m_Data[0] == FRAMEFLAG4)
			{
				res = true;
				
				m_RxWaitEvent.setEvent();
				
				
				m_TxObjCritical.unlock();
				
			}
			else
			{	
				m_RxWaitEvent.setEvent();
				
				
				m_TxObjCritical.unlock();				
				res = false;
			}
		}
		else
		{
			m_TxObjCritical.unlock();
			res = false;
		}
		
		return res;
		}
		else
		{
			return false;
		}
		
		
	}
	
	/**
	 * Frame 0xF2, CC_CLEAR_HIS_FAULT (0xF6) with check byte 0xF2 ^ 0xF6 = 0x04.
	 */
	public boolean sendClearFaultCommand()
	{
		boolean res = true;
		m_TxObjCritical.lock();
		
		m_sendObj.m_Data[0] = CC_GET_LOCK_STATE;
		m_sendObj.m_Data[1] = CC_CLEAR_HIS_FAULT;
		
		byte res_xor = 0;
		for(int i = 0;i<2;i++)
		{
			res_xor ^= m_sendObj.m_Data[i];
		}
		m_sendObj.m_Data[2] = res_xor;
		
		m_sendObj.m_DataBytes = 3;
		
		m_ResFromSendThread = 1;
		m_SendFuncEvent.resetEvent();
		m_TxEvent.setEvent();
		m_SendFuncEvent.waitEvent();	//此处等待数据发送完毕
		
		
		if(2 == m_ResFromSendThread)//write ok
		{
			if(m_receiObj.m_Data[0] == FRAMEFLAG4)
			{
				m_RxWaitEvent.setEvent();
				
				
				m_TxObjCritical.unlock();
				res = true;
			}
			else
			{	
				m_RxWaitEvent.setEvent();
				
				
				m_TxObjCritical.unlock();				
				res = false;
			}
		}
		else
		{
			m_TxObjCritical.unlock();
			res = false;
		}
		
		return res;
	}
	
	/**
	 * Eight-byte frame: FRAMELOCK twice, then destRpm and controlWordB each low byte first, the
	 * isNeedWriteFLASH byte and a check byte. Only the low 16 bits of each int are sent, so
	 * destRpm 1500 (0x05DC) goes out as 0xDC, 0x05.
	 */
	public boolean sendModifiedParam(int destRpm, int controlWordB, byte isNeedWriteFLASH)
	{
		boolean res = true;
		m_TxObjCritical.lock();
		
		m_sendObj.m_Data[0] = FRAMELOCK;
		m_sendObj.m_Data[1] = FRAMELOCK;
		
		m_sendObj.m_Data[2] = (byte)(destRpm&0xff);
		m_sendObj.m_Data[3] = (byte)((destRpm>>8)&0xff);
		
		m_sendObj.m_Data[4] = (byte)(controlWordB&0xff);
		m_sendObj.m_Data[5] = (byte)((controlWordB>>8)&0xff);
		
		m_sendObj.m_Data[6] = (byte)(isNeedWriteFLASH&0xff);
		
		// The two FRAMELOCK bytes cancel, so the check byte equals the XOR of bytes 2-6.
		byte res_xor = 0;
		for(int i = 0;i<7;i++)
		{
			res_xor ^= m_sendObj.m_Data[i];
		}
		m_sendObj.m_Data[7] = res_xor;
		
		m_sendObj.m_DataBytes = 8;
		
		m_ResFromSendThread = 1;
		m_SendFuncEvent.resetEvent();
		m_TxEvent.setEvent();
		m_SendFuncEvent.waitEvent();	//此处等待数据发送完毕
		
		
		if(2 == m_ResFromSendThread)//write ok
		{
			if(m_receiObj.m_Data[0] == FRAMEFLAG4)
			{
				m_RxWaitEvent.setEvent();
				
				
				m_TxObjCritical.unlock();
				res = true;
			}
			else
			{	
				m_RxWaitEvent.setEvent();
				
				
				m_TxObjCritical.unlock();				
				res = false;
			}
		}
		else
		{
			m_TxObjCritical.unlock();
			res = false;
		}
		
		return res;
	}
	
	/**
	 * Five-byte frame with header 0xF4, CC_WRITE_CONTROL_A and controlWordA low byte first; bits
	 * above 15 are dropped, so 0x12345 is sent as 0x45, 0x23.
	 */
	public boolean sendContrWordA(int controlWordA)
	{
		boolean res = true;
		m_TxObjCritical.lock();
		
		m_sendObj.m_Data[0] = (byte)0xF4;
		m_sendObj.m_Data[1] = CC_WRITE_CONTROL_A;
		
		m_sendObj.m_Data[2] = (byte)(controlWordA&0xff);
		m_sendObj.m_Data[3] = (byte)((controlWordA>>8)&0xff);
		
		byte res_xor = 0;
		for(int i = 0;i<4;i++)
		{
			res_xor ^= m_sendObj.m_Data[i];
		}
		m_sendObj.m_Data[4] = res_xor;
		
		m_sendObj.m_DataBytes = 5;
		
		m_ResFromSendThread = 1;
		m_SendFuncEvent.resetEvent();
		m_TxEvent.setEvent();
		m_SendFuncEvent.waitEvent();	//此处等待数据发送完毕
		
		
		if(2 == m_ResFromSendThread)//write ok
		{
			if(m_receiObj.m_Data[0] == FRAMEFLAG4)
			{
				m_RxWaitEvent.setEvent();
				
				
				m_TxObjCritical.unlock();
				res = true;
			}
			else
			{	
				m_RxWaitEvent.setEvent();
				
				
				m_TxObjCritical.unlock();				
				res = false;
			}
		}
		else
		{
			m_TxObjCritical.unlock();
			res = false;
		}
		
		return res;
	}
	
	/**
	 * Sends 0xF2, CC_GET_VEHICLE_INFO with check byte 0x0D. After a completed write it decodes the
	 * reply without testing byte 0 against FRAMEFLAG4, so only 0 or 2 is returned. Layout read:
	 * bytes 0-19 vehicle number, 20-39 ECU number, byte 40 record, 42-49 software number; byte 41
	 * is not read.
	 */
	public int getVehicleInfo()//返回取车型信息得结果，0,readok;2 timeout
	{
		int res = 0;
		m_TxObjCritical.lock();
		
		m_sendObj.m_Data[0] = CC_GET_LOCK_STATE;
		m_sendObj.m_Data[1] = CC_GET_VEHICLE_INFO;
		
		
		byte res_xor = 0;
		for(int i = 0;i<2;i++)
		{
			res_xor ^= m_sendObj.m_Data[i];
		}
		m_sendObj.m_Data[2] = res_xor;
		
		m_sendObj.m_DataBytes = 3;
		
		m_codeFlag = 1; //车型
		
		m_ResFromSendThread = 1;
		m_SendFuncEvent.resetEvent();
		m_TxEvent.setEvent();
		
		m_SendFuncEvent.waitEvent();	//此处等待数据发送完毕
		
		if(2 == m_ResFromSendThread)//write ok
		{
			int i,finalLength = 0;
			myapp.mStrVehicleNum = "";
			// Each text field ends at its first zero byte or at its full width; bytes 0-4 non-zero
			// and byte 5 zero give finalLength 5. The break leaves i below 20, so the i == 20 test
			// only matches a field with no zero.
			for(i=0;i<20;i++)
			{
				if(m_receiObj.m_Data[i] == 0)
				{
					finalLength = i;
					break;
				}
				
			}
			if(i == 20)
				finalLength = 20;
			// finalLength counts bytes, so with double-byte GB2312 characters the string holds
			// fewer chars than finalLength.
			myapp.mStrVehicleNum = new String(m_receiObj.m_Data, 0, finalLength, Charset.forName("gb2312"));
			
			
			myapp.mStrEcuNum = "";
			// finalLength is reassigned on every path of this loop and the next, so the previous
			// field's length never carries over.
			for(i=0;i<20;i++)
			{
				if(m_receiObj.m_Data[i + 20] == 0)
				{
					finalLength = i;
					break;
				}
				
			}
			if(i == 20)
				finalLength = 20;
			myapp.mStrEcuNum = new String(m_receiObj.m_Data, 20, finalLength, Charset.forName("gb2312"));
			
			myapp.mStrSoftwareNum = "";
			for(i=0;i<8;i++)
			{
				if(m_receiObj.m_Data[i + 42] == 0)
				{
					finalLength = i;
					break;
				}
				
			}
			if(i == 8)
				finalLength = 8;
			myapp.mStrSoftwareNum = new String(m_receiObj.m_Data, 42, finalLength, Charset.forName("gb2312"));
			
			// String.valueOf on a byte gives its signed decimal value, so 0xFF becomes "-1".
			myapp.mStrRecord = String.valueOf(m_receiObj.m_Data[40]);
			
			m_RxWaitEvent.setEvent();
			
			
			m_TxObjCritical.unlock();			
			res = 0;
		}
		else
		{
			// No reply is decoded here, so the myapp text fields keep their values from the
			// previous successful call.
			res = 2;
			
			
		
			m_TxObjCritical.unlock();
		}

		return res;
	}
	
	/**
	 * Decodes only the first two of the four bytes in mLog as GB2312 and overwrites
	 * myapp.mStrVehicleNum with the result.
	 */
	public void test()
	{
		byte[] mLog = {52 , 52 , (byte)215 ,  (byte)218};
		myapp.mStrVehicleNum = new String(mLog, 0, 2, Charset.forName("gb2312"));
	}

}
