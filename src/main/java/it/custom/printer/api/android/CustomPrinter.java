package it.custom.printer.api.android;

import android.graphics.Bitmap;

/**
 * This class is the interface to the printer 
 */
public class CustomPrinter
{
	/**
	 * In this class every operation is a no-op or returns a fixed default (false, 0, "", true or
	 * null). A printer that does real work must override each method it supports. The COMMTYPE
	 * values identify the connection kind reported by getCommPortType.
	 */
	public static final int COMMTYPE_BLUETOOTH = 0;
	public static final int COMMTYPE_ETHERNET = 1;
	public static final int COMMTYPE_USB = 2;
	public static final int COMMTYPE_COM = 3;
	public static final int COMMTYPE_BLUETOOTH_LE = 4;
	/**
	 * These are the width options for the widthOption argument of printImage.
	 */
	public static final int IMAGE_SCALE_NONE = 0;
	public static final int IMAGE_SCALE_TO_FIT = 1;
	public static final int IMAGE_SCALE_TO_WIDTH = 2;
	public static final int IMAGE_ALIGN_TO_LEFT = 0;
	/**
	 * Alignment uses 0 for left and negative values for center and right. This keeps them apart
	 * from positive numbers.
	 */
	public static final int IMAGE_ALIGN_TO_CENTER = -1;
	public static final int IMAGE_ALIGN_TO_RIGHT = -2;
	public static final int IMAGE_GRMODE_DITHERING = 0;
	/**
	 * With THRESHOLD, setGrModeToBlackWhite reads the threshold value from iArgs.
	 */
	public static final int IMAGE_GRMODE_THRESHOLD = -1;
	public static final int CUT_TOTAL = 0;
	public static final int CUT_PARTIAL = 1;
	/**
	 * EJ_EJECT and EJ_RETRACT (0 and 1) are for eject. The scanner uses its own SCANNER_EJ values,
	 * so the two sets cannot be swapped.
	 */
	public static final int EJ_EJECT = 0;
	public static final int EJ_RETRACT = 1;
	public static final int CASH_DRAWER_1 = 0;
	public static final int CASH_DRAWER_2 = 1;
	/**
	 * Linear symbologies use -1 to -10, and two-dimensional ones use -101 to -104.
	 */
	public static final int BARCODE_TYPE_CODABAR = -1;
	public static final int BARCODE_TYPE_UPCA = -2;
	public static final int BARCODE_TYPE_UPCE = -3;
	public static final int BARCODE_TYPE_EAN13 = -4;
	public static final int BARCODE_TYPE_EAN8 = -5;
	public static final int BARCODE_TYPE_CODE39 = -6;
	public static final int BARCODE_TYPE_ITF = -7;
	public static final int BARCODE_TYPE_CODE93 = -8;
	public static final int BARCODE_TYPE_CODE128 = -9;
	public static final int BARCODE_TYPE_CODE32 = -10;
	public static final int BARCODE_TYPE_QRCODE = -101;
	public static final int BARCODE_TYPE_PDF417 = -102;
	public static final int BARCODE_TYPE_DATAMATRIX = -103;
	public static final int BARCODE_TYPE_AZTEC = -104;
	public static final int BARCODE_HRI_NONE = 0;
	public static final int BARCODE_HRI_TOP = 1;
	public static final int BARCODE_HRI_BOTTOM = 2;
	public static final int BARCODE_HRI_TOPBOTTOM = 3;
	/**
	 * These have the same values as the IMAGE_ALIGN constants, so 0, -1 and -2 mean left, center
	 * and right in both.
	 */
	public static final int BARCODE_ALIGN_TO_LEFT = 0;
	public static final int BARCODE_ALIGN_TO_CENTER = -1;
	public static final int BARCODE_ALIGN_TO_RIGHT = -2;
	public static final int PALIGN_PRINT = 0;
	public static final int PALIGN_CUT = 1;
	public static final int TP_TRANSACTION_REC = 0;
	public static final int TP_TRANSACTION_STOP = 1;
	public static final int TP_TRANSACTION_PRINT = 2;
	public static final int TP_TRANSACTION_CLEAN = 3;
	public static final int SCANNER_FEEDER_ENABLE = 1;
	public static final int SCANNER_FEEDER_DISABLE = 0;
	public static final int SCANNER_IMAGE_GRAY_256 = 1;
	public static final int SCANNER_IMAGE_BW = 2;
	public static final int SCANNER_SEARCH_NONE = 0;
	public static final int SCANNER_SEARCH_TYPE_CARD = 1;
	public static final int SCANNER_SEARCH_TYPE_BARCODE = 2;
	public static final int SCANNER_SEARCH_TYPE_CARD_AND_BARCODE = 3;
	/**
	 * The AUTOM and EJ retract and eject constants share the values 49 and 50. They are different
	 * from EJ_RETRACT and EJ_EJECT, which are 1 and 0.
	 */
	public static final int SCANNER_AUTOM_HOLD = 48;
	public static final int SCANNER_AUTOM_RETRACT = 49;
	public static final int SCANNER_AUTOM_EJECT = 50;
	public static final int SCANNER_EJ_RETRACT = 49;
	public static final int SCANNER_EJ_EJECT = 50;

	/**
	 * This stays null until SetMainClass is called.
	 */
	protected CustomAndroidAPI capi = null;
	
	/**
	 * Set the reference to the main class
	 * 
	 * @param _capi CustomAndroidAPI driver class object
	 */
	public void SetMainClass(CustomAndroidAPI _capi)
	{
		this.capi = _capi;
	}

	/**
     * Close current printer communication
     * 
     * @throws CustomException
     */
	public void close() throws CustomException
	{
		
	}	
	
	/**
	 * Get the communication type used in the driver
	 * 
	 * @return Port communication type
	 * 
	 * @throws CustomException
	 */
	public int getCommPortType() throws CustomException
	{
		// The default 0 equals COMMTYPE_BLUETOOTH, so a non-overriding driver reports Bluetooth
		// whatever its actual link is.
		return 0;
	}
	
   /**
     * Check if this printer supports print feature
     * 
     * @return True: support print
     *         False: do not support print
     */
    public boolean isPrintAvailable()
    {
    	// The default reports no print support, so callers that check this first skip printing on
    	// a non-overriding driver.
    	return false;
    }

   /**
    * Check if this printer supports integrated scanner
    * 
    * @return True: equipped with scanner
    *         False: do not equipped with scanner
    */
    public boolean isScannerAvailable()
    {
    	return false;
    }   

    /**
     * Check if this printer supports the VeriPrint feature
     * 
     * @return True: support VeriPrint
     *         False: do not support VeriPrint
     */
    public boolean isVeriprintAvailable()
    {
    	return false;
    }
    
    /**
     * Check if printer is online
     * 
     * @throws CustomException 
     * 
     * @return True if printer is online
     */
    public boolean isPrinterOnline() throws CustomException
    {
    	// Without an override, this always reports the printer as offline.
    	return false;
    }

    /**
     * Get the printer type
     *
     * @return Printer type
     * 
     * @throws CustomException 
     */
    public int getPrinterId() throws CustomException
    {
    	return 0;
    }
    
    /**
     * Get the firmware version of the printer.
     * 
     * @return Printer firmware version
     * @throws CustomException 
     */
    public String getFirmwareVersion() throws CustomException
    {
    	return "";
    }

    /**
     * Get the API version used in the driver.
     * 
     * @return API version of the printer
     * @throws CustomException 
     */
    public String getAPIVersion() throws CustomException
    {
    	return "";
    }

    /**
     * Get the full buffer status from printer as received from it.
     *
     * @return all the data received
     * 
     * @throws CustomException 
     */
    public byte[] getPrinterFullStatusBuffer() throws CustomException
    {
    	// This returns null, not an empty array, so callers must check before reading.
    	return null;
    }
    
    /**
     * Get the full status from printer in a class form.
     * 
     * @return Status
     * 
     * @throws CustomException 
     */
    public PrinterStatus getPrinterFullStatus() throws CustomException
    {
    	// This returns null when not overridden.
    	return null;
    }
    
    /**
     * Get the printer name
     *
     * @return The printer name
     */
    public String getPrinterName()
    {
    	return "";
    }
    
    /**
     * Get the printer description information
     *
     * @return The printer description
     */
    public String getPrinterInfo()
    {
    	return "";
    }
    
    /**
     * Get the printable dots per line
     * 
     * @return Pixel number of the printable line
     */
    public int getPageWidth()
    {
    	// The default width is 0 dots, meaning no printable width is known.
    	return 0;
    }
    
    /**
     * Set the current pagewidth in dot
     * 
     * @param iNewPageWith Pagewidth to be set
     * 
     * @throws CustomException
     */
    public void setPageWidth(int iNewPageWith) throws CustomException
    {
    }
    
    /**
     * Get the pixel resolution
     * 
     * @return Number of pixel per inch
     */
    public int getResolution()
    {
    	return 0;
    }

    /**
	 * Get the timeout for read operations
	 * 
	 * @return Timeout for read operations
	 * @throws CustomException
	 */
	public long getReadTimeout() throws CustomException 
	{ 
		return 0; 
	}
	
	/**
	 * Set the timeout for read operations
	 * 
	 * @param msecs Timeout for read operations
	 * @throws CustomException 
	 */
	public void setReadTimeout(int msecs) throws CustomException 
    { 

    }
	
	/**
	 * Get the timeout for write operations
	 * 
	 * @return Timeout for write operations
	 * @throws CustomException
	 */
	public long getWriteTimeout() throws CustomException 
	{ 
		return 0; 
	}
	
	/**
	 * Set the timeout for write operations
	 * 
	 * @param msecs Timeout for write operations
	 * @throws CustomException 
	 */
	public void setWriteTimeout(int msecs) throws CustomException 
    { 

    }
	
	
	/**
     * Clear the reading buffer
     * 
     * @throws CustomException 
     */
	public void clearReadBuffer() throws CustomException
    {
        
    }
	
    /**
     * Read data from printer
     * 
     * @return array of bytes received
     * @throws CustomException 
     */
    public int[] readData() throws CustomException
    {
    	// This returns null, not an empty array, when nothing is overridden.
    	return null;
    }

    /**
     * Write data to printer
     * 
     * @param data array of bytes to send
     * @throws CustomException 
     */
    public void writeData(int[] data) throws CustomException
    {
    	
    }   
    
	
    
    /**
     * Write data to printer
     * 
     * @param data array of bytes to send
     * @param offset Offset
     * @param nBytes nBytes to send
     * 
     * @throws  CustomException 
     */
	public void writeData(int[] data, int offset, int nBytes) throws CustomException
    {
    
    }
	
	/**
     * Write data to printer
     * 
     * @param data array of bytes to send
     * @throws  CustomException 
     */
    public void writeData(byte[] data) throws CustomException
    {
    	
    }   
    
    /**
     * Write data to printer
     * 
     * @param data array of bytes to send
     * @param offset Offset
     * @param nBytes nBytes to send
     * @throws CustomException 
     */
    public void writeData(byte[] data, int offset, int nBytes) throws CustomException
    {
    
    }
    
    
    /**
     * Ignore white image feature
     * 
     * @param bIgnore Ignore White image
     * @throws CustomException 
     */
    public void ignoreWhiteImages(boolean bIgnore) throws CustomException
    {
    }

    /**
     * Set the gray scale method and parameters
     * 
     * @param iGrModeType 
     * 		IMAGE_GRMODE_DITHERING (Dithering method)
     * 		IMAGE_GRMODE_THRESHOLD	(Threshold)
     * @param iArgs
     * 		For threshold is the threshold value
     * 
     * @throws CustomException
     */
    public void setGrModeToBlackWhite(int iGrModeType, int[] iArgs) throws CustomException
    {
    }
    
    /**
     * Set drawable area height for printing.
     * 
     * @param bRollMode Drawable area extended to the whole line parameters
     *
     * @throws CustomException
     */
    public void setPageModeToRoll(boolean bRollMode) throws CustomException
    {
    }
    
    /**
     * Print and feed a string of text.
     * 
     * @param text Text
     * @param pixel_la Line spacing
     * @param pixel_w Character width
     * @param font Font type (see PrinterFont class)
     * 
     * @throws CustomException
     */
    public void printText(String text, int pixel_la, int pixel_w, PrinterFont font) throws CustomException
    {
    }
    
    /**
     * Print and feed a string of text.
     * 
     * @param text Text
     * @param pixel_la Line spacing
     * @param pixel_w Character width
     * @param font Font type (see PrinterFont class)
     * 
     * @throws CustomException
     */
    public void printTextLF(String text, int pixel_la, int pixel_w, PrinterFont font) throws CustomException
    {
    }
    
    /**
     * Print and feed a string of text.
     * 
     * @param text Text
     * @param font Font type (see PrinterFont class)
     * 
     * @throws CustomException
     */
    public void printText(String text, PrinterFont font) throws CustomException
    {
    }
    
    /**
     * Print and feed a string of text.
     * 
     * @param text Text
     * @param font Font type (see PrinterFont class)
     * 
     * @throws CustomException
     */
    public void printTextLF(String text, PrinterFont font) throws CustomException
    {
    }
    
    
    /**
     * Print and feed a string of text.
     * 
     * @param text Text
     * 
     * @throws CustomException
     */
    public void printText(String text) throws CustomException
    {
    }   
    
    /**
     * Print and feed a string of text.
     * 
     * @param text Text
     * 
     * @throws CustomException
     */
    public void printTextLF(String text) throws CustomException
    {
    }    

    
    /**
     * Prints a image using the provided parameters.
     * 
     * @param image Bitmap of the image to print
     * @param leftAlign Alignment (0: left; -1: center; -2: right)
     * @param widthOption Width elaboration method 
     * @param width Width of the image
     * 
     * @return True if the image has been printed
     * @throws CustomException
     */
    public boolean printImage(Bitmap image, int leftAlign, int widthOption, int width) throws CustomException
    {	
    	// This returns true without sending anything, so the default reports success.
    	return true;
    }
    
    /**
     * Prints a image using the provided parameters.
     * 
     * @param image Bitmap of the image to print
     * 
     * @return True if the image has been printed
     * @throws CustomException
     */
    public boolean printImage(Bitmap image) throws CustomException
    {	
    	// This returns true without sending anything, so the default reports success.
    	return true;
    }
    
    /**
     * Prints a barcode using specified parameters.
     * 
     * @param brcText Barcode digits
     * @param brcType Barcode symbology type
     * @param brcHrType HRI position
     * @param brcJustification Barcode Alignment (0: left margin; -1: centered; -2 right margin)
     * @param brcWidth Barcode width of a module
     * @param brcHeight Barcode height in dots
     * 
     * @throws CustomException
     */
    public void printBarcode(String brcText, int brcType, int brcHrType, 
    							int brcJustification, int brcWidth, int brcHeight) 
    								throws CustomException
    {
    	
    }

    /**
     * Prints a barcode using specified parameters.
     * 
     * @param brcData Barcode digits
     * @param nBytes Number of bytes of the barcode to allocate from buffer 
     * @param brcType Barcode symbology type
     * @param brcHrType HRI position
     * @param brcJustification Barcode Alignment (0: left margin; -1: centered; -2 right margin)
     * @param brcWidth Barcode width of a module
     * @param brcHeight Barcode height in dots
     * 
     * @throws CustomException
     */
    public void printBarcode(byte[] brcData, int nBytes, int brcType, int brcHrType, 
    							int brcJustification, int brcWidth, int brcHeight) 
    								throws CustomException
    {
    	
    }    
    
    /**
     * Unlike printBarcode, there is no HRI position or height argument here.
     */
    public void printBarcode2D(String brcText, int brcType, 
			int brcJustification, int brcWidth) 
								throws CustomException
    {
    	
    }

    /**
     * Only nBytes bytes of brcData are meant to be sent, and there is no HRI or height argument.
     */
    public void printBarcode2D(byte[] brcData, int nBytes, int brcType, 
			int brcJustification, int brcWidth) 
								throws CustomException
    {
    
    }    
    
	/**
     * Feed the paper.
     * 
     * @param nFeeds Lines to feed
     * 
     * @throws CustomException
     */
    public void feed(int nFeeds) throws CustomException
    {
    	
    }
    
    /**
     * Print cutter command.
     *  
     * @param cutType Type of cutting (0: total; 1: partial)
     * 
     * @throws CustomException
     */
    public void cut(int cutType) throws CustomException
    {
    	
    }
    
    /**
     * Eject/Retract receipt command.
     *  
     * @param ejectType Type of eject (see constants)
     * 
     * @throws CustomException
     */
    public void eject(int ejectType) throws CustomException
    {
    	
    }

    /**
     * Eject/Retract receipt command with timeout.
     *  
     * @param ejectType Type of eject (see constants)
     * @param dwTimeOutms Time for operation in ms.
     * 
     * @throws CustomException
     */
    public void ejectWithTimeout(int ejectType, int dwTimeOutms) throws CustomException
    {
    	
    }

    /**
     * Present the ticket
     *  
     * @param presentMM Maximum length movement in mm 
     * 
     * @throws CustomException
     */
    public void present(int presentMM) throws CustomException
    {
    	
    }

    /**
     * Align command
     * 
     * @param alignType Alignment type
     * 
     * @throws CustomException
     */
    public void align(int alignType) throws CustomException
    {
    	
    }

    /**
     * Send the command to open the cash drawer
     * 
     * @param drawerType Cashdrawer to open
     * @param dwTimeOn Time of Open impulse
     * @param dwTimeOff Time of Close impulse 
     * 
     * @throws CustomException
     */
    public void openCashDrawer(int drawerType, int dwTimeOn, int dwTimeOff) throws CustomException
    {
    	
    }
    
    /**
     * Reset the printer.
     * 
     * @throws CustomException
     */
    public void resetHardware()  throws CustomException
    {
    	
    }
    
    /**
     * Clear the print spooler.
     * 
     * @throws CustomException
     */
    public void clearPrinterQueue() throws CustomException
    {
    	
    }
    
    /**
     * Manage print spooling
     * 
     * @param tpMode Print spooling mode
     * 
     * @throws CustomException
     */
    public void transactionPrint(int tpMode) throws CustomException
    {
    	
    }   
    
	/**
     * Get the full buffer status from scanner as received from it.
     * 
     * @return all the data received
     * 
     * @throws CustomException 
     */
    public byte[] scannerGetFullStatusBuffer() throws CustomException
    {
    	// This returns null when not overridden.
    	return null;
    }
    
    public ScannerStatus scannerGetFullStatus() throws CustomException
    {
    	// This returns null when not overridden.
    	return null;
    }    
    
    /**
     * Clean the scanner buffers.
     * 
     * @throws CustomException
     */
    public void scannerCleanBuffers() throws CustomException
    {
    	
    }
    
    /**
     * Manage feeder status
     * 
     * @param iFeeder 0: Feeder status disabled; 1: Feeder status enabled
     * 
     * @throws CustomException
     */
    public void scannerFeeder(int iFeeder) throws CustomException
    {
    	
    }
    
    /**
     * Get the Image of the card
     * 
     * @param iImageType Image type
     * @param bCropImage Crop the image
     * 
     * @return Card image
     * 
     * @throws CustomException
     */
    public ScannerImage scannerGetImage(int iImageType, boolean bCropImage) throws CustomException
    { 
    	// This returns null, so callers must handle a missing image.
    	return null;
    }
    
    /**
     * Get the Image of the card from veriprint
     * 
     * @return Card image
     * 
     * @throws CustomException
     */
    public Bitmap scannerGetImageVeriprint() throws CustomException
    { 
    	// This returns null when not overridden.
    	return null;
    }
    
    /**
     * Get the barcode from scanner
     * 
     * @return Barcode 
     * 
     * @throws CustomException
     */
    public byte[] scannerGetBarcode() throws CustomException
    { 
    	// This returns null when not overridden.
    	return null;
    }
    
    /**
     * The default reports that verification did not succeed.
     */
    public boolean scannerPrintBarcodeAndVerify(String brcText, int brcType, int brcHrType, 
			int brcJustification, int brcWidth, int brcHeight) throws CustomException
    {
    	return false;
    }
    
    public boolean scannerPrintBarcodeAndVerify(byte[] brcData, int nBytes,  int brcType, int brcHrType, 
					int brcJustification, int brcWidth, int brcHeight) throws CustomException
    {
    	// The default reports that verification did not succeed.
    	return false;
    }
    
    /**
     * Get the card data
     * 
     * @return CardData is decoded
     * 
     * @throws CustomException
     */
    public ScannerCardData scannerGetCardData() throws CustomException
    {
        // This returns null when not overridden.
        return null;
    }
    
    /**
     * Get the scanned ID
     *  
     * @throws CustomException
     */
    public int scannerGetImageScannedID() throws CustomException
    {
    	// The default id is 0.
    	return 0;
    }
    
    /**
     * Set the Search type
     * 
     * @param iSearchTypes Search type (0: no search; 1: Card; 2: Barcode; 3: Card&Barcode)
     * @param bSaveOnlyToRam Don't store tickets in flash
     * 
     * @throws CustomException
     */
    public void scannerSetSearchType(int iSearchTypes, boolean bSaveOnlyToRam) throws CustomException
    {
    	
    }
    
    /**
     * Set the action to perform on the document at the end of scanning
     * 
     * @param iAutoMType SCANNER_AUTOM_HOLD (Hold) | SCANNER_AUTOM_RETRACT (Retract) | SCANNER_AUTOM_EJECT (Eject)
     * 
     * @throws CustomException
     */
    public void scannerSetEndScanMovement(int iAutoMType) throws CustomException
    {
    	
    }
    
    /**
     * Parks the card if previously on hold
     * 
     * @param iEjectType SCANNER_EJ_RETRACT (Retract) | SCANNER_EJ_EJECT (Eject)
     * 
     * @throws CustomException
     */
    public void scannerEject(int iEjectType) throws CustomException
    {
    	
    }
    
    /**
     * Void the ticket
     * 
     * @param _image Scanner image
     * @param iOffsetMM Offset in mm
     * 
     * @throws CustomException
     */
    public void scannerVoidTicket(Bitmap _image, int iOffsetMM) throws CustomException
    {
    	
    }

    /**
     * Clean Barcode
     * 
     * @param image VeriPrint ScannerImage get image
     * 
     * @throws CustomException
     */
    public void scannerVoidBarcode(
    		Bitmap image) throws CustomException 
    {
	}

    /**
     * Get Thresholds
     * 
     * @return Thresholds HW and SW
     * 
     * @throws CustomException
     */
    public int[] scannerGetThresholds() throws CustomException
    {
    	// This returns null instead of the hardware and software threshold values.
    	return null;
    }
    
    /**
     * Set threasholds
     * 
     * @param ithHW Hardware threshold
     * @param ithSW Software threshold
     * 
     * @throws CustomException
     */
    public void scannerSetThresholds(int ithHW, int ithSW) throws CustomException
    {
    	
    }

    /**
     * Program Tickets
     * 
     * @param bBufferRicketsFile
     * @param bSaveOnlyToRam If true Program tickets only volatile otherwise program them either volatile and non-volatile 
     * 
     * @throws CustomException
     */
    public boolean scannerProgramTickets(byte[] bBufferRicketsFile, boolean bSaveOnlyToRam) throws CustomException
    {
    	// The default returns false and programs nothing.
    	return false;
    }
}
