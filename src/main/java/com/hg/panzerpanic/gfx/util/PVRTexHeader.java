package com.hg.panzerpanic.gfx.util;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Helper class used to process the header of a PVR file.
 */
class PVRTexHeader
{
	int height;
	int width;
	int numMipmaps;
	int flags;
	int dataLength;
	int pvrTag;
	
	/**
	 * Constructor to create a header from the input stream.
	 * @param is stream positioned at the start of the PVR header
	 * @throws IOException
	 */
	public PVRTexHeader( DataInputStream is ) throws IOException
	{
		// header fields that are read but not used are skipped
		swapInt( is.readInt() );
		// PVR header fields are little endian while DataInputStream reads big endian, so every int
		// is byte-swapped. Thirteen ints (52 bytes) are consumed in total, leaving the stream at
		// the start of the image data.
		height        = swapInt( is.readInt() );
		width         = swapInt( is.readInt() );
		numMipmaps    = swapInt( is.readInt() );
		flags         = swapInt( is.readInt() );
		dataLength    = swapInt( is.readInt() );
		swapInt( is.readInt() );
		swapInt( is.readInt() );
		swapInt( is.readInt() );
		swapInt( is.readInt() );
		swapInt( is.readInt() );
		pvrTag        = swapInt( is.readInt() );
		swapInt( is.readInt() );
	}
	
	/**
	 * Helper function like htonl().  It flips an integer from little endian
	 * to big endian (and back).
	 * @param srcValue value to flip
	 * @return the byte-swapped value
	 */
	public int swapInt( int srcValue )
	{
		// Reverses the byte order, e.g. 0x11223344 becomes 0x44332211; applying it twice returns
		// the input.
		int b1 = (srcValue >>  0) & 0xff;
		int b2 = (srcValue >>  8) & 0xff;
		int b3 = (srcValue >> 16) & 0xff;
		int b4 = (srcValue >> 24) & 0xff;

		return b1 << 24 | b2 << 16 | b3 << 8 | b4 << 0;
	}
}
