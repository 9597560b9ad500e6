package at.fhj.ways4all.navcom.common.tools;

public class RFIDParser {

	private byte[] mBytesTemporary = null;
	private byte[] mBytesUsed = null;
	  
	public long parseGAO(byte[] mBytesRaw) {
		
		byte[] id = null;
		String uid = null;
		int offset = -1;
		long lReturn = 0;
		int i;
			
		// prepend bytes left over from the previous, incomplete read
		if(mBytesTemporary != null){
			mBytesUsed = new byte[mBytesRaw.length + mBytesTemporary.length];
			for(int j=0; j<mBytesTemporary.length; j++)
				mBytesUsed[j] = mBytesTemporary[j];				
			for(int j=0; j<mBytesRaw.length; j++)
				mBytesUsed[mBytesTemporary.length+j] = mBytesRaw[j];
		}else{
			mBytesUsed = mBytesRaw;
		}
		
		
		
		// At least 18 bytes, 16 for the record plus CR LF, are needed; shorter input is kept for
		// the next call and 0 is returned.
		if(mBytesUsed.length > 17){
			// keep everything until a complete record is found
			mBytesTemporary = mBytesUsed;
			// find the CR LF terminator; the record starts 16 bytes before it
			for(i=16; i<mBytesUsed.length-1; i++){				
				// If several terminators occur, the last one wins.
				if(mBytesUsed[i]==13 && mBytesUsed[i+1]==10){
					offset = i-16;
				}				
			}
				
			if(offset > -1){
				// the hex id is stored as 6 byte pairs in reverse order
				id = new byte[12];				
				// For example "A1B2C3D4E5F6" becomes "F6E5D4C3B2A1" before it is parsed as hex.
				for(i=0; i<6; i++){
					id[10-i*2] = mBytesUsed[(i*2)+offset];
					id[11-i*2] = mBytesUsed[(i*2)+1+offset];
				}	
				uid = new String(id);				
				// keep the bytes after the terminator for the next call
				mBytesTemporary = (offset+18 < mBytesUsed.length)
						? java.util.Arrays.copyOfRange(mBytesUsed, offset+18, mBytesUsed.length) : null;
				lReturn = Long.parseLong(uid,16);
			}			
		}else{
			mBytesTemporary = mBytesUsed;
		}
		
		return lReturn;
	}		
}
