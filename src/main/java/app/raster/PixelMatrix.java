/*
 * Holds a 1-bit image as one PixelRow per scanline, each with ceil(width / 8) int columns of 8
 * pixels. setPixel stores a column byte and, when it is nonzero, records the column as the row's
 * lastSet, which the row encoders use to trim and skip rows.
 */
package app.raster;

public class PixelMatrix {

    public PixelRow[] rows = null;
    public int width;
    public int height;
    
    public PixelMatrix(int w, int h){   	
    	this.width = w;
    	this.height = h;
    	this.rows = new PixelRow[h];
    	this.allocateRows();
    	
    }
    
    public void allocateRows(){
    	int scanLineWidth = this.width / 8;
    	if (this.width % 8 != 0) scanLineWidth ++;
    	
    	for(int y = 0; y < this.height; y++){
    		this.rows[y] = new PixelRow(scanLineWidth);
    	}
    }
    
    public void shiftRows(int pixels){
    	if(pixels <= 0) return;
    	for(int y = 0; y < this.height; y++){
    		this.rows[y].shiftRight(pixels);	
    	}
    }
    
    public void setPixel(int x, int y, int b){
    	
    	if(b != 0){
    		this.rows[y].bits[x] = b;
    		// lastSet is overwritten rather than maximized, so columns must be set left to right
    		// for it to mark the rightmost nonzero one.
    		this.rows[y].lastSet = x;
    	} else {
    		this.rows[y].bits[x] = b;
    	}
    	
    }
    
    public int[] getRow(int y){
    	return this.rows[y].bits;
    }
    
  }
