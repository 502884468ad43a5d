/*
 * Parses a raw card buffer whose three-byte header holds an identifier and a little-endian byte
 * count, followed by that many bytes read as (A, B) pairs. For example, {7, 4, 0, 10, 20, 30, 40}
 * gives iCardID 7 and two points, (10,20) and (30,40). A null buffer, one shorter than three
 * bytes, or a count larger than the bytes that follow makes the constructor throw CustomException.
 */
package it.custom.printer.api.android;

import app.util.ByteUtils;

public class ScannerCardData
{
    public int iCardID;                   //Card Identifier

    /**
     * This is a non-static inner class, so creating one requires an enclosing ScannerCardData
     * instance.
     */
    public class CardDataPoint
    {
        public int A;
        public int B;

        public CardDataPoint(int a, int b) {A=a; B=b;}
    }
    public CardDataPoint[] cPoints;

    public byte[] bOriginalBuffer;

    public ScannerCardData(byte[] bcardData) throws CustomException {
        iCardID = 0;
        cPoints = null;
        bOriginalBuffer = null;
        if(bcardData!=null){
            // The copy keeps bOriginalBuffer independent of later changes to the caller's array.
            bOriginalBuffer =new byte[bcardData.length];
            System.arraycopy (bcardData,0,bOriginalBuffer,0,bcardData.length);
            
            if (bcardData.length < 3) {
                throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE, "Card Data Invalid");
            }
            iCardID = ByteUtils.toUnsigned(bcardData[0]);
            // little-endian byte count of the point data that follows the 3-byte header
            int iSize = ByteUtils.toUnsigned(bcardData[1])|ByteUtils.toUnsigned(bcardData[2])<<8;
            if (iSize > bcardData.length - 3) {
                throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE, "Card Data Invalid");
            }
            // An odd count drops its last byte, because only iSize/2 whole pairs are read; for
            // example, a count of 5 yields two points.
            cPoints = new CardDataPoint[iSize/2];
            for(int i=0; i<iSize/2; i++)
            {
                byte A = bcardData[3+i*2];
                byte B = bcardData[4+i*2];
                CardDataPoint cPoint = new CardDataPoint(ByteUtils.toUnsigned(A), ByteUtils.toUnsigned(B));
                cPoints[i] = cPoint;
            }
        } else {
            throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE, "Card Data Null");
        }
    }
}
