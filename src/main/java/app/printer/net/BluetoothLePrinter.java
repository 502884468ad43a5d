/*
 * Finds Bluetooth LE printers and drives one GATT link to a printer. scanForDevices runs a timed
 * scan and keeps only named devices whose first manufacturer-data key is 0x0DD4, with no repeated
 * addresses. connect goes through a fixed chain: connect, discover services, request high
 * priority, request an MTU, find the write and notify characteristics, then enable notifications.
 * Each asynchronous step stores a fresh lock object in a field, starts the GATT call, and blocks
 * in waitForCallback until the matching gattCallback method sets answered to that lock and
 * notifies it, or until a timeout. Notified bytes are appended to the inherited receivedBytes, and
 * writes wait for onCharacteristicWrite on each chunk of at most 512 bytes.
 */
package app.printer.net;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.util.SparseArray;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.CustomPrinter;

import logging.Logger;
import app.util.ByteUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Bluetooth LE printer connection: scans for devices, connects through GATT
 * and exchanges data with the printer.
 *
 */
public class BluetoothLePrinter extends BasePrinter {
	/**
	 * Static, so every instance shares it; the scan callback drops results while it is false. It
	 * is set true just before startScan and false after the flush.
	 */
	public static boolean scanning = false;
	/**
	 * Static list that each scan replaces with a new one; onScanResult appends to it from the
	 * callback thread, and scanForDevices reads it after the wait.
	 */
	public static ArrayList<ScanResult> scanResults = new ArrayList<>();

	/**
	 * Created on first use and then reused, so stopScan and flushPendingScanResults receive the
	 * same instance that startScan got.
	 */
	public static ScanCallback scanCallback = null;
	/**
	 * Assigned only through setGatt from the connected and services-discovered callbacks, and
	 * cleared by close and releaseGatt; write and the later steps of connect call through it.
	 */
	public BluetoothGatt gatt = null;

	/**
	 * Both are reset and then looked up by UUID in connect; write() loads outgoing bytes into
	 * writeCharacteristic.
	 */
	public BluetoothGattCharacteristic writeCharacteristic = null;
	public BluetoothGattCharacteristic notifyCharacteristic = null;

	/**
	 * Kept after connect so releaseGatt can reach the same descriptor when the link is released.
	 */
	public BluetoothGattDescriptor notifyDescriptor = null;
	/**
	 * Each lock is replaced by a new Object at the start of its step, and answered is compared by
	 * identity. A callback left over from an earlier step therefore cannot end a later wait on the
	 * same kind of operation.
	 */
	public Object connectLock = null;
	public Object servicesLock = null;
	public Object initLock = null;
	public Object writeLock = null;
	public Object mtuLock = null;
	/**
	 * The lock whose callback came last; waitForCallback compares it with the lock it waits on.
	 */
	public volatile Object answered = null;
	/**
	 * Monitor shared by getPrinterId, getPrinterStatus and getPrinterIdExtended, so only one
	 * probe-and-read exchange runs at a time.
	 */
	public String commandLock = "lock";
	/**
	 * Standard Client Characteristic Configuration descriptor UUID; connect writes
	 * ENABLE_NOTIFICATION_VALUE to it so the printer starts notifying.
	 */
	public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/**
	 * Refreshed after a successful single write, or after the last chunk of a chunked write.
	 */
	public long lastWriteTime = System.currentTimeMillis();

	/**
	 * A result is stored only while the scanning flag is true. Scan failures are ignored, and
	 * batch results are only counted in the log, never added to the list.
	 */
	public static ScanCallback createScanCallback() {
		ScanCallback scanCallback = new ScanCallback() {
			@Override
			public void onScanResult(int callbackType, ScanResult result) {
				if (!isScanning()) {
					return;
				}

				Logger.info(result.toString());

				// getScanResults returns the current static list, so the result goes to the list
				// created by the scan now running.
				getScanResults().add(result);
			}

			@Override
			public void onScanFailed(int errorCode) {

			}

			@Override
			public void onBatchScanResults(List<ScanResult> results) {

				Logger.info("onBatchScanResults " + results.size());
			}
		};
		return scanCallback;
	}

	/**
	 * Blocks the caller for the full timeout, then filters what was seen. Returns null when
	 * nothing at all was seen, and an empty array when results came but none passed the filter.
	 * Throws when the adapter is missing or turned off.
	 */
	@SuppressLint("MissingPermission")
	public static BluetoothDevice[] scanForDevices(int timeout) throws CustomException {
		BluetoothDevice[] bluetoothDevices = null;

		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter != null) {
			Logger.info("Bluetooth Supported");
			if (!bluetoothAdapter.isEnabled()) {
				throw new CustomException(CustomException.ERR_INITCOMMUNICATIONERROR, "Bluetooth Not Enabled. Turn on bluetooth");
			}
			Logger.info("Bluetooth Enabled");
			// A new list for each scan, so devices from an earlier scan never appear in this
			// result.
			scanResults = new ArrayList<>();

			if (scanCallback == null) {
				scanCallback = createScanCallback();
			}

			scanning = true;

			BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
			scanner.startScan(scanCallback);

			Logger.info("Start search from Bluetooth LE ...");
			// scanWait is local and nothing notifies it, so the scan lasts the whole timeout
			// unless the thread is interrupted. By Object.wait rules, a timeout of 0 waits until
			// interrupted.
			Object scanWait = new Object();
			synchronized (scanWait) {
				try {
					scanWait.wait(timeout);
				} catch (InterruptedException excpt) {
					Logger.info("TO(1) exit from Bluetooth LE ...");
				} catch (Exception excpt) {
					Logger.info("TO(2) exit from Bluetooth LE ...");
				}
			}

			Logger.info("End search from Bluetooth LE ...");
			scanner.stopScan(scanCallback);

			Logger.info("End search from Bluetooth LE ...");
			scanner.flushPendingScanResults(scanCallback);

			scanning = false;

			//Process results

			if (scanResults.size() == 0) {
				Logger.warn("No devices Bluetooth LE found!");
			} else {
				Logger.info("Start filter " + scanResults.size() + " devices  ...");

				ArrayList<BluetoothDevice> filteredDevices =  new ArrayList<>();
				int i, j;

				for (i = 0; i < scanResults.size(); i++) {

					ScanResult res = scanResults.get(i);
					BluetoothDevice btDevice = res.getDevice();
					String name = btDevice.getName();

					// Devices with a null or empty name are dropped before their manufacturer data
					// is looked at.
					boolean bSelected = (name == null || name.length() == 0)? false: true;
					if (bSelected) {
						// Only the first key of the manufacturer-specific data is checked, masked
						// to 16 bits. With no manufacturer data the id stays 0 and the device is
						// rejected; a first key of 0x0DD4 passes.
						SparseArray<byte[]> manufacturerData = res.getScanRecord().getManufacturerSpecificData();

						int iManufacturerId = 0;
						if (manufacturerData.size() >= 1) {
							iManufacturerId = manufacturerData.keyAt(0);
							iManufacturerId = iManufacturerId & 0xFFFF;
						}

						bSelected = (iManufacturerId == 0x0DD4);
					}

					if (bSelected) {
						//Avoid for duplicated device
						boolean bFound = false;
						for (j = 0; j < filteredDevices.size(); j++) {
							if (filteredDevices.get(j).getAddress().compareTo(btDevice.getAddress()) == 0) {
								bFound = true;
								break;
							}
						}

						if (!bFound) {
							filteredDevices.add(btDevice);
						}
					}
				}

				bluetoothDevices = filteredDevices.toArray(new BluetoothDevice[filteredDevices.size()]);
			}
		} else {
			Logger.info("Bluetooth Not Supported");
			throw new CustomException(CustomException.ERR_INITCOMMUNICATIONERROR, "Bluetooth Not Supported");
		}
		return bluetoothDevices;
	}

	/**
	 * Check whether searching is running
	 *
	 * @return true in case of positive, false otherwise.
	 */
	public static boolean isScanning() {
		return scanning;
	}

	/**
	 * Returns the static list itself, not a copy, so the scan callback's additions are visible to
	 * the caller.
	 */
	public static ArrayList getScanResults() {
		return scanResults;
	}//getScanResults

	/**
	 * The platform's Bluetooth stack calls these methods, not the thread blocked in connect or
	 * write. Each completion method sets answered to its step's lock while holding that lock, and
	 * then notifyAll wakes waitForCallback.
	 */
	public BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

		// executed by the system
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			super.onCharacteristicChanged(gatt, characteristic);
			Logger.info("onCharacteristicChanged");

			// Notified bytes are appended under the monitor of receivedBytes, so readers must
			// synchronize on the same object.
			if (characteristic.getValue().length > 0) {
				// receivedBytes may be read by another thread at the same time, so the bytes of
				// one notification are appended as a block under its monitor.
				synchronized (receivedBytes) {
					for (int iCont = 0; iCont < characteristic.getValue().length; iCont++) {
						receivedBytes.add(characteristic.getValue()[iCont]);
					}
				}

			}
		}

		// executed by the system
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicRead(gatt, characteristic, status);
			Logger.info("onCharacteristicRead");
		}

		// executed by the system
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicWrite(gatt, characteristic, status);
			Logger.info("onCharacteristicWrite");

			// The status argument is not checked, so any write callback ends the wait in write()
			// as completed.
			synchronized (getWriteLock(BluetoothLePrinter.this)) {
				answered = getWriteLock(BluetoothLePrinter.this);
				getWriteLock(BluetoothLePrinter.this).notifyAll();
			}
		}

		// executed by the system
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			super.onConnectionStateChange(gatt, status, newState);
			Logger.info("onConnectionStateChange");
			// Stores the callback's gatt so the later steps use it. A disconnect is only logged
			// and does not change the connected flag.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				Logger.info("BluetoothProfile.STATE_CONNECTED");
				setGatt(BluetoothLePrinter.this, gatt);

				synchronized (getConnectLock(BluetoothLePrinter.this)) {
					answered = getConnectLock(BluetoothLePrinter.this);
					getConnectLock(BluetoothLePrinter.this).notifyAll();
				}
			} else
				if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					Logger.info("BluetoothProfile.STATE_DISCONNECTED");
				}
		}

		// executed by the system
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			super.onServicesDiscovered(gatt, status);
			Logger.info("onServicesDiscovered");
			// Only success releases servicesLock; any other status leaves connect to hit its 2000
			// ms timeout.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Logger.info("BluetoothGatt.GATT_SUCCESS");
				setGatt(BluetoothLePrinter.this, gatt);

				synchronized (getServicesLock(BluetoothLePrinter.this)) {
					answered = getServicesLock(BluetoothLePrinter.this);
					getServicesLock(BluetoothLePrinter.this).notifyAll();
				}
			} else {
				Logger.warn("onServicesDiscovered received: " + status);
			}
		}

		// executed by the system
		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			super.onDescriptorRead(gatt, descriptor, status);
			Logger.info("onDescriptorRead");
		}

		// executed by the system
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			super.onDescriptorWrite(gatt, descriptor, status);
			Logger.info("onDescriptorWrite");

			// Releases connect's Init TXRX wait on any descriptor write callback, whatever its
			// status.
			synchronized (getInitLock(BluetoothLePrinter.this)) {
				answered = getInitLock(BluetoothLePrinter.this);
				getInitLock(BluetoothLePrinter.this).notifyAll();
			}
		}

		// executed by the system
		@Override
		public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
			super.onMtuChanged(gatt, mtu, status);
			Logger.info("onMtuChanged : mtu=" + mtu + " status=" + status);

			// Releases the MTU wait whatever status or granted mtu is reported, so connect goes on
			// with the granted value, even one smaller than the 240 it asked for.
			synchronized (getMtuLock(BluetoothLePrinter.this)) {
				answered = getMtuLock(BluetoothLePrinter.this);
				getMtuLock(BluetoothLePrinter.this).notifyAll();
			}
		}

		// executed by the system
		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			super.onReadRemoteRssi(gatt, rssi, status);
			Logger.info("onReadRemoteRssi");
		}

		// executed by the system
		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
			super.onReliableWriteCompleted(gatt, status);
			Logger.info("onReliableWriteCompleted");
		}

	};

	/**
	 * These static accessors take the instance explicitly; the anonymous callback uses them with
	 * BluetoothLePrinter.this.
	 */
	public static Object getWriteLock(BluetoothLePrinter BluetoothLePrinter) {
		return BluetoothLePrinter.writeLock;
	}

	public static BluetoothGatt setGatt(BluetoothLePrinter BluetoothLePrinter, BluetoothGatt g) {
		BluetoothLePrinter.gatt = g;
		return g;
	}

	public static Object getConnectLock(BluetoothLePrinter BluetoothLePrinter) {
		return BluetoothLePrinter.connectLock;
	}

	public static Object getServicesLock(BluetoothLePrinter BluetoothLePrinter) {
		return BluetoothLePrinter.servicesLock;
	}

	public static Object getInitLock(BluetoothLePrinter BluetoothLePrinter) {
		return BluetoothLePrinter.initLock;
	}

	public static Object getMtuLock(BluetoothLePrinter BluetoothLePrinter) {
		return BluetoothLePrinter.mtuLock;
	}

	/**
	 * Waits on lock until its callback has come, also when it came before the wait, or until
	 * timeoutMs has passed; false when it did not come.
	 */
	public boolean waitForCallback(Object lock, long timeoutMs) throws InterruptedException {
		// The deadline is fixed before taking the monitor, so time spent waiting for the lock
		// counts against timeoutMs.
		long end = System.currentTimeMillis() + timeoutMs;
		synchronized (lock) {
			// The loop re-checks after every wakeup, so spurious or early wakeups go back to
			// waiting for the remaining time. Math.max(1, ...) keeps the remainder from becoming
			// wait(0), which would block with no limit. Example: timeoutMs 2000 with a wakeup at
			// 1500 ms and no answer waits about 500 ms more.
			while (answered != lock && System.currentTimeMillis() < end)
				lock.wait(Math.max(1, end - System.currentTimeMillis()));
			return answered == lock;
		}
	}

	@Override
	public int getConnectionType() {
		return CustomPrinter.COMMTYPE_BLUETOOTH_LE;
	}

	/**
	 * Checks that internal commands can be run.
	 *
	 * @throws CustomException
	 */
	@Override
	public void prepareIo() throws CustomException {
		/* no additional checks are required at this level */
		super.prepareIo();
	}

	//
	// Destructor
	//
	@Override
	public void finalize() throws Throwable {
		// Runs when the garbage collector finalizes an instance, so a link that was never closed
		// gets released.
		this.close();
		super.finalize();
	}

	/**
	 * Close current print instance.
	 *
	 * @throws CustomException
	 */
	@Override
	public void close() throws CustomException {
		// Failures in releaseGatt are only logged. The finally block always clears gatt and
		// connected, so a second close just logs again.
		try {
			if (gatt != null) {
				releaseGatt();
			}
			Logger.info("Connection closed");
		} catch (Exception ex) {
			Logger.info("Connection closed ERROR");
		} finally {
			gatt = null;
			connected = false;
		}
	}

	/**
	 * Connection to the device
	 *
	 * @param device       the device to connect to
	 * @param context      the context used for the GATT connection
	 * @return the printer id
	 * @throws CustomException
	 */
	@Override
	@SuppressLint("MissingPermission")
	public int connect(BluetoothDevice device, Context context) throws CustomException {
		Logger.info("Start connection ...");
		// The lock is stored before connectGatt so a fast connected callback already finds this
		// step's lock. autoConnect false asks for a direct attempt, and TRANSPORT_LE forces the LE
		// transport.
		Object lock = this.connectLock = new Object();
		BluetoothGatt connecting = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);

		Logger.info("Start waiting connection ...");

		boolean timedOut = false;
		// The wait is capped at 5000 ms, and the notifyAll in onConnectionStateChange ends it
		// early; without that callback it is a timeout.
		synchronized (lock) {
			try {
				timedOut = !waitForCallback(lock, 5000);
			} catch (InterruptedException e) {
				timedOut = true;
				Logger.warn("TO waiting connection ...");
			}
		}

		if (!timedOut) {
			Logger.info("Connected!");

			Logger.info("Start discoverServices ...");
			// Each later step uses the same pattern: a new lock in its field, the GATT request,
			// then a bounded wait on that lock.
			lock = this.servicesLock = new Object();
			// this.gatt is only ever set by the callbacks through setGatt; the return value of
			// connectGatt is kept only to close it on a timeout. This call therefore depends on the
			// connected callback having run.
			this.gatt.discoverServices();

			Logger.info("Start waiting discoverServices ...");

			timedOut = false;
			synchronized (lock) {
				try {
					timedOut = !waitForCallback(lock, 2000);
				} catch (InterruptedException e) {
					timedOut = true;
					Logger.warn("TO waiting discoverServices ...");
				}
			}

			if (!timedOut) {
				Logger.info("discoverServices Finished!");

				// The priority request's result is only logged; a refusal does not stop the
				// connection.
				if (this.gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)) {
					Logger.info("requestConnectionPriority OK!");
				} else {
					Logger.warn("requestConnectionPriority faled");
				}

				Logger.info("Start set Mtu ...");
				lock = this.mtuLock = new Object();
				// Asks for an MTU of 240 and waits up to 4000 ms for onMtuChanged.
				this.gatt.requestMtu(240);


				Logger.info("Start set Mtu ...");

				timedOut = false;
				synchronized (lock) {
					try {
						timedOut = !waitForCallback(lock, 4000);
					} catch (InterruptedException e) {
						timedOut = true;
						Logger.warn("TO waiting set Mtu ...");
					}
				}

				if (!timedOut) {
					Logger.info("set Mtu Finished!");
					Logger.info("Start Init TXRX ...");

					// Cleared so characteristics left from an earlier connection on this instance
					// cannot count as found.
					writeCharacteristic = null;
					notifyCharacteristic = null;

					boolean bFound = false;
					// UUIDs are compared as upper-case strings, so the case of the platform's UUID
					// string does not matter. bFound turns true as soon as the second of the two
					// characteristics is assigned and ends the inner loop.
					for (int iCount = 0; iCount < this.gatt.getServices().size(); iCount++) {
						BluetoothGattService service = this.gatt.getServices().get(iCount);

						if (service.getUuid().toString().toUpperCase().compareTo("43555354-5352-5643-3031-435553544F4D") == 0) { // printer service

							for (int jCount = 0; jCount < service.getCharacteristics().size(); jCount++) {
								BluetoothGattCharacteristic chars = this.gatt.getServices().get(iCount).getCharacteristics().get(jCount);

								if (chars.getUuid().toString().toUpperCase().compareTo("43555354-4348-4152-3131-435553544F4D") == 0) { // printer RX
									writeCharacteristic = chars;

									if (notifyCharacteristic != null) {
										bFound = true;
										break;
									} else
										continue;
								} else
									if (chars.getUuid().toString().toUpperCase().compareTo("43555354-4348-4152-3132-435553544F4D") == 0) { // printer TX
										notifyCharacteristic = chars;

										if (writeCharacteristic != null) {
											bFound = true;
											break;
										} else
											continue;
									}
							}
						}
					}//For

					if (bFound) {
						lock = this.initLock = new Object();

						// WRITE_TYPE_DEFAULT is write with response, so onCharacteristicWrite
						// arrives only after the printer acknowledges; write() depends on that
						// callback for every chunk.
						this.writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
						// Enables notification delivery on the Android side only; the descriptor
						// write below is what the printer needs.
						boolean registered = this.gatt.setCharacteristicNotification(this.notifyCharacteristic, true);
						if (registered) {
							// The printer notifies only once its client configuration descriptor
							// is written; onDescriptorWrite then releases initLock.
							this.notifyDescriptor = this.notifyCharacteristic.getDescriptor(CLIENT_CONFIG);
							this.notifyDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
							this.gatt.writeDescriptor(this.notifyDescriptor);

							Logger.info("Start waiting Init TXRX ...");

							timedOut = false;
							synchronized (lock) {
								try {
									timedOut = !waitForCallback(lock, 2000);
								} catch (InterruptedException e) {
									timedOut = true;
									Logger.warn("TO waiting Init TXRX ...");
								}
							}

							if (!timedOut) {
								Logger.info("Init TXRX Finished!");
								// connectionInfo is set and connected flips true only after every
								// step finished within its timeout.
								connectionInfo = "ADDRESS:" + device.getAddress() + " NAME:" + device.getName();
								connected = true;
							} else {
								// Every failure after the connection closes the GATT before
								// throwing CustomException(3). The connect-timeout branch closes
								// the GATT that connectGatt returned.
								this.gatt.close();
								Logger.warn("Init TXRX timeout");
								throw new CustomException(CustomException.ERR_PRINTERNOTCONNECTED);
							}//timedOut
						} else {
							this.gatt.close();
							Logger.warn("Seting proper notification status for characteristic failed!");
							throw new CustomException(CustomException.ERR_PRINTERNOTCONNECTED);
						}
					} else {
						this.gatt.close();
						Logger.warn("Impossibile to find the correct Characteristics!");
						throw new CustomException(CustomException.ERR_PRINTERNOTCONNECTED);
					}//bFound
				} else {
					this.gatt.close();
					Logger.warn("set Mtu timeout");
					throw new CustomException(CustomException.ERR_PRINTERNOTCONNECTED);
				}//timedOut
			}//timedOut
			else {
				this.gatt.close();
				Logger.warn("discover Services timeout");
				throw new CustomException(CustomException.ERR_PRINTERNOTCONNECTED);
			}
		} else {
			// connectGatt may return null, and then there is nothing to close.
			if (connecting != null)
				connecting.close();
			Logger.warn("Connect timeout");
			throw new CustomException(CustomException.ERR_PRINTERNOTCONNECTED);
		}//timedOut

		// The id is probed over the newly opened link, which works only because connected was
		// set just above.
		return getPrinterId();
	}//connect

	/**
	 * Returns Printer Id
	 *
	 * @return type of printer
	 * @throws CustomException
	 */
	@Override
	public int getPrinterId() throws CustomException {
		// Returns -1 when the reply is not exactly one byte. A one-byte reply of 0xFF means the
		// model needs the two-byte extended query instead.
		int type = -1;
		byte[] buffer = new byte[32 * 32];

		if (connected) {
			prepareIo();

			synchronized (commandLock) {
				int res;
				try {
					// endTransaction runs on the success path and again in the catch before the
					// rethrow, so each beginTransaction is paired with one end.
					beginTransaction();
					write(ByteUtils.toBytes(PrinterCommands.CMD_PROBE_ID));
					write(ByteUtils.toBytes(PrinterCommands.CMD_PRINTER_ID_MODEL));
					// read response
					res = readResponse(buffer);
					endTransaction();
				} catch (Exception ex) {
					endTransaction();
					Logger.warn("getPrinterId Error " + ex.getMessage());
					throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
				}
				// res is treated as the reply length that readResponse reports, with the reply
				// bytes placed at the start of buffer.
				if (res == 1) {
					type = ByteUtils.toUnsigned(buffer[0]);

					if (type == 0xFF) {
						// Called while commandLock is held; Java monitors are reentrant, so
						// getPrinterIdExtended can take it again without deadlock.
						type = this.getPrinterIdExtended();
					}
				}
			}
		} else {
			throw new CustomException(CustomException.ERR_PRINTERNOTCONNECTED);
		}

		return type;
	}

	/**
	 * Returns Printer Id
	 *
	 * @return type of printer
	 * @throws CustomException
	 */
	@Override
	public int getPrinterStatus() throws CustomException {
		// A one-byte reply gives that byte's value, and a two-byte reply is read big-endian. For
		// example, 0x01 0x02 gives 0x0102 = 258; any other length leaves -1.
		int type = -1;
		int res;
		byte[] buffer = new byte[32 * 32];

		if (connected) {
			prepareIo();

			synchronized (commandLock) {
				try {
					beginTransaction();
					write(ByteUtils.toBytes(PrinterCommands.CMD_PROBE_ID));
					write(ByteUtils.toBytes(PrinterCommands.CMD_PRINTER_ID_53));
					// read response

					res = readResponse(buffer);
					endTransaction();
				} catch (Exception ex) {
					endTransaction();
					Logger.warn("getPrinterId5 Error " + ex.getMessage());
					throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
				}
				if (res == 1) {
					type = ByteUtils.toUnsigned(buffer[0]);
				} else {
					if (res == 2) {
						type = (ByteUtils.toUnsigned(buffer[0]) << 8) | ByteUtils.toUnsigned(buffer[1]);
					}//res == 2
				}//res == 1
			}
		} else {
			throw new CustomException(CustomException.ERR_PRINTERNOTCONNECTED);
		}

		return type;
	}

	/**
	 * Returns Printer Id
	 *
	 * @return type of printer
	 * @throws CustomException
	 */
	public final int getPrinterIdExtended() throws CustomException {
		// Sends only the extended id command and accepts only a two-byte big-endian reply; any
		// other length returns -1.
		int type = -1;
		int res;
		byte[] buffer = new byte[32 * 32];

		if (connected) {
			prepareIo();

			synchronized (commandLock) {
				try {
					beginTransaction();
					write(ByteUtils.toBytes(PrinterCommands.CMD_PRINTER_ID_FF));
					// read response
					res = readResponse(buffer);
					endTransaction();
				} catch (Exception ex) {
					endTransaction();
					Logger.warn("getPrinterIdFF Error " + ex.getMessage());
					throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
				}
				if (res == 2) {
					type = (ByteUtils.toUnsigned(buffer[0]) << 8) | ByteUtils.toUnsigned(buffer[1]);
				}
			}
		} else {
			throw new CustomException(CustomException.ERR_PRINTERNOTCONNECTED);
		}

		return type;
	}


	/**
	 * Write a byte array buffer to the device.
	 *
	 * @param data byte array to send
	 * @throws CustomException
	 */
	@Override
	@SuppressLint("MissingPermission")
	public synchronized void write(byte[] data) throws CustomException {
		// The method is synchronized on the instance, so chunks from concurrent callers cannot
		// interleave, and each GATT write must be acknowledged before the next one starts. In
		// transaction mode the data is only buffered by addToTransaction.
		boolean timedOut;
		Object lock;

		if (transactionMode) {
			Logger.info(data.length + " Bytes will be add to TransactionPrint Buffer");
			addToTransaction(data);
		} else {
			int size = data.length;
			// Data under 512 bytes goes as one write; anything larger is sent in 512-byte chunks.
			// For 1300 bytes: 512 at offset 0, 512 at 512, then 276 at 1024. Exactly 512 bytes
			// goes through the chunk path as one chunk, and an empty array is sent as one empty
			// write.
			if (size < 512) {
				try {
					lastActivityTime = System.currentTimeMillis();
					lock = this.writeLock = new Object();

					this.writeCharacteristic.setValue(data);
					this.gatt.writeCharacteristic(this.writeCharacteristic);

					timedOut = false;
					synchronized (lock) {
						try {
							timedOut = !waitForCallback(lock, writeTimeoutMs);
						} catch (InterruptedException e) {
							timedOut = true;
							Logger.warn("TO write ...");
						}
					}

					if (!timedOut) {
						Logger.info("bWriteFinishFinished!");
					} else {
						// This exception is caught by the catch below, which logs it and throws a
						// new CustomException with the same code.
						throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
					}

					lastWriteTime = System.currentTimeMillis();
				} catch (Exception ex) {
					Logger.warn("writeDataToDevice Error " + ex.getMessage());
					throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
				}
			} else {
				int offset = 0;

				do {
					int NbrByteToWrite;

					// Sizes the last chunk to whatever remains, so the copy below never reads past
					// the end of data.
					if ((offset + 512) > size) {
						NbrByteToWrite = size - offset;
					} else {
						NbrByteToWrite = 512;
					}

					try {
						lastActivityTime = System.currentTimeMillis();

						byte[] toWrite = new byte[NbrByteToWrite];
						System.arraycopy(data, offset, toWrite, 0, NbrByteToWrite);

						lock = this.writeLock = new Object();
						this.writeCharacteristic.setValue(toWrite);

						this.gatt.writeCharacteristic(this.writeCharacteristic);

						timedOut = false;
						synchronized (lock) {
							try {
								timedOut = !waitForCallback(lock, writeTimeoutMs);
							} catch (InterruptedException e) {
								timedOut = true;
								Logger.warn("TO write ...");
							}
						}

						if (!timedOut) {
							Logger.info("bWriteFinishFinished!");
						} else {
							throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
						}
					} catch (Exception ex) {
						Logger.warn("writeDataToDevice Error " + ex.getMessage());
						throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
					}

					offset += NbrByteToWrite;
				} while (offset < size);
				// Refreshed only after every chunk was acknowledged; a chunk that fails throws
				// before this point.
				lastWriteTime = System.currentTimeMillis();
			}
		}
	}

	/**
	 * Read the specified number of bytes from the printer after sending the
	 * passed buffer.
	 *
	 * @param commandBuffer The buffer to send to the printer
	 * @param readSize      Number of bytes to read from the printer. It must be between 1
	 *                      and 1024.
	 *
	 * @return A buffer containing the bytes read from the printer.
	 * @throws CustomException
	 */
	@Override
	public byte[] sendAndRead(byte[] commandBuffer, int readSize) throws CustomException {
		// readSize outside 1..1024 is rejected before anything is sent.
		if (readSize < 1 || readSize > 1024) {
			throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE, "Invalid readSize. It must be between 1-1024");
		}

		byte[] readBuf = null;
		byte[] readBuffer = new byte[readSize];

		prepareIo();

		// The command is sent inside a transaction that is ended on both paths; the read happens
		// afterwards, outside it.
		beginTransaction();
		try {
			// send the buffer
			this.write(commandBuffer);
			endTransaction();
		} catch (Exception e) {
			endTransaction();
			throw e;
		}

		// read response
		readBuf = this.readBytes(readSize);

		int resLen = 0;
		if (readBuf != null) {
			resLen = readBuf.length;
		}

		if (resLen != 0) {
			byte[] ret = new byte[resLen];
			for (int i = 0; i < resLen; i++)
				ret[i] = readBuf[i];

			return ret;
		}

		return null;
	}

	@SuppressLint("MissingPermission")
	public final void releaseGatt() {
		if (this.notifyDescriptor != null) {
			this.notifyDescriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			this.notifyDescriptor = null;
		}

		if (this.gatt != null) {
			try {
				// Errors from close are ignored, and the field is nulled either way so later calls
				// see no link.
				this.gatt.close();
			} catch (Exception ex0) {
			}

			this.gatt = null;
		}
	}
}
