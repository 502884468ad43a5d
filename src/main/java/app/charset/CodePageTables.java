/*
 * Lists the selectable printer code pages and turns single characters into the bytes a printer
 * receives for them. Each CodePage entry pairs a printer table number with a code page number and
 * a charset name, which charsetNameFor resolves when the entry is built. currentIndex picks the
 * active entry from the shared static array. Reverse lookup tables of {Unicode value, byte} pairs
 * are built once at class load from the JVM's charsets, with 1125 patched from IBM866. encodeChar
 * searches those tables linearly for the pages hasByteTable reports, and canEncode and the
 * predicates below classify pages and characters.
 */
package app.charset;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.util.ByteUtils;

// Code page tables, charset names and per-character encoding lookups.
public class CodePageTables {
    /**
     * The selectable pages; hostCode is the printer's table for ESC t, -1 for the double-byte
     * pages, which have none.
     */
    public static CodePage[] codePages = {
            page(0, 437),
            page(1, 290),
            page(2, 850),
            page(3, 860),
            page(4, 863),
            page(5, 865),
            page(11, 851),
            page(12, 853),
            page(13, 857),
            page(14, 737),
            page(15, 88597),
            page(16, 1252),
            page(17, 866),
            page(18, 852),
            page(19, 858),
            page(20, 874),
            page(32, 720),
            page(33, 775),
            page(34, 855),
            page(35, 861),
            page(36, 862),
            page(37, 864),
            page(38, 869),
            page(39, 88592),
            page(40, 885915),
            page(41, 1098),
            page(42, 1118),
            page(43, 1119),
            page(44, 1125),
            page(45, 1250),
            page(46, 1251),
            page(47, 1253),
            page(48, 1254),
            page(49, 1255),
            page(50, 1256),
            page(51, 1257),
            page(52, 1258),
            page(53, 1048),
            page(-1, 932),
            page(-1, 936),
            page(-1, 949),
            page(-1, 950),
    };
    /**
     * Shared static state read by getCurrentIndex and getCurrentEntry with no bounds check, so it
     * must stay between 0 and codePages.length - 1.
     */
    public static int currentIndex = 0;
    /**
     * These tables are built once, in declaration order, when the class loads; Charset.forName
     * throws for a charset the JVM lacks, and that makes class initialization fail.
     */
    public static final int[][] ibm290Map = charsetMap("IBM290");
    public static final int[][] vietnameseMap = charsetMap("windows-1258");
    public static final int[][] ibm874Map = charsetMap("x-IBM874");
    /**
     * The 1125 table is not taken from a named charset but patched from IBM866 by cp1125Map.
     */
    public static final int[][] cyrillicMap = cp1125Map();
    public static final int[][] arabicMap = charsetMap("IBM864");
    /**
     * For code page 1258 encodeChar searches this windows-1252 table first; vietnameseMap is
     * consulted only after it misses.
     */
    public static final int[][] windows1252Map = charsetMap("windows-1252");

    /**
     * hostCode fills both hostCode and mappedCode; e.g. page(16, 1252) gives host 16, mapped 16,
     * code page 1252 and charset "windows-1252".
     */
    public static CodePage page(int hostCode, int codePage) {
        return new CodePage(hostCode, hostCode, codePage, charsetNameFor(codePage));
    }

    /**
     * Pairs {Unicode value, byte} for every byte of the charset that decodes to a character
     * above 127.
     */
    public static int[][] charsetMap(String charsetName) {
        Charset charset = Charset.forName(charsetName);
        List<int[]> pairs = new ArrayList<>();
        // Each of the 256 byte values is decoded alone, and bytes that decode to ASCII or to
        // U+FFFD are dropped; for windows-1252, byte 0x80 decodes to U+20AC and yields {0x20AC,
        // 0x80}. Pairs stay in ascending byte order, so if two bytes decode to the same character,
        // encodeChar's linear search returns the lower byte.
        for (int b = 0; b < 256; b++) {
            char ch = new String(new byte[]{(byte) b}, charset).charAt(0);
            if (ch > 127 && ch != '\uFFFD')
                pairs.add(new int[]{ch, b});
        }
        return pairs.toArray(new int[0][]);
    }

    /**
     * Code page 1125 is IBM866 with its own Ukrainian letters at 0xF2-0xF9.
     */
    public static int[][] cp1125Map() {
        char[] letters = {'\u0490', '\u0491', '\u0404', '\u0454', '\u0406', '\u0456', '\u0407', '\u0457'};
        List<int[]> pairs = new ArrayList<>();
        // IBM866 pairs for bytes 0xF2 through 0xF9 are dropped first so those bytes carry only the
        // replacement letters.
        for (int[] pair : charsetMap("IBM866")) {
            if (pair[1] < 0xF2 || pair[1] > 0xF9)
                pairs.add(pair);
        }
        // Letter i goes to byte 0xF2 + i, e.g. U+0490 to 0xF2 and U+0457 to 0xF9; because they are
        // appended, encodeChar meets them after every base pair.
        for (int i = 0; i < letters.length; i++)
            pairs.add(new int[]{letters[i], 0xF2 + i});
        return pairs.toArray(new int[0][]);
    }

    /**
     * One selectable page as built by page, where hostCode and mappedCode always hold the same
     * value.
     */
    public static class CodePage {
        public int hostCode;
        public int mappedCode;
        public int codePage;
        public String charsetName;
        public CodePage(int hostCode, int mappedCode, int codePage, String charsetName) {
            this.hostCode = hostCode;
            this.mappedCode = mappedCode;
            this.codePage = codePage;
            this.charsetName = charsetName;
        }
    }

    public static int getCurrentIndex() {
        return currentIndex;
    }

    public static CodePage[] getEntries() {
        return codePages;
    }

    public static CodePage getCurrentEntry() {
        return codePages[currentIndex];
    }

    /**
     * Joins the codePage numbers of codePages with commas, skipping any equal to 0; entries 437,
     * 290, 850 give "437,290,850" and an empty array gives "". Same result as
     * joinPositions(codePages).
     */
    public static String joinEntryPositions() {
        String result = "";
        int len = codePages.length;
        int i = 0;
        for (i = 0; i < len; i++) {
            int position = codePages[i].codePage;
            if (position!=0) {
                if (result.isEmpty()) {
                    result = Integer.toString(position);
                } else {
                    result = result + "," + Integer.toString(position);
                }
            }
        }
        return result;
    }

    /**
     * Returns the first matching index, so with duplicate code pages the earliest entry wins; -1
     * means no match and must be checked before indexing.
     */
    public static int findEntryIndex(CodePage[] entries, int codePage) {
        for (int i=0;i<entries.length; i++) {
            if (entries[i].codePage==codePage) {
                return i;
            }
        }
        return -1;
    }

    // True for the code pages that are written right to left.
    public static boolean isBidiCodepage(int codePage) {
        int[] array = {1256,864,720,1098,862,1255,290,20290};
        // binarySearch requires sorted input, so the literal list is sorted on every call;
        // unsorted, lookups such as 290 could miss.
        Arrays.sort(array);
        return (Arrays.binarySearch(array, codePage) >= 0);
    }

    /**
     * Same joining rule as joinEntryPositions, but over any given array; an entry with codePage 0
     * adds nothing and no comma.
     */
    public static String joinPositions(CodePage[] entries) {
        String result = "";
        int len = entries.length;
        int i = 0;
        for (i = 0; i < len; i++) {
            int position = entries[i].codePage;
            if (position!=0) {
                if (result.isEmpty()) {
                    result = Integer.toString(position);
                } else {
                    result = result + "," + Integer.toString(position);
                }
            }
        }
        return result;
    }

    // Maps a code page number to a Java charset name; unknown pages fall back to IBM437.
    public static String charsetNameFor(int codePage) {
        String name;
        switch (codePage) {
            case 88592:
                name = "ISO-8859-2";
                break;
            case 720:
                name = "x-IBM720";
                break;
            case 88597: name = "ISO-8859-7";
                break;
            case 885915:
                name = "ISO-8859-15";
                break;
            case 11: case 12: case 13: case 14: case 16: case 18:
            case 851: case 853:
                // These numbers, including 851 and 853 used in codePages, get an empty name
                // instead of the IBM437 fallback, so their entries carry an empty charsetName.
                name = "";
                break;
            case 1118: case 1119:
                // Builds the name from the number, e.g. 1118 gives "x-IBM1118"; 1125 below
                // likewise gives "ibm-1125".
                name = "x-IBM" + codePage;
                break;
            case 949:
                name = "x-IBM949";
                break;
            case 1125:
                name = "ibm-" + codePage;
                break;
            case 775:
                name = "IBM775";
                break;
            case 855: name = "IBM855";
                break;
            case 866: name = "IBM866";
                break;
            case 737:
                name = "x-IBM737";
            break;
            case 932:
                name = "Shift_JIS";
            break;
            case 936:
                name = "GB18030";
            break;
            // Although placed mid-switch, default still applies only to numbers with no case of
            // their own.
            default:
                name = "IBM437";
            break;
            case 850:
                name = "IBM850";
            break;
            case 852:
                name = "IBM852";
            break;
            case 858:
                name = "IBM00858";
                break;

            case 1098:
                name = "x-IBM1098";
                break;

            case 1048:
                name = "KZ-1048";
                break;
            case 857:
                name = "IBM857";
                break;
            case 860:
                name = "IBM860";
                break;
            case 861:
                name = "IBM861";
                break;
            case 862:
                name = "IBM862";
                break;
            case 863:
                name = "IBM863";
                break;
            case 864:
                name = "IBM864";
                break;
            case 865:
                name = "IBM865";
                break;

            case 950:
                name = "IBM950";
                break;
            case 869:
                name = "IBM869";
                break;
            case 1250:
                name = "windows-1250";
                break;
            case 1251:
                name = "windows-1251";
                break;
            case 1252:
                name = "windows-1252";
                break;
            case 1253:
                name = "windows-1253";
                break;
            case 1254:
                name = "windows-1254";
                break;
            case 1255:
                name = "windows-1255";
                break;
            case 1256:
                name = "windows-1256";
                break;
            case 1257:
                name = "windows-1257";
                break;
            case 1258:
                name = "windows-1258";
                break;
            case 290:
                name = "IBM290";
                break;
            case 874:
                name = "IBM874";
                break;
        }

        return name;
    }

    // Code pages that are encoded through the tables in encodeChar.
    public static boolean hasByteTable(int codePage) {
        boolean result = false;
        // These five pages are exactly those for which encodeChar's switch selects a table, so the
        // two switches must change together.
        switch (codePage) {
            case 290:
            case 864:
            case 874:
            case 1125:
            case 1258:
                result = true;
                break;
            default:
        }
        return result;
    }

    public static boolean isWindows1258(int codePage) {
        return (codePage==1258);
    }

    // Returns true when encoding the code failed with an exception.
    public static boolean canEncode(int cpg, int code) {
        // Every page except 1258 reports false, as does any code below 0x7F; 0x7F itself goes
        // through encodeChar, which returns one byte, so it reports false too.
        if (!isWindows1258(cpg))
            return false;
        if (code < 0x7F)
            return false;
        boolean result = false;
        try {
            String s;
            // The cast keeps only the low 16 bits of code.
            s = ""+(char) code;
            // For 1258 hasByteTable is true, so encodeChar decides: U+20AC is found in
            // windows1252Map and gives false, while a character in neither windows1252Map nor
            // vietnameseMap throws and gives true.
            if (hasByteTable(cpg))
                encodeChar(cpg, s.charAt(0));
            else
                s.getBytes(charsetNameFor(cpg));
            result = false;
        } catch (Exception ex) {
            result = true;
        }
        return result;
    }

    // Thai combining vowel and tone marks.
    public static boolean isThaiCombiningMark(int code) {
        boolean result = false;
        // 3633 is U+0E31, 3636 to 3642 are U+0E34..U+0E3A, and 3655 to 3662 are U+0E47..U+0E4E;
        // every other code returns false.
        switch (code) {
            case 3636:
            case 3637:
            case 3638:
            case 3639:
            case 3640:
            case 3641:
            case 3642:
            case 3655:
            case 3656:
            case 3657:
            case 3658:
            case 3659:
            case 3660:
            case 3661:
            case 3662:
            case 3633:
                result = true;
                break;
            default:
                result = false;
        }
        return result;
    }

    public static boolean isCombiningMark(int code) {
        boolean result = false;
        switch (code) {
            // 1457 to 1475 cover U+05B1..U+05C3 except 1466 (U+05BA), and 1520 to 1524 are
            // U+05F0..U+05F4. The rest are U+0300, U+0301, U+0303, U+0309 and U+0323; anything
            // else returns false.
            case 1457: case 1458: case 1459:case 1460:case 1461:case 1462:case 1463:case 1464:case 1465:
            case 1467: case 1468: case 1469:case 1470:case 1471:case 1472:case 1473:case 1474: case 1475:
            case 1520:case 1521:case 1522:case 1523:case 1524:
            case 768: case 769:
            case 771: case 777: case 803:
                result = true;
                break;
        }
        return result;
    }

    // Encodes one character for the given code page using its mapping table.
    public static byte [] encodeChar(int codePage, char ch) throws Exception {
        // ASCII returns one byte before the page is checked, so it encodes even for an unsupported
        // page; all the exceptions below apply only above 127.
        if (ch <= 127)
            return new byte[]{ByteUtils.toByte(ch & 0xFF)};

        int[][] table = null;

        // Any page without a case leaves table null and ends at "Codepage not supported".
        switch (codePage) {
            case 290:
                table = ibm290Map;
                break;
            case 864:
                table = arabicMap;
                break;
            case 874:
                table = ibm874Map;
                break;
            case 1125:
                table = cyrillicMap;
                break;
            case 1258:
                table = windows1252Map;
                break;
            default:
                break;
        }
        if (table!=null) {
            int len = table.length;
            // For 864 the first matching pair returns at once. The fixed sequences below replace
            // the table byte and apply only to characters present in arabicMap.
            if (codePage == 864) {
                for (int i=0; i< len; i++) {
                    int code = table[i][0];
                    int pos = table[i][1];
                    if (code == ch) {
                        // Some Arabic forms need a multi-byte sequence with a 0x08 joiner
                        if (code==0xFE87)
                            return new byte[]{ByteUtils.toByte(0xC7), ByteUtils.toByte(0x008), ByteUtils.toByte(0x9B)};
                        if (code==0xFE88)
                            return new byte[]{ByteUtils.toByte(0xA8), ByteUtils.toByte(0x008), ByteUtils.toByte(0x9B)};
                        if (code==0xFEF9)
                            return new byte[]{ByteUtils.toByte(0x9D), ByteUtils.toByte(0x008), ByteUtils.toByte(0x9B)};
                        if (code==0xFEFA)
                            return new byte[]{ByteUtils.toByte(0x9E), ByteUtils.toByte(0x008), ByteUtils.toByte(0x9B)};
                        if (code==0xFE89)
                            return new byte[]{ByteUtils.toByte(0xE9), ByteUtils.toByte(0x008), ByteUtils.toByte(0x9C)};
                        if (code==0xFE8A)
                            return new byte[]{ByteUtils.toByte(0xF5), ByteUtils.toByte(0x008), ByteUtils.toByte(0x9C)};
                        if (code==0xFEEA)
                            return new byte[]{ByteUtils.toByte(0xA6)};
                        if (code==0xFE94)
                            return new byte[]{ByteUtils.toByte(0xFF)};
                        // U+0651 is sent as two bytes, 0x08 then 0xF1, instead of its table byte.
                        if (code==0x651)
                            return new byte[]{ByteUtils.toByte(0x08), ByteUtils.toByte(0xF1)};
                        return new byte[]{ByteUtils.toByte(pos & 0xFF)};
                    }
                }
            } else {
                for (int i = 0; i < len; i++) {
                    int code = table[i][0];
                    int pos = table[i][1];
                    if (code == ch) {
                        // A stored byte of 0 counts as missing and throws rather than emitting a
                        // NUL; a match never continues searching.
                        if (pos != 0) {
                            byte[] b = null;
                            // Values above 0xFF are written high byte first, e.g. 0x8140 becomes
                            // {0x81, 0x40}; values from charsetMap and cp1125Map are at most 0xFF
                            // and take the one-byte path.
                            if (pos > 0xFF) {
                                b = new byte[2];
                                b[0] = ByteUtils.toByte((pos >> 8) & 0xFF);
                                b[1] = ByteUtils.toByte(pos & 0xFF);
                            } else {
                                b = new byte[1];
                                pos = pos & 0xFF;
                                b[0] = ByteUtils.toByte(pos);
                            }
                            return b;
                        }
                        throw new Exception("Char found but position not found");
                    }
                }
            }
            // Characters missing from the 1258 table are sent through an ESC t code page switch
            if (codePage == 1258) {
                for (int i = 0; i < vietnameseMap.length; i++) {
                    int code = vietnameseMap[i][0];
                    int pos = vietnameseMap[i][1];
                    if (code == ch) {
                        // The seven bytes are ESC t 0x06, the byte from vietnameseMap, then ESC t
                        // 0x34. 0x34 is 52, the hostCode codePages lists for 1258, so the sequence
                        // ends by selecting that table again.
                        return new byte[]{ByteUtils.toByte(0x1B),ByteUtils.toByte(0x74), ByteUtils.toByte(0x06),
                                ByteUtils.toByte(pos),
                                ByteUtils.toByte(0x1B),ByteUtils.toByte(0x74), ByteUtils.toByte(0x34)
                        };
                    }
                }
            }
            // A page with a table lands here whenever its search, plus the 1258 fallback, finds
            // nothing, including any 864 character absent from arabicMap.
            throw new Exception("Char not found");
        }
        throw new Exception("Codepage not supported");
    }
}
