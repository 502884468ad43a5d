package it.custom.printer.api.android;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;

import app.printer.net.BasePrinter;
import app.printer.net.BluetoothLePrinter;
import app.printer.net.BluetoothPrinter;
import app.printer.net.ComPortConnection;
import app.printer.net.EthernetPrinterConnection;
import app.printer.net.UsbPrinter;

import logging.Logger;

import app.util.PrinterSettings;

import printer.models.PrinterFactory;

/**
 * Factory class for printer connections
 */
public class CustomAndroidAPI
{
	/**
	 * CustomAndroidAPI version
	 */
	public static final String API_VERSION = "3.06";
	
	/**
	 * Instance of the current printer connection
	 */
	public BasePrinter driver = null;
	
	/**
	 * Class for printer settings variables management with Get/Set operations
	 */
	public PrinterSettings variables = new PrinterSettings();	
	
	/**
	 * Get the CustomAndroidAPI version
	 * 
	 * @return String version number of the CustomAndroidAPI version
	 */
	public static String getAPIVersion()
	{
		return API_VERSION;
	}
	
	/**
	 * Enable or disable the function call logging of the CustomAndroidAPI
	 * 
	 * @param status True: enable log activity; False: disable log.
	 */
	public static void EnableLogAPI(boolean status)
	{
		Logger.setEnabled(status);
	}
	
	public static void ForceCheck2ndInterfaceAvailable(boolean forceCheck) {
			// This is a static field on BasePrinter, so the setting is shared by every
			// CustomAndroidAPI instance and is not tied to the current driver.
			BasePrinter.forceCheck2ndInterface=forceCheck;
		
	}
		
	/**
	 * Get the list of paired Bluetooth Devices. 
	 * 
	 * @return Bluetooth device list
	 * @throws CustomException 
	 */
	public static BluetoothDevice[] EnumBluetoothDevices() throws CustomException
	{
		return BluetoothPrinter.getPairedDevices();
	}
	
	/**
	 * Get the list of available Ethernet printers. 
	 * 
	 * @param timeout Wait time for the operation	 
	 * @return Ethernet device list
	 * @throws CustomException 
	 */
	public static String[] EnumEthernetDevices(int timeout, Context context) throws CustomException
	{
		return EthernetPrinterConnection.discoverPrinters(timeout, context);
	}
	
	/**
	 * Get the list of available USB devices. 
	 * 
	 * @return USB device list
	 * @throws CustomException 
	 */
	public static UsbDevice[] EnumUsbDevices(Context context) throws CustomException
	{
		return UsbPrinter.findPrinterDevices(context);
	}
	
	
	/**
	 * Get the list of BLE Bluetooth Devices. 
	 * 
	 * @param timeout Time to scan for devices
	 * 
	 * @return Bluetooth LE device list
	 * @throws CustomException 
	 */
	public static BluetoothDevice[] EnumBluetoothLeDevices(int timeout) throws CustomException
	{
		return BluetoothLePrinter.scanForDevices(timeout);
	}
	
	/**
	 * Set the value of a related parameter
	 * 
	 * @param strVariableName Variable Name (see PrinterSettings.ParameterName)
	 * @param tVariableValue Value to pass
	 * @throws CustomException 
	 */
	public Boolean SetVariable(String strVariableName, Object tVariableValue) throws CustomException
	{	
		// The PrinterSettings fields written below are static, so a value set through one instance
		// applies to all instances.
		PrinterSettings.ParameterName eName = variables.parseParameterName(strVariableName);  
		
		try {
			// A value of the wrong type makes its cast throw. The catch reports that as
			// ERR_WRONGPARAMETERVALUE, and the setting keeps its old value.
			switch (eName)
			{
				case PRINT_IMAGE_SYNC:
					PrinterSettings.printImageSync = (Boolean)tVariableValue;
				break;
				case PRINT_BARCODE_SYNC:
					PrinterSettings.printBarcodeSync = (Boolean)tVariableValue;
				break;
				case SLEEP_MS_AFTER_OPEN_PORT:
					PrinterSettings.sleepMsAfterOpenPort = (Integer)tVariableValue;
				break;
				// A recognised name with no case here returns false, without logging and without
				// throwing.
				default:
					return false;
			}		
			
			// This is reached only after the assignment has succeeded, so the log line confirms a
			// stored value.
			Logger.info(strVariableName + " Set OK!");
		} catch (Exception e) {
			Logger.log("Parameter not ok Error");
			throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
		}
		return true;
	}
	
	/**
	 * Get the value of a related parameter
	 * 
	 * @param strVariableName Variable Name (see PrinterSettings.ParameterName)
	 * @return the stored value; an unknown name fails with ERR_WRONGPARAMETERVALUE
	 * @throws CustomException 
	 */
	public Object GetVariable(String strVariableName) throws CustomException
	{	
		switch (variables.parseParameterName(strVariableName))
		{
			case PRINT_IMAGE_SYNC:
				return PrinterSettings.printImageSync;
			case PRINT_BARCODE_SYNC:
				return PrinterSettings.printBarcodeSync;
			case SLEEP_MS_AFTER_OPEN_PORT:
				return PrinterSettings.sleepMsAfterOpenPort;
			default:
				Logger.log("Parameter not ok Error");
				throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
		}
	}
	
	/**
	 * Get the driver for Bluetooth communication
	 * 
	 * @param DeviceHandle Bluetooth Device
	 * 
	 * @throws CustomException on connection errors
	 * 
	 * @return Custom printer driver
	 */
	public CustomPrinter getPrinterDriverBT(BluetoothDevice DeviceHandle) throws CustomException
	{
		BasePrinter bPrinter;
	
		// The null check runs before the old driver is released, so a null handle leaves the
		// current connection open.
		if (DeviceHandle == null) {
			throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
		} else {			
	        // Only one connection is kept per instance. Any CustomPrinter returned earlier by this
	        // instance was built on this driver and is closed along with it.
	        if (this.driver != null) {    
	        	//release the old one
	            this.driver.close();
	            this.driver = null;
	        }

	        // The driver is stored before connect is called, so the catch below can close a
	        // half-opened connection.
	        try {
		        //get a connection to the printer
	        	this.driver = bPrinter = new BluetoothPrinter();
	        	int printerId = bPrinter.connect(DeviceHandle);
	           
	        	// A result of -1 means no printer id was received. The exception thrown here is
	        	// caught below and reported again as ERR_INITCOMMUNICATIONERROR.
	        	if (printerId == -1) {
	        	    Logger.log("No printer Answer");
	        	    
	        	    // no reply from the driver, probably nothing connected
	                if (this.driver != null) {
	                    this.driver.close();
	                    this.driver = null;
	                	throw new CustomException(CustomException.ERR_INITCOMMUNICATIONERROR);
	                }
	        	}
	        	
	        	//Create the printer driver from the given printer id
	        	CustomPrinter customPrintDriver = PrinterFactory.createPrinter(printerId, this.driver);
	        	// The factory result is used without a null check here. A null makes this call
	        	// throw, and the catch turns that into ERR_INITCOMMUNICATIONERROR rather than
	        	// ERR_DEVICENOTRECOGNIZED.
	        	customPrintDriver.SetMainClass(this);
	            return customPrintDriver;
			} catch (Exception e) {

				// an exception occured during connection, probably no reply from printer
				if (this.driver != null)
				{
					this.driver.close();
					this.driver = null;
				}
				
				//short pause, then release again
				try {
					// This is a 30 ms pause. An interrupt during it is swallowed, and the failure
					// is still reported.
					Thread.sleep(30);
				} catch (Exception e2) {}
				
				if (this.driver != null)
				{
					this.driver.close();
					this.driver = null;
				}
					
				//no reply from the driver
				throw new CustomException(CustomException.ERR_INITCOMMUNICATIONERROR);
			}
		}
	}
	
	/**
	 * Get the driver for ethernet communication using default 9100 port
	 * 
	 * @param printerIpAddr IP address of the printer
	 * 
	 * @throws CustomException on connection errors
	 * 
	 * @return Custom printer driver
	 */
	public CustomPrinter getPrinterDriverETH(String printerIpAddr) throws CustomException
	{
		BasePrinter bPrinter;
		int printerId;
		
		// Only one connection is kept per instance. Printers obtained earlier from this instance
		// lose their connection here.
		if (this.driver != null)
		{
			//release the old one
			this.driver.close();
			this.driver = null;
		}
		
		// (try to) get a connection to the printer
		this.driver = bPrinter = new EthernetPrinterConnection();
		// Port 9100 is fixed here; the two-argument overload accepts any port. Exceptions from
		// connect are not caught, so they reach the caller without the close-and-null cleanup.
		printerId = bPrinter.connect(printerIpAddr, 9100);
		
		// The driver is closed and cleared before throwing, so a failed attempt leaves no
		// connection held.
		if (printerId == -1)
		{
			//no reply from the driver
			Logger.log("No printer Answer");
			
			// no reply from the driver, probably nothing connected
			if (this.driver != null)
			{
				this.driver.close();
				this.driver = null;			   
			}

			throw new CustomException(CustomException.ERR_INITCOMMUNICATIONERROR);
		}
		
		// create the printer driver from the given printer id
		CustomPrinter customPrintDriver = PrinterFactory.createPrinter(printerId, this.driver);
		// A null from the factory means the id was read but has no driver. ERR_DEVICENOTRECOGNIZED
		// separates this case from ERR_INITCOMMUNICATIONERROR, which means no answer.
		if (customPrintDriver == null) {
		    Logger.log("Printer not supported");
			
            if (this.driver != null)
            {
                this.driver.close();
                this.driver = null;                
            }
            
		    throw new CustomException(CustomException.ERR_DEVICENOTRECOGNIZED);
		}
		// This links the driver back to the instance that owns its connection.
		customPrintDriver.SetMainClass(this);
		return customPrintDriver;
	}
	
	/**
     * Get the driver for ethernet communication using custom port
     * 
     * @param printerIpAddr IP address of the printer
     * @param printerIpPort IP port of the printer
     * 
     * @throws CustomException on connection errors
     * 
     * @return Custom printer driver
     */
    public CustomPrinter getPrinterDriverETH(String printerIpAddr, int printerIpPort) throws CustomException
    {
        // The steps are the same as in the default-port overload; only the port passed to connect
        // differs.
        BasePrinter bPrinter;
        int printerId;
        
        if (this.driver != null)
        {
            //release the old one
            this.driver.close();
            this.driver = null;
        }
        
        // (try to) get a connection to the printer
        this.driver = bPrinter = new EthernetPrinterConnection();
        printerId = bPrinter.connect(printerIpAddr, printerIpPort);
        
        if (printerId == -1)
        {
            //no reply from the driver
            Logger.log("No printer Answer");
            
            // no reply from the driver, probably nothing connected
            if (this.driver != null)
            {
                this.driver.close();
                this.driver = null;              
            }

            throw new CustomException(CustomException.ERR_INITCOMMUNICATIONERROR);
        }
        
        // create the printer driver from the given printer id
        CustomPrinter customPrintDriver = PrinterFactory.createPrinter(printerId, this.driver);
        if (customPrintDriver == null) {
            Logger.log("Printer not supported");
            
            if (this.driver != null)
            {
                this.driver.close();
                this.driver = null;                
            }
            
            throw new CustomException(CustomException.ERR_DEVICENOTRECOGNIZED);
        }
        customPrintDriver.SetMainClass(this);
        return customPrintDriver;
    }
    
    /**
	 * Get the driver for COM communication using given name port
	 * 
	 * @param devPort Name of the COM port
	 * 
	 * @throws CustomException on connection errors
	 * 
	 * @return Custom printer driver
	 */
	public CustomPrinter getPrinterDriverCOM(String devPort) throws CustomException
	{
		BasePrinter bPrinter;
		int printerId;
		
		if (this.driver != null)
		{
			//release the old one
			this.driver.close();
			this.driver = null;
		}
		
		// (try to) get a connection to the printer
		this.driver = bPrinter = new ComPortConnection();
		// The serial path calls open with the port name where the others call connect, and -1
		// still means no printer answered.
		printerId = bPrinter.open(devPort);
		
		if (printerId == -1)
		{
			//no reply from the driver
			Logger.log("No printer Answer");
			
			// no reply from the driver, probably nothing connected
			if (this.driver != null)
			{
				this.driver.close();
				this.driver = null;			   
			}

			throw new CustomException(CustomException.ERR_INITCOMMUNICATIONERROR);
		}
		
		// create the printer driver from the given printer id
		CustomPrinter customPrintDriver = PrinterFactory.createPrinter(printerId, this.driver);
		if (customPrintDriver == null) {
		    Logger.log("Printer not supported");
			
            if (this.driver != null)
            {
                this.driver.close();
                this.driver = null;                
            }
            
		    throw new CustomException(CustomException.ERR_DEVICENOTRECOGNIZED);
		}
		customPrintDriver.SetMainClass(this);
		return customPrintDriver;
	}
    
	/**
	 * Get the driver for USB communication
	 * 
	 * @param printerDevice USB printer object device
	 * @param context Context (Activity of the App)
	 * 
	 * @throws CustomException on connection errors
	 * 
	 * @return Custom printer driver
	 */
	public CustomPrinter getPrinterDriverUSB(UsbDevice printerDevice, Context context) throws CustomException
	{
		BasePrinter bPrinter;
		int printerId;
		
		if (this.driver != null)
		{
			//release the old one
			this.driver.close();
			this.driver = null;
		}
		
		// (try to) get a connection to the printer
		this.driver = bPrinter = new UsbPrinter();
		printerId = bPrinter.connect(7, printerDevice, context);
		
		if (printerId == -1)
		{
			//no reply from the driver
			Logger.log("No printer Answer");
			
			// no reply from the driver, probably nothing connected
			if (this.driver != null)
			{
				this.driver.close();
				this.driver = null;			   
			}

			throw new CustomException(CustomException.ERR_INITCOMMUNICATIONERROR);
		}
		
		// create the printer driver from the given printer id
		CustomPrinter customPrintDriver = PrinterFactory.createPrinter(printerId, this.driver);
		if (customPrintDriver == null) {
		    Logger.log("Printer not supported");
			
            if (this.driver != null)
            {
                this.driver.close();
                this.driver = null;                
            }
            
		    throw new CustomException(CustomException.ERR_DEVICENOTRECOGNIZED);
		}
		customPrintDriver.SetMainClass(this);
		return customPrintDriver;
	}
	
	/**
	 * Get the driver for BLE Bluetooth communication
	 * 
	 * @param DeviceHandle Bluetooth Device
	 * 
	 * @throws CustomException on connection errors
	 * 
	 * @return Custom printer driver
	 */
	public CustomPrinter getPrinterDriverBLE(BluetoothDevice DeviceHandle, Context context)  throws CustomException
	{
		BasePrinter bPrinter;
		
		// The null check runs before the old driver is released, so a null handle leaves the
		// current connection open.
		if (DeviceHandle == null) {
            throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
		} else {            
		    if (this.driver != null) {    
		        //release the old one
		        this.driver.close();
		        this.driver = null;
		    }

		    // The driver is stored before connect is called, so the catch below can close a
		    // half-opened connection.
		    try {
		        // get a connection to the printer
		        this.driver = bPrinter = new BluetoothLePrinter();
		        int printerId = bPrinter.connect(DeviceHandle, context);
		           
		        if (printerId == -1) {
		            Logger.log("No printer Answer");
		            
		            // no reply from the driver, probably nothing connected
		            if (this.driver != null) {
		                this.driver.close();
		                this.driver = null;
		                throw new CustomException(CustomException.ERR_INITCOMMUNICATIONERROR);
		            }
		        }
		        
		        //Create the printer driver from the given printer id
		        CustomPrinter customPrintDriver = PrinterFactory.createPrinter(printerId, this.driver);
		        // This exception is thrown inside the try, so the catch below replaces it. BLE
		        // callers therefore get ERR_INITCOMMUNICATIONERROR, never ERR_DEVICENOTRECOGNIZED.
		        if (customPrintDriver == null) {
	                Logger.log("Printer not supported");
	                
    	            if (this.driver != null) {
    	                this.driver.close();
    	                this.driver = null;                
    	            }
	                
	                throw new CustomException(CustomException.ERR_DEVICENOTRECOGNIZED);
	            }
		        customPrintDriver.SetMainClass(this);
		        return customPrintDriver;
		    } catch (Exception e) {

		        // an exception occured during connection, probably no reply from printer
		        if (this.driver != null)
		        {
		            this.driver.close();
		            this.driver = null;
		        }
		        
                //short pause, then release again
                try {
                    // This is a 30 ms pause. An interrupt during it is swallowed, and the failure
                    // is still reported.
                    Thread.sleep(30);
                } catch (Exception e2) {}

		        if (this.driver != null)
		        {
		            this.driver.close();
		            this.driver = null;
		        }
		            
		        //no reply from the driver
		        throw new CustomException(CustomException.ERR_INITCOMMUNICATIONERROR);
		    }
		}
	}
	
}
