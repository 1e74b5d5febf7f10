/*
 * Encodes int, short and long values into new 4, 2 or 8 byte arrays, big-endian in the plain
 * methods and little-endian in the Reverse ones. Each layout is the one the matching Byte2Other
 * method decodes, so a value passed through a matching pair comes back unchanged.
 */
package com.norvono.dirigible.gear.datatype.converter;

/**
 * Other Types to Byte
 *
 */
public class Other2Byte { 
	/**   
	 * parameter to byte[] in  the high-endian mode.
	 */
	public static byte[] IntToByte(int intData)    {           
		byte[] tempByte = new byte[4];  
		// A shift followed by a mask picks out one byte at a time, so 0x12345678 becomes
		// {0x12,0x34,0x56,0x78}; the (byte) cast stores values above 0x7F as negative bytes.
		tempByte[0] = (byte) (intData >> 24 & 0xff);  
		tempByte[1] = (byte) (intData >> 16 & 0xff);  
		tempByte[2] = (byte) (intData >> 8 & 0xff);   
		tempByte[3] = (byte) (intData & 0xff);                       
		return tempByte;
	} 
	/** 
	 * parameter to byte[] in  the low-endian mode.
	 */
    public static byte[] ReverseIntToByte(int intData)    {           
        byte[] tempByte = new byte[4];   
     	// The low byte comes first, so 0x12345678 becomes {0x78,0x56,0x34,0x12}.
     	tempByte[0] =(byte) (intData & 0xff);   
        tempByte[1] = (byte) (intData >> 8 & 0xff);     
        tempByte[2] = (byte) (intData >> 16 & 0xff);   
        tempByte[3] = (byte) (intData >> 24 & 0xff);  
        return tempByte; 
    }
	/** 
	 * parameter to byte[] in  the high-endian mode.   
	 */
	public static byte[] ShortToByte(int shortData)    {           
		// The parameter is an int but only its low 16 bits are written, so 0x12345 encodes as
		// {0x23,0x45}.
		byte[] tempByte = new byte[2];  
		tempByte[0] = (byte) (shortData >> 8 & 0xff);  
		tempByte[1] = (byte) (shortData & 0xff);                       
		return tempByte;
	}
	/** 
	 * parameter to byte[] in  the low-endian mode.
	 */
    public static byte[] ReverseShortToByte(int shortData)    {           
        byte[] tempByte = new byte[2];   
     	// Applies the same 16-bit truncation as ShortToByte, with the low byte first.
     	tempByte[0] =(byte) (shortData & 0xff);   
        tempByte[1] = (byte) (shortData >> 8 & 0xff);     
        return tempByte; 
    }
    /**
	 * parameter to byte[] in  the high-endian mode.
    */
	public static byte[] LongToByte(long lngData)
	{
		  byte[] tempByte = new byte[8];
		  // The mask keeps a single byte after the sign-propagating shift, so -1L encodes as eight
		  // 0xFF bytes.
		  tempByte[0] = (byte)(( lngData  >> 56 ) & 0xFF );
		  tempByte[1] = (byte)(( lngData  >> 48 ) & 0xFF );
		  tempByte[2] = (byte)(( lngData  >> 40 ) & 0xFF );
		  tempByte[3] = (byte)(( lngData  >> 32 ) & 0xFF );
		  tempByte[4] = (byte)(( lngData  >> 24 ) & 0xFF );
		  tempByte[5] = (byte)(( lngData  >> 16 ) & 0xFF );
		  tempByte[6] = (byte)(( lngData  >> 8 ) & 0xFF );
		  tempByte[7] = (byte)( lngData  & 0xFF );
		  return tempByte;

	}
	/** 
	 * parameter to byte[] in  the low-endian mode.
	 */
	public static byte[] ReverseLongToByte(long lngData)
	{
		  byte[] tempByte = new byte[8];
		  // Mirror of LongToByte: byte 0 holds the least significant 8 bits.
		  tempByte[0] = (byte)( lngData  & 0xFF );
		  tempByte[1] = (byte)(( lngData  >> 8 ) & 0xFF );
		  tempByte[2] = (byte)(( lngData  >> 16 ) & 0xFF );
		  tempByte[3] = (byte)(( lngData  >> 24 ) & 0xFF );
		  tempByte[4] = (byte)(( lngData  >> 32 ) & 0xFF );
		  tempByte[5] = (byte)(( lngData  >> 40 ) & 0xFF );
		  tempByte[6] = (byte)(( lngData  >> 48 ) & 0xFF );
		  tempByte[7] = (byte)(( lngData  >> 56 ) & 0xFF );
		  return tempByte;

	}
}
