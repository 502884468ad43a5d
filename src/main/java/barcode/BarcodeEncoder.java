/*
 * Turns a short byte string into a row of printer dots for one of ten barcode symbologies, and
 * also draws a caption bitmap. encodeBarcode settles the module width, either directly or through
 * trial runs of measureWidth, copies the input into barcodeData and passes it to the encoder for
 * the negative type code. Each encoder checks the data, adds check characters, emits bar and gap
 * bits through appendBits into the encodedBits shift register, and rewrites barcodeData into the
 * human-readable text. buildResult then left-aligns the register and packs it into bytes. All
 * steps share the instance's buffers, so clearBuffers and the copy must come before each encode.
 */
package barcode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import it.custom.printer.api.android.CustomException;

import app.printer.net.BasePrinter;
import logging.Logger;
import app.util.ByteBuilder;
import app.util.ByteUtils;

public class BarcodeEncoder {

	/**
	 * Lookup tables shared by the encoders. Rows are picked by a digit's low nibble, by character
	 * value or by linear search, and pattern bytes are emitted starting from their most
	 * significant bit.
	 */
	public static class Tables
	{
		/**
		 * Maps a value from 0 to 15 to its character; the check-digit code indexes it with 0 to 9
		 * and so gets '0' to '9'.
		 */
		public static int[]     hexChars = {
				'0','1','2','3','4','5','6','7',
				'8','9','A','B','C','D','E','F'};

		public static int leftOddCodes[]	= { 0x1a,0x32,0x26,0x7a,0x46,0x62,0x5e,0x76,0x6e,0x16 };
		public static int leftEvenCodes[]	= { 0x4e,0x66,0x36,0x42,0x3a,0x72,0x0a,0x22,0x12,0x2e };
		public static int rightCodes[]		= { 0xe4,0xcc,0xd8,0x84,0xb8,0x9c,0xa0,0x88,0x90,0xe8 };
		/**
		 * The row is chosen by the first EAN-13 digit; entry n sets the set used for digit n+1,
		 * where 0 takes leftOddCodes and 1 takes leftEvenCodes.
		 */
		public static int ean13ParityTable[][] =
		{
				{0,0,0 ,0,0,0}, {0,0,1 ,0,1,1}, {0,0,1 ,1,0,1}, {0,0,1 ,1,1,0}, {0,1,0 ,0,1,1},
				{0,1,1 ,0,0,1}, {0,1,1 ,1,0,0}, {0,1,0 ,1,0,1}, {0,1,0 ,1,1,0}, {0,1,1 ,0,1,0}
		};
		public static int centerGuard		= 0x50;
		public static int startGuard		= 0xa0;

		public static int upcaLeftCodes[]	= { 0x1a,0x32,0x26,0x7a,0x46,0x62,0x5e,0x76,0x6e,0x16 };
		public static int upceRightCodes[]	= { 0xe4,0xcc,0xd8,0x84,0xb8,0x9c,0xa0,0x88,0x90,0xe8 };
		public static int upceEvenCodes[]	= { 0x4e,0x66,0x36,0x42,0x3a,0x72,0x0a,0x22,0x12,0x2e };
		public static int upceStartGuard    = 0xa0;
		public static int upceMiddleGuard   = 0x50;
		public static int upceEndGuard      = 0x54;
		/**
		 * The row is the low bit of the UPC-E number-system digit and the column is the check
		 * digit; each entry is a 6-bit mask in which bit 5-i selects upceEvenCodes for compressed
		 * digit i.
		 */
		public static int upceParityTable[][] = { {0x38,0x34,0x32,0x31,0x2c,0x26,0x23,0x2a,0x29,0x25}, {0x07,0x0b,0x0d,0x0e,0x13,0x19,0x1c,0x15,0x16,0x1a} };

		/**
		 * encodeItf reads this table: the top five bits of each entry mark which of a digit's five
		 * elements are wide.
		 */
		public static int upceCheckTable[] = {0x30,0x88,0x48,0xc0,0x28,0xa0,0x60,0x18,0x90,0x50};

		public static int code32Guard		 = 0xa0;
		public static int stopGuard		 = 0xe8;
		/**
		 * Base-32 digit set for encodeCode32, indexed by a remainder from 0 to 31.
		 */
		public static int code32Chars[]   = {
				'0','1','2','3','4','5','6','7',
				'8','9','B','C','D','F','G','H',
				'J','K','L','M','N','P','Q','R',
				'S','T','U','V','W','X','Y','Z' };

		public static int code93StopPattern	= 0xaf;
		/**
		 * Each row pairs a symbol value with 8 pattern bits that are sent as 9 bits, the ninth
		 * being 0. The row index, 0 to 46, is the value that the Code 93 check characters weigh
		 * and produce.
		 */
		public static int code93Symbols[][] = {
				{0x30,0x8A},{0x31,0xA4},{0x32,0xA2},{0x33,0xA1},{0x34,0x94},{0x35,0x92},{0x36,0x91},{0x37,0xA8},
				{0x38,0x89},{0x39,0x85},{0x41,0xD4},{0x42,0xD2},{0x43,0xD1},{0x44,0xCA},{0x45,0xC9},{0x46,0xC5},
				{0x47,0xB4},{0x48,0xB2},{0x49,0xB1},{0x4A,0x9A},{0x4B,0x8D},{0x4C,0xAC},{0x4D,0xA6},{0x4E,0xA3},
				{0x4F,0x96},{0x50,0x8B},{0x51,0xDA},{0x52,0xD9},{0x53,0xD6},{0x54,0xD3},{0x55,0xCB},{0x56,0xCD},
				{0x57,0xB6},{0x58,0xB3},{0x59,0x9B},{0x5A,0x9D},{0x2D,0x97},{0x2E,0xEA},{0x20,0xE9},{0x24,0xE5},
				{0x2F,0xB7},{0x2B,0xBB},{0x25,0xD7},{0xF1,0x93},{0xF2,0xED},{0xF3,0xEB},{0xF4,0x99}
		};

		// Full ASCII mapping: each character becomes one or two symbols (0xf1..0xf4 are shift symbols)
		public static int[][] code39Patterns = {
				{0xf2,0x55},{0xf1,0x41},{0xf1,0x42},{0xf1,0x43},{0xf1,0x44},{0xf1,0x45},{0xf1,0x46},{0xf1,0x47},
				{0xf1,0x48},{0xf1,0x49},{0xf1,0x4a},{0xf1,0x4b},{0xf1,0x4c},{0xf1,0x4d},{0xf1,0x4e},{0xf1,0x4f},
				{0xf1,0x50},{0xf1,0x51},{0xf1,0x52},{0xf1,0x53},{0xf1,0x54},{0xf1,0x55},{0xf1,0x56},{0xf1,0x57},
				{0xf1,0x58},{0xf1,0x59},{0xf1,0x5a},{0xf2,0x41},{0xf2,0x42},{0xf2,0x43},{0xf2,0x44},{0xf2,0x45},
				{0x20,0x00},{0xf3,0x41},{0xf3,0x42},{0xf3,0x43},{0x24,0x00},{0x25,0x00},{0xf3,0x46},{0xf3,0x47},
				{0xf3,0x48},{0xf3,0x49},{0xf3,0x4a},{0x2b,0x00},{0xf3,0x4c},{0x2d,0x00},{0x2e,0x00},{0x2f,0x00},
				{0x30,0x00},{0x31,0x00},{0x32,0x00},{0x33,0x00},{0x34,0x00},{0x35,0x00},{0x36,0x00},{0x37,0x00},
				{0x38,0x00},{0x39,0x00},{0xf3,0x5a},{0xf2,0x46},{0xf2,0x47},{0xf2,0x48},{0xf2,0x49},{0xf2,0x4a},
				{0xf2,0x56},{0x41,0x00},{0x42,0x00},{0x43,0x00},{0x44,0x00},{0x45,0x00},{0x46,0x00},{0x47,0x00},
				{0x48,0x00},{0x49,0x00},{0x4a,0x00},{0x4b,0x00},{0x4c,0x00},{0x4d,0x00},{0x4e,0x00},{0x4f,0x00},
				{0x50,0x00},{0x51,0x00},{0x52,0x00},{0x53,0x00},{0x54,0x00},{0x55,0x00},{0x56,0x00},{0x57,0x00},
				{0x58,0x00},{0x59,0x00},{0x5a,0x00},{0xf2,0x4b},{0xf2,0x4c},{0xf2,0x4d},{0xf2,0x4e},{0xf2,0x4f},
				{0xf2,0x57},{0xf4,0x41},{0xf4,0x42},{0xf4,0x43},{0xf4,0x44},{0xf4,0x45},{0xf4,0x46},{0xf4,0x47},
				{0xf4,0x48},{0xf4,0x49},{0xf4,0x4a},{0xf4,0x4b},{0xf4,0x4c},{0xf4,0x4d},{0xf4,0x4e},{0xf4,0x4f},
				{0xf4,0x50},{0xf4,0x51},{0xf4,0x52},{0xf4,0x53},{0xf4,0x54},{0xf4,0x55},{0xf4,0x56},{0xf4,0x57},
				{0xf4,0x58},{0xf4,0x59},{0xf4,0x5a},{0xf2,0x50},{0xf2,0x51},{0xf2,0x52},{0xf2,0x53},{0xf2,0x54}
		};

		// 16 bit bar patterns indexed by character - 0x20
		public static int[] code93Patterns			= {
				36538,0,0,0,34954,41506,0,0,0,0,
				35770,35362,0,35566,58042,34978,41914,59566,47278,60970,
				41902,59626,47338,41710,59578,47290,0,0,0,0,
				0,0,0,59950,47662,61066,44590,60298,48010,43246,
				59962,47674,44602,60046,47758,61090,44686,60322,48034,43918,
				60130,47842,44770,58030,36526,58282,35758,58090,36586 };
		/**
		 * Each row holds the character, its width in modules (12 or 14), its first 8 pattern bits,
		 * and its remaining bits left-aligned in the last byte.
		 */
		public static int[][] codabarPatterns			= { {0x30, 12,0xA8,0xE0},{0x31, 12,0xAE,0x20},{0x32, 12,0xA2,0xE0},{0x33, 12,0xE2,0xA0},{0x34, 12,0xBA,0x20},{0x35, 12,0xEA,0x20},{0x36, 12,0x8A,0xE0},{0x37, 12,0x8B,0xA0},{0x38, 12,0x8E,0xA0},{0x39, 12,0xE8,0xA0},{0x2D, 12,0xA3,0xA0},{0x24, 12,0xB8,0xA0},{0x3A, 14,0xEB,0xB8},{0x2F, 14,0xEE,0xB8},{0x2E, 14,0xEE,0xE8},{0x2B, 14,0xBB,0xB8},{0x41, 14,0xB8,0x88},{0x42, 14,0x88,0xB8},{0x43, 14,0xA2,0x38},{0x44, 14,0xA3,0x88} };

		/**
		 * Columns 0, 1 and 2 hold the character matched in code set A, B and C; columns 3 and 4
		 * hold the first 8 and the next 3 of the 11 pattern bits. The row index is the symbol
		 * value summed into the checksum, and rows 96 to 102 are the only rows searched for the
		 * character after '{'.
		 */
		public static int[][] code128Patterns			= {
				{32,32,0,217,128},
				{33,33,1,205,128},
				{34,34,2,204,192},
				{35,35,3,147,0},
				{36,36,4,145,128},
				{37,37,5,137,128},
				{38,38,6,153,0},
				{39,39,7,152,128},
				{40,40,8,140,128},
				{41,41,9,201,0},
				{42,42,10,200,128},
				{43,43,11,196,128},
				{44,44,12,179,128},
				{45,45,13,155,128},
				{46,46,14,153,192},
				{47,47,15,185,128},
				{48,48,16,157,128},
				{49,49,17,156,192},
				{50,50,18,206,64},
				{51,51,19,203,128},
				{52,52,20,201,192},
				{53,53,21,220,128},
				{54,54,22,206,128},
				{55,55,23,237,192},
				{56,56,24,233,128},
				{57,57,25,229,128},
				{58,58,26,228,192},
				{59,59,27,236,128},
				{60,60,28,230,128},
				{61,61,29,230,64},
				{62,62,30,219,0},
				{63,63,31,216,192},
				{64,64,32,198,192},
				{65,65,33,163,0},
				{66,66,34,139,0},
				{67,67,35,136,192},
				{68,68,36,177,0},
				{69,69,37,141,0},
				{70,70,38,140,64},
				{71,71,39,209,0},
				{72,72,40,197,0},
				{73,73,41,196,64},
				{74,74,42,183,0},
				{75,75,43,177,192},
				{76,76,44,141,192},
				{77,77,45,187,0},
				{78,78,46,184,192},
				{79,79,47,142,192},
				{80,80,48,238,192},
				{81,81,49,209,192},
				{82,82,50,197,192},
				{83,83,51,221,0},
				{84,84,52,220,64},
				{85,85,53,221,192},
				{86,86,54,235,0},
				{87,87,55,232,192},
				{88,88,56,226,192},
				{89,89,57,237,0},
				{90,90,58,236,64},
				{91,91,59,227,64},
				{92,92,60,239,64},
				{93,93,61,200,64},
				{94,94,62,241,64},
				{95,95,63,166,0},
				{0, 96,64,161,128},
				{1, 97,65,150,0},
				{2, 98,66,144,192},
				{3, 99,67,133,128},
				{4,100,68,132,192},
				{5,101,69,178,0},
				{6,102,70,176,128},
				{7,103,71,154,0},
				{8,104,72,152,64},
				{9,105,73,134,128},
				{10,106,74,134,64},
				{11,107,75,194,64},
				{12,108,76,202,0},
				{13,109,77,247,64},
				{14,110,78,194,128},
				{15,111,79,143,64},
				{16,112,80,167,128},
				{17,113,81,151,128},
				{18,114,82,147,192},
				{19,115,83,188,128},
				{20,116,84,158,128},
				{21,117,85,158,64},
				{22,118,86,244,128},
				{23,119,87,242,128},
				{24,120,88,242,64},
				{25,121,89,219,192},
				{26,122,90,222,192},
				{27,123,91,246,192},
				{28,124,92,175,0},
				{29,125,93,163,192},
				{30,126,94,139,192},
				{31,127,95,189,0},
				{51, 51,96,188,64},
				{50, 50,97,245,0},
				{83, 83,98,244,64},
				{67, 67,99,187,192},
				{66, 52,66,189,192},
				{52, 65,65,235,192},
				{49, 49,49,245,192}
		};

		/**
		 * Start symbols are sent as 8 plus 3 bits; the stop symbol is sent as 8 plus 5 bits.
		 */
		public static int[] code128StartA				= { 208,128 };
		public static int[] code128StartB				= { 210,0 };
		public static int[] code128StartC				= { 211,128 };
		public static int[] code128Stop					= { 199,88 };
	}

	/**
	 * The constructor sizes both arrays from maxLength and wordCount, so changing these fields
	 * later leaves the arrays at their old size.
	 */
	public int maxLength				= 50;
	/**
	 * Number of 16-bit words in encodedBits, which gives a register of 255 * 16 = 4080 bits,
	 * counting every repeated module bit.
	 */
	public int wordCount				= 255;

	/**
	 * Bits written per module by appendBits; it is 0 until encodeBarcode or measureWidth sets it.
	 */
	public int moduleWidth				= 0;
	/**
	 * Input characters as values 0 to 255, ended by 0, or by 255 for Code 128; the encoders
	 * rewrite it in place into the readable text.
	 */
	public int barcodeData[];
	/**
	 * Shift register of 16-bit words; new bits enter at bit 0 of the last word and move toward
	 * word 0.
	 */
	public int encodedBits[];

  public BarcodeEncoder()
  {
    barcodeData = new int[maxLength];
		encodedBits = new int[wordCount];
		clearBuffers();
  }
	/**
	 * Encodes length bytes of inputData as the given type, stores the readable text in data[0] and
	 * returns the packed dot row. A width of 10 or less is used as the module width, and a larger
	 * width is a dot budget searched below. For type -9 the 255 mark is written at index length,
	 * so length can be at most 49.
	 */
	public ByteBuilder encodeBarcode(BasePrinter printer,byte[] inputData, int length, String data[], int type, int width) throws CustomException {

		// A width above 10 is a target width: find the largest module width whose barcode still fits in it
		if(width > 10)
		{
			int tempWidth;
			int sizeWidth = -1;
			// Example: with a budget of 384, if widths 1 to 3 measure 120, 240 and 360 dots and
			// width 4 measures 480, sizeWidth becomes 3. If measuring fails or no width up to 49
			// exceeds the budget, sizeWidth stays -1 and the call throws; a value of 0 means even
			// width 1 is too wide.
			for(int i=1;i<50;i++)
			{
				if( (tempWidth = measureWidth(inputData,length,type,i)) < 0 ) break;
				if(tempWidth > width)
				{
					sizeWidth = i - 1;
					break;
				}
			}
			if(sizeWidth <= 0)
			{
				Logger.error("Barcode Data wrong");
				throw new CustomException(CustomException.ERR_DATABARCODE,"Barcode Data wrong");
			}
			moduleWidth = sizeWidth;
			Logger.error("New Barcode Data width:" + moduleWidth);
		}
		else {
			moduleWidth = width;
		}
		// measureWidth leaves barcodeData rewritten by its trial encodes, so the input is cleared
		// and copied again before the real encode.
		clearBuffers();

		for(int i=0;i< length;i++)
		{
			barcodeData[i] = ByteUtils.toUnsigned(inputData[i]);
		}
		switch(type) {
			case -9:
				Logger.log("Barcode BARCODE_TYPE_CODE128");
				// encodeCode128 stops only at 255, so mode C data may contain zero bytes.
				barcodeData[length] = 255;
				encodeCode128();
				break;
			case -6:
				Logger.log("Barcode BARCODE_TYPE_CODE39");
				encodeCode39();
				break;
			case -5:
				Logger.log("Barcode BARCODE_TYPE_EAN8");
				encodeEan8();
				break;
			case -4:
				Logger.log("Barcode BARCODE_TYPE_EAN13");
				encodeEan13();
				break;
			case -3:
				Logger.log("Barcode BARCODE_TYPE_UPCE");
				encodeUpce();
				break;
			case -2:
				Logger.log("Barcode BARCODE_TYPE_UPCA");
				encodeUpca();
				break;
			case -10:
				Logger.log("Barcode BARCODE_TYPE_CODE32");
				encodeCode32();
				break;
			case -1:
				Logger.log("Barcode BARCODE_TYPE_CODABAR");
				encodeCodabar();
				break;
			case -7:
				Logger.log("Barcode BARCODE_TYPE_ITF");
				encodeItf();
				break;
			case -8:
				Logger.log("Barcode BARCODE_TYPE_CODE93");
				encodeCode93();
				break;
      default:
        Logger.error("Barcode Type " + type + " Not supported");
        throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE,"Barcode Type not Found");
    }

    // If no bar was produced, buildResult's CustomException propagates from here.
    ByteBuilder binBuffer = buildResult();

		// The readable text ends at the first 0 or 255, or at maxLength; for Code 93 it includes
		// the 0x1b bytes and the 254 markers the encoder wrote.
		int i = 0;
		while((i < maxLength) && (barcodeData[i] != 0) && (barcodeData[i] != 255)) ++i;

		byte[] tempData = new byte[i];
		for(int j=0; j < i; j++)
		{
			tempData[j] = ByteUtils.toByte(barcodeData[j]);
		}

		try
		{
			// Bytes above 0x7f, such as the 254 markers, are not valid single-byte UTF-8 and
			// decode to replacement characters; the catch handles only an unsupported charset
			// name.
			data[0] = new String(tempData,"UTF-8");
		}
		catch(Exception e)
		{
			data[0] = "";
		}
		return binBuffer;

	}
	/**
	 * Trial-encodes at the given module width and returns the dot count, which is 8 per output
	 * byte after trailing zero bytes are dropped, or -1 if the type or data is rejected. Example:
	 * an EAN-13 row of 95 modules at width 3 fills 285 bits, which gives 36 bytes and returns 288.
	 * It overwrites moduleWidth, barcodeData and encodedBits.
	 */
	public int measureWidth(byte[] inputData, int length, int type, int width)
	{
		clearBuffers();
		for(int i=0;i< length;i++)
		{
			barcodeData[i] = ByteUtils.toUnsigned(inputData[i]);
		}

		moduleWidth = width;
		try
		{
			switch(type) {
				case -9:
					barcodeData[length] = 255;
					encodeCode128();
					break;
				case -6:
					encodeCode39();
					break;
				case -5:
					encodeEan8();
					break;
				case -4:
					encodeEan13();
					break;
				case -3:
					encodeUpce();
					break;
				case -2:
					encodeUpca();
					break;
				case -10:
					encodeCode32();
					break;
				case -1:
					encodeCodabar();
					break;
				case -7:
					encodeItf();
					break;
				case -8:
					encodeCode93();
					break;
				default:
					throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE,"Barcode Type not Found");
			}
		}
		catch(Exception e)
		{
			return -1;
		}
		ByteBuilder binBuffer;
		try
		{
			binBuffer = buildResult();
		}
		catch(Exception e)
		{
			return -1;
		}
		int printWidth = 8* binBuffer.size();
		return printWidth;
	}
	/**
	 * Draws the padded text in black, centred on a white ARGB_8888 bitmap of the given width. The
	 * bitmap height comes from the font's line spacing, not from height; height only limits the
	 * text size through fitTextSize.
	 */
	public Bitmap createTextBitmap(String data, int width, int height) {
		// Add some space around the data to avoid it touching the bar code
		data = " " + data + " ";

		// Calculate a suitable text size given 2/3 of the width and 1/3 of the height
		final int textSize = fitTextSize(data, 2 * width / 3, height / 3);

		// Set up a paint object for writing the text
		final Paint textPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(textSize);
		textPaint.setTextAlign(Paint.Align.CENTER);

		// Measure the text bounds
		final Rect textBounds = new Rect();
		textPaint.getTextBounds(data, 0, data.length(), textBounds);

		// Calculate the full height of the text area
		final int textHeight = (int) textPaint.getFontSpacing();

		// Create the bitmap to fill
		final Bitmap bitmap = Bitmap.createBitmap(width, textHeight,
				Bitmap.Config.ARGB_8888);

		// Get the canvas
		final Canvas canvas = new Canvas(bitmap);

		// Fill with white
		canvas.drawARGB(255, 255, 255, 255);

		// Draw the text centered in the bitmap
		canvas.drawText(data, canvas.getWidth() / 2, (int) (canvas.getHeight() / 2 - (textPaint.descent() + textPaint.ascent()) / 2), textPaint);

		return bitmap;
	}
	/**
	 * Computes the UPC-A check digit over digits 0 to 10: even indices weigh 3, odd indices weigh
	 * 1, and the check digit brings the sum up to a multiple of 10. Example: 03600029145 gives
	 * (0+6+0+2+1+5)*3 = 42, plus 3+0+0+9+4 = 58; the next multiple is 60, so the check digit is
	 * '2'.
	 */
	public void addCheckDigit()
	{
		int sum = 0;
		for (int i = 0; i < 11; i += 2)	sum += (barcodeData[i] - 0x30);
		sum *= 3;
		for (int i = 1; i < 11; i += 2)	sum += (barcodeData[i] - 0x30);
		// Round up to the next multiple of 10
		int i;
		// When the sum is already a multiple of 10, including 0, i stops at sum and the digit is
		// '0'.
		for (i = 0; i < sum; i += 10);
		barcodeData[11] = Tables.hexChars[i - sum];
		barcodeData[12] = 0;
	}
	/**
	 * Computes the EAN check digit over len digits and writes it at index len with a 0 after it.
	 * Weight 3 goes to the digits at an odd distance from the check digit: the odd indices when
	 * len is 12, otherwise the even indices. Example: the EAN-8 digits 9638507 give (9+3+5+7)*3 =
	 * 72, plus 6+8+0 = 86, so the check digit is 4.
	 */
	public void addChecksum(int len)
	{
		int sum = 0;
		if (len == 12)
		{
			for (int i = 1; i < len; i += 2) sum += barcodeData[i] - 0x30;

			sum *= 3;
			for (int i = 0; i < len; i += 2) sum += barcodeData[i] - 0x30;
		}
		else
		{
			for (int i = 0; i < len; i += 2) sum += barcodeData[i] - 0x30;

			sum *= 3;
			for (int i = 1; i < len; i += 2) sum += barcodeData[i] - 0x30;
		}

		// Round up to the next multiple of 10
		int i;
		for (i = 0; i < sum; i += 10);
		barcodeData[len] = Tables.hexChars[i - sum];
		barcodeData[len + 1] = 0;
	}
	/**
	 * Accepts 11 digits, which get a check digit, or 12 digits, where the last digit is kept
	 * without being checked; any other length or a non-digit throws. The row is 3 + 6*7 + 5 + 6*7
	 * + 3 = 95 modules.
	 */
	public void encodeUpca() throws CustomException {
		int i;
		for(i=0;i<maxLength;i++)
		{
			int c = barcodeData[i];
			if(c == 0) break;
			if ((c > '9')|| (c < '0')) throw new CustomException(CustomException.ERR_DATABARCODE,"Barcode data not supported by this Barcode Type");
		}
		if (i == 11)
			addCheckDigit();
		else if (i != 12) throw new CustomException(CustomException.ERR_DATABARCODE,"Barcode data not supported by this Barcode Type");

		if(appendBits(Tables.upceStartGuard,3) != 0) return;

		// Always encode digits 0 to 5 with the left codes
		for(i=0;i<6;i++)
		{
			if(appendBits(Tables.upcaLeftCodes[barcodeData[i] & 0x0f],7) != 0) break;
		}
		appendBits(Tables.upceMiddleGuard,5);

		// Always encode digits 6 to 11 with the right codes
		for(i=6;i<12;i++)
		{
			if(appendBits(Tables.upceRightCodes[barcodeData[i] & 0x0f],7) != 0) break;
		}

		appendBits(Tables.upceStartGuard,3);
	}
	/**
	 * Takes a 12-digit UPC-A number (11 digits get a check digit first), compresses it to six
	 * digits and encodes them with a parity pattern chosen by the number-system digit and the
	 * check digit. A failed check sets i to 13 so that the length test throws.
	 */
	public void encodeUpce() throws CustomException {
		// Check for invalid data
		int i;
		for(i=0;i<maxLength;i++)
		{
			int c = barcodeData[i];
			if(c == 0) break;

			if (((i == 0) && ((c < '0') || (c > '1'))) || // first digit is 0 or 1
					(c > '9')|| (c < '0') || // other digits are 0 to 9
					((i == 5) && (c != '0') && ((barcodeData[10] > '9') || (barcodeData[10] < '5')))) // a non-zero 6th digit needs a 11th digit of 5 to 9
			{
				i = 13; break;
			}
		}

		if (i == 11)
			addCheckDigit();
		else if (i != 12) throw new CustomException(CustomException.ERR_DATABARCODE,"Barcode data not supported by this Barcode Type");

		if(appendBits(Tables.upceStartGuard,3) != 0) return;

		// Using UPC-A to UPC-E
		// first compress the UPC-A and according to the number system and check digit select between the "odd" or "even" parity combinations
		int parity = Tables.upceParityTable[barcodeData[0]&1][barcodeData[11]&0x0f];

		// parity must be read before these shifts overwrite index 0. If digit 5 is non-zero, the
		// result keeps digits 1 to 5 and digit 10. Otherwise, if digit 4 is non-zero, it keeps
		// digits 1 to 4, digit 10 and '4'. Otherwise, if digit 3 is above '2', it keeps digits 1
		// to 3, 9 and 10, then '3'. In the remaining case it keeps digits 1, 2, 8, 9 and 10,
		// followed by digit 3.
		if((barcodeData[5] ^ 0x30) != 0) // Is the 6th digit not 0?
		{
			// First combination
			barcodeData[0] = barcodeData[1];
			barcodeData[1] = barcodeData[2];
			barcodeData[2] = barcodeData[3];
			barcodeData[3] = barcodeData[4];
			barcodeData[4] = barcodeData[5];
			barcodeData[5] = barcodeData[10];
		}
		else if((barcodeData[4] ^ 0x30) != 0) // is the 5th digit is not 0?
		{
			// Second combination
			barcodeData[0] = barcodeData[1];
			barcodeData[1] = barcodeData[2];
			barcodeData[2] = barcodeData[3];
			barcodeData[3] = barcodeData[4];
			barcodeData[4] = barcodeData[10];
			barcodeData[5] = 0x34;
		}
		else if(barcodeData[3] > 0x32 ) // Is the 4th digit greater than 2?
		{
			// Third combination
			barcodeData[0] = barcodeData[1];
			barcodeData[1] = barcodeData[2];
			barcodeData[2] = barcodeData[3];
			barcodeData[3] = barcodeData[9];
			barcodeData[4] = barcodeData[10];
			barcodeData[5] = 0x33;
		}
		else
		{
			// Forth combination
			int fourthDigit = barcodeData[3];
			barcodeData[0] = barcodeData[1];
			barcodeData[1] = barcodeData[2];
			barcodeData[2] = barcodeData[8];
			barcodeData[3] = barcodeData[9];
			barcodeData[4] = barcodeData[10];
			barcodeData[5] = fourthDigit;
		}
		// Ends the readable text after the six compressed digits; the check digit stays at index
		// 11 but is outside the text.
		barcodeData[6] = 0;

		// Encode the left 6 digits using "odd" or "even" combinations
		for(i=0;i<6;i++)
		{
			// Bit 5 of parity governs digit 0 and bit 0 governs digit 5, and a set bit takes
			// upceEvenCodes. For example, parity binary 101001 puts digits 0, 2 and 5 in the even
			// set.
			if(((parity<<i) & 0x20) != 0)
			{
				if(appendBits(Tables.upceEvenCodes[barcodeData[i]&0x0f],7) != 0) break;
			}
			else
			{
				if(appendBits(Tables.upcaLeftCodes[barcodeData[i] & 0x0f],7) != 0) break;
			}
		}
		// No centre guard or right half follows; the 6-bit end guard closes a row of 3 + 42 + 6 =
		// 51 modules.
		appendBits(Tables.upceEndGuard,6);
	}
	/**
	 * Accepts 12 digits, which get a check digit, or 13 digits used as given. Digit 0 is not drawn
	 * as bars; it only selects the parity row for digits 1 to 6. The row is 95 modules.
	 */
	public void encodeEan13() throws CustomException {
		int i;
		for(i=0;i<maxLength;i++)
		{
			int c = barcodeData[i];
			if(c==0) break;
			if ((c > '9') || (c < '0')) throw new CustomException(CustomException.ERR_DATABARCODE,"Barcode data not supported by this Barcode Type");
		}
		// Check the length
		if (i == 12) addChecksum(i);
		else if (i != 13) throw new CustomException(CustomException.ERR_DATABARCODE,"Barcode data not supported by this Barcode Type");

		if(appendBits(Tables.startGuard,3) != 0) return;

		// Encode the left 6 digits
		for(i=1;i<7;i++)
		{
			// Choose between "odd" or "even" combinations according to the parity value
			if(Tables.ean13ParityTable[barcodeData[0]&0x0f][i-1] == 0)
			{
				if(appendBits(Tables.leftOddCodes[barcodeData[i]&0x0f],7) != 0) break;
			}
			else
			{
				if(appendBits(Tables.leftEvenCodes[barcodeData[i]&0x0f],7) != 0) break;
			}
		}
		appendBits(Tables.centerGuard,5);

		// Encode the right 6 digits using the "right" combinations
		for(i=7;i<13;i++)
		{
			if(appendBits(Tables.rightCodes[barcodeData[i]&0x0f],7) != 0) break;
		}
		appendBits(Tables.startGuard,3);

	}
	/**
	 * Accepts 7 digits, which get a check digit, or 8 digits used as given; all eight digits are
	 * drawn, with the left four using only leftOddCodes, for a row of 67 modules.
	 */
	public void encodeEan8() throws CustomException {
		// Check for invalid data
		int i;
		for(i=0;i<maxLength;i++)
		{
			int c = barcodeData[i];
			if(c == 0) break;
			if ((c > '9') || (c < '0')) throw new CustomException(CustomException.ERR_DATABARCODE,"Barcode data not supported by this Barcode Type");
		}

		// Check the length
		if (i == 7) addChecksum(i);
		else if (i != 8) throw new CustomException(CustomException.ERR_DATABARCODE,"Barcode data not supported by this Barcode Type");

		if(appendBits(Tables.startGuard,3) != 0) return;

		// Encode the left 4 digits
		for(i=0;i<4;i++)
		{
			if(appendBits(Tables.leftOddCodes[barcodeData[i]&0x0f],7) != 0) break;
		}

		appendBits(Tables.centerGuard,5);

		// Encode the right 4 digits
		for(i=4;i<8;i++)
		{
			if(appendBits(Tables.rightCodes[barcodeData[i]&0x0f],7) != 0) break;
		}

		appendBits(Tables.startGuard,3);
	}
	public void encodeItf() throws CustomException {
		int i;
		for(i=0;i<maxLength;i++)
		{
			int c = barcodeData[i];
			if(c == 0) break;
			if ((c > '9') || (c < '0')) throw new CustomException(CustomException.ERR_DATABARCODE,"Barcode data not supported by this Barcode Type");
		}
		// An odd number of digits gets a check digit in front
		if ((i & 1) != 0)
		{
			int sum = 0;
			for (int j = 0; j < i; j += 2) sum += (barcodeData[j] - 0x30);
			sum *= 3;
			for (int j = 1; j < i; j += 2) sum += (barcodeData[j] - 0x30);
			// Computes (10 - sum % 10) % 10. Example: 1234567 gives (1+3+5+7)*3 + 2+4+6 = 60, so
			// the check digit is 0.
			int checksum = ((sum / 10 + 1) * 10 - sum) % 10;
			// Moves the digits and their 0 terminator one place right so the check digit can sit
			// at index 0, which makes the digit count even.
			for (int j = i + 1; j != 0; j--) barcodeData[j] = barcodeData[j - 1];
			barcodeData[0] = checksum + 0x30;
			i++;
		}

		if(appendBits(Tables.code32Guard,4) != 0) return;

		// Interleave each pair of digits: the first as bars, the second as gaps
		for(int j=0;j<i;j+=2)
		{
			// Each entry is read from bit 7 down for five elements: a set bit makes an element 3
			// modules wide and a clear bit makes it 1 module. Bars emit 1 bits and gaps emit 0
			// bits, alternating a bar of the first digit with a gap of the second.
			int barcodeWidth = Tables.upceCheckTable[barcodeData[j]&0x0f];
			int barcodeGap = Tables.upceCheckTable[barcodeData[j+1]&0x0f];
			for (int k = 0; k < 5; k++)
			{
				if ((barcodeWidth & 0x80)!=0){
					if(appendBits(0xE0,3) != 0) break;
				}
				else {
					if(appendBits(0x80,1) != 0) break;
				}
				barcodeWidth = barcodeWidth << 1;
				if ((barcodeGap & 0x80) !=0) {
					if(appendBits(0x00,3) != 0) break;
				}
				else {
					if(appendBits(0x00,1) != 0) break;
				}
				barcodeGap = barcodeGap << 1;
			}
		}
		appendBits(Tables.stopGuard, 5);
	}
	/**
	 * Accepts 0-9, ':', 'A' to 'D' and $ + - . /, and every accepted character has a row in
	 * codabarPatterns, so the search below always finds one. Start and stop letters are not added,
	 * and barcodeData is left unchanged as the readable text.
	 */
	public void encodeCodabar() throws CustomException {
		int i,j,k;
		for(i=0;i<maxLength;i++)
		{
			int c = barcodeData[i];
			if(c == 0) break;
			// "ABCD" accepted directly as start/stop code
			if (c > 'D') throw new CustomException(CustomException.ERR_DATABARCODE,"Barcode data not supported by this Barcode Type");
			if ((c > ':') && (c < 'A')) throw new CustomException(CustomException.ERR_DATABARCODE,"Barcode data not supported by this Barcode Type");
			if ((c < '0') &&
					(c != 0x24) && (c != 0x2b) && (c != '-') &&
					(c != 0x2e) && (c != 0x2f)) throw new CustomException(CustomException.ERR_DATABARCODE,"Barcode data not supported by this Barcode Type");
		}

		for(k=0;k<i;k++)
		{
			j=0;
			while((j < 20) && (Tables.codabarPatterns[j][0] != barcodeData[k])) j++;
			// Each character takes 8 bits from column 2, then column 1 minus 8 (4 or 6) more bits
			// from column 3.
			if(appendBits(Tables.codabarPatterns[j][2],8) != 0) break;
			if(appendBits(Tables.codabarPatterns[j][3],Tables.codabarPatterns[j][1]-8) != 0) break;
		}
	}
	/**
	 * Maps each input character up to 0x7f to one or two symbols through code39Patterns, appends
	 * two modulo-47 check symbols, and frames the symbols with start and stop patterns. Afterwards
	 * barcodeData holds the text wrapped in 0x1b bytes, with control characters replaced by 254.
	 */
	public void encodeCode93() throws CustomException {
		int i,j,k;
		// room for two symbols a character, the two check symbols and the end mark
		int[] tempData = new int[2 * maxLength + 3];

		// Check data
		for(i=0;i<maxLength;i++)
		{
			int c = barcodeData[i];
			if(c == 0) break;
			if (c > 0x7f) throw new CustomException(CustomException.ERR_DATABARCODE,"Barcode data not supported by this Barcode Type");
		}

		// Convert the main data into the extended code 39
		for(i=0;i<maxLength;i++)
		{
			tempData[i] = barcodeData[i];
		}
		// crc is a reused temporary that first holds the current input character; j counts symbols
		// written to tempData and i counts input characters.
		int crc = barcodeData[0]; j=0; i=0;
		while((crc != 0) && (i<maxLength)) {
			tempData[j++] = Tables.code39Patterns[crc][0];
			if (Tables.code39Patterns[crc][1] != 0){
				tempData[j++] = Tables.code39Patterns[crc][1];
			}
			crc = barcodeData[++i];
		}
		tempData[j] = 0;

		// Calculate the first CRC
		int factor = j % 20;
		// Weights start at 1 on the last symbol, rise to 20 and then wrap. With j = 22, the first
		// two symbols weigh 2 and 1 and the remaining twenty weigh 20 down to 1. k is the symbol's
		// row in code93Symbols. Example: for input 'A' (row 10), j = 1 and the first check is 10.
		int sum = 0;
		crc = tempData[i=0];
		while (crc > 0)
		{
			if(factor==0) factor = 20;
			for(k=0;k<=46;k++)
			{
				if (Tables.code93Symbols[k][0] == crc) break;
			}
			sum += k * factor;
			--factor;
			crc = tempData[++i];
		}
		crc = sum - ((sum / 47) * 47);
		tempData[j++] = Tables.code93Symbols[crc][0];
		// The second check covers the data plus the first check, with weights wrapping at 15. For
		// 'A' the weights are 2 and 1: 10*2 + 10*1 = 30.
		factor = j % 15;

		// Calculate the second CRC
		tempData[j] = 0;
		sum = 0;
		crc = tempData[i=0];
		while (crc > 0)
		{
			if(factor==0) factor = 15;
			for(k=0;k<=46;k++)
			{
				if (Tables.code93Symbols[k][0] == crc) break;
			}
			sum += k * factor;
			--factor;
			crc = tempData[++i];
		}

		crc = sum - ((sum / 47) * 47);
		tempData[j++] = Tables.code93Symbols[crc][0];
		tempData[j] = 0;

		// Opens with the 8 bits of code93StopPattern plus a 0 bit, then sends each symbol as 9
		// bits.
		if(appendBits(Tables.code93StopPattern,9) == 0)
		{
			// Encoding
			int symbolIndex;
			for(i=0;i<j;i++)
			{
				crc = tempData[i];
				symbolIndex = 0;
				while((crc != Tables.code93Symbols[symbolIndex][0]) && (++symbolIndex<=46));
				if(appendBits(Tables.code93Symbols[symbolIndex][1],9) != 0) break;
			}
		}
		// Closes with the same 8 bits, then 0x40 over 2 bits adds a 0 bit and a final 1 bit.
		appendBits(Tables.code93StopPattern,8);
		appendBits(0x40,2);

		// Encode extended data
		for(i=0;i<maxLength;i++)
		{
			if(barcodeData[i]==0) break;
		}
		// Rebuilds the readable text in place from the end: the terminator moves to i + 2, 0x1b
		// goes to i + 1 and to index 0, and each character shifts one place right, with codes
		// below 0x20 and 0x7f becoming 254.
		barcodeData[i+2] = 0;
		barcodeData[i+1] = 0x1b;
		while(i>0)
		{
			if ((barcodeData[i-1] < 0x20) || (barcodeData[i-1] == 0x7f)) barcodeData[i] = 254;
			else barcodeData[i] = barcodeData[i-1];
			i--;
		}
		barcodeData[0] = 0x1b;
	}
	/**
	 * Input must start with "{A", "{B" or "{C" and end with the 255 mark; "{x" pairs inside the
	 * data switch the code set. The first loop copies the raw characters, braces included, into
	 * tempData while turning barcodeData into the readable text. The second loop looks each
	 * character up in the current set's column and builds the modulo-103 checksum.
	 */
	public void encodeCode128() throws CustomException {
		int i,j;
		int c, mode = 0;
		int[] tempData = new int[maxLength];

		// Check data
		j=0;
		for(i=0;i<maxLength;i++)
		{
			c = barcodeData[i];
			tempData[j++] = c;
			if (c == 255) break;
			if (c > 0x7f) throw new CustomException(CustomException.ERR_DATABARCODE,"Barcode data not supported by this Barcode Type");
			// The mode set here only shapes the readable text; the second loop tracks the mode
			// again from tempData.
			if (c == '{')
			{
				tempData[j++] = c = barcodeData[i+1];
				// Determine the mode according to the following character
				if (c == 'C') mode = 2;
				else if (c == 'B') mode = 1;
				else if (c == 'A') mode = 0;

				// Remove the mode selection from the readable data
				for (int k = i; k < maxLength; k++)
				{
					// Removes the '{' and its letter from the readable text by shifting the rest,
					// including the 255 mark, two places left; i-- makes the loop revisit index i,
					// which now holds the next character.
					barcodeData[k] = barcodeData[k+2];
					if (barcodeData[k] == 255) break;
				}
				i--;
			}
			else if (mode == 2)
			{
				// In mode C each byte is shown as two decimal digits
				for (int k = maxLength - 1; k > i; k--) barcodeData[k] = barcodeData[k-1];
				// Example: byte 42 in set C becomes the text "42"; the extra i++ skips over the
				// inserted units digit.
				barcodeData[i] = Tables.hexChars[c / 10];
				i++;
				barcodeData[i] = Tables.hexChars[c - (c / 10) * 10];
			}
			// in mode A characters higher than 0x5f are replaced with 254
			else if ((mode == 0) && (c > 0x5f)) barcodeData[i] = 254;
		}

		// Check the data
		if (tempData[0] == '{')
		{
			// The checksum starts at 105 for set C, 104 for B or 103 for A; each data symbol then
			// adds its row index multiplied by its position, counting from 1.
			int checksum = 105;
			if (tempData[1] == 'C')
			{
				appendBits(Tables.code128StartC[0],8);
				appendBits(Tables.code128StartC[1],3);
				mode = 2;
			}
			else if (tempData[1] == 'B')
			{
				appendBits(Tables.code128StartB[0],8);
				appendBits(Tables.code128StartB[1],3);
				mode = 1; checksum = 104;
			}
			else if (tempData[1] == 'A')
			{
				appendBits(Tables.code128StartA[0],8);
				appendBits(Tables.code128StartA[1],3);
				mode = 0; checksum = 103;
			}
			else throw new CustomException(CustomException.ERR_DATABARCODE,"Barcode data not supported by this Barcode Type");

			// Check the CRC & data
			int factor = 1;
			for (j = 2; (j < maxLength) && ((c=tempData[j]) != 255); j++)
			{
				if (c == '{') continue;
				// After '{', only rows 96 to 102 of the current column are searched. The row found
				// is emitted and weighed like data, and a letter A, B or C also changes the set
				// for the characters that follow.
				if (tempData[j-1] == '{')
				{
					// A character after '{' selects a new code set
					i = 96;
					while((i < 103) && (Tables.code128Patterns[i][mode] != c)) i++;
					if (i >= 103) continue;

					appendBits(Tables.code128Patterns[i][3],8);
					if(appendBits(Tables.code128Patterns[i][4],3) != 0) continue;

					if (c == 'C') mode = 2;
					else if (c == 'B') mode = 1;
					else if (c == 'A') mode = 0;
				}
				else
				{
					i = 0;
					while((i < 103) && (Tables.code128Patterns[i][mode] != c)) i++;
					// A character with no row in the current column emits no bars, adds nothing to
					// the checksum and does not advance factor.
					if (i >= 103) continue;

					appendBits(Tables.code128Patterns[i][3],8);
					if(appendBits(Tables.code128Patterns[i][4],3) != 0) continue;
				}

				checksum += (factor * i);
				factor++;
			}

			// Example: "{BAB" gives 104 + 33*1 + 34*2 = 205, and 205 mod 103 = 102, so row 102 is
			// the check symbol.
			int crc = checksum - ((checksum / 103) * 103);

			appendBits(Tables.code128Patterns[crc][3],8);
			appendBits(Tables.code128Patterns[crc][4],3);
			appendBits(Tables.code128Stop[0],8);
			appendBits(Tables.code128Stop[1],5);
			// Turns the 255 mark into 0 so the readable text ends there.
			for(i=0;i<maxLength;i++) {
				if(barcodeData[i]==255)
				{
					barcodeData[i] = 0;
					break;
				}
			}

			return;
		}
		throw new CustomException(CustomException.ERR_DATABARCODE,"Barcode data not supported by this Barcode Type");
	}
	/**
	 * Takes 8 digits, which get a check digit, or 9 digits used as given. It reads them as one
	 * decimal number and writes that number as six base-32 characters between '*' characters, each
	 * taken from its 16-bit entry in code93Patterns. The readable text becomes 'A' followed by the
	 * nine digits.
	 */
	public void encodeCode32() throws CustomException {
		int i;
		int[] d = new int[8];
		for(i=0;i<maxLength;i++)
		{
			int c = barcodeData[i];
			if(c == 0) break;
			if ((c > '9') || (c < '0')) throw new CustomException(CustomException.ERR_DATABARCODE,"Barcode data not supported by this Barcode Type");
		}

		if ((i < 8) || (i > 9)) throw new CustomException(CustomException.ERR_DATABARCODE,"Barcode data not supported by this Barcode Type");
		if (i == 8)
		{
			int sum = 0;
			for (int j = 1; j < 8; j += 2)
			{
				int tmp = barcodeData[j] - 0x30;
				// Doubles each odd-index digit and adds the digits of the product; for 7 this
				// gives 1 + 2*2 = 5, the digit sum of 14. Example: 12345678 gives 1+3+5+7 = 16
				// plus 4+8+3+7 = 22, so the check digit is 8.
				sum += (tmp / 5) + (tmp - (tmp / 5) * 5) * 2;
			}
			for (int j = 0; j < 7; j += 2) sum += barcodeData[j] - 0x30;
			sum = sum - ((sum / 10) * 10);
			barcodeData[8] = sum + 0x30;
			barcodeData[9] = 0;
		}
		// Decimal value of the 9 digits
		int value = barcodeData[8] - 0x30;
		// Nine digits give at most 999,999,999, which fits in an int and is below 32^6 =
		// 1,073,741,824, so six base-32 places always suffice.
		int factor = 10;
		for (i = 7; i > 0; i--)
		{
			value += (barcodeData[i] - 0x30) * factor;
			factor *= 10;
		}
		value += (barcodeData[0] - 0x30) * factor;

		// Convert to 6 base 32 characters between start and stop codes
		d[0] = 0x2a;
		// d[6] is the least significant place: for 123456788 the first remainder is 20, so d[6] =
		// code32Chars[20].
		for (int k = 6; k > 0; k--)
		{
			int tmp2 = value / 32;
			d[k] = Tables.code32Chars[value - (tmp2 * 32)];
			value = tmp2;
		}
		d[7] = 0x2a;

		// Shifts the nine digits right by one to make room for 'A'; index 10 is still 0 from
		// clearBuffers and ends the text.
		for (int k = 9; k > 0; k--) barcodeData[k] = barcodeData[k - 1];
		barcodeData[0] = 0x41;

		for(int j=0;j<8;j++)
		{
			// Sends the high byte first, then the low byte, for 16 modules per character.
			value = Tables.code93Patterns[d[j]-0x20];
			if(appendBits(value>>8,8) != 0) break;
			if(appendBits(value,8) != 0) break;
		}
	}
	/**
	 * Encodes Code 39 between '*' characters, adding whichever star is missing; accepted data is
	 * space, $ % + - . /, 0-9 and A-Z. i records the stars found: 1 for a leading star, plus 2 for
	 * a closing one. The readable text keeps the stars.
	 */
	public void encodeCode39() throws CustomException {
		int i,j;
		int patternValue;
		if (barcodeData[0] == 0x2a) i=1;
		else i=0;

		for(j=0;j<maxLength;j++)
		{
			// Skips the leading '*' so it is not taken as the closing one.
			if((j==0) && (i != 0)) j++;
			int c = barcodeData[j];
			if(c == 0) break;
			// Start/stop code accepted directly
			if (c == 0x2a)
			{
				// Characters after the closing '*' are neither checked nor encoded; j stays on
				// that '*'.
				i+=2; break;
			}
			else if (c > 'Z') throw new CustomException(CustomException.ERR_DATABARCODE,"Barcode data not supported by this Barcode Type");
			else if (c <= 'Z')
			{
				if ((c > 0x39) && (c < 0x41)) throw new CustomException(CustomException.ERR_DATABARCODE,"Barcode data not supported by this Barcode Type");
				else if ((c < 0x2d) && (c != 0x20) && (c!= 0x24) &&
						(c != 0x25) && (c != 0x2b)) throw new CustomException(CustomException.ERR_DATABARCODE,"Barcode data not supported by this Barcode Type");
			}
		}
		if((i==3) || (i==2)) j++; // because of the stop code already in the data
		if (i < 2)
		{
			// Without a closing star, one is written at the terminator and j moves onto the new
			// terminator, so j equals the character count.
			barcodeData[j] = 0x2a;
			barcodeData[++j] = 0;
		}
		// Without a leading star, the text and its terminator shift one place right and '*' goes
		// first. Example: "AB" becomes "AB*", then "*AB*" with j = 4.
		if ((i == 2) || (i == 0))
		{
			barcodeData[++j] = 0;
			for (int k = j; k > 0; k--) barcodeData[k] = barcodeData[k - 1];
			barcodeData[0] = 0x2a;
		}

		for(i=0;i<j;i++) {
			// Each character, stars included, indexes code93Patterns from 0x20 and is sent as 16
			// bits.
			patternValue = Tables.code93Patterns[barcodeData[i]-0x20];
			if(appendBits(patternValue>>8,8) != 0) break;
			if(appendBits(patternValue,8) != 0) break;
		}
	}
	/**
	 * Raises the size from 6 one step at a time until the measured width or line spacing passes
	 * its limit, then returns the size before that. If size 6 already overflows, it returns 5,
	 * which is never measured.
	 */
	public final int fitTextSize(String data, float maximumWidth,float maximumHeight) {
		int textSize = 5;
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		int width = 0, height = 0;
		do {
			textSize += 1;
			paint.setTextSize(textSize);
			width = (int) paint.measureText(data);
			height = (int) paint.getFontSpacing();
		} while (width <= maximumWidth && height <= maximumHeight);

		return textSize - 1;
	}
	/**
	 * Packs the register two bytes per word, high byte first, from word 0 up to the last non-zero
	 * word, then drops trailing zero bytes, so the output ends with the byte holding the last bar
	 * bit. Throws when no bit is set.
	 */
	public final ByteBuilder buildResult() throws CustomException {
		int i;
		// Shift until the first bar is at the most significant bit
		for(i=0;i<wordCount*16;i++)
		{
			if((encodedBits[0] &(1<<15))==0) shiftLeft(0);
			else break;
		}
		for (i = wordCount; i > 0; i--) {
			if (encodedBits[i-1] != 0) break;
		}

		if(i == 0) throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE,"Barcode Creation Error");
		ByteBuilder binBuffer = new ByteBuilder();
		for(int j=0;j<i;j++)
		{
			binBuffer.appendByte((encodedBits[j] >> 8)&0xFF);
			binBuffer.appendByte(encodedBits[j]&0xFF);
		}
		// Remove trailing empty bytes
		int last;
		// The last copied word is non-zero, so trimming stops before the buffer is emptied.
		while(binBuffer.byteAt((last=binBuffer.size()-1))==0x00)
		{
			binBuffer.remove(last);
			if(binBuffer.size() <= 0) break;
		}
		return binBuffer;
	}
	/**
	 * Shifts the whole register left by one bit, carrying bit 15 of each word into bit 0 of the
	 * word before it, and places bit at bit 0 of the last word. Bits above 15 are not masked, but
	 * buildResult reads only the low 16 bits of each word.
	 */
	public final void shiftLeft(int bit)
	{
		int i;
		encodedBits[0] <<= 1;

		for(i=1;i<wordCount;i++)
		{
			if((encodedBits[i] & (1<<15))!=0) encodedBits[i-1] |= 1;
			encodedBits[i] <<= 1;
		}

		// Add bit
		if(bit != 0) encodedBits[i-1] |= 1;
	}
	/**
	 * Emits bits from bit 7 of data downward; beyond 8 bits the left shifts bring in zeros, so
	 * numbits 9 adds one 0 bit. Example: with moduleWidth 2, appendBits(0xa0, 3) writes 110011.
	 * Each call costs moduleWidth * numbits full-register shifts.
	 */
	public final int appendBits(int data, int numbits)
	{
		// Each bit, most significant first, is repeated moduleWidth times
		while(numbits>0)
		{
			for(int i=0;i<moduleWidth;i++)
			{
				shiftLeft(data & 0x80);
			}

			data <<= 1;
			numbits--;
		}
		return 0;
	}
	/**
	 * Zeros both buffers; the encoders rely on zeros as text terminators and as blank register
	 * space.
	 */
	public final void clearBuffers()
	{
		int i;
		for(i=0;i<maxLength;i++)
		{
			barcodeData[i] = 0;
		}
		for(i=0;i<wordCount;i++)
		{
			encodedBits[i] = 0;
		}
	}
}
