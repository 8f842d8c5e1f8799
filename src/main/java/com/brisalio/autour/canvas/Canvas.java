package com.brisalio.autour.canvas;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.provider.MediaStore;
import android.view.MotionEvent;

import com.brisalio.autour.web.AutourWebActivity;
import com.brisalio.autour.web.R;
import com.brisalio.threading.Notifier;
import com.brisalio.util.Debug;
import com.brisalio.util.Util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class Canvas extends GLSurfaceView implements GLSurfaceView.Renderer
{
	private Tex lineTex;
	private Tex backgroundTex, foregroundTex;
	private FloatBuffer quadScreen = null;
	private int viewFramebuffer;
	private Tex viewTex;
	private int width = -1, height = -1;
	private int marginBottom = 0;
	private int currentColor = 0xff0000aa;
	
	private ToolSize currentToolSize = ToolSize.TOOLSIZE_MEDIUM;
	private ToolType currentToolType = ToolType.TOOLTYPE_BRUSH;
	
	public enum ToolType
	{
		TOOLTYPE_BRUSH,
		TOOLTYPE_ERASER
	}
	
	public enum ToolSize
	{
		TOOLSIZE_HUGE,
		TOOLSIZE_XLARGE,
		TOOLSIZE_LARGE,
		TOOLSIZE_MEDIUM,
		TOOLSIZE_SMALL,
		TOOLSIZE_XSMALL
	}
	
	public class ColorF
	{
		public final float r, g, b, a;
		
		public ColorF(int hex)
		{
			// The int is read as RRGGBBAA, not Android's AARRGGBB. So 0xff0000aa is opaque-ish
			// red: r=1, g=0, b=0, a=0xaa/255.
			r = ((hex >> 24) & 0xff) / 255.0f;
			g = ((hex >> 16) & 0xff) / 255.0f;
			b = ((hex >> 8) & 0xff) / 255.0f;
			a = ((hex >> 0) & 0xff) / 255.0f;
		}
	}

	/**
	 * Create an internal OpenGL framebuffer.
	 * 
	 * @return whether we successfully created a framebuffer
	 */
	private boolean glCreateFrameBuffer() {
		{
			int[] fb = new int[1];
			GLES20.glGenFramebuffers(1, fb, 0);
			viewFramebuffer = fb[0];
		}
		
		// Create a new tex if needed
		final boolean create = viewTex == null;
		if (create) {
			viewTex = new Tex();			
			// The texture is created only once, so pixels saved into it by onPause survive a
			// framebuffer rebuild. For the same reason only a new texture is cleared.
			viewTex.setBuffer(ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder()), width, height, false, false);
		}
		// viewTex must be uploaded before glClear, because glBindFramebuffer attaches
		// viewTex.textureName.
		viewTex.glBind();
		
		// Build a buffer for rendering full screen quads
		{
			// The four clip-space corners go in strip order bottom-left, bottom-right, top-left,
			// top-right, so two triangles cover the whole target.
			quadScreen = ByteBuffer.allocateDirect(256).order(ByteOrder.nativeOrder()).asFloatBuffer();
			float[] coords = {
				-1, -1,
				+1, -1,
				-1, +1,
				+1, +1,
			};
			quadScreen.put(coords);
		}
		
		if (create)
			glClear();
		
		return true;
	}
	
	/**
	 * Calculates and binds texture coordinates for the given texture coordinate attribute and texture dimensions.
	 * The texture coordinates are calculated such that aspect ratio is preserved and the image is cropped (as 
	 * with a *_center_crop ImageView scale type).  Texture coordinates are provided via glVertexAttribPointer.  
	 * The caller should glEnableVertexAttribArray() on the texture coordinates attribute.
	 * 
	 * @param attribTexcoord The texture coordinate attribute.
	 * @param width The width of the texture. 
	 * @param height The height of the texture.
	 */
	private void glTexCoords(int attribTexcoord, int width, int height, boolean flip) {
		// scale to texture is whatever won't leave gaps
		// the edges of the texture will hang off either the left/right or top/bottom
		final float scale_to_texture;
		// this.width/this.height are the view size; the parameters are the texture size. Example:
		// a 1000x2000 view and a 1000x1000 texture give scale 2 and a 2000x2000 plane. overW is
		// 1000, so u runs 0.25..0.75 and v runs 0..1.
		final float aspectScreen = (float)this.width/this.height;
		final float aspectTexture = (float)width/height;
		if (aspectTexture > aspectScreen)
			scale_to_texture = (float)this.height/height;
		else
			scale_to_texture = (float)this.width/width;
		final float planeW = width  * scale_to_texture;
		final float planeH = height * scale_to_texture;
		
		// fraction of plane hanging over each edge
		// note: it can be assumed that at most one of these edges will be non-zero
		final float overW = planeW - this.width;
		final float overH = planeH - this.height;
		final float overFromLeft   = overW / 2;
		final float overFromTop    = overH / 2;
		final float overFractionW = overFromLeft / planeW;
		final float overFractionH = overFromTop  / planeH; 
		
		// the cropped u and v lie within the fractional overage of the texture
		final float u0 = overFractionW;
		final float u1 = 1-overFractionW;
		final float v0 = overFractionH;
		final float v1 = 1-overFractionH;
		
		// Set the texture coordinate buffer using the u and v coordinates derived above
		{
		    // A new direct buffer is made on each call; the 256 bytes hold 64 floats, of which 8
		    // are used.
		    ByteBuffer vbb = ByteBuffer.allocateDirect(256);
		    vbb.order(ByteOrder.nativeOrder());
		    FloatBuffer buf = vbb.asFloatBuffer();
		    float[] coords = {
		    	u0, v0,
		    	u1, v0,
		    	u0, v1,
		    	u1, v1		    	
			};
		    
		    if(flip) {
		    	//flip the coords on y 
		    	for(int i=1; i < coords.length; i+=2) {
		    		coords[i] = 1 - coords[i];
		    	}
		    }
		    	
		    buf.put(coords);
		    buf.position(0);
		    
		    GLES20.glVertexAttribPointer(attribTexcoord, 2, GLES20.GL_FLOAT, false, 0, buf);
		}
	}

	/**
	 * Removes references to the internal framebuffer.
	 */
	private void glDeleteFramebuffer() {
		
		// A zero name means no framebuffer was generated.
		if (viewFramebuffer != 0)
			GLES20.glDeleteFramebuffers(1, new int[]{viewFramebuffer}, 0);
		
		viewFramebuffer = 0;

		if (viewTex != null) {
			viewTex.glDelete();
			viewTex = null;
		}
		if (backgroundTex != null) {
			backgroundTex.glDelete();
			backgroundTex = null;
		}
		if (foregroundTex != null) {
			foregroundTex.glDelete();
			foregroundTex = null;
		}
	}
	

	/**
	 * Sets the background color.
	 */
	@Override
	public void setBackgroundColor(int hex) {
		backgroundColor = hex;
	}
	
    public void setTextureColor(int color) {
    	currentColor = color;
    }
    
	private class Renderbuffer
	{
		private int framebuffer;
		private int renderbuffer;
		
		public void glBind() {
			int[] fb = new int[1];
			int[] rb = new int[1];
			
			GLES20.glGenFramebuffers(1, fb, 0);
			GLES20.glGenRenderbuffers(1, rb, 0);
			framebuffer = fb[0];
			renderbuffer = rb[0];
	
			GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, renderbuffer);
			{
				// width and height here are the Canvas fields, including marginBottom.
				GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_RGBA4, width, height);
			}
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
			GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_RENDERBUFFER, renderbuffer);
	
		}
		
		public void glDelete() {
			GLES20.glDeleteFramebuffers(1, new int[]{framebuffer}, 0);
			GLES20.glDeleteRenderbuffers(1, new int[]{renderbuffer}, 0);
		}
	}

	private static int vertexMax = 64;
	private static FloatBuffer vertexBuffer = null;
	
	/**
	 * Decodes the brush bitmap with the given name.
	 * @param name A brush texture name.  Can be null.
	 * @return A new Bitmap, or null
	 */
	private Bitmap canvasTexture(String name) {
		Bitmap bitmap = null;
		
		if (name != null) {
			int id = 0;
			
			if (name.equals("brush_huge")) {
				id = R.drawable.canvas_brush_huge;
			}
			else if (name.equals("brush_xlarge")) {
				id = R.drawable.canvas_brush_xlarge;
			}
			else if (name.equals("brush_large")) {
				id = R.drawable.canvas_brush_large;
			}
			else if (name.equals("brush_medium")) {
				id = R.drawable.canvas_brush_medium;
			}
			else if (name.equals("brush_small")) {
				id = R.drawable.canvas_brush_small;
			}
			else if (name.equals("brush_xsmall")) {
				id = R.drawable.canvas_brush_xsmall;
			}
			else {
				// An unknown name yields null instead of a resource id.
				return bitmap;
			}

			bitmap = BitmapFactory.decodeResource(getResources(), id);
		}
		return bitmap;
	}
	
	private String nameFromToolSize(String name, ToolSize toolsize) {
		switch (toolsize) {
		case TOOLSIZE_HUGE:
			name = name + "huge";
			break;
		case TOOLSIZE_XLARGE:
			name = name + "xlarge";
			break;
		case TOOLSIZE_LARGE:
			name = name + "large";
			break;
		case TOOLSIZE_MEDIUM:
			name = name + "medium";
			break;
		case TOOLSIZE_SMALL:
			name = name + "small";
			break;
		case TOOLSIZE_XSMALL:
			name = name + "xsmall";
		}
		
		return name;
	}
	
	public void setToolSize(ToolSize tool) {
		currentToolSize = tool;
		
		updateTexture();
	}

	/**
	 * Returns a 2D point converted from screen coordinates to OpenGL coordinates. 
	 */
	private PointF screenToGl(PointF point) {
		// The x axis maps 0..width to -1..+1; for example, with width 800, x=200 gives -0.5. y is
		// not inverted, so screen y=0 lands at GL -1. This matches the framebuffer texture, which
		// is shown flipped on screen.
		PointF pointGl = new PointF(
			(2 * point.x - width) / width,
			(2 * point.y - height) / height);
		return pointGl;
	}

	private static final float brushPixelStep = 3.0f;
	private static final float kBrushScale = 1.0f;
	
	private float pixelScale = 0;
	
	private float getScale() {
		// Zero marks the scale as not yet fetched; after the first call the value is cached.
		if (pixelScale == 0)
			pixelScale = AutourWebActivity.getActivityContext().getScale();
		
		return pixelScale;
	}

	private FloatBuffer allocateVertexBuffer() {
		return ByteBuffer.allocateDirect(vertexMax * 64).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	/**
	 * Renders a line from p1 to p2.
	 */
	private void glRenderLine(final PointF point1, final PointF point2, float renderScale) {
		PointF p1Gl = screenToGl(point1);
		PointF p2Gl = screenToGl(point2);
		
		// This is the stamp spacing in GL units. A height of 2 GL units spans the full framebuffer
		// height, so the spacing is renderScale*scale/2 pixels. For example, height 1000, scale 2
		// and renderScale 3 give a jump of 0.006.
		float jump = renderScale / (height / getScale());

		float dx = p2Gl.x - p1Gl.x;
		float dy = p2Gl.y - p1Gl.y;
		final double length = Math.sqrt(dx * dx + dy * dy);
		
		// At least one stamp is always drawn, so a zero-length segment such as a tap still leaves
		// a mark. Stamps sit at i/count and stop short of point2, which becomes the first stamp of
		// the next segment.
		int count = Math.max((int)Math.ceil(length / jump), 1);

		if (vertexBuffer == null) {
			vertexBuffer = allocateVertexBuffer();
		}
		vertexBuffer.position(0);
		int iVertex = 0;
		for (int i = 0; i < count; ++i) {
			// The buffer holds vertexMax*64 bytes, which is vertexMax*16 floats, while each vertex
			// needs only 2. Growth doubles vertexMax and copies the vertices written so far into the
			// new one. Both fields are static, so every Canvas shares the buffer and its grown size.
			if (iVertex == vertexMax) {
				vertexMax *= 2;
				FloatBuffer vbNew = allocateVertexBuffer();
				vertexBuffer.flip();
				vbNew.put(vertexBuffer);
				vertexBuffer = vbNew;
			}

			float pct = (float)i / count;
			float x = p1Gl.x + dx * pct;
			float y = p1Gl.y + dy * pct;
			
			vertexBuffer.put(x);
			vertexBuffer.put(y);

			iVertex += 1;
		}

		// Set render target
		glBindFramebuffer();

		GLES20.glUseProgram(programSprite);
		int color_uniform = GLES20.glGetUniformLocation(programSprite, "fgcolor");
		
		if (currentToolType == ToolType.TOOLTYPE_BRUSH) {
			GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			
			ColorF c = new ColorF(currentColor);
			// The brush color is premultiplied by its alpha to match the GL_ONE /
			// GL_ONE_MINUS_SRC_ALPHA blend. With the default 0xff0000aa, a is about 0.667 and the
			// uniform is (0.667, 0, 0, 0.667).
			GLES20.glUniform4f(color_uniform, c.r * c.a, c.g * c.a, c.b * c.a, c.a);
		}
		else if (currentToolType == ToolType.TOOLTYPE_ERASER) {
			// With GL_ZERO as the source factor the stroke adds no color. It only scales the
			// existing pixels by one minus the brush texture alpha, so only the uniform's alpha of
			// 1 matters here.
			GLES20.glBlendFunc(GLES20.GL_ZERO, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			GLES20.glUniform4f(color_uniform, 0.1f, 0f, 0f, 1);
		}
		
		// Load the brush texture
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		lineTex.glBind();
		GLES20.glUniform1i(GLES20.glGetUniformLocation(programSprite, "tex"), 0);
		GLES20.glUniform1f(GLES20.glGetUniformLocation(programSprite, "pointSize"), lineTex.getPointSize() * getScale());

		vertexBuffer.position(0);

		// Enable the "vertex" vertex attribute.
		int attribVertex = GLES20.glGetAttribLocation(programSprite, "vertex");
		GLES20.glVertexAttribPointer(attribVertex, 2 /* x,y */, GLES20.GL_FLOAT, false, 0, vertexBuffer);
		GLES20.glEnableVertexAttribArray(attribVertex);

		// Draw the point.
		GLES20.glDrawArrays(GLES20.GL_POINTS, 0, iVertex);

		// Disable vertex array.
		GLES20.glDisableVertexAttribArray(attribVertex);
	
		requestRender();
	}

	private PointF pointPrev = null;
	
	/**
	 * Translates touch events to drawable elements on the OpenGL surface.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;
		
		PointF point = new PointF(event.getX(), event.getY());

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			pointPrev = point;
			handled = true;
			// GL calls must run on the renderer thread, so drawing is queued instead of called
			// directly.
			queueEvent(new Runnable() { public void run() {
				glRenderLine(point, point, kBrushScale);
			}});
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_MOVE: {
			final PointF p1 = pointPrev;
			final PointF p2 = point;
			// Moves of 1 pixel or less on both axes are not drawn and do not advance pointPrev, so
			// small moves accumulate into one segment. ACTION_UP always draws the final segment.
			boolean draw = Math.abs(p1.x - p2.x)>1 || Math.abs(p1.y - p2.y)>1;
			draw |= event.getAction() == MotionEvent.ACTION_UP;
			
			if (draw) {
				queueEvent(new Runnable() { public void run() {
					// draw some
					glRenderLine(p1, p2, brushPixelStep);
				}});
				
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					// there's still more to come
					// only consume the region we've covered
					pointPrev = point;
				} else {
					// we got to the action_up
					// throw away the entire history
					pointPrev = null;
				}
			}
			handled = true;
			break;
		}
		}
		return handled;
	}

	/**
	 * Common Tex class for storing a backing buffer and texture name of an image.
	 */
	private class Tex {

		/** Backing bitmap of the current image.  Not used for images set via buffers. */
		private Bitmap bitmap;
		/** Backing buffer of the current image.  Not used for images set via bitmaps. */
		private ByteBuffer buffer;
		/** The width of the image. */
		private int width;
		/** The height of the image. */
		private int height;
		/** The internal OpenGL texture name of the current image. */
		private int textureName;
		/** Whether the image is smoothly interpolated across pixels. */
		private boolean smooth;
		/** Whether we can throw away the backing bitmap (for speed) or are required to keep it. */
		private boolean retain;
		/** Whether the image has been loaded to the GPU and is up-to-date. */ 
		private boolean loaded;

		/**
		 * Set this Tex to use the provided ByteBuffer as input.
		 * @param buffer
		 * @param width
		 * @param height
		 * @param smooth
		 * @param retain
		 */
		public void setBuffer(ByteBuffer buffer, int width, int height, boolean smooth, boolean retain) {
			this.buffer = buffer;
			this.width = width;
			this.height = height;
			this.smooth = smooth;
			this.retain = retain;
			loaded = false;
		}

		/**
		 * Sets this Tex to use the provided Bitmap as input.
		 * @param bitmap
		 * @param smooth
		 * @param retain
		 */
		public synchronized void setBitmap(Bitmap bitmap, boolean smooth, boolean retain) {
			this.bitmap = bitmap;
			this.width = bitmap.getWidth();
			this.height = bitmap.getHeight();
			this.smooth = smooth;
			this.retain = retain;
			loaded = false;
		}

		/**
		 * Returns this texture's point size.  Used for example as the point size when parts of the texture are rendered on the OpenGL display as texels.
		 * @return
		 */
		public float getPointSize() {
			// The point size is the brush texture's width in pixels; the caller multiplies it by
			// the display scale.
			return width/1.0f;
		}

		/**
		 * Binds this Tex object to a current texture unit.
		 * @return whether the texture was successfully bound
		 */
		public boolean glBind() {
			boolean result = true;
			
			// Ensure the image is loaded
			glEnsureLoaded();
			
			// Bind to the texture
			if (textureName != 0) {
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureName);
			} else
				result = false;
			
			return result;
		}

		/**
		 * Projects this texture onto the currently bound framebuffer as a quad, flipping the y-coordinates of the textures if needed.
		 * @param flip Whether to flip the quad (in effect flipping the y-axis of the texture).
		 */
		public void glDrawQuad(boolean flip) {
			if (glBind()) {
				GLES20.glEnableVertexAttribArray(attribVertex);
				GLES20.glEnableVertexAttribArray(attribTexcoord);
				
				glTexCoords(attribTexcoord, width, height, flip);
				
				quadScreen.position(0);
				GLES20.glVertexAttribPointer(attribVertex, 2 /* x,y */,
						GLES20.GL_FLOAT, false, 0, quadScreen);
				GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
				GLES20.glDisableVertexAttribArray(attribTexcoord);
				GLES20.glDisableVertexAttribArray(attribVertex);
			}
		}
		
		/**
		 * Ensures the image is loaded to the GPU and the internal backing buffer/bitmap is cleaned up if needed.
		 */
		private synchronized void glEnsureLoaded() {
			// With neither a bitmap nor a buffer set, nothing is uploaded and textureName stays 0.
			// glBind then returns false, and glDrawQuad silently skips an unset background or
			// foreground.
			if (!loaded) {
				if (bitmap != null || buffer != null) {
					int[] tn = new int[1];

					// Ensure any previous texture is deleted
					glDelete();

					// Generate a new texture
					GLES20.glGenTextures(1, tn, 0);
					textureName = tn[0];

					// Bind the texture
					GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureName);
					
					// Set the image interpolation mode 
					int interp = GLES20.GL_LINEAR;
					if (!smooth)
						interp = GLES20.GL_NEAREST;
					GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, interp);
					GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, interp);
					GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
					GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

					// Send the information to the GPU
					if (bitmap != null)
						GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
					else
						GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);

					// Release data from system memory.
					if (!retain) {
						bitmap = null;
						buffer = null;
					}
					
					loaded = true;
				}
			}
		}		
		
		/**
		 * Removes the internal authoritative reference to the OpenGL texture.
		 */
		public void glDelete() {
			// Resetting loaded lets a retained bitmap or buffer upload again on the next bind.
			if (textureName != 0) {
				GLES20.glDeleteTextures(1, new int[]{textureName}, 0);
				textureName = 0;
				loaded = false;
			}
		}
	}

	private int programFramebuffer, programSprite;
	private int attribVertex, attribTexcoord;

	/**
	 * Loads a shader into the rendering pipeline.
	 * @param type The type of shader (vertex or fragment) as ints of GLES20.GL_VERTEX_SHADER or GLES20.GL_FRAGMENT_SHADER, respectively.
	 * @param shaderCode The actual code of the shader as a String.
	 * @return The id of the resulting shader.
	 */
	private int glLoadShader(int type, String shaderCode) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, shaderCode);
		GLES20.glCompileShader(shader);
		return shader;
	}

	private int glCreateProgram(String vs, String fs) {
		int vertexShader = glLoadShader(GLES20.GL_VERTEX_SHADER, vs);
		int fragmentShader = glLoadShader(GLES20.GL_FRAGMENT_SHADER, fs);
		
		int program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, vertexShader);
		GLES20.glAttachShader(program, fragmentShader);
		GLES20.glLinkProgram(program);		
		return program;
	}

	private static final String vertexShaderCodeFramebuffer =
		"attribute vec2 vertex;\n" +
		"attribute mediump vec2 v_texcoord;\n" +
		"varying mediump vec2 a_texcoord;\n" +
		"void main() {\n" +
		"  gl_Position = vec4(vertex, 0.0, 1.0);\n" +
		"  a_texcoord = v_texcoord;\n" +
		"}";
	private static final String fragmentShaderCodeFramebuffer =
		"uniform sampler2D tex;\n" +
		"varying mediump vec2 a_texcoord;" +
		"void main() {\n" +
		"  gl_FragColor = texture2D(tex, vec2(a_texcoord.x, a_texcoord.y));\n" +
		"}";

	private static final String vertexShaderCodeSprite =
		"attribute vec2 vertex;\n" +
		"uniform float pointSize;\n" +
		"void main() {\n" +
		"  gl_Position = vec4(vertex, 0.0, 1.0);\n" +
		"  gl_PointSize = pointSize;\n" +
		"}";
	private static final String fragmentShaderCodeSprite =
		"uniform sampler2D tex;\n" +
		"uniform lowp vec4 fgcolor;\n" +
		"void main() {\n" +
		"  gl_FragColor = texture2D(tex, gl_PointCoord) * fgcolor;\n" +
		"}";

	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config1) {
		// Set the background frame color
		GLES20.glClearColor(0.5f, 0.5f, 0.5f, 1.0f);

		GLES20.glDisable(GLES20.GL_DITHER);
		GLES20.glEnable(GLES20.GL_BLEND);

		programFramebuffer = glCreateProgram(vertexShaderCodeFramebuffer, fragmentShaderCodeFramebuffer);
		programSprite = glCreateProgram(vertexShaderCodeSprite, fragmentShaderCodeSprite);

		// Resetting the size makes the next onSurfaceChanged rebuild the framebuffer for the new
		// context.
		width = -1;
		height = -1;
	}

	/**
	 * Reads the currently bound framebuffer's pixel data into a ByteBuffer, and returns it.
	 * @return A ByteBuffer of the current screen's pixel data
	 */
	private ByteBuffer glPixels() {
		ByteBuffer buf = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
		buf.position(0);
		GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
		return buf;
	}

	/**
	 * This blocks the UI thread until the GL thread finishes. The stroke layer is copied into a
	 * CPU buffer because the GL context, and with it viewTex's texture, may be lost while paused.
	 */
	@Override
	public void onPause() {
		// Extract the screen's pixels into a block on the view texture.
		// This ensures that they won't be wiped out when the framebuffer is reallocated.
		final Notifier notifier = new Notifier();
		
		queueEvent(new Runnable() {
			public void run() {
				Renderbuffer render = new Renderbuffer();
				render.glBind();

				GLES20.glViewport(0, 0, width, height);
				GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

				glPrepareFramebuffer();
				viewTex.glDrawQuad(false);
				ByteBuffer buf = glPixels();
				
				// Deleting clears loaded, and setBuffer stores the pixels, so the next glBind
				// uploads them into the new context.
				viewTex.glDelete();
				viewTex.setBuffer(buf, width, height, false, false);

				// These textures keep their bitmaps (retain is true), so deleting them here only
				// frees GPU memory; they re-upload on their next bind.
				backgroundTex.glDelete();
				foregroundTex.glDelete();
				lineTex.glDelete();

				render.glDelete();
				
				notifier.wakeUp();
			}
		});
		notifier.block();
		super.onPause();
	}

	@Override
	public void onSurfaceChanged(GL10 unused, int newWidth, int newHeight) {

		// onSurfaceCreated resets width to -1, so only the first size after a new context is used
		// and later size changes are ignored. The framebuffer is taller than the surface by
		// marginBottom.
		if (width <= 0 || height <= 0) {
			width = newWidth;
			height = newHeight + marginBottom;

			glCreateFrameBuffer();
		}
	}

	/**
	 * Binds the class reference of an OpenGL framebuffer to a real, internal OpenGL framebuffer.
	 * 
	 * @return whether the framebuffer was successfully bound
	 */
	private boolean glBindFramebuffer() {
		boolean result = true;
		GLES20.glViewport(0, 0, width, height);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, viewFramebuffer);		
		// The stroke texture is reattached on every bind, so the framebuffer always targets
		// viewTex's current texture name, even after a re-upload.
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, viewTex.textureName, 0);
		
		if (GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) != GLES20.GL_FRAMEBUFFER_COMPLETE) {
			Debug.error("Failed to make complete framebuffer object "
				+ GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER));

			result = false;
		}
		
		return result;
	}
	
	@Override
	public void onDrawFrame(GL10 unused) {
		if (width <= 0 || height <= 0)
			return;
		
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		// Shifting the viewport down by marginBottom pushes the extra bottom rows of the taller
		// framebuffer below the surface edge.
		GLES20.glViewport(0, -marginBottom, width, height);
		glDrawAll(false);
	}
	
	private void glDrawAll(boolean flip)
	{
		// Clear background
		ColorF bg = new ColorF(backgroundColor);
		GLES20.glClearColor(bg.r, bg.g, bg.b, bg.a);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

		// Show the composed background image and foreground image
		glPrepareFramebuffer();

		// Layers are composited back to front: background image, strokes, then foreground image.
		backgroundTex.glDrawQuad(!flip);
		viewTex.glDrawQuad(!flip);
		foregroundTex.glDrawQuad(!flip);
	}
	
	/**
	 * Set up textures for binding with a framebuffer.
	 */
	private void glPrepareFramebuffer() {
		//set up the texture for binding with the framebuffer
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glUseProgram(programFramebuffer);
		GLES20.glUniform1i(GLES20.glGetUniformLocation(programFramebuffer, "tex"), 0);
		attribVertex = GLES20.glGetAttribLocation(programFramebuffer, "vertex");
		attribTexcoord = GLES20.glGetAttribLocation(programFramebuffer, "v_texcoord");
		// This uses the same premultiplied blend as the brush so the layers composite
		// consistently.
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
	}
	
	private int backgroundColor;
	
	private interface BitmapCallback {
		public void onBitmapDecoded(Bitmap bitmap);
	}
	
	/**
	 * Constructor for Canvas.
	 * @param context
	 */
	public Canvas(Context context) {	
		super(context);
		setEGLContextClientVersion(2);
		setRenderer(this);
		setRenderMode(RENDERMODE_WHEN_DIRTY);
		lineTex = new Tex();
		backgroundTex = new Tex();
		foregroundTex = new Tex();
		updateTexture();
	}

	/**
	 * Clears the framebuffer via glClear.
	 */
	private void glClear() {
        glBindFramebuffer();
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
	}
	
	private void updateTexture() {
		// Only the size picks the brush texture, and the tool type does not change it. Every
		// ToolSize maps to a known name.
		lineTex.setBitmap(canvasTexture(nameFromToolSize("brush_", currentToolSize)), true, true);
	}

	/**
	 * Sets an image to display on the canvas.
	 * @param bitmap
	 */
	public void setForegroundImage(Bitmap bitmap) {
		foregroundTex.setBitmap(bitmap, true, true);
	}
	/**
	 * Sets an image to display on the canvas.
	 * @param bitmap
	 */
	public void setBackgroundImage(Bitmap bitmap) {
		backgroundTex.setBitmap(bitmap, true, true);
	}
	
	/**
	 * Handles the query parameters passed to the canvas.
	 * @param autour the activity context
	 *  @param query the map of query key to value
	 */
	public void handleQuery(final AutourWebActivity autour, Map<String, String> query) {
		
		// Clearing runs before new settings and images are applied. Save and share run after them,
		// so the captured image uses the settings from this query.
		if ("true".equals(query.get("clear"))) {
			clear();
		}
		
		if (query.containsKey("background_color")) {
			setBackgroundColor(Util.parseHex(query.get("background_color")));	
		}
		
		if (query.containsKey("tool")) {
			if (query.get("tool").equals("brush"))
				setToolType(ToolType.TOOLTYPE_BRUSH);
			else if (query.get("tool").equals("erase"))
				setToolType(ToolType.TOOLTYPE_ERASER);
		}
		
		if (query.containsKey("toolsize")) {
			if (query.get("toolsize").equals("xlarge"))
				setToolSize(ToolSize.TOOLSIZE_XLARGE);
			else if (query.get("toolsize").equals("large"))
				setToolSize(ToolSize.TOOLSIZE_LARGE);
			else if (query.get("toolsize").equals("huge"))	
				setToolSize(ToolSize.TOOLSIZE_HUGE);
			else if (query.get("toolsize").equals("medium"))
				setToolSize(ToolSize.TOOLSIZE_MEDIUM);
			else if (query.get("toolsize").equals("small"))	
				setToolSize(ToolSize.TOOLSIZE_SMALL);
			else if (query.get("toolsize").equals("xsmall"))
				setToolSize(ToolSize.TOOLSIZE_XSMALL);
		}
		
		if (query.containsKey("color")) {
			setTextureColor(Util.parseHex(query.get("color")));	
		}
		
		if (query.containsKey("background_image")) {
			Bitmap bitmap = autour.image_from_url(query.get("background_image"));
			setBackgroundImage(bitmap);
		}
		
		if (query.containsKey("foreground_image")) {
			Bitmap bitmap = autour.image_from_url(query.get("foreground_image"));
			setForegroundImage(bitmap);
		}
		
		if ("true".equals(query.get("save"))) {
			getBitmap(new BitmapCallback() {
				@Override
				public void onBitmapDecoded(Bitmap bitmap) {
					saveBitmap(bitmap);
				}
			});
		}
		
		if ("true".equals(query.get("share"))) {
			getBitmap(new BitmapCallback() {
				@Override
				public void onBitmapDecoded(Bitmap bitmap) {
					Uri uri = saveBitmap(bitmap);
					
					Intent i = new Intent(Intent.ACTION_SEND);
					i.setType("image/jpg");
					i.putExtra(Intent.EXTRA_STREAM, uri);
					autour.startActivity(Intent.createChooser(i, "Send drawing to:"));
				}
			});
		}
		
		if (query.containsKey("margin_bottom")) {
			// The margin is given in unscaled units and converted to pixels with the display
			// scale.
			marginBottom = (int) (Util.parseInt32(query.get("margin_bottom")) * getScale());
		}
	}
	
	/**
	 * Saves the passed bitmap directly to the photo gallery
	 * @param bitmap The input bitmap to be saved
	 * @return The URI of the stored bitmap's add to the photo gallery 
	 */
	private Uri saveBitmap(Bitmap bitmap) {
		AutourWebActivity autour = AutourWebActivity.getActivityContext();
		// Write the bitmap and get its url
		String uriString = MediaStore.Images.Media.insertImage(autour.getContentResolver(), bitmap, "Artwork", "Artwork");
		 
		// This is the globally addressable name for that image 
		// (so it actually makes it into the gallery)
		if (uriString != null) {
			Cursor cursor = autour.getContentResolver()
			        .query(Uri.parse(uriString), new String[]{ android.provider.MediaStore.Images.ImageColumns.DATA }, null, null, null);

			String absoluteImagePath = null;
			// The file path is passed to the media scanner so the saved image shows up in the
			// gallery.
			if (cursor != null && cursor.moveToNext()) {
			    absoluteImagePath = cursor.getString(0);
			    MediaScannerConnection.scanFile(autour, new String[]{ absoluteImagePath }, new String[]{ null }, null); 
			}			
			if (cursor != null)
				cursor.close();
		}
		
		return uriString != null ? Uri.parse(uriString) : null;
	}
	
	/**
	 * Retrieves the canvas as a bitmap
	 * @param callback The callback method to be called when the bitmap is retrieved
	 */
	private void getBitmap(BitmapCallback callback) {
		final BitmapCallback completion = callback;
		queueEvent(new Runnable() {
			public void run() {
				Renderbuffer render = new Renderbuffer();
				render.glBind();

				GLES20.glViewport(0, 0, width, height);
				// Offscreen the quads are drawn unflipped, the opposite of the on-screen pass.
				// glReadPixels returns the bottom row first, so the rows come out top-down, as
				// Bitmap.createBitmap expects.
				glDrawAll(true);

				final int numPixels = width * height;
				final int[] iformat = new int[1];
				final int[] itype = new int[1];
				GLES20.glGetIntegerv(GLES20.GL_IMPLEMENTATION_COLOR_READ_FORMAT, iformat, 0);
				GLES20.glGetIntegerv(GLES20.GL_IMPLEMENTATION_COLOR_READ_TYPE, itype, 0);

				final int[] pixels = new int[numPixels];
				final IntBuffer buf = IntBuffer.wrap(pixels);
				GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
				render.glDelete();

				// The pixel swizzle and bitmap creation run on a separate thread so the GL thread
				// is not held. The callback runs on that thread too.
				new Thread() {
					public void run() {
						if (buf.order() == ByteOrder.BIG_ENDIAN) {
							for (int ipixel = 0; ipixel < numPixels; ipixel += 1) {
								// On big-endian devices each int reads as 0xRRGGBBAA. Alpha moves
								// to the top byte and RGB shifts down 8 bits. The long masks drop
								// the sign extension of the int before the unsigned shift.
								final long argb = pixels[ipixel];
								pixels[ipixel] = (int)((/*a*/(0xFF & argb) << 24)
									| (/*rgb*/(0xFFffFF00L & argb) >>> 8));
							}
						}
						else {
							// little-endian ints hold the RGBA bytes as abgr
							for (int ipixel = 0; ipixel < numPixels; ipixel += 1) {
								final long argb = pixels[ipixel];
								// On little-endian devices the RGBA bytes read back as ints look
								// like 0xAABBGGRR. Alpha and green stay in place while red and
								// blue swap, giving Android's 0xAARRGGBB. For example, bytes
								// R=0x11, G=0x22, B=0x33, A=0x44 read as 0x44332211 and become
								// 0x44112233.
								pixels[ipixel] = (int)((/*r*/(0x00FF & argb) << 16)
									| (/*a,g*/(0xFF00FF00L & argb))
									| (/*b*/(0x00FF0000L & argb) >>> 16));
							}
						}
						completion.onBitmapDecoded(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888));
					}
				}.start();
			}
		});
	}
	
	/**
	 * Clears the currently rendered canvas.
	 */
	public void clear() {
		queueEvent(new Runnable() {
			public void run() {
				glClear();
				requestRender();
			}
		});
	}
	
	/**
	 * Sets the type of tool to be used on draw events.
	 * @param tool
	 */
	public void setToolType(ToolType tool) {
		this.currentToolType = tool;
		updateTexture();
	}
}
