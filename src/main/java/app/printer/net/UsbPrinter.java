/*
 * Drives a printer through the Android USB host API: findPrinterDevices lists attached devices
 * with vendor id 3540, and connect picks the interface of the requested class, assigns bulk IN and
 * OUT endpoints, opens and claims the device and sets state to 1. The constructor starts two
 * threads that share the state field with the rest of the class: the reader polls the IN endpoint
 * into receivedBytes, and the keep-alive thread writes a one-byte ping after 20 seconds without
 * recorded activity. Id and status queries go either through vendor control transfers, when
 * supportsInterfaceQuery returns true, or through bulk writes inside a transaction followed by
 * readResponse. close sets state to 2, which ends both loops.
 */
package app.printer.net;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.CustomPrinter;

import logging.Logger;
import app.util.ByteUtils;
import app.util.PrinterSettings;

import java.util.Arrays;
import java.util.HashMap;

public class UsbPrinter extends BasePrinter {

	/**
	 * Action of the broadcast PendingIntent that connect passes to requestPermission when the
	 * device lacks permission.
	 */
	public static final String ACTION_USB_PERMISSION = "it.custom.printer.api.android.communication.USB_PERMISSION";
	public static final int ERROR_NOT_SUPPORTED = 7;
	/**
	 * Matched in findPrinterDevices; connect compares against the literal 3540 rather than this
	 * field.
	 */
	public static final int VENDOR_ID = 3540;
	public String androidVersion;
	/**
	 * A one-byte id equal to this value makes readPrinterId return the two-byte id from
	 * readPrinterIdFallback instead.
	 */
	public static final int STATUS_FF_MARKER = 255;
	/**
	 * Milliseconds allowed for each reader-thread bulk read and each controlRead; bulk writes use
	 * writeTimeoutMs.
	 */
	public final int timeoutMs = 5;
	/**
	 * Monitor objects: interfaceLock guards the control-transfer query sequences, and readLock
	 * guards the bulk write-then-read exchanges.
	 */
	public String interfaceLock = "lockI0";
	public String readLock = "lock";
	public UsbInterface usbInterface = null;
	/**
	 * Set by connect; while readEndpoint is null, both worker loops only sleep.
	 */
	public UsbEndpoint readEndpoint = null;
	public UsbEndpoint writeEndpoint = null;
	public UsbManager usbManager = null;
	public UsbDeviceConnection connection = null;

	/**
	 * Passed as the force flag of claimInterface, which lets Android detach a kernel driver bound
	 * to the interface.
	 */
	public boolean forceClaim = true;

	/**
	 * Makes two passes over the same unchanged map: the first sizes the array and the second fills
	 * it in the same order. For example, three attached devices of which two match give an array
	 * of length 2.
	 */
	public static UsbDevice[] findPrinterDevices(Context context) throws CustomException {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
        int counter = 0;

        // Count the devices with the printer vendor id
        for (UsbDevice device : deviceList.values()) {
            if (device.getVendorId() == VENDOR_ID) {
                counter++;
            }
        }

        // Callers get null, not an empty array, when nothing matches.
        if (counter == 0) {
            return null;
        } else {
            UsbDevice[] printer_devs = new UsbDevice[counter];
            counter = 0;

            for (UsbDevice device : deviceList.values()) {
                if (device.getVendorId() == VENDOR_ID) {
                    printer_devs[counter++] = device;
                }
            }

            return printer_devs;
        }
    }



	@Override
	public int getConnectionType(){
		// USB connection type
		return CustomPrinter.COMMTYPE_USB;
	}

	@Override
	public void prepareIo() throws CustomException {
		super.prepareIo();
		androidVersion.compareToIgnoreCase("4.1");
	}

	/**
	 * Both threads start here, before any device exists; they stay idle until connect assigns the
	 * endpoints and sets state 1.
	 */
	public UsbPrinter() {
		androidVersion = android.os.Build.VERSION.RELEASE;
		connected = false;
		interfaceVerified=true;

		readerThread = new Thread(readerLoop = new Runnable() {
			@Override
			public void run() {
				byte[] buf = new byte[512];
				// Runs until state becomes 2; with state 0 or no read endpoint, it only wakes
				// every 50 ms.
				while (state != 2) {
					if (state != 0 && readEndpoint != null) {
						int retlen = 0;
						try {
							// Each call reads up to 512 bytes; a negative return or an exception
							// leaves retlen at 0, so nothing is appended and the loop tries again.
							retlen = connection.bulkTransfer(readEndpoint, buf, buf.length, timeoutMs);
						} catch (Exception e) {
						}
						if (retlen > 0) {
							// Other code drains receivedBytes, so appends must hold the same lock.
							synchronized (receivedBytes) {
								for (int i = 0; i < retlen; ++i) {
									receivedBytes.add(Byte.valueOf(buf[i]));
								}
							}
						}
					} else {
						try {
							Thread.sleep(50L);
						} catch (Exception e) {
						}
					}
				}

			}
		});
		readerThread.start();
		keepAliveThread = new Thread(keepAliveLoop = new Runnable() {
			@Override
			public void run() {
				byte[] ping = new byte[]{ (byte)PrinterCommands.CMD_CAN[0] };
				// Reset here and on every idle pass, so idle time counts only from when state is
				// nonzero and an endpoint exists.
				lastActivityTime = System.currentTimeMillis();
				while (state != 2) {
					if( state != 0 ) {
						if( readEndpoint != null ) {
							try {
								Thread.sleep(1000);
							} catch (Exception e) {
							}
							// bulkWrite refreshes lastActivityTime for every chunk, so steady
							// printing never triggers a ping. After the last activity at time t,
							// the ping goes out on the first one-second tick past t+20000 ms.
							if( lastActivityTime+20000 < System.currentTimeMillis() ) {
								// Se non c'e' stata attivita' da piu' di 20 secondi
								// Invia un ping
								beginTransaction();
								try {
									write(ping);
								} catch (Exception er) {

								}
								lastActivityTime=System.currentTimeMillis();
								endTransaction();
							}
							// Skips the reset below, so idle time keeps growing between the
							// one-second ticks.
							continue;
						} else {
							try {
								Thread.sleep(100);
							} catch (Exception e) {
							}
						}
						lastActivityTime = System.currentTimeMillis();
					} else {
						try {
							Thread.sleep(100);
						} catch (Exception e) {
						}
						lastActivityTime = System.currentTimeMillis();
					}
				}
			}
		});
		keepAliveThread.start();
	}

	@Override
	public void finalize() throws Throwable {
		close();
		super.finalize();
	}

	@Override
	public void close() throws CustomException {
		// State 2 must be set first, because both worker loops exit only on it. The threads are
		// dropped afterwards, until connect starts them again.
		stoppedThreads = new Thread[] { readerThread, keepAliveThread };
		state = 2;
		connected = false;
		try {
			// connection is null if connect failed before openDevice; the resulting exception is
			// caught here.
			connection.releaseInterface(usbInterface);
		} catch (Exception e) {
			//Ignore!
		}
		try {
			// Interrupting wakes either loop from its sleep, so it sees state 2 without waiting
			// out the delay.
			readerThread.interrupt();
			readerThread = null;
			keepAliveThread.interrupt();
			keepAliveThread=null;
		} catch (Exception e) {
			//Ignore
		}
		
		connected = false;
		try {
			// The null check and reset let close run again without error, as finalize does after
			// an explicit close.
			if( connection != null ) {
				connection.close();
				connection = null;
			}
			Logger.info("Connection closed");
		} catch (Exception e) {
			Logger.error("Connection closed ERROR");
			//Ignore
		}
	}

	@Override
	@SuppressLint("MissingPermission")
	public int connect(int myUsbIfaceClass, UsbDevice device, Context context) throws CustomException {
		restartThreads();
		if (device == null) {
			throw new CustomException(CustomException.ERR_DEVICENOTSUPPORTED);
		} else if (device.getVendorId() != 3540) {
			throw new CustomException(CustomException.ERR_DEVICENOTRECOGNIZED);
		} else {
			try {
				// Any handle from an earlier connect on this instance is closed first, so only one
				// stays open.
				if (connection != null) {
					connection.close();
					connection = null;
				}

				usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
				boolean ifaceFound = false;

				int i;
				// The first interface whose class equals myUsbIfaceClass is kept; if none matches,
				// usbInterface is left at the last one examined, and the throw below fires.
				for (i = 0; i < device.getInterfaceCount(); ++i) {
					usbInterface = device.getInterface(i);
					if (usbInterface.getInterfaceClass() == myUsbIfaceClass) {
						ifaceFound = true;
						break;
					}
				}

				if (!ifaceFound) {
					Logger.info("Interface " + myUsbIfaceClass + " Not found");
					throw new CustomException(CustomException.ERR_DEVICENOTRECOGNIZED);
				}

				// Only endpoints 0 and 1 are examined. A direction of 0 means OUT, so endpoint 0
				// writes and endpoint 1 reads; otherwise the two swap.
				writeEndpoint = usbInterface.getEndpoint(0);
				if (writeEndpoint.getDirection() == 0) {
					readEndpoint = usbInterface.getEndpoint(1);
				} else {
					readEndpoint = writeEndpoint;
					writeEndpoint = usbInterface.getEndpoint(1);
				}

				PendingIntent permissionIntent;
				// requestPermission returns at once and the user's answer arrives later as a
				// broadcast; openDevice below runs without waiting for it.
				if (!usbManager.hasPermission(device)) {
					permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE);
					usbManager.requestPermission(device, permissionIntent);
				}

				connection = usbManager.openDevice(device);
				connection.close();
				connection = usbManager.openDevice(device);

				try {
					connection.claimInterface(usbInterface, forceClaim);
				} catch (Exception error) {
				}

				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
					// Clear the halt state of both endpoints
					i = writeEndpoint.getAddress();
					// Each call is a standard CLEAR_FEATURE request (1) with selector
					// ENDPOINT_HALT (0), sent to the endpoint recipient (0x02) with the endpoint
					// address as index, so each endpoint gets its own request.
					connection.controlTransfer(0x02, 0x01, 0x0000, i, null, 0, 0);
					i = readEndpoint.getAddress();
					connection.controlTransfer(0x02, 0x01, 0x0000, i, null, 0, 0);
				}

				connected = true;
				Logger.info("Usb device SN:" + connection.getSerial());
				Logger.info("Usb device TX Packet Size:" + writeEndpoint.getMaxPacketSize());
				Logger.info("Usb device RX Packet Size:" + readEndpoint.getMaxPacketSize());
				connectionInfo = "VID:" + ByteUtils.format(device.getVendorId()) + " PID:" + ByteUtils.format(device.getProductId()) + " SN:" + connection.getSerial();
				prepareIo();
				// Only now do both worker loops begin USB traffic, since each needs a nonzero
				// state and a read endpoint.
				state = 1;

				if(PrinterSettings.sleepMsAfterOpenPort > 0)
					Thread.sleep(PrinterSettings.sleepMsAfterOpenPort);
				
				if( forceCheck2ndInterface ) {
					interfaceVerified = verifyInterface();
				} else {
					Logger.info("USB Interface 0 Forced UnSupported");
					interfaceVerified = false;
				}

				// The id returned here is the result of connect; a reply of unexpected length
				// gives -1.
				return readPrinterId(true);
			} catch (Exception e) {
				Logger.error("USBConnect Error " + e.getMessage());
				// Any failure above tears down both threads; a later connect on this instance starts
				// them again.
				close();
				// Every failure, including the ERR_DEVICENOTRECOGNIZED thrown above, reaches the
				// caller as ERR_PRINTERNOTCONNECTED.
				throw new CustomException(CustomException.ERR_PRINTERNOTCONNECTED, "Connection Error");
			}
		}
	}

	// Verifica Interface 0
	public Boolean verifyInterface() throws CustomException {
		// Runs three control queries in order, 0x01, 0x20 and 0x10, and returns false at the first
		// reply with the wrong length or content; all three must pass.
		byte[] recv_buffer;
		if (connection != null) {
			// Holding interfaceLock keeps the three queries from interleaving with readPrinterId
			// or readPrinterIdFallback, which take the same lock.
			synchronized (interfaceLock) {

				recv_buffer = controlRead(PrinterCommands.CMD_QUERY_TYPE_01);
				if( recv_buffer == null || recv_buffer.length != 4 ) {
					Logger.error("USB Interface 0 Check 1a Fails");
					return false;
				}
				// Expect the identifier "C.E."
				if( recv_buffer[0] != (byte)0x43 || recv_buffer[1] != (byte)0x2e || recv_buffer[2] != (byte)0x45 || recv_buffer[3] != (byte)0x2e) {
					Logger.error("USB Interface 0 Check 1b Fails");
					return false;
				}
				recv_buffer = controlRead(PrinterCommands.CMD_QUERY_TYPE_20);
				if( recv_buffer == null || recv_buffer.length != 1 ) {
					Logger.error("USB Interface 0 Check 2 Fails");
					return false;
				}
				recv_buffer = controlRead(PrinterCommands.CMD_QUERY_TYPE_10);
				if( recv_buffer == null || recv_buffer.length != 6 ) {
					Logger.error("USB Interface 0 Check 3a Fails");
					return false;
				}
				// Both bytes are compared as signed values; 0x10 and 0x0f are below 0x80, so no
				// cast is needed.
				if( recv_buffer[0] != 0x10 || recv_buffer[1] != 0x0f) {
					Logger.error("USB Interface 0 Check 3b Fails");
					return false;
				}
				Logger.info("USB Interface 0 Supported");
				return true;
			}

		} else {
			throw new CustomException(CustomException.ERR_PRINTERNOTCONNECTED);
		}
	}


	@Override
	public int getPrinterId() throws CustomException {
		return readPrinterId(true);
	}

	public int readPrinterId(Boolean includeCanCommand) throws CustomException {

		byte[] recv_buffer = new byte[1024];

		if (connection != null) {
			// When true, the id comes from control query 0x20; otherwise it is probed over the
			// bulk pipe.
			if( supportsInterfaceQuery() ) {
				synchronized (interfaceLock) {
					recv_buffer = controlRead(PrinterCommands.CMD_QUERY_TYPE_20);
					if( recv_buffer != null && recv_buffer.length > 0) {
						// For example, reply {0x05} returns 5, and {0xFF} defers to
						// readPrinterIdFallback; any other length gives -1, while a null or empty
						// reply throws.
						if( recv_buffer.length == 1 ) {
							int idint = ByteUtils.toUnsigned(recv_buffer[0]);
							if( idint == STATUS_FF_MARKER ) {
								return readPrinterIdFallback();
							} else {
								return idint;
							}
						} else {
							return -1;
						}
					} else {
						throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
					}
				}
			} else {
				synchronized (readLock) {
					int recv_len = 0;
					try {
						beginTransaction();
						write(ByteUtils.toBytes(PrinterCommands.CMD_PROBE_ID));
						write(ByteUtils.toBytes(PrinterCommands.CMD_PRINTER_ID_MODEL));
						recv_len = readResponse(recv_buffer);
						endTransaction();
					} catch (Exception e) {
						endTransaction();
						Logger.error("getPrinterId Error "+e.getMessage());
					}
					// An exception in the first attempt leaves recv_len at 0, so it also triggers
					// this retry.
					if( recv_len == 0 && includeCanCommand ) {
						try {
							beginTransaction();
							write(ByteUtils.toBytes(PrinterCommands.CMD_CAN));
							write(ByteUtils.toBytes(PrinterCommands.CMD_PROBE_ID));
							write(ByteUtils.toBytes(PrinterCommands.CMD_PRINTER_ID_MODEL));
							recv_len = readResponse(recv_buffer);
							endTransaction();
						} catch (Exception e) {
							endTransaction();
							Logger.error("getPrinterId Error "+e.getMessage());
						}
					}

					// Only a single-byte reply counts; on the bulk path, no reply or a longer one
					// gives -1, not an exception.
					if( recv_len == 1 ) {
						int idint = ByteUtils.toUnsigned(recv_buffer[0]);
						if( idint == STATUS_FF_MARKER ) {
							return readPrinterIdFallback();
						}else {
							return idint;
						}
					} else {
						return -1;
					}
				}
			}
		} else {
			throw new CustomException(CustomException.ERR_PRINTERNOTCONNECTED);
		}
	}

	@Override
	public int getPrinterStatus() throws CustomException {

		byte[] recv_buffer = new byte[1024];

		if (connection != null) {
			synchronized (readLock) {
				int recv_len;
				try {
					beginTransaction();
					write(ByteUtils.toBytes(PrinterCommands.CMD_PROBE_ID));
					write(ByteUtils.toBytes(PrinterCommands.CMD_PRINTER_ID_53));
					recv_len = readResponse(recv_buffer);
					endTransaction();
				} catch (Exception e) {
					endTransaction();
					Logger.error("getPrinterId Error "+e.getMessage());
					throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
				}
				// For example, one byte 0x12 gives 18; zero bytes, or more than two, give -1.
				if( recv_len == 1 )
					return ByteUtils.toUnsigned(recv_buffer[0]);
				else if( recv_len == 2 ) {
					int w = ByteUtils.toUnsigned(recv_buffer[0]);
					w = w<<8;
					w = w + ByteUtils.toUnsigned(recv_buffer[1]);
					return w;
				} else
					return -1;
			}
		} else {
			throw new CustomException(CustomException.ERR_PRINTERNOTCONNECTED);
		}
	}
	
	
	/**
	 * Synchronized on the instance, like write and bulkWrite, so a control query never overlaps a
	 * bulk write on the same object.
	 */
	public synchronized byte[] controlRead(int[] cmd) {

		byte[] buffer = new byte[1024];

			// Vendor-specific IN request addressed to the interface
			int result = connection.controlTransfer(
					0xc1, cmd[0], cmd[1], cmd[2], buffer, buffer.length, timeoutMs);
			// A negative result, meaning the transfer failed, gives null; zero gives an empty
			// array. Otherwise the reply is trimmed to its length, which callers check to validate
			// it.
			if (result < 0) {
				return null;
			} else if (result == 0) {
				return new byte[0];
			} else {
				return Arrays.copyOf(buffer, result);
			}

	}

	@Override
	public synchronized void write(byte[] data) throws CustomException {
		bulkWrite(data, data.length);
	}

	/**
	 * Outside transaction mode, this splits into max-packet-size chunks. For example, 150 bytes
	 * with a 64-byte packet go as 64, 64 and 22. A partial transfer advances by the count actually
	 * written. Five failed transfers in a row, or a closed link, throw code 4.
	 */
	public synchronized void bulkWrite(byte[] data, int length) throws CustomException {
		// In transaction mode, only the first length bytes are copied into the transaction buffer,
		// and nothing is sent yet.
		if(transactionMode) {
			Logger.info(data.length +" Bytes will be add to TransactionPrint Buffer");
			addToTransaction(Arrays.copyOfRange(data, 0, length));
		}
		else {
			int writesMaxSize = writeEndpoint.getMaxPacketSize();
			int i = 0;
			int error_count = 0;
			int l = 0;
			int w = 0;
			// One buffer of max-packet size is reused for every chunk; only its first l bytes are
			// sent each time.
			byte[] buffer = new byte[writesMaxSize];

			// With length 0, the loop still runs once and sends a zero-length transfer.
			do {
				try {
					lastActivityTime = System.currentTimeMillis();
					if (i + writesMaxSize > length) {
						l = length - i;
					} else {
						l = writesMaxSize;
					}

					for (int j = 0; j < l; ++j) {
						buffer[j] = data[i + j];
					}

					// Write the data
					w = connection.bulkTransfer(writeEndpoint, buffer, l, writeTimeoutMs);

					// Any transfer that moves bytes resets the failure streak, so only consecutive
					// failures count toward the limit of five.
					if (w != -1 && w != 0) {
						error_count = 0;

						i += w;
					} else {

						++error_count;
						// Five empty or failed transfers in a row end the loop with code 4, which
						// the enclosing catch passes on.
						if (error_count >= 5) {
							throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
						}

					}

				} catch (Exception e) {
					// Every other exception, such as one from a connection nulled by close, also
					// leaves as ERR_PRINTERCOMMUNICATIONERROR.
					throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
				}
			} while (i < length);
		}
	}

	@Override
	public byte[] sendAndRead(byte[] buffer, int readSize) throws CustomException {
		// readSize outside 1 to 1024 throws ERR_WRONGPARAMETERVALUE before anything is written.
		if (readSize >= 1 && readSize <= 1024) {
			byte[] clonedBuffer = new byte[readSize];
			prepareIo();
			beginTransaction();
			try {
				write(buffer);
				// The transaction is ended before reading, whether or not the write throws;
				// readBytes then runs outside any transaction.
				endTransaction();
			} catch(Exception er) {
				endTransaction();
				throw er;
			}
			byte[] receiveBuffer = this.readBytes(readSize);
			int bytesRead = receiveBuffer != null ? receiveBuffer.length : 0;
			// A null or empty read returns null; otherwise the caller gets a fresh copy of the
			// bytes readBytes returned.
			if (bytesRead != 0) {
				byte[] returnbuffer = new byte[bytesRead];
				for (int i = 0; i < bytesRead; i++) {
					returnbuffer[i] = receiveBuffer[i];
				}
				return returnbuffer;
			} else {
				return null;
			}
		} else {
			throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE, "Invalid readSize. It must be between 1-1024");
		}
	}


	/**
	 * Second stage of readPrinterId when the one-byte id is 255: it uses control query 0x21 or a
	 * bulk CMD_PRINTER_ID_FF, and each accepts only a two-byte reply.
	 */
	public final int readPrinterIdFallback() throws CustomException {

		byte[] recv_buffer = new byte[1024];

		if (connection != null) {
			if( supportsInterfaceQuery() ) {
				synchronized (interfaceLock) {
					recv_buffer = controlRead(PrinterCommands.CMD_QUERY_TYPE_21);
					if( recv_buffer != null && recv_buffer.length > 0 ) {
						if( recv_buffer.length == 2 ) {
							// The high byte comes first; for example, {0x01, 0x2C} gives 256 + 44
							// = 300.
							int w = ByteUtils.toUnsigned(recv_buffer[0]);
							w = w << 8;
							w = w + ByteUtils.toUnsigned(recv_buffer[1]);
							return w;
						} else {
							// Errore nella risposta
							return -1;
						}
					} else {
						throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
					}
				}	
			} else {
				// prepareIo runs only on this bulk path, before readLock is taken.
				prepareIo();
				synchronized (readLock) {
					int recv_len = 0;
					try {
						beginTransaction();
						write(ByteUtils.toBytes(PrinterCommands.CMD_PRINTER_ID_FF));
						recv_len = readResponse(recv_buffer);
						endTransaction();
					} catch (Exception e) {
						endTransaction();
						Logger.error("getPrinterIdFF Error "+e.getMessage());
						throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
					}
					// No reply, or a reply of any length other than two, gives -1, while a write
					// or read exception throws.
					if( recv_len == 2 ) {
						int w = ByteUtils.toUnsigned(recv_buffer[0]);
						w = w<<8;
						w = w+ByteUtils.toUnsigned(recv_buffer[1]);
						return w;
					} else
						return -1;
				}
			}
		} else {
			throw new CustomException(CustomException.ERR_PRINTERNOTCONNECTED);
		}
	}

}
