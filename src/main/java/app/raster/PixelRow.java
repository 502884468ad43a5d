package app.raster;

import java.util.Arrays;

public class PixelRow{

	public int[] bits = null;
    /**
     * -1 means no nonzero byte has been stored in this row.
     */
    public int lastSet = -1;
   
    public PixelRow(int scanLineWidth){
    	this.bits = new int[scanLineWidth];
    	//Fill with zeroes
    	Arrays.fill(this.bits, 0);
    }
   
    /**
     * Moves bytes toward the end by pixels / 8 whole columns (20 pixels gives 2), clears the
     * columns they leave and drops those pushed past the end. lastSet moves by the same count,
     * at most to the last column, unless it is -1.
     */
    public void shiftRight(int pixels){
    	    	
    	int addedBytes = pixels / 8;
    	    	
    	if(pixels % 8 != 0){
    		//Only whole bytes are shifted, the remaining bits are ignored
    		for(int i = 0; i < this.bits.length - addedBytes ; i++)
    			this.bits[this.bits.length - 1 - i] = this.bits[this.bits.length - 1 - i - addedBytes];
    		Arrays.fill(this.bits, 0, Math.min(addedBytes, this.bits.length), 0);
    				
        	if(this.lastSet == -1) return;    		
        	this.lastSet = Math.min(this.lastSet + addedBytes, this.bits.length - 1);
   		
    	} 
    	else 
    	{
    		for(int i = 0; i < this.bits.length - addedBytes; i++)
    			this.bits[this.bits.length - 1 - i] = this.bits[this.bits.length - 1 - i - addedBytes];
    		Arrays.fill(this.bits, 0, Math.min(addedBytes, this.bits.length), 0);
    		    		    	
        	if(this.lastSet == -1) return;    		
        	this.lastSet = Math.min(this.lastSet + addedBytes, this.bits.length - 1);    		
    	}    	
    }
   
 
}
