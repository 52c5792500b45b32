package com.hg.panzerpanic.gfx.util;

import com.hg.panzerpanic.Main;
import com.hg.panzerpanic.game.GameThread;
import com.hg.panzerpanic.game.RenderThread;
import com.hg.panzerpanic.util.CGSize;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class Texture2D {
	// Store a reference to the texture name
	public int name;
	// Store max texture coords
	public float maxS, maxT;
	// Store image size in pixels
	public int pixelsWide, pixelsHigh;
	
	// Format of the texture
	int _format;
	// Whether the image has premultiplied alpha
	boolean _hasPremultipliedAlpha;
	
	public static Texture2D loadTexture(String path, GL10 gl, boolean multipleResources) {
		return new Texture2D(path, gl, multipleResources);
	}

	/**
	 * Get array with Texture2Ds. For each fileName, exchange "%d" with "n" for
	 * firstId <= n <= lastId.
	 * 
	 * @param fileName
	 * @param firstId
	 * @param lastId
	 * @return Array with Texture2Ds.
	 */
	public static Texture2D[] loadTextureArray(String fileName, int firstId,
			int lastId, GL10 gl, boolean multipleResources) {
		Texture2D[] texArray = new Texture2D[lastId - firstId + 1];
		for (int i = firstId, j = 0; i <= lastId; i++, j++) {
			texArray[j] = loadTexture(fileName.replace("%d", "" + i), gl, multipleResources);
		}
		return texArray;
	}

	/**
	 * Loads the PVR resource and builds the texture from it.
	 * 
	 * @param resourceName
	 * @param gl
	 * @param multipleResources
	 */
	private Texture2D(String resourceName, GL10 gl, boolean multipleResources) {
		// If loading failed, name is 0 and the size is 0, and no exception reaches here.
		PVRTexture texture = PVRTexture.loadFromResource(GameThread.mResources, resourceName, gl, multipleResources);
		name = texture.getName();
		maxS = 1.0f;
		maxT = 1.0f;
		pixelsWide = texture.mWidth;
		pixelsHigh = texture.mHeight;
		// The loading screen is stretched relative to a 480x320 layout, e.g. a 800-pixel-wide
		// surface scales width by 800/480 = 1.667; everything else uses the density scale.
		if (resourceName.equals("loading.pvr")) {
			pixelsWide *= (RenderThread.mSingleton.mWidth / 480.0f);
			pixelsHigh *= (RenderThread.mSingleton.mHeight / 320.0f);
		} else {
			pixelsWide *= Main.mInstance.densityScaleValue;
			pixelsHigh *= Main.mInstance.densityScaleValue;
		}
		_size = new CGSize(pixelsWide, pixelsHigh);
		setAntiAliasTexParameters(gl);
	}

	public void draw() {
		draw(RenderThread.getGL());
	}

	FloatBuffer vertexBuffer = null;
	FloatBuffer textureBuffer = null;
	static boolean useHardwareBuffers = false;
	
	public void draw(GL10 gl) {
		// Buffers are built lazily on first draw; removeTexture nulls them so the next draw
		// rebuilds them.
		if ((vertexBuffer == null) || (textureBuffer == null)) {
			float width = (float)pixelsWide * maxS;
			float height = (float)pixelsHigh * maxT;
			// Quad corners in triangle-strip order: bottom-left, bottom-right, top-left,
			// top-right, in pixels.
			float[] vertices = new float[] { 0.0f,   0.0f, width,   0.0f, 0.0f, height,  width, height};

			// Buffers to be passed to gl*Pointer() functions
			// must be direct, i.e., they must be placed on the
			// native heap where the garbage collector cannot
			// move them.
			//
			// Buffers with multi-byte datatypes (e.g., short, int, float)
			// must have their byte order set to native order
			ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4);
			vbb.order(ByteOrder.nativeOrder());
			vertexBuffer = vbb.asFloatBuffer();
			vertexBuffer.put(vertices);
			vertexBuffer.position(0);

			// t runs opposite to y, so the bottom vertices take maxT and the top vertices take 0.
			float[] coords = new float[] { 0.0f, maxT, maxS, maxT, 0.0f, 0.0f, maxS, 0.0f };
			
			ByteBuffer tbb = ByteBuffer.allocateDirect(coords.length * 4);
			tbb.order(ByteOrder.nativeOrder());
			textureBuffer = tbb.asFloatBuffer();
			textureBuffer.put(coords);
			textureBuffer.position(0);
			
			if (useHardwareBuffers) {
				generateHardwareBuffers(gl);
			}
		}

		if (useHardwareBuffers) {
			this.doDraw(name, mVertBufferIndex, mTextureCoordBufferIndex);
		} else {
			gl.glBindTexture( GL10.GL_TEXTURE_2D, name );

			gl.glVertexPointer( 2, GL10.GL_FLOAT, 0, vertexBuffer );
			gl.glTexCoordPointer( 2, GL10.GL_FLOAT, 0 , textureBuffer );

			gl.glDrawArrays (GL10.GL_TRIANGLE_STRIP, 0, 4);					
		}
	} 
	
	private int mVertBufferIndex;
	private int mTextureCoordBufferIndex;
	
	public void generateHardwareBuffers(GL10 gl) {
		// Buffers are generated once; a non-zero index means they already exist.
		if (mVertBufferIndex != 0) {
			return;
		}
		// Buffer objects need GL11; under plain GL10 nothing is generated.
		if (!(gl instanceof GL11)) {
			return;
		}
		GL11 gl11 = (GL11) gl;

		int[] buffer = new int[1];
		gl11.glGenBuffers(1, buffer, 0);
		mVertBufferIndex = buffer[0];
		gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, mVertBufferIndex);
		int size = vertexBuffer.capacity() * 4 * 8;
		gl11.glBufferData(GL11.GL_ARRAY_BUFFER, size, vertexBuffer, GL11.GL_STATIC_DRAW);
		
		gl11.glGenBuffers( 1, buffer, 0 );
		mTextureCoordBufferIndex = buffer[0];
		gl11.glBindBuffer( GL11.GL_ARRAY_BUFFER, mTextureCoordBufferIndex );
		size = textureBuffer.capacity() * 4 * 8;
		gl11.glBufferData(GL11.GL_ARRAY_BUFFER, size, textureBuffer, GL11.GL_STATIC_DRAW );

		// Unbinds so later glVertexPointer calls with client-side buffers are not treated as
		// offsets into a buffer object.
		gl11.glBindBuffer( GL11.GL_ARRAY_BUFFER, 0 );
	}
	
	private native void doDraw(int name, int vertBufferIndex, int textureCoordBufferIndex);

	// Size of the texture in pixels
	CGSize _size;
	
	/**
	 * This function set anti alias parameters
	 * @param gl
	 */
	private void setAntiAliasTexParameters(GL10 gl ) {
		// Linear filtering both ways and edge clamping on both axes; callers needing tiling rebind
		// and override the wrap modes.
		setTexParameters( gl, new int[] { GL10.GL_LINEAR, GL10.GL_LINEAR, GL10.GL_CLAMP_TO_EDGE, GL10.GL_CLAMP_TO_EDGE } );
	}
	
	/**
	 * This function basicly set the Magnification/Minimization and scale
	 * method of a Texture2D
	 * @param gl : the "engine"
	 * @param texParams :
	 *          - [0] : GL_TEXTURE_MIN_FILTER ( GL_NEAREST, GL_LINEAR, ... )
	 *          - [1] : GL_TEXTURE_MAG_FILTER ( GL_NEAREST, GL_LINEAR, ...)
	 *          - [2] : GL_TEXTURE_WRAP_S ( GL_REPEAT, GL_CLAMP, GL_CLAMP_TO_EDGE, ...)
	 *          - [3] : GL_TEXTURE_WRAP_T ( GL_REPEAT, GL_CLAMP, GL_CLAMP_TO_EDGE, ...) 
	 */
	private void setTexParameters(GL10 gl, int[] texParams ) {
		// bind the texture 
		gl.glBindTexture( GL10.GL_TEXTURE_2D, name );
		
		// set the filter attributes
		gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, (float)texParams[0] );
		gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, (float)texParams[1] );
		gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, (float)texParams[2] );
		gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, (float)texParams[3] );
	}
}
