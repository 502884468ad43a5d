/*
 * Keeps one Bluetooth RFCOMM link to a printer and sends writes and ID queries over it. The
 * constructor starts two background threads. The reader copies incoming bytes into the shared
 * receivedBytes list. The keep-alive thread sends a two-byte command after 20 s with no activity.
 * connect runs a connect thread that fills in socket and connected, waits up to 4 s for it, opens
 * the streams, sets state to 1 and returns getPrinterId. The caller and the threads share socket,
 * input, output, connected, state and the two time stamps, and close sets state to 2 so both loops
 * end.
 */
package app.printer.net;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import logging.Logger;
import app.util.ByteUtils;
import app.util.PrinterSettings;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.CustomPrinter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

public class BluetoothPrinter extends BasePrinter {

	/**
	 * getPrinterId, getPrinterStatus and getPrinterIdFF hold this lock, so a probe and its reply are
	 * not interleaved with another ID query.
	 */
	public String	lock = "lock";

	/**
	 * Set by the connect threads and read by the reader thread and by write. While it is null,
	 * write throws and the reader loop only sleeps.
	 */
	public	BluetoothSocket		socket = null;
	/**
	 * Built by connect only after a connect thread has reported success. closeStreams sets it back
	 * to null.
	 */
	public DataOutputStream 	output = null;
	public DataInputStream		input = null;
	public BluetoothDevice 	device = null;
	
	/**
	 * Used only by the alternate connection mode, as the service record for
	 * createInsecureRfcommSocketToServiceRecord.
	 */
	public static final UUID SPP_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public static final int CONNECTION_MODE_STANDARD = 0;
	public static final int CONNECTION_MODE_ALTERNATE = 1;
	
	/**
	 * Updated after each flush in write. closeStreams waits until 2000 ms have passed since this
	 * time before it closes the socket.
	 */
	public long	lastWriteTime = System.currentTimeMillis();

	public BluetoothPrinter() {

		super();
		
		connected = false;
														
		// While state is 0 or there is no socket or input, the reader sleeps 50 ms per round. Once
		// state is 2 the loop ends.
		readerThread = new Thread(readerLoop = new Runnable() {

			@Override
			public void run() {
				byte[] buffer = new byte[1024];
				int	bytesRead = 0;

				// state 2: connessione chiusa definitivamente
				while(state!=2) {

					// state 0: nessuna connessione attiva
					if(state==0 || socket==null || input == null) {
						try {
							Thread.sleep(50);
						} catch (Exception x1) {
							//NULL
						}
						continue;
					}

					try {
						bytesRead = 0;

						// read is called only when available reports bytes, so it does not sit
						// waiting for data and the loop keeps checking state.
						if (input.available() > 0) {

							bytesRead = input.read(buffer);

						} else {
							bytesRead = 0;
						}

					} catch (Exception x2) {
						// A failed read counts as zero bytes, so a broken stream does not end the
						// loop; only state 2 does.
						bytesRead = 0;
					}

					if (bytesRead > 0) {
						// Each chunk is appended while holding the list's monitor, so code that
						// locks the same list sees whole chunks.
						synchronized (receivedBytes) {
							for (int i = 0; i < bytesRead; i++)
								receivedBytes.add(Byte.valueOf(buffer[i]));
						}
					}
				}
			}
		});
		
		//avvio readerThread
		readerThread.start();

		keepAliveThread = new Thread(keepAliveLoop = new Runnable() {

			@Override
			public void run() {
				
				final byte[] cmdKeepAlive = new byte[] { 0, 0x18 };
				
				lastActivityTime = System.currentTimeMillis();
				
				while(state!=2) {
					
					// While no link or no input exists, the idle timer keeps being reset, so the
					// 20 s count starts only once the streams are open.
					if(state==0) {
						try {
							Thread.sleep(100);
						} catch(Exception x) { }
						lastActivityTime = System.currentTimeMillis();
						continue;
					}
					
					if(input==null) {
						try {
							Thread.sleep(100);
						} catch(Exception x) { }
						lastActivityTime = System.currentTimeMillis();
						continue;
					}
					
					// The check runs about once per second, so the command goes out between 20 and
					// about 21 s after the last activity. For example, with the last write at t=0,
					// the check at t=21 s finds 0+20000 < 21000 and sends.
					try {
						Thread.sleep(1000);
					} catch(Exception x) { }

					if (lastActivityTime + 20000 < System.currentTimeMillis()) {
					
						beginTransaction();
						
						try {
							//write CMD KEEP ALIVE
							write(cmdKeepAlive);
						} catch(Exception x) { }
						
						// The timer is reset even when the write failed, so the next attempt waits
						// another 20 s.
						lastActivityTime = System.currentTimeMillis();
						endTransaction();
					}
				}
			}
		});
		keepAliveThread.start();
	}

	@Override
	public int getConnectionType() {
		return CustomPrinter.COMMTYPE_BLUETOOTH;
	}
	
	@Override
	public void prepareIo() throws CustomException {
		super.prepareIo();
	}

	@Override
	public void finalize() throws Throwable {
		// Closing on finalize also ends the two background loops by setting state to 2.
		close();
		super.finalize();
	}

    /**
     * Returns the bonded devices, or null when there are none. It throws
     * ERR_INITCOMMUNICATIONERROR when the adapter is missing or switched off.
     */
    @SuppressLint("MissingPermission")
	public static BluetoothDevice[] getPairedDevices() throws CustomException {

        BluetoothAdapter sysAdapter = BluetoothAdapter.getDefaultAdapter();

        BluetoothDevice[] btDevice = null;

        if (sysAdapter != null) {
            Logger.info("Bluetooth Supported");

            if (sysAdapter.isEnabled()) {
                Logger.info("Bluetooth Enabled");

                int count = 0;
                Iterator<BluetoothDevice> ibtd;

                int zCount = sysAdapter.getBondedDevices().size();
                Logger.info("Bonded devices: " + zCount);

                btDevice = new BluetoothDevice[zCount];
                for (ibtd = sysAdapter.getBondedDevices().iterator(); ibtd
                        .hasNext(); count++) {
                    // count ends equal to the number of devices the iterator returned.
                    btDevice[count] = ibtd.next();
                }
                // An empty bond list yields null rather than an empty array, so callers must check
                // for null.
                if (count == 0)
                    btDevice = null;
                else {
                    BluetoothDevice[] btDevice0 = new BluetoothDevice[count];

                    int j2 = 0;

                    for (int j1 = 0; j1 < zCount; j1++) {
                        btDevice0[j2++] = btDevice[j1];
                    }

                    btDevice = btDevice0;
                }
            } else {
                throw new CustomException(CustomException.ERR_INITCOMMUNICATIONERROR, "Bluetooth Not Enabled. Turn on bluetooth");
            }
        } else {
            Logger.info("Bluetooth Not Supported");
            throw new CustomException(CustomException.ERR_INITCOMMUNICATIONERROR, "Bluetooth Not Supported");
        }

        return btDevice;
	}
	
	/**
	 * Used by the connect threads to drop a socket after a failed fallback; it may wait up to 2 s,
	 * as closeStreams does.
	 */
	public static void closeConnection(BluetoothPrinter p) {
		p.closeStreams();
	}	
	
	public static UUID getSppUuid() {
		return SPP_UUID;
	}

	@Override
	public void close() throws CustomException {
		
		// Setting state to 2 first makes the reader and keep-alive loops exit. interrupt only
		// shortens their sleeps. After this both threads are gone until connect starts them again.
		stoppedThreads = new Thread[] { readerThread, keepAliveThread };
		state = 2;
		try {
			readerThread.interrupt();
			readerThread = null;
			
			keepAliveThread.interrupt();
			keepAliveThread = null;
		} catch (Exception exx) {
			//NULL
		}

		try {
			
			if (socket != null) {
			
				closeStreams();
				
				// The 200 ms pause happens only when a link was actually up; connected is then
				// cleared.
				if(connected==true) {
					Thread.sleep(200);
					connected = false;
				}
				
				socket = null;
			}

			Logger.info("Connection closed");

		} catch (Exception e) {
			Logger.info("Connection closed ERROR");
		} finally {
			// socket ends up null even when closing threw.
			socket = null;
		}
	}

	/**
	 * Device names containing S'PRINT-BT, matched in upper case, use the service-record connect
	 * thread; all other names use the standard one. Both paths poll the same connected flag.
	 */
	@Override
	@SuppressLint("MissingPermission")
	public int connect(BluetoothDevice btDev) throws CustomException {
		
		boolean	connectAlternate = false;

		restartThreads();

		device = btDev;
		
		String btDevName = device.getName();
		Logger.info("BT Device name: " + btDevName);
		
		if(btDevName.toUpperCase(Locale.getDefault()).indexOf("S'PRINT-BT") >= 0) {
			connectAlternate = true;
			Logger.info("Change the BT connection mode to Alternate...");
		}			

		// enable is only requested and not awaited; the connect threads retry until the adapter
		// can connect or the 4 s limit passes.
		if(!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
			BluetoothAdapter.getDefaultAdapter().enable();
		}			
		
		try {
			//se c'e' una comunicazione gia' in corso, chiudo
			if(socket!=null) {
				if(connected==true) {
					
					try {
						output.flush();
					} catch(Exception x) { }
					
					try {
						closeStreams();
						Thread.sleep(200);
						connected = false;
					} catch(Exception x2) {	}
				}
				
				socket = null;
			}
		} catch(Exception ex) { }
		
		try {			
			//esegui il thread appropriato per il tipo di collegamento
			if(connectAlternate==false) {														
				StandardConnectThread connectThread = new StandardConnectThread();
				connectThread.start();

				long startTime = System.currentTimeMillis();
				// connected is polled every 25 ms for at most 4000 ms. For example, a thread that
				// connects after 1.2 s ends the wait at about 1.2 s; if it never connects,
				// connected is forced to false after 4 s.
				while (true)
				{
					if (startTime + 4000 < System.currentTimeMillis()) {
						connected = false;
						Logger.error("TO exit from Bluetooth Open Socket...");
						break;
					}

					if (connected == false) {
						try {
							Thread.sleep(25);
						} catch(Exception xx1) {}
					}
					
					//vado se e' connesso
					if (connected == true)
						break;
				}
				
				// cancel stops the retry loop at its next check, and interrupt cuts short any
				// sleep. A thread that already connected has returned, so neither call affects it.
				try {
					connectThread.cancel();
					connectThread.interrupt();
				} catch(Exception ex1) { }
			}
			else  {
				ServiceRecordConnectThread connectThread = new ServiceRecordConnectThread();
				connectThread.start();

				long startTime = System.currentTimeMillis();
				while (true)
				{
					if (startTime + 4000 < System.currentTimeMillis()) {
						connected = false;
						Logger.error("TO exit from Bluetooth Open Socket...");
						break;
					}

					// Wait to get the device connection
					if (connected == false) {
						try {
							Thread.sleep(25);
						} catch(Exception xx1) {}
					}
					
					//controllo se e' connesso
					if (connected == true)
						break;
				}
				
				try {
					//termino il thread appropriato per il tipo di collegamento
					connectThread.cancel();
					connectThread.interrupt();
				} catch(Exception ex1) { }
			}

			if (connected == false) {
				throw new CustomException(CustomException.ERR_PRINTERNOTCONNECTED, "Connection Error");
			}

			Logger.info("Bluetooth Open Socket...");

			// The streams come from the socket the connect thread stored before setting connected.
			output = new DataOutputStream(new DataOutputStream(
					socket.getOutputStream()));

			input = new DataInputStream(new DataInputStream(socket
					.getInputStream()));

			/*
			 * stringa descrizione della connessione
			 */
			connectionInfo = "ADDRESS:"+device.getAddress()+" NAME:"+device.getName();			
			
			Logger.info("Bluetooth Open Socket OK");
			
			// state 1 lets the reader and keep-alive loops start working on the new streams.
			state = 1;

			//fisso un piccolo attimo prima di iniziare
			try {
				Thread.sleep(100);
			} catch(Exception xx) { }


			/*
			 * attesa configurabile prima della lettura dell'ID stampante
			 */
			int connectDelay = PrinterSettings.sleepMsAfterOpenPort;
			
			//attendo il tempo prescritto
			if(connectDelay>0)
				Thread.sleep(connectDelay);
			
			// The printer's model ID becomes connect's return value; any exception here falls
			// through to the cleanup below.
			return getPrinterId();

		} catch (Exception ex) {
			Logger.error("BTConnect Error " + ex.getMessage());
		}
		
		// Any failure after the connect attempt closes everything, including the background
		// threads (a later connect starts them again), and is reported as code 3.
		close();
		throw new CustomException(CustomException.ERR_PRINTERNOTCONNECTED, "Connection Error");
	}

	/**
	 * Sends the probe and the model-ID command as one transaction, then reads the reply into ret.
	 * Only a result of 1 from readResponse is used: ret[0] read unsigned, for example 0x2A gives
	 * 42. A byte of 255 hands over to getPrinterIdFF, and any other result gives -1.
	 */
	@Override
	public int getPrinterId() throws CustomException {

		byte[] ret = new byte[1024];
		int l;
		int iModel = -1;
		int errorCode;

		if (socket == null || connected == false) {
			throw new CustomException(CustomException.ERR_PRINTERNOTCONNECTED);
		}

		prepareIo();

		synchronized(lock) {

			try {
				
				beginTransaction();

				write(ByteUtils.toBytes(PrinterCommands.CMD_PROBE_ID));

				write(ByteUtils.toBytes(PrinterCommands.CMD_PRINTER_ID_MODEL));

				errorCode = readResponse(ret);
				
			} catch (Exception ex) {
				Logger.error("getPrinterId Error " + ex.getMessage());
				throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
			} finally {
				endTransaction();
			}

			if (errorCode != 1) {
				iModel = -1;
			} else {
				l = ByteUtils.toUnsigned(ret[0]);
				if (l != 255) {
					iModel = l;
				}
				else {
					// getPrinterIdFF takes lock again from this same thread. Java monitors are
					// reentrant, so this nested call does not block.
					iModel = getPrinterIdFF();
				}
			}

			return iModel;
		}
	}
	
	/**
	 * Reads the reply to the probe plus CMD_PRINTER_ID_53. A result of 1 gives ret[0] unsigned. A
	 * result of 2 gives a big-endian 16-bit value, for example 0x01,0x2C gives 300. Any other
	 * result gives -1. Failures become ERR_PRINTERCOMMUNICATIONERROR.
	 */
	@Override
	public int getPrinterStatus() throws CustomException {

		byte[] ret = new byte[1024];
		int l;
		int iModel = -1;

		if (socket == null || connected == false) {
			throw new CustomException(CustomException.ERR_PRINTERNOTCONNECTED);
		}

		prepareIo();

		synchronized(lock) {

			try {
				
				beginTransaction();

				write(ByteUtils.toBytes(PrinterCommands.CMD_PROBE_ID));

				write(ByteUtils.toBytes(PrinterCommands.CMD_PRINTER_ID_53));
				
				int errorCode = readResponse(ret);

				if (errorCode != 1) {
					if(errorCode==2) { //risposta su due byte
						l = (ByteUtils.toUnsigned(ret[0])<<8) | ByteUtils.toUnsigned(ret[1]);
						iModel = l;
					}
					else
						iModel = -1;
				} else 
					iModel = ByteUtils.toUnsigned(ret[0]);
			} catch (Exception ex) {
				Logger.error("getPrinterId5 Error " + ex.getMessage());
				throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
			} finally {
				endTransaction();
			}
		}

		return iModel;
	}
	
	/**
	 * Sends CMD_PRINTER_ID_FF without a probe and accepts only a two-byte reply, combined
	 * big-endian, for example 0x00,0x80 gives 128. Any other result gives -1.
	 */
	public final int getPrinterIdFF() throws CustomException {

		byte[] ret = new byte[1024];
		int l;
		int iModel = -1;

		if (socket == null || connected == false) {
			throw new CustomException(CustomException.ERR_PRINTERNOTCONNECTED);
		}

		prepareIo();

		synchronized(lock) {

			try {
				
				beginTransaction();

				write(ByteUtils.toBytes(PrinterCommands.CMD_PRINTER_ID_FF));
				
				int errorCode = readResponse(ret);

				if (errorCode != 2) {
					iModel = -1;
				} else {
					
					l = (ByteUtils.toUnsigned(ret[0])<<8) | ByteUtils.toUnsigned(ret[1]);
					iModel = l;
				}
			} catch (Exception ex) {
				Logger.error("getPrinterIdFF Error " + ex.getMessage());
				throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
			} finally {
				endTransaction();
			}

			return iModel;
		}
	}	
	
	/**
	 * readSize must be between 1 and 1024, otherwise ERR_WRONGPARAMETERVALUE is thrown. The
	 * command is written inside a transaction that ends before readBytes runs. An exception from
	 * write is rethrown after endTransaction has run.
	 */
	@Override
	public byte[]	sendAndRead(byte[] cmd, int readSize) throws CustomException {

		if (readSize < 1 || readSize > 1024) {
			throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE,
					"Invalid readSize. It must be between 1-1024");
		}

		byte[] data = new byte[readSize];
		
		prepareIo();

		beginTransaction();

		try {
			write(cmd);
		} catch (Exception ex) {
			throw ex;
		} finally {
			endTransaction();
		}
		
		data = readBytes(readSize);
		
		// A null or empty reply is returned as null; otherwise the bytes are copied into a new
		// array of the same length.
		if(data==null || data.length==0)
			return null;
		else {
			byte[] mData = new byte[data.length];
			for(int i=0; i<data.length; ++i)
				mData[i] = data[i];
			return mData;
		}
	}
	
	/**
	 * Synchronized on this object, not on lock. A null socket or a failed write throws code 4; a
	 * failed slice ends the write, so no later slice goes out.
	 */
	@Override
	public synchronized void write(byte[] bytes) throws CustomException {

		int l;

		if (socket == null) {
			Logger.error("Connection closed");
			throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR,
					"Connection closed");
		}

		// The null-socket check comes first, so even buffering into a transaction needs an open
		// link.
		if (transactionMode == true) {
			Logger.info(bytes.length + " Bytes will be add to TransactionPrint Buffer");
			addToTransaction(bytes);
			return;
		}

		//se posso, scrivo in un colpo solo
		if(bytes.length < 64) {
			try {
				lastActivityTime = System.currentTimeMillis();
				
				output.write(bytes);
				
				output.flush();

				lastWriteTime = System.currentTimeMillis();
				
			} catch (Exception exx) {
				Logger.error("writeDataToDevice Error " + exx.getMessage());
				throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
			}			
		}
		//altrimenti scrivo e svuoto a tranche di 64 byte alla volta
		else {

			// Longer payloads go out in 64-byte slices with a single flush at the end. For
			// example, 150 bytes become slices at offsets 0, 64 and 128 with lengths 64, 64 and
			// 22.
			for(int i=0; i < bytes.length; i+=64) {
				l = 64;
				if(i+64>bytes.length)
					l = bytes.length - i;

				try {
					// Refreshing the idle timer before each slice keeps the keep-alive from firing
					// during a long write.
					lastActivityTime = System.currentTimeMillis();
				
					output.write(bytes,i,l);

				} catch(Exception ex) {
					Logger.error("writeDataToDevice Error " + ex.getMessage());
					throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
				}				
			}
			
			try {
				output.flush();
			} catch(Exception x) {
				Logger.error("writeDataToDevice Error " + x.getMessage());
				throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
			}			

			lastWriteTime = System.currentTimeMillis();
		}
	}

	/**
	 * Flushes and closes output, then closes input, then closes the socket, ignoring errors at
	 * each step and setting each field to null.
	 */
	public final void	closeStreams() {

		/*
		 * tra l'ultima write e la chiusura del socket
		 * si attendono almeno 2000 msec
		 */

		//provo a fare il flush (ultima write)
		if (output != null) {

			try {
				output.flush();
			} catch(Exception x) { }

			try {
				output.close();				
			} catch(Exception x) { }
			
			output = null;
		}

		if (input != null) {
			
			try {
				input.close();
			} catch(Exception x) { }
			
			input = null;
		}

		if (socket != null) {

			int closeDelay;
			
			// The wait is 2000 ms minus the time since the last write. For example, a write 300 ms
			// ago gives a 1700 ms sleep; a write 2500 ms ago gives -500, so there is no sleep.
			closeDelay = (int) (System.currentTimeMillis() - lastWriteTime);
			
			closeDelay = 2000 - closeDelay;
			
			if(closeDelay>0) {
			
				try {
					Thread.sleep(closeDelay);
				} catch(Exception xxxx) {
					
				}
			}

			try {
				socket.close();
			} catch (Exception ex) { }					
			
			socket = null;
		}		
	}	
	
    @SuppressLint("MissingPermission")
	public class StandardConnectThread extends Thread {
    	
    	public boolean	cancelled = false;
    	/**
    	 * The outer printer instance; socket and connected written through it are the fields
    	 * connect polls.
    	 */
    	public final BluetoothPrinter	Owner;
    	
    	public StandardConnectThread() {
    		Owner = BluetoothPrinter.this;
    		
			Logger.info("Bluetooth BTConnectStandard... ");		

			// connected is cleared at construction and again in run, so connect's polling loop
			// reacts only to this attempt.
			Owner.connected = false;    		
    	}
    	
    	public void	cancel() {
    		cancelled = true;
    	}
   
		@Override
		public void run() {
			
			Owner.connected = false;
			
			while(!cancelled) {

				if(BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
					try {
						BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
					} catch(Exception ex) { }
				}

				Owner.socket = null;
				
			    try {
			    	
			    	Logger.info("Bluetooth createInsecureRfcommSocket... ");
			        Method method = device.getClass().getMethod("createInsecureRfcommSocket", new Class[] {int.class});
			        method.setAccessible(true);
			        Owner.socket = (BluetoothSocket) method.invoke(device, 1);  
			        
					Logger.info("Bluetooth Connecting "+ Owner.socket);
			        
			    } catch (Exception e) {
			    	Logger.info("Bluetooth Connect (1) Error " + e.getMessage());  
			    } catch (NoSuchMethodError e2) {
			    	Logger.info("Bluetooth Connect (2) Error " + e2.getMessage());  
			    }			    
	    		    
			    if (Owner.socket!=null) {
		
			        try {

						Owner.socket.connect();

						Logger.info("Bluetooth Connect");

						// connected is set only after socket holds the connected socket, because
						// connect reads socket as soon as it sees the flag.
						Owner.connected = true;

                        return;
			            
			        } catch (IOException connectError) {
			            
						Logger.info("Try fallback Connection...");

						try {
							
							final Method m = device.getClass().getMethod("createRfcommSocket", new Class[] {int.class});
							m.setAccessible(true);
							// The failed socket is closed before it is replaced with the fallback
							// one.
							try { Owner.socket.close(); } catch (IOException x) { }
							Owner.socket = (BluetoothSocket) m.invoke(device, 1);

		        	        Thread.sleep(50);

							// Attempt to connect to the device through the socket
			                Owner.socket.connect();

							Logger.info("Bluetooth Connect(2)");

							Owner.connected = true;

							return;

						} catch (Exception ex) {
							
							Logger.error("Fallback failed. Cancelling " + ex.getMessage());

							try {
								closeConnection(Owner);						

								Thread.sleep(200);				

							} catch (Exception x) {

							}

							// After a failed fallback the round ends with socket cleared, and the
							// loop tries again unless cancelled.
							Owner.socket = null;
							
							try {
		        	        	Thread.sleep(50);
		        	        } catch(Exception xx) { }
							
						}	                     	                    
			        } catch (Exception e3) {
				    	Logger.error("Bluetooth Connect (4) Error " + e3.getMessage());  
				    } catch (NoSuchMethodError e4) {
				    	Logger.error("Bluetooth Connect (5) Error " + e4.getMessage());
				    }
			        
			        Owner.socket = null;
			    }
			    else
			    	Logger.info("Bluetooth Socket Null");

			    try {
        	        Thread.sleep(10);
        	    } catch(Exception xx) { }
				
			}
		}
    }
    
    @SuppressLint("MissingPermission")
	public class ServiceRecordConnectThread extends Thread {
    	
    	public boolean	cancelled = false;
    	public final BluetoothPrinter	Owner;
    	
    	public ServiceRecordConnectThread() {
    		Owner = BluetoothPrinter.this;
    		
			Logger.info("Bluetooth BTConnectSocketToServiceRecord... ");		    		
    		Owner.connected = false;
    	}

    	public void	cancel() {
    		cancelled = true;
    	}
    	
    	@Override
    	@SuppressLint("NewApi")
		public void run() {
			    			
			Owner.connected = false;	

			try {
				
				BluetoothAdapter.getDefaultAdapter().startDiscovery();	
				
			} catch(Exception gioco) {
				
			}				
    		
			while(true) {
				
				if(cancelled)
					break;
				
				Owner.socket = null;
				
				try {
	        	    // Get a BluetoothSocket to connect with the given BluetoothDevice
					Logger.info("Bluetooth createInsecureRfcommSocketToServiceRecord... ");
					Owner.socket = Owner.device.createInsecureRfcommSocketToServiceRecord(BluetoothPrinter.getSppUuid());        
					Logger.info("Bluetooth Connecting "+ Owner.socket);
	        	    
	        	} catch (Exception e) {
	        		Logger.info("Bluetooth Connect (1) Error " + e.getMessage());  
				} catch (NoSuchMethodError e2) {
	    	    			Logger.info("Bluetooth Connect (2) Error " + e2.getMessage());  
				}			    
	        	    
	        	if (Owner.socket == null) {            
					Logger.info("Bluetooth Socket Null");

					try {
						Thread.sleep(200);
					} catch(Exception xx) { }

					continue;
				}
				else {
					
					try {
						// Discovery is stopped before connecting, because a running discovery
						// slows Bluetooth connections.
						BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
					} catch(Exception ex) { }

					try {
	        	            // This is a blocking call and will only return on a
	        	            // successful connection or an exception
	        	        	Owner.socket.connect();

						Logger.info("Bluetooth Connect");

						// As in the standard thread, connected is set only after socket holds the
						// connected socket.
						Owner.connected = true;

						return;

	        	        } catch (IOException connectError) {
	        	            
	        	        	Logger.info("Try fallback Connection...");
	        	        	
	        	        	try {
	        	        	
	        	        	final Method m = device.getClass().getMethod("createRfcommSocket", new Class[] {int.class});
	        	        	try { Owner.socket.close(); } catch (IOException x) { }
	        	        	Owner.socket = (BluetoothSocket) m.invoke(device, 1);
	        	
	        	        	Thread.sleep(500);

	        	        	// Attempt to connect to the device through the socket
	        	                Owner.socket.connect();

							Logger.info("Bluetooth Connect(2)");

							Owner.connected = true;

							return;

	        	        	} catch (Exception ex) {
	        	        		
	        	        		Logger.error("Fallback failed. Cancelling " + ex.getMessage());

							try {
								closeConnection(Owner);

								Thread.sleep(200);				

							} catch (Exception x) {

							}

	        	        	    Owner.socket = null;
	        	        	    
	        	        	    try {
	        	        	    	Thread.sleep(50);
	        	        	    } catch(Exception xx) { }
	        	        	    
	        	        	}	                     	                    
	        	        } catch (Exception e3) {
	        		    	Logger.error("Bluetooth Connect (4) Error " + e3.getMessage());  
	        		    } catch (NoSuchMethodError e4) {
	        		    	Logger.error("Bluetooth Connect (5) Error " + e4.getMessage());
	        		    }
	        	}
				
			    
				try {
					
					// Clearing socket at the end of every failed round makes connect's checks see
					// no socket until a later round succeeds.
					Owner.socket = null;
					
	    			Thread.sleep(130);
	    			
	    		} catch (Exception xx) { }			
			}
		}
    }    
}
