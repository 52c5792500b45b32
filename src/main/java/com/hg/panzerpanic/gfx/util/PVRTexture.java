/*
 * Loads a PVR image through the class loader, checks its magic tag, maps its pixel type to a GL
 * format and data type, and reads every mipmap level into a direct buffer. It then uploads the
 * levels to a newly generated GL texture and drops the buffers. With multipleResources set, the
 * lookup first tries a language-specific drawable folder, then a language-country folder, and
 * finally the plain drawable folder. Failures are only logged, so callers always get an object
 * back. Its name stays 0 if no GL texture was generated, and its size is whatever was read before
 * the failure.
 */
package com.hg.panzerpanic.gfx.util;

import android.content.res.Resources;
import android.util.Log;

import com.hg.panzerpanic.game.GameThread;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Locale;

import javax.microedition.khronos.opengles.GL10;

/**
 * Loads an uncompressed PVR texture from the bundled resources and uploads
 * it (including mipmaps) as a GL texture.
 */
public class PVRTexture
{
	public static final String TAG = "PVRLoader";
	
	//
	// PVR flags
	//
	public static final int HACK_INTENSITY_AS_ALPHA = 0;
	
	/**
	 * The low byte of the header flags holds the pixel type code, and the constants below are the
	 * codes it is compared against.
	 */
	public static final int PVR_TEXTURE_FLAG_TYPE_MASK = 0x000000FF;
	public static final int PVR_TYPE_OGL_4444 = 16;
	public static final int PVR_TYPE_OGL_5551 = 17;
	public static final int PVR_TYPE_OGL_8888 = 18;
	public static final int PVR_TYPE_OGL_565 = 19;
	public static final int PVR_TYPE_OGL_555 = 20;
	public static final int PVR_TYPE_OGL_888 = 21;
	public static final int PVR_TYPE_OGL_8 = 22;
	public static final int PVR_TYPE_OGL_88 = 23;
	public static final int PVR_TYPE_PVRTC_2 = 24;
	public static final int PVR_TYPE_PVRTC_4 = 25;
	public static final int PVR_TYPE_OGL_BGRA = 32;


	/**
	 * Generates and uploads a GL texture through gl, so it must run on the thread whose GL context
	 * is current. Example for locale de_AT: it tries /res/drawable-de/name, then
	 * /res/drawable-de-AT/name, then /res/drawable/name.
	 */
	public static PVRTexture loadFromResource(Resources res, String name, GL10 gl, boolean multipleResources)
	{
		// Load the texture from resource
		PVRTexture texture = new PVRTexture();
		InputStream is = null;
		try
		{
			if (multipleResources) {
				// search for specific resources of language X and country Y
				final String language = Locale.getDefault().getLanguage();
				// Resources are resolved through the class of GameThread.mSingleton, so that
				// singleton must already exist.
				Class<?> mainClass = GameThread.mSingleton.getClass();
				is = mainClass.getResourceAsStream("/res/drawable-" + language + "/"
						+ name);
				if (is == null) {
					final String country = Locale.getDefault().getCountry();
					is = mainClass.getResourceAsStream("/res/drawable-" + language + "-"
							+ country + "/" + name);
				}
			}
			// This is also the only lookup when multipleResources is false.
			if (is == null) {
				is = GameThread.mSingleton.getClass().getResourceAsStream(
						"/res/drawable/" + name);
			}
			// If no resource was found, is is still null, so the first header read throws and the
			// catch below handles it.
			texture.unpackPVRData(is, gl);
			
			is.close();

			// Generate the GL texture from the unpacked data.
			// After this call, the unpacked data is released.
			texture.createGLTexture(gl);
		}
		catch (Exception e)
		{
			Log.e(TAG, "Exception in PVRTexture:loadFromResource(): " + e.getMessage(),e);
		} 
		finally
		{
			// close the inputstream.
			try
			{
				is.close();
			}
			catch (Exception e)
			{
			}
		}

		return texture;
	}

	// name of the gl texture.
	int[] mName = new int[1];
	// width of the texture
	public int mWidth = 0;
	// height of the texture.
	public int mHeight = 0;

	/**
	 * -1 marks that no GL format has been chosen yet; unpackPVRData sets it from the pixel type.
	 */
	private PVRTexture()
	{
		internalFormat = -1;
	}
	
	public int getName()
	{
		// This is 0 until createGLTexture has generated a texture.
		return mName[0];
	}
	
	
	/**
	 * Compared one byte at a time with the header tag, lowest byte first.
	 */
	static byte gPVRTexIdentifier[] = {'P', 'V', 'R', '!'};
	int pvrType;
	int internalFormat;
	int internalType;

	/**
	 * One buffer per level, with index 0 holding the full-size image; set to null once the upload
	 * finishes.
	 */
	ByteBuffer[] mImageData;
	
	/**
	 * Reads the PVR header and unpacks the image data of every mipmap level
	 * into direct byte buffers.
	 *    
	 * @param is PVR texture inputstream
	 * @param gl
	 * @throws IOException
	 */
	private void unpackPVRData( InputStream is, GL10 gl ) throws IOException
	{
		DataInputStream dis = new DataInputStream( is );
		
		// The header constructor reads thirteen ints (52 bytes), leaving the stream positioned at
		// the first image byte.
		PVRTexHeader header = new PVRTexHeader( dis );
		
		int pvrTag = header.pvrTag;
		// Because the tag was byte-swapped after a big-endian read, its lowest byte is the first
		// file byte, so the file must start the tag with P, V, R, !.
		if ( ((pvrTag >>  0) & 0xff) != gPVRTexIdentifier[0] ||
			 ((pvrTag >>  8) & 0xff) != gPVRTexIdentifier[1] ||
			 ((pvrTag >> 16) & 0xff) != gPVRTexIdentifier[2] ||
			 ((pvrTag >> 24) & 0xff) != gPVRTexIdentifier[3] )
		{
			throw new IOException( "Invalid PVR Texture" );
		}
		
		pvrType = header.flags & PVR_TEXTURE_FLAG_TYPE_MASK;

		switch ( pvrType )
		{
			case PVR_TYPE_OGL_8:
				internalFormat = GL10.GL_LUMINANCE;
				internalType = GL10.GL_UNSIGNED_BYTE;
				break;
			case PVR_TYPE_OGL_88:
				internalFormat = GL10.GL_LUMINANCE_ALPHA;
				internalType = GL10.GL_UNSIGNED_BYTE;
				break;
			case PVR_TYPE_OGL_8888:
			case PVR_TYPE_OGL_BGRA:
				internalFormat = GL10.GL_RGBA;
				internalType = GL10.GL_UNSIGNED_BYTE;
				break;
			case PVR_TYPE_PVRTC_2:
				throw new IOException( "unsupported PVR texture type: PVR_TYPE_PVRTC_2" );
			case PVR_TYPE_PVRTC_4:
				throw new IOException( "unsupported PVR texture type: PVR_TYPE_PVRTC_4" );
			case PVR_TYPE_OGL_4444:
				internalFormat = GL10.GL_RGBA;
				internalType = GL10.GL_UNSIGNED_SHORT_4_4_4_4;
				break;
			case PVR_TYPE_OGL_555:
				internalFormat = GL10.GL_RGB;
				internalType = GL10.GL_UNSIGNED_SHORT_5_5_5_1;
				break;
			case PVR_TYPE_OGL_565:
				internalFormat = GL10.GL_RGB;
				internalType = GL10.GL_UNSIGNED_SHORT_5_6_5;
				break;
			case PVR_TYPE_OGL_5551:
				internalFormat = GL10.GL_RGBA;
				internalType = GL10.GL_UNSIGNED_SHORT_5_5_5_1;
				break;
			case PVR_TYPE_OGL_888:
				internalFormat = GL10.GL_RGB;
				internalType = GL10.GL_UNSIGNED_BYTE;
				break;
			default:
				throw new IOException( "Unsupported PVR pixel format: " + pvrType );
		}

		int width = header.width;
		this.mWidth = width;
		int height = header.height;
		this.mHeight = height;
		int numMipmaps = header.numMipmaps;
		int dataLength = header.dataLength;
		// The array is sized from the header's mipmap count, but the loop below stops on
		// dataLength instead of that count.
		this.mImageData = new ByteBuffer[numMipmaps + 1];	// +1 includes the source texture.

		int dataOffset = 0;
		int dataSize = 0;
		int blockSize = 0;
		int widthBlocks = 0;
		int heightBlocks = 0;
		int bpp = 4;
		int level = 0;
		// Reads levels until their summed sizes reach dataLength; for example, a 64x64 8888 image
		// has level 0 at 64*64*4 = 16384 bytes, then 32x32 at 4096 bytes, and so on.
		while ( dataOffset < dataLength )
		{
			blockSize = 1;
			widthBlocks = width;
			heightBlocks = height;

			switch ( pvrType )
			{
				case PVR_TYPE_OGL_8:
					bpp = 8;
					break;
				case PVR_TYPE_OGL_88:
					bpp = 16;
					break;
				case PVR_TYPE_OGL_8888:
				case PVR_TYPE_OGL_BGRA:
					bpp = 32;
					break;
				case PVR_TYPE_PVRTC_2:
					bpp = 2;
					blockSize = 8 * 4;
					widthBlocks /= 8;
					heightBlocks /= 4;
					break;
				case PVR_TYPE_PVRTC_4:
					bpp = 4;
					blockSize = 4 * 4;
					widthBlocks /= 4;
					heightBlocks /= 4;
					break;
				case PVR_TYPE_OGL_4444:
				case PVR_TYPE_OGL_5551:
				case PVR_TYPE_OGL_565:
				case PVR_TYPE_OGL_555:
					bpp = 16;
					break;
				case PVR_TYPE_OGL_888:
					bpp = 24;
					break;
			}

			// Both dimensions are clamped to at least 2, so a 1x1 8888 level is counted as 2*2*4 =
			// 16 bytes.
			if ( widthBlocks < 2 )
				widthBlocks = 2;
			if ( heightBlocks < 2 )
				heightBlocks = 2;
			// For uncompressed types blockSize is 1, so this is pixels times bpp/8; for example, a
			// 565 level of 32x16 gives 32*16*2 = 1024 bytes.
			dataSize = widthBlocks * heightBlocks * ((blockSize * bpp) / 8);

			this.mImageData[level] = ByteBuffer.allocateDirect(dataSize); 
			byte unpackBuffer[] = new byte[dataSize];

			int offset = 0;
			int readBytes;
			// read may return fewer bytes than asked for, so it loops until the level is full or
			// the stream ends; on early EOF the rest of the buffer stays zero.
			while ( offset != dataSize && (readBytes = is.read(unpackBuffer, offset, dataSize-offset)) != -1 )
				offset += readBytes;

			this.mImageData[level].put(unpackBuffer);
			// Rewinds after put so that GL reads the level from its first byte.
			this.mImageData[level].position(0);
			dataOffset += dataSize;

			level++;
			// Halves the size for the next level, never going below 1, matching the halving in
			// createGLTexture.
			width = Math.max(width >> 1, 1);
			height = Math.max(height >> 1, 1);
		}
		
	}
	
	/**
	 * Uploads each of the unpacked image buffers (including mipmaps) to a
	 * newly generated GL texture.
	 * 
	 * @param gl
	 * @throws IOException 
	 */
	private void createGLTexture( GL10 gl ) throws IOException
	{
		int numTextures = mImageData.length;
		int err;
		if ( numTextures > 0 )
		{
			// Deletes any texture this object already owns before generating a new name for it.
			if ( mName[0] != 0 )
			{
				gl.glDeleteTextures( 1, mName, 0 );
			}
			gl.glGenTextures( 1, mName, 0 );
			gl.glBindTexture( GL10.GL_TEXTURE_2D, mName[0] );
		}

		int width = this.mWidth;
		int height = this.mHeight;
		for ( int i = 0; i < numTextures; i++ )
		{
			ByteBuffer imageData = mImageData[i];
			switch ( this.pvrType )
			{
				case PVR_TYPE_PVRTC_2:
				case PVR_TYPE_PVRTC_4:
					{
						// Compressed data is passed with its byte count taken from the buffer
						// capacity.
						gl.glCompressedTexImage2D( GL10.GL_TEXTURE_2D, i, internalFormat, width, height, 0, imageData.capacity(), imageData );

						err = gl.glGetError();
						if ( err != GL10.GL_NO_ERROR )
						{
							Log.e( TAG, "glError: 0x" + Integer.toHexString( err ) + " while uploading PVRTC COMPRESSED texture mipmap level " + i + ", dimensions " + width + "/" + height );
							Log.e( TAG, "Most likely, the texture dimensions were not SQUARE and powers of two." );
							throw new IOException( "Error loading gl texture");
						}
					}
					break;
				default:
					{
						// Level i is uploaded with dimensions halved i times, so they match the
						// size used when that buffer was read.
						gl.glTexImage2D( GL10.GL_TEXTURE_2D, i, internalFormat, width, height, 0, internalFormat, internalType, imageData );

						err = gl.glGetError();
						if ( err != GL10.GL_NO_ERROR )
						{
							Log.e( TAG, "glError: 0x" + Integer.toHexString( err ) + " while uploading NON-COMPRESSED texture mipmap level " + i + ", dimensions " + width + "/" + height 
									+ " Format: " + internalFormat
									+ " Type: " + internalType);
							Log.e( TAG, "Most likely, the texture dimensions were not powers of two." );
							throw new IOException( "Error loading gl texture");
						}
					}
			}			
			width = Math.max( width >> 1, 1 );
			height = Math.max( height >> 1, 1 );
		}

		// Releases the pixel buffers; this object cannot upload the image again after this.
		this.mImageData = null;
	}
}
