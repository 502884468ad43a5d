/*
 * Decodes a scanner status word into fourteen public boolean flags, each tied to one bit mask. The
 * static factory builds an instance from the word, and equals compares all fourteen flags so that
 * successive readings can be checked for a change. In the masks used, the top byte carries lid,
 * jam, engine, ticket and barcode-search state, and bits 16..18 report image creation and
 * rotation. Bits 8..11 and 15 report card and barcode results and searching, and bit 1 reports
 * paper OK.
 */
package it.custom.printer.api.android;

/**
 * <p> Object containing Scanner statutes </p>
 */
public class ScannerStatus
{
    /**
     * <p> Scanner Lid open</p>
     */
    public boolean stsSCANNEROPEN;

    /**
     * <p> Scanner Jam</p>
     */
    public boolean stsSCANNERJAM;

    /**
     * <p> Scanner Engine ON</p>
     */
    public boolean stsSCANNERENGINEON;

    /**
     * <p> Scanner Ticket Present</p>
     */
    public boolean stsSCANNERTICKETPRESENT;

    /**
     * <p> Scanner Search Bar-Code ON</p>
     */
    public boolean stsSCANNERSEARCHBARCODEON;

    /**
     * <p> Scanner Gray Created</p>
     */
    public boolean stsSCANNERGRAYCREATED;

    /**
     * <p> Scanner B/W Created</p>
     */
    public boolean stsSCANNERBWCREATED;

    /**
     * <p> Scanner Image Rotate 180</p>
     */
    public boolean stsSCANNERIMAGEROTATE180;

    /**
     * <p> Scanner Card Found </p>
     */
    public boolean stsSCANNERCARDFOUND;

    /**
     * <p> Scanner Card Not Found</p>
     */
    public boolean stsSCANNERCARDNOTFOUND;

    /**
     * <p> Scanner Bar-Code Found</p>
     */
    public boolean stsSCANNERBARCODEFOUND;

    /**
     * <p> Scanner Bar-Code Not Found</p>
     */
    public boolean stsSCANNERBARCODENOTFOUND;

    /**
     * <p> Scanner Searching</p>
     */
    public boolean stsSCANNERSEARCHING;

    /**
     * <p> Scanner paper it is Ok</p>
     */
    public boolean stsSCANNERPAPEROK;


    /**
     * Each mask is tested independently. For example, 0x05000402 sets stsSCANNEROPEN (0x01000000),
     * stsSCANNERENGINEON (0x04000000), stsSCANNERBARCODEFOUND (0x400) and stsSCANNERPAPEROK (0x2),
     * and leaves the rest false. An input of 0 gives an instance with all flags false.
     */
    public static ScannerStatus FillScannerStatusFromScannerFullStatus(long lStatusScanner)
    {
        ScannerStatus Status = new ScannerStatus();
        // These explicit resets repeat the Java default of false, so any flag whose bit is clear
        // stays false.
        Status.stsSCANNEROPEN = false;
        Status.stsSCANNERJAM = false;
        Status.stsSCANNERENGINEON = false;
        Status.stsSCANNERTICKETPRESENT = false;
        Status.stsSCANNERSEARCHBARCODEON = false;
        Status.stsSCANNERGRAYCREATED = false;
        Status.stsSCANNERBWCREATED = false;
        Status.stsSCANNERIMAGEROTATE180 = false;
        Status.stsSCANNERCARDFOUND = false;
        Status.stsSCANNERCARDNOTFOUND = false;
        Status.stsSCANNERBARCODEFOUND = false;
        Status.stsSCANNERBARCODENOTFOUND = false;
        Status.stsSCANNERSEARCHING = false;
        Status.stsSCANNERPAPEROK = false;

        // Bit 0x10000000 is skipped between the ticket-present and search-barcode masks, so it
        // never sets a flag, and neither do any bits above 0x20000000.
        if ((lStatusScanner & 0x01000000) != 0) Status.stsSCANNEROPEN = true;
        if ((lStatusScanner & 0x02000000) != 0) Status.stsSCANNERJAM = true;
        if ((lStatusScanner & 0x04000000) != 0) Status.stsSCANNERENGINEON = true;
        if ((lStatusScanner & 0x08000000) != 0) Status.stsSCANNERTICKETPRESENT = true;
        if ((lStatusScanner & 0x20000000) != 0) Status.stsSCANNERSEARCHBARCODEON = true;
        if ((lStatusScanner & 0x00010000) != 0) Status.stsSCANNERGRAYCREATED = true;
        if ((lStatusScanner & 0x00020000) != 0) Status.stsSCANNERBWCREATED = true;
        if ((lStatusScanner & 0x00040000) != 0) Status.stsSCANNERIMAGEROTATE180 = true;
        // Found and not-found are separate bits with no cross-check, so both flags can be true at
        // once if the word sets both.
        if ((lStatusScanner & 0x00000100) != 0) Status.stsSCANNERCARDFOUND = true;
        if ((lStatusScanner & 0x00000200) != 0) Status.stsSCANNERCARDNOTFOUND = true;
        if ((lStatusScanner & 0x00000400) != 0) Status.stsSCANNERBARCODEFOUND = true;
        if ((lStatusScanner & 0x00000800) != 0) Status.stsSCANNERBARCODENOTFOUND = true;
        if ((lStatusScanner & 0x00008000) != 0) Status.stsSCANNERSEARCHING = true;
        // This is the only mask in the low byte; bit 0x1 and bits 0x4..0x80 are ignored.
        if ((lStatusScanner & 2) != 0) Status.stsSCANNERPAPEROK = true;

        return Status;
    }

    /**
     * Compares all status flags with another object
     */
    @Override
    public boolean equals(Object aThat)
    {
        // Returns false for null or for any non-ScannerStatus object. For a ScannerStatus it
        // returns false at the first flag that differs.
        if ( this == aThat ) return true;
        if (!(aThat instanceof ScannerStatus)) return false;
        ScannerStatus that = (ScannerStatus)aThat;

        if (this.stsSCANNEROPEN != that.stsSCANNEROPEN)return false;
        if (this.stsSCANNERJAM != that.stsSCANNERJAM)return false;
        if (this.stsSCANNERENGINEON != that.stsSCANNERENGINEON)return false;
        if (this.stsSCANNERTICKETPRESENT != that.stsSCANNERTICKETPRESENT)return false;
        if (this.stsSCANNERSEARCHBARCODEON != that.stsSCANNERSEARCHBARCODEON)return false;
        if (this.stsSCANNERGRAYCREATED != that.stsSCANNERGRAYCREATED)return false;
        if (this.stsSCANNERBWCREATED != that.stsSCANNERBWCREATED)return false;
        if (this.stsSCANNERIMAGEROTATE180 != that.stsSCANNERIMAGEROTATE180)return false;
        if (this.stsSCANNERCARDFOUND != that.stsSCANNERCARDFOUND)return false;
        if (this.stsSCANNERCARDNOTFOUND != that.stsSCANNERCARDNOTFOUND)return false;
        if (this.stsSCANNERBARCODEFOUND != that.stsSCANNERBARCODEFOUND)return false;
        if (this.stsSCANNERBARCODENOTFOUND != that.stsSCANNERBARCODENOTFOUND)return false;
        if (this.stsSCANNERSEARCHING != that.stsSCANNERSEARCHING)return false;
        if (this.stsSCANNERPAPEROK != that.stsSCANNERPAPEROK)return false;

        return true;
    }

}
