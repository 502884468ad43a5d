/*
 * Decodes a printer status word into fifteen public boolean flags, each tied to one bit mask. The
 * static factory builds a new instance from the word, and equals treats two instances as equal
 * when all fifteen flags match. This lets a caller detect a status change by comparing the
 * previous and current decoded objects. Bits that have no mask here are ignored.
 */
package it.custom.printer.api.android;

/**
 * <p> Object containing Printer statutes </p>
 */
public class PrinterStatus
{

    /**
     * <p> No paper</p>
     */
    public boolean stsNOPAPER;

    /**
     * <p> Paper near end</p>
     */
    public boolean stsNEARENDPAP;

    /**
     * <p> Ticket out</p>
     */
    public boolean stsTICKETOUT;

    /**
     * <p> No printer head </p>
     */
    public boolean stsNOHEAD;

    /**
     * <p> Absence of printer cover</p>
     */
    public boolean stsNOCOVER;

    /**
     * <p> Presence of print spool</p>
     */
    public boolean stsSPOOLING;

    /**
     * <p> Paper rolling</p>
     */
    public boolean stsPAPERROLLING;

    /**
     * <p> Line feed key pressed </p>
     */
    public boolean stsLFPRESSED;


    /**
     * <p> Form feed key pressed </p>
     */
    public boolean stsFFPRESSED;

    /**
     * <p> Overtemperature on printer</p>
     */
    public boolean stsOVERTEMP;

    /**
     * <p> Voltage alarm </p>
     */
    public boolean stsHLVOLT;

    /**
     * <p> Paper Jam</p>
     */
    public boolean stsPAPERJAM;

    /**
     * <p> Cutter error</p>
     */
    public boolean stsCUTERROR;

    /**
     * <p>Ram error</p>
     */
    public boolean stsRAMERROR;

    /**
     * <p> Eeprom error</p>
     */
    public boolean stsEEPROMERROR;


    /**
     * Tests each mask independently, so several flags can be set at once. For example, 0x00400201
     * sets stsNOPAPER (0x1), stsNOCOVER (0x200) and stsPAPERJAM (0x400000), and leaves every other
     * flag false. Only bits up to 0x08000000 are examined, so higher bits of the long have no
     * effect, and an input of 0 yields an instance with all flags false.
     */
    public static PrinterStatus FillPrinterStatusFromPrinterFullStatus(long lStatusPrinter)
    {
        PrinterStatus Status = new PrinterStatus();
        // A new boolean field already defaults to false; these explicit resets make every
        // unmatched mask leave its flag false.
        Status.stsNOPAPER = false;
        Status.stsNEARENDPAP = false;
        Status.stsTICKETOUT = false;
        Status.stsNOHEAD = false;
        Status.stsNOCOVER = false;
        Status.stsSPOOLING = false;
        Status.stsPAPERROLLING = false;
        Status.stsLFPRESSED = false;
        Status.stsFFPRESSED = false;
        Status.stsOVERTEMP = false;
        Status.stsHLVOLT = false;
        Status.stsPAPERJAM = false;
        Status.stsCUTERROR = false;
        Status.stsRAMERROR = false;
        Status.stsEEPROMERROR = false;

        // The masks skip some bits, for example 0x2, 0x8, 0x10 and 0x1000, so those positions in
        // the input never set a flag.
        if ((lStatusPrinter & 0x00000001) != 0) Status.stsNOPAPER = true;
        if ((lStatusPrinter & 0x00000004) != 0) Status.stsNEARENDPAP = true;
        if ((lStatusPrinter & 0x00000020) != 0) Status.stsTICKETOUT = true;
        if ((lStatusPrinter & 0x00000100) != 0) Status.stsNOHEAD = true;
        if ((lStatusPrinter & 0x00000200) != 0) Status.stsNOCOVER = true;
        if ((lStatusPrinter & 0x00000400) != 0) Status.stsSPOOLING = true;
        if ((lStatusPrinter & 0x00000800) != 0) Status.stsPAPERROLLING = true;
        if ((lStatusPrinter & 0x00002000) != 0) Status.stsLFPRESSED = true;
        if ((lStatusPrinter & 0x00004000) != 0) Status.stsFFPRESSED = true;
        if ((lStatusPrinter & 0x00010000) != 0) Status.stsOVERTEMP = true;
        if ((lStatusPrinter & 0x00080000) != 0) Status.stsHLVOLT = true;
        if ((lStatusPrinter & 0x00400000) != 0) Status.stsPAPERJAM = true;
        if ((lStatusPrinter & 0x01000000) != 0) Status.stsCUTERROR = true;
        if ((lStatusPrinter & 0x04000000) != 0) Status.stsRAMERROR = true;
        if ((lStatusPrinter & 0x08000000) != 0) Status.stsEEPROMERROR = true;

        return Status;
    }

    /**
     * Compares all status flags with another object
     */
    @Override
    public boolean equals(Object aThat)
    {
        // Returns false for null or for any object that is not a PrinterStatus. For a
        // PrinterStatus it returns false at the first flag that differs.
        if ( this == aThat ) return true;
        if (!(aThat instanceof PrinterStatus)) return false;
        PrinterStatus that = (PrinterStatus)aThat;

        if (this.stsNOPAPER != that.stsNOPAPER)return false;
        if (this.stsNEARENDPAP != that.stsNEARENDPAP)return false;
        if (this.stsTICKETOUT != that.stsTICKETOUT)return false;
        if (this.stsNOHEAD != that.stsNOHEAD)return false;
        if (this.stsNOCOVER != that.stsNOCOVER)return false;
        if (this.stsSPOOLING != that.stsSPOOLING)return false;
        if (this.stsPAPERROLLING != that.stsPAPERROLLING)return false;
        if (this.stsLFPRESSED != that.stsLFPRESSED)return false;
        if (this.stsFFPRESSED != that.stsFFPRESSED)return false;
        if (this.stsOVERTEMP != that.stsOVERTEMP)return false;
        if (this.stsHLVOLT != that.stsHLVOLT)return false;
        if (this.stsPAPERJAM != that.stsPAPERJAM)return false;
        if (this.stsCUTERROR != that.stsCUTERROR)return false;
        if (this.stsRAMERROR != that.stsRAMERROR)return false;
        if (this.stsEEPROMERROR != that.stsEEPROMERROR)return false;

        return true;
    }

}
