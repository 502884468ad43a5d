package it.custom.printer.api.android;

import logging.Logger;

/**
 * This class drives exception for Custom interfaces
 */
public class CustomException extends java.lang.Exception
{	
	/**
	 * Constructor
	 * 
	 * @param lErrorCode Error Code
	 */
	public CustomException(long lErrorCode)
	{
		// Every constructor writes to the log, so creating an exception logs it even if it is
		// never thrown.
		errorCode = lErrorCode;
		
		// The code-only constructors set addMessage to an empty string. Only the two-argument
		// constructor can store null, if null is passed.
		addMessage = "";
		Logger.log("EXCEPTION-> CustomException ErrorCode:"+lErrorCode);
	}
	
	/**
	 * Constructor with additional error description
	 * 
	 * @param lErrorCode Error Code
	 * @param strAddErrorDescr Additional message of error description
	 */
	public CustomException(long lErrorCode, String strAddErrorDescr)
	{
		errorCode = lErrorCode;
		addMessage = strAddErrorDescr;

		Logger.log("EXCEPTION->CustomException ErrorCode:"+lErrorCode+" Descr:"+strAddErrorDescr);
	}
	
	//constructor for standard java exceptions
	public CustomException(String strMessage)
	{
		// getMessage and toString are built from errorCode alone. For this constructor both return
		// "Function failed: Error 0 ()", so strMessage appears only in the log line.
		super(strMessage);
		
		errorCode = ERR_GENERIC;
		addMessage = "";

		Logger.log("EXCEPTION->CustomException Message:"+strMessage);
	}
	
	/**
	 * Get the error code
	 * 
	 * @return Error code
	 */
	public long GetErrorCode()
	{
		return errorCode;
	}
	
	/**
	 * Convert to String
	 * 
	 * @return String with error information
	 */
	public String toString()
	{
		// This returns the same text as getMessage. For example, code 8 gives "Function failed:
		// Error 8 (Init Communication Error)".
		return "Function failed: Error "+errorCode+" ("+getErrorDescription(errorCode)+")";
	}
	
	/**
	 * Get the error description
	 * 
	 * @return Error description
	 */
	public String getMessage()
	{
		return "Function failed: Error "+errorCode+" ("+getErrorDescription(errorCode)+")";		
	}
	
	/**
	 * Get the additional error message
	 * 
	 * @return Additional error description
	 */
	public String getAddMessage()
	{
		return addMessage;		
	}
	
	/**
	 * Get the error description from the error code
	 * 
	 * @param lError Error code
	 * @return Error description
	 */
	public final String getErrorDescription(long lError)
	{
		String strDescription = "";
		
		// The code is narrowed to int before matching, so 4294967298L matches as 2 ("Parameter
		// value"). ERR_GENERIC and any value outside 0..13 give an empty description.
		switch ((int)lError)
		{
			case ERR_GENERIC:
				break;
			case ERR_WRONGPICTURE:
				strDescription = "Picture Wrong";
				break;
			case ERR_WRONGPARAMETERVALUE:
				strDescription = "Parameter value";
				break;
			case ERR_PRINTERNOTCONNECTED:
				strDescription = "Printer is not connected";
				break;
			case ERR_PRINTERCOMMUNICATIONERROR:
				strDescription = "Printer communication error";
				break;
			case ERR_WRONGPRINTERFONT:
				strDescription = "PrinterFont Wrong";
				break;
			case ERR_DEVICENOTSUPPORTED:
				strDescription = "Device Not Supported";
				break;
			case ERR_DEVICENOTRECOGNIZED:
				strDescription = "Device Not Recognized";
				break;
			case ERR_INITCOMMUNICATIONERROR:
				strDescription = "Init Communication Error";
				break;
			case ERR_UNSUPPORTEDFUNCTION:
				strDescription = "This printer do not support this API function";
				break;
			case ERR_DATABARCODE:
				strDescription = "Data/text value incorrect for this type of Barcode";
				break;
			case ERR_DATANOTAVAILABLE:
				strDescription = "Error during the get of data from the device";
				break;
			case ERR_NATIVE_LIBRARY_NOT_AVAILABLE:
				strDescription = "Native library wrong or not available";
				break;
			case ERR_SMALL_BUFFER:
				strDescription = "Small Buffer";
				break;
		}
		
		return strDescription;
	}
	
    /**
     * Error Code
     */
    public long errorCode;

    /**
     * Additional Message
     */
    public String addMessage;

	/**
	 * Codes are ints, stored widened in the long errorCode. They run without gaps from 0 to 13,
	 * and a new code needs a case in getErrorDescription, otherwise its description is empty.
	 */
	public static final int ERR_GENERIC								=	0;
	public static final int ERR_WRONGPICTURE						=	1;
	public static final int ERR_WRONGPARAMETERVALUE					=	2;
	public static final int ERR_PRINTERNOTCONNECTED					=	3;
	public static final int ERR_PRINTERCOMMUNICATIONERROR			=	4;
	public static final int ERR_WRONGPRINTERFONT					=	5;
	public static final int ERR_DEVICENOTSUPPORTED					=	6;
	public static final int ERR_DEVICENOTRECOGNIZED					=	7;
	public static final int ERR_INITCOMMUNICATIONERROR				=	8;
	public static final int ERR_UNSUPPORTEDFUNCTION					=   9;
	public static final int ERR_DATABARCODE					    	=   10;
	public static final int ERR_DATANOTAVAILABLE					=   11;
	public static final int ERR_NATIVE_LIBRARY_NOT_AVAILABLE		=	12;
	public static final int ERR_SMALL_BUFFER						=	13;

	/**
     * Serialization version number of this class
     */
	public static final long serialVersionUID = 1L;
}
