/*
 * Loads a vector drawing from a binary stream and paints it onto an Android Canvas at a chosen
 * size and position. The constructor reads a header and then one PathSet per shape; each PathSet
 * holds stroke and fill colours, a stroke width and closed polygons in normalised 0..1
 * coordinates. setDimensions fits the drawing's aspect ratio into a box and stores the fitted
 * width and height, which every PathSet reads when it builds its transform. setTransform stores an
 * offset and scale, and draw pushes them into each PathSet before drawing, so setDimensions must
 * run before the first draw.
 */
package com.brisalio.graphics;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VectorImage {
	/**
	 * Offset and scale last set by setTransform; draw applies them to every PathSet on each call.
	 */
	private float m_dx;
	private float m_dy;
	private float m_scaleX;
	private float m_scaleY;
	private List<PathSet> m_pathSets = new ArrayList<PathSet>();
	private float m_aspect;
	private float m_width;
	private float m_height;
	private RectF m_boundingBox = new RectF();
	private float m_offsetX = 0;
	private float m_offsetY = 0;
	private Canvas m_canvasBuffer = null;
	
	/**
	 * Reads the stream strictly in order: a version int that must be 1, the aspect ratio, the
	 * shape count, then each PathSet's own section, so the sections must follow one another with
	 * no gaps.
	 */
	public VectorImage(DataInputStream data) throws IOException {
		int version = data.readInt();
		if (version != 1) {
			throw new IllegalArgumentException("Bad vector image version: "+version);
		}
		
		// Fixed-point value scaled by 0xffff, so a stored 131070 gives an aspect (width over
		// height) of 2.0.
		m_aspect = (float)data.readInt() / 0xffff;
		
		int numPaths = data.readInt();
		if (numPaths <= 0) {
			throw new IllegalArgumentException("Number of paths <= 0.");
		}
		
		for (int i=0; i < numPaths; ++i) {
			PathSet pathSet = new PathSet(data);
			m_pathSets.add(pathSet);
		}
	}

    /**
     * Reads the colour bytes in red, green, blue, alpha order and repacks them as an Android ARGB
     * int.
     */
    public static int colorFromStream(DataInputStream data) throws IOException {
        int red = data.readUnsignedByte();
        int green = data.readUnsignedByte();
        int blue = data.readUnsignedByte();
        int alpha = data.readUnsignedByte();
        int c = Color.argb(alpha, red, green, blue);
        return c;
    }

	public void setCanvasBuffer(Canvas canvasBuffer) {
		m_canvasBuffer = canvasBuffer;
	}

	/**
	 * Fits the image inside the box, keeps its aspect, and centres it. For example, a 300x100 box
	 * with aspect 2.0 gives 200x100 with offsetX 50. The offset on the other axis is set to
	 * zero.
	 */
	public void setDimensions(float width, float height) {
		// When the box is proportionally narrower than the image, width is the limit and the image
		// is centred vertically; for example, a 100x300 box with aspect 2.0 gives 100x50 with
		// offsetY 125.
		float ratio = width / height;
        if (ratio < m_aspect) {
			m_width = width;
			m_height = width / m_aspect;
			m_offsetX = 0;
			m_offsetY = (height - m_height) / 2;
		}
		else {
			m_width = m_aspect * height;
			m_height = height;
			m_offsetX = (width - m_width) / 2;
			m_offsetY = 0;
		}
	}

	/**
	 * PathSets draw in stream order, so later shapes paint over earlier ones.
	 */
	public void draw(Canvas c, RectF region) {
		for (int i=0; i < m_pathSets.size(); ++i) {
			m_pathSets.get(i).setTransform(m_dx, m_dy, m_scaleX, m_scaleY);
			m_pathSets.get(i).draw(c);
		}
	}
	
	/**
	 * Only stores the values; they take effect on the next draw.
	 */
	public void setTransform(float dx, float dy, float scaleX, float scaleY) {
		m_dx = dx;
		m_dy = dy;
		m_scaleX = scaleX;
		m_scaleY = scaleY;
	}

	public float getWidth() {
		return m_width;
	}

	public float getHeight() {
		return m_height;
	}

	public float getOffsetX() {
		return m_offsetX;
	}

	public float getOffsetY() {
		return m_offsetY;
	}

	/**
	 * One styled shape; the transformed path is rebuilt from the untouched normalised path on each
	 * setTransform, so transforms never build on one another.
	 */
	private class PathSet {
		private int m_strokeColor;
		private int m_fillColor;
		private float m_strokeWidth;
		private Path m_path = new Path();
		private Path m_origPath;
		private Paint m_paint = new Paint();
		private float m_currentStrokeWidth;
		private Matrix m_matrix = new Matrix();
		private RectF m_boundingBox;

		public PathSet(DataInputStream data) throws IOException {
			m_strokeColor = colorFromStream(data);
			m_fillColor = colorFromStream(data);
			// Stroke width is fixed-point scaled by 0xffff and measured in units of the image
			// width.
			m_strokeWidth = (float)data.readInt() / 0xffff;
			
			m_paint.setStrokeCap(Paint.Cap.ROUND);
			m_paint.setStrokeJoin(Paint.Join.ROUND);
			
			//Number of loops
			int numLoops = data.readChar();
			// readChar returns an unsigned 16-bit value, so the count ranges from 0 to 65535 and
			// only zero is rejected.
			if (numLoops <= 0) {
				throw new IllegalArgumentException("Number of paths <= 0");
			}
			
			m_origPath = loadPath(data, numLoops);
		}

		/**
		 * Each loop is a point count, then a first point for moveTo, then the remaining points for
		 * lineTo, and is closed back to its start.
		 */
		private Path loadPath(DataInputStream data, int numLoops) throws IOException {
			Path newPath = new Path();
            for (int i=0; i < numLoops; ++i) {
				int numPoints = data.readChar();
				if (numPoints <= 0) {
					throw new IllegalArgumentException("Number of points <= 0.");
				}
				// Coordinates are 16-bit values divided by 0x7fff, so 32767 maps to 1.0, the full
				// fitted width or height.
				float x0 = (float)data.readChar() / 0x7fff;
                float y0 = (float)data.readChar() / 0x7fff;
				newPath.moveTo(x0, y0);
				
                for (int i2=1; i2 < numPoints; ++i2) {
                    float x = (float)data.readChar() / 0x7fff;
                    float y = (float)data.readChar() / 0x7fff;
                    newPath.lineTo(x, y);
				}
				newPath.close();
			}
			return newPath;
		}

		public void setTransform(float dx, float dy, float scaleX, float scaleY) {
			// Scales the stroke with the drawing; for example, 0.01 x 200 px width x scale 1.5
			// gives a 3 px line.
			m_currentStrokeWidth = m_strokeWidth*m_width*scaleX;
			// Scale first, then translate, so dx and dy are in pixels and are not multiplied by
			// the scale.
			m_matrix.reset();
			m_matrix.postScale(m_width * scaleX, m_height * scaleY);
			m_matrix.postTranslate(dx, dy);
			m_path.set(m_origPath);
			m_path.transform(m_matrix);
		}
		
		/**
		 * Fill is drawn before stroke so the outline stays on top; a colour with zero alpha skips
		 * its pass, and the shared Paint is reset to fit each pass.
		 */
		private void draw(Canvas canvas) {
            if (Color.alpha(m_fillColor) > 0) {
                m_paint.setColor(m_fillColor);
    			m_paint.setStyle(Paint.Style.FILL);
    			canvas.drawPath(m_path, m_paint);
            }
			if (Color.alpha(m_strokeColor) > 0) {
                m_paint.setStrokeWidth(m_currentStrokeWidth);
                m_paint.setColor(m_strokeColor);
                m_paint.setStyle(Paint.Style.STROKE);
                canvas.drawPath(m_path, m_paint);
            }
		}
	}
}
