/*
 * Holds the fixed byte sequences UsbPrinter sends to the printer, each a public static int array
 * of values from 0 to 255. Most go out over the bulk endpoint after ByteUtils.toBytes. CMD_CAN is
 * also cast straight to a byte for the keep-alive ping. The three-element CMD_QUERY_TYPE arrays
 * never reach the bulk pipe; they become the fields of a control transfer.
 */
package app.printer.net;

/**
 * Commands are stored as int arrays so that values above 0x7F can be written without casts. For
 * the bulk path they go through ByteUtils.toBytes before write.
 */
public class PrinterCommands {
	/**
	 * Sent alone as the idle ping. readPrinterId also writes it in front of its second id probe,
	 * when the first probe returned no bytes and includeCanCommand is true.
	 */
	public static final int[] CMD_CAN = {0x18};
	public static final int[] CMD_LF = {0xa};
	public static final int[] CMD_NUL = {0};
	/**
	 * Written just before CMD_PRINTER_ID_MODEL in readPrinterId and before CMD_PRINTER_ID_53 in
	 * getPrinterStatus, within one transaction; the bulk path of readPrinterIdFallback sends
	 * CMD_PRINTER_ID_FF without it.
	 */
	public static final int[] CMD_PROBE_ID = {0x1c, 0x3c, 0x45, 0x50, 0x4f, 0x53, 0x3e, 0x18};
	/**
	 * A one-byte reply is the id itself, unless it equals 255, which sends readPrinterId on to the
	 * two-byte query.
	 */
	public static final int[] CMD_PRINTER_ID_MODEL = {0x1d,0x49,0x01};
	/**
	 * getPrinterStatus accepts a one- or two-byte reply; two bytes combine high byte first, so
	 * 0x01 0x02 gives 258.
	 */
	public static final int[] CMD_PRINTER_ID_53 = {0x1d,0x49,0x35};
	public static final int[] CMD_PRINTER_ID_FF = {0x1d,0x49,0xff};
	public static final int[] CMD_PRINTER_ID_3 = {0x1d,0x49,0x03};
	public static final int[] CMD_STATUS_TRANSMIT = {16,4,20};
	public static final int[] CMD_PRINTER_VERSION = {0x1b,0x76};
	public static final int[] CMD_FS_DD = {0x1c,0xdd,1,255,0};
	public static final int[] CMD_FS_I_49 = {0x1c,0x49,49};
	public static final int[] CMD_GRAPHIC_DOWNLOAD_START = {0x1b,42,0x72,0x30,0x44,0x1b,42,0x72,0x30,0x45};
	public static final int[] CMD_GRAPHIC_DOWNLOAD_END = {0x1b,42,0x72,0x30,0x64,0x1b,42,0x72,0x30,0x65};
	public static final int[] CMD_STATUS_QUERY_26 = {0x1C,0xC0,0x18,0x10,0x14,0x1A};
	public static final int[] CMD_STATUS_QUERY_23 = {0x1C,0xC0,0x18,0x10,0x14,0x17};
	/**
	 * controlRead uses elements 0, 1 and 2 as request, value and index, so each entry here needs
	 * all three; CMD_QUERY_TYPE_20, for example, asks request 32 with value 0 and index 0.
	 */
	public static final int[] CMD_QUERY_TYPE_01 = {1,0,0};
	public static final int[] CMD_QUERY_TYPE_20 = {32,0,0};
	public static final int[] CMD_QUERY_TYPE_21 = {33,0,0};
	public static final int[] CMD_QUERY_TYPE_25 = {37,0,0};
	public static final int[] CMD_QUERY_TYPE_10 = {16,0,0};
	public static final int[] CMD_QUERY_TYPE_A0 = {160,0,0};
	public static final int[] CMD_QUERY_TYPE_A1 = {161,0,0};
	public static final int[] CMD_SOH = {1};
	public static final int[] CMD_SPACE = {32};
	public static final int[] CMD_BANG = {33};
	public static final int[] CMD_PERCENT = {37};
	public static final int[] CMD_DLE = {16};
	
	public static final int[] CMD_NBSP = {0xA0};
	public static final int[] CMD_INV_BANG = {0xA1};
	/**
	 * Matches CMD_ESC_BANG_0 except for that entry's final zero byte; CMD_GS_BANG and
	 * CMD_GS_BANG_0 pair up the same way.
	 */
	public static final int[] CMD_ESC_BANG = {0x1b, 0x21};
	public static final int[] CMD_ESC_BANG_0 = {0x1b, 0x21, 0x0};
	public static final int[] CMD_ESC_ALIGN = {0x1b, 0x61};
	public static final int[] CMD_GS_BANG = {0x1d, 0x21};
	public static final int[] CMD_GS_BANG_0 = {0x1d, 0x21, 0x0};
	public static final int[] CMD_GS_LEFT_MARGIN = {0x1d, 0x4c};
	public static final int[] CMD_GS_PRINT_WIDTH = {0x1d, 0x57};
	public static final int[] CMD_ESC_LINE_SPACING = {0x1b, 0x33};
	public static final int[] CMD_ESC_LINE_SPACING_64 = {0x1b, 0x33, 0x40};
	public static final int[] CMD_ESC_FONT_A = {0x1b, 0x4d, 0x0};
	public static final int[] CMD_ESC_FONT_B= {0x1b, 0x4d, 0x1};
	public static final int[] CMD_ESC_ALIGN_C0 = {0x1b, 0xc1, 0x0};
	public static final int[] CMD_ESC_ALIGN_C1 = {0x1b, 0xc1, 0x1};
	public static final int[] CMD_ESC_ALIGN_C2 = {0x1b, 0xc1, 0x2};
	public static final int[] CMD_FS_T0 = {0x1c, 0x74, 0x0};
	public static final int[] CMD_FS_T1 = {0x1c, 0x74, 0x1};
	public static final int[] CMD_ESC_ALIGN_ALT = {0x1b, 0x61};
	public static final int[] CMD_GS_BARCODE_HEIGHT = {0x1d, 0x68};
	public static final int[] CMD_GS_BARCODE_WIDTH = {0x1d, 0x77};
	public static final int[] CMD_GS_HRI_POSITION = {0x1d, 0x48};
	public static final int[] CMD_BARCODE_E = {0x1f, 0x6b, 0x45};
	public static final int[] CMD_BARCODE_I = {0x1f, 0x6b, 0x49};
	
	public static final int[] CMD_DLE_STATUS_1_1 = {0x10, 0x01, 0x01};
	public static final int[] CMD_US_H = {0x1F, 0x48};
	public static final int[] CMD_US_F_1 = {0x1F, 0x46, 0x01};
	public static final int[] CMD_US_F_0 = {0x1F, 0x46, 0x00};
	public static final int[] CMD_US_F_3 = {0x1F, 0x46, 0x03};
	public static final int[] CMD_US_F_2 = {0x1F, 0x46, 0x02};
	public static final int[] CMD_US_B = {0x1F, 0x62};
	public static final int[] CMD_US_B_ALT = {0x1F, 0x42};
	public static final int[] CMD_US_O_FF = {0x1F, 0x6F, 0xFF};
	public static final int[] CMD_US_O_FF_ALT = {0x1F, 0x4F, 0xFF};
	public static final int[] CMD_US_J = {0x1F, 0x6A};
	public static final int[] CMD_US_A = {0x1F, 0x41};
	public static final int[] CMD_US_E = {0x1F, 0x45};
	public static final int[] CMD_US_W = {0x1F, 0x57};
	public static final int[] CMD_US_U = {0x1F, 0x55};
	public static final int[] CMD_US_G_0 = {0x1F, 0x47, 0x00};
	public static final int[] CMD_US_Q = {0x1F, 0x51};
	public static final int[] CMD_US_P = {0x1F, 0x50};
	public static final int[] CMD_US_P_LOW = {0x1F, 0x70};
	public static final int[] CMD_US_I = { 0x1F, 0x49 };
	/**
	 * Differs from CMD_US_H_W only in its last byte, the same way CMD_US_S_R differs from
	 * CMD_US_S_W.
	 */
	public static final int[] CMD_US_H_R = { 0x1F, 0x68, 0x52 };
	public static final int[] CMD_US_H_W = {0x1F, 0x68, 0x57};
	public static final int[] CMD_US_S_R = { 0x1F, 0x73, 0x52 };
	public static final int[] CMD_US_S_W = {0x1F, 0x73, 0x57};
	public static final int[] CMD_US_E0 = {0x1F, 0xE0};
	public static final int[] CMD_US_E3 = {0x1F, 0xE3};
}
