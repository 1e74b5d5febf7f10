/*
 * Decodes byte arrays into int, short and long values, either big-endian (first byte most
 * significant) or, in the Reverse methods, little-endian. Each method reads only the first 2, 4 or
 * 8 bytes and ignores any extra bytes; a shorter array throws ArrayIndexOutOfBoundsException.
 */
package com.norvono.dirigible.gear.datatype.converter;

/**
 * Bytes to Other Types
 *
 */
public class Byte2Other {
	/**
	 * 4 Bytes Array to High-Endian Integer
	 */
	public static int ByteToInt(byte[] byteData )
	{
        // Masking with 0xFF stops negative bytes from being sign-extended, so
        // {0x00,0x00,0x01,0xFF} gives 511 rather than -1.
        return (( byteData[ 0 ] & 0xFF ) << 24 ) |
                (( byteData[ 1 ] & 0xFF ) << 16 ) |
                (( byteData[ 2 ] & 0xFF ) << 8 ) |
                ( byteData[ 3 ] & 0xFF );
	}
	/**
	 * 4 Bytes Array to Low-Endian Integer
	 */
	public static int ReverseByteToInt(byte[] byteData )
	{
        // Byte 0 is least significant here, so {0x01,0x00,0x00,0x00} gives 1.
        return ( byteData[ 0 ] & 0xFF ) |
                (( byteData[ 1 ] & 0xFF ) << 8 ) |
                (( byteData[ 2 ] & 0xFF ) << 16 ) |
                (( byteData[ 3 ] & 0xFF ) << 24 );
	}
	/**
	 * 2 Bytes Array to High-Endian Short
	 */
	public static short ByteToShort( byte[] byteData )
	{
        // The cast keeps only the low 16 bits, so {0xFF,0xFE} gives -2.
        return ( short )((( byteData[ 0 ] & 0xff ) << 8 ) | ( byteData[ 1 ] & 0xff ));
	}
	/**
	 * 2 Bytes Array to Low-Endian Short
	 */
	public static short ReverseByteToShort( byte[] byteData )
	{
        return ( short )(( byteData[ 0 ] & 0xff ) | (( byteData[ 1 ] & 0xff ) << 8 ));

	}
	/**
	 * 8 Bytes Array to High-Endian Long
	 */
	public static long ByteToLong(byte[] byteData)
	{
        // Each byte is widened to long before shifting, because an int shifted by 56 or 48 would
        // wrap modulo 32 and lose the high bytes.
        return (((long)( byteData[ 0 ] & 0xFF )) << 56 ) |
                 (((long)( byteData[ 1 ] & 0xFF )) << 48 ) |
                 (((long)( byteData[ 2 ] & 0xFF )) << 40 ) |
                 (((long)( byteData[ 3 ] & 0xFF )) << 32 ) |
                 (((long)( byteData[ 4 ] & 0xFF )) << 24 ) |
                 (((long)( byteData[ 5 ] & 0xFF )) << 16 ) |
                 (((long)( byteData[ 6 ] & 0xFF )) << 8 ) |
                 ((long)( byteData[ 7 ] & 0xFF ));
	}
	/**
	 * 8 Bytes Array to Low-Endian Long
	 */
	public static long ReverseByteToLong(byte[] byteData)
	{
        // Mirror of ByteToLong: {0x01,0,0,0,0,0,0,0} gives 1.
        return ((long)( byteData[ 0 ] & 0xFF )) |
                 (((long)( byteData[ 1 ] & 0xFF )) << 8 ) |
                 (((long)( byteData[ 2 ] & 0xFF )) << 16 ) |
                 (((long)( byteData[ 3 ] & 0xFF )) << 24 ) |
                 (((long)( byteData[ 4 ] & 0xFF )) << 32 ) |
                 (((long)( byteData[ 5 ] & 0xFF )) << 40 ) |
                 (((long)( byteData[ 6 ] & 0xFF )) << 48 ) |
                 (((long)( byteData[ 7 ] & 0xFF )) << 56 );
	}
}
