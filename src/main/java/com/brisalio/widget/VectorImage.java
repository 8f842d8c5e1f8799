/*
 * Reads a vector image from a binary stream and draws it as filled and stroked paths. The
 * constructor reads the format version, an aspect ratio and a path count, then builds one
 * VectorPath per count, each reading its colours, stroke width and point loops from the same
 * stream in sequence. Drawing skips any path whose bounding box misses the requested region.
 * setDimensions fits the image into a width and height while keeping its stored aspect ratio.
 */
package com.brisalio.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VectorImage
{
    public VectorImage(DataInputStream data) throws IOException
    {
        // Only version 1 is accepted; any other value throws before anything else is read.
        int version = data.readInt();

        if (version != 1)
            throw new IllegalArgumentException("Bad vector image version: " + version);

        // The aspect ratio is stored as an integer and divided by 65535 to give a float.
        m_aspect = data.readInt() / 65535.0f;
        int   numPaths = data.readInt();

        if (numPaths <= 0)
            throw new IllegalArgumentException("Number of paths <= 0.");

        // Paths must appear back to back in the stream; each VectorPath consumes exactly its own
        // bytes.
        for (int i = 0; i < numPaths; i++)
        {
            VectorPath   pathSet = new VectorPath(data);

            m_paths.add(pathSet);
        }
    }

    /**
     * Bytes come in red, green, blue, alpha order and are reordered for Color.argb.
     */
    public static int  colorFromStream(DataInputStream data) throws IOException
    {
        int     red = data.readUnsignedByte();
        int     green = data.readUnsignedByte();
        int     blue = data.readUnsignedByte();
        int     alpha = data.readUnsignedByte();

        return Color.argb(alpha, red, green, blue);
    }

    private class VectorPath
    {
        public VectorPath(DataInputStream data) throws IOException
        {
            m_strokeColor = colorFromStream(data);
            m_fillColor = colorFromStream(data);
            m_strokeWidth = data.readInt() / 65535.0f;
            m_paint.setStrokeCap(Paint.Cap.ROUND);
            m_paint.setStrokeJoin(Paint.Join.ROUND);
            m_paint.setAntiAlias(true);

            // readChar yields an unsigned 16-bit value, so the check can only reject zero.
            int numLoops = data.readChar();

            if (numLoops <= 0)
                throw new IllegalArgumentException("Number of paths <= 0");

            float xMin = 0.0f;
            float xMax = 0.0f;
            float yMin = 0.0f;
            float yMax = 0.0f;

            m_path = new Path();

            for (int i = 0; i < numLoops; i++)
            {
                int     numPoints = data.readChar();

                if (numPoints <= 0)
                    throw new IllegalArgumentException("Number of points <= 0.");

                // Coordinates are unsigned 16-bit values divided by 32767.
                float x0 = data.readChar() / 32767.0f;
                float y0 = data.readChar() / 32767.0f;

                m_path.moveTo(x0, y0);
                xMax = Math.max(xMax, x0);
                yMax = Math.max(yMax, y0);

                for (int j = 1; j < numPoints; j += 1)
                {
                    float  x = data.readChar() / 32767.0f;
                    float  y = data.readChar() / 32767.0f;

                    m_path.lineTo(x, y);

                    if (x < xMin)
                        xMin = x;

                    if (x > xMax)
                        xMax = x;

                    if (y < yMin)
                        yMin = y;

                    if (y > yMax)
                        yMax = y;
                }
            }

            // Built from the extremes gathered over all loops; used by VectorImage.draw to skip
            // this path.
            m_boundingBox = new RectF(xMin, yMin, xMax - xMin, yMax - yMin);
        }

        private void    draw(Canvas canvas)
        {
            // Fill is drawn before stroke so the outline sits on top; a colour with zero alpha
            // skips that pass entirely. The shared Paint is reconfigured on every call.
            if (Color.alpha(m_fillColor) > 0)
            {
                m_paint.setColor(m_fillColor);
                m_paint.setStyle(Paint.Style.FILL);
                canvas.drawPath(m_path, m_paint);
            }

            if (Color.alpha(m_strokeColor) > 0)
            {
                m_paint.setStrokeWidth(m_strokeWidth);
                m_paint.setColor(m_strokeColor);
                m_paint.setStyle(Paint.Style.STROKE);
                canvas.drawPath(m_path, m_paint);
            }
        }

        private Paint       m_paint = new Paint();
        private int         m_strokeColor;
        private int         m_fillColor;
        private Path        m_path;
        private float       m_strokeWidth;
        private RectF        m_boundingBox;
    }

    /**
     * Paths are drawn in stream order, so later paths paint over earlier ones.
     */
    public void draw(Canvas canvas, RectF region)
    {
        for (int i = 0; i < m_paths.size(); i++)
        {
            VectorPath  p = m_paths.get(i);

            if (RectF.intersects(region, p.m_boundingBox))
                p.draw(canvas);
        }
    }

    public float    getWidth()
    {
        return(m_width);
    }

    public float    getHeight()
    {
        return(m_height);
    }

    /**
     * Example: with an aspect of 2.0 and a 300 by 300 area, 1.0 is below 2.0, so width stays 300
     * and height becomes 150.
     */
    public void     setDimensions(float width, float height)
    {
        float screenAspect = width / height;

        if (screenAspect < m_aspect)
        {
            m_width = width;
            m_height = width / m_aspect;
        }
        else
        {
            m_width = height * m_aspect;
            m_height = height;
        }
    }

    /**
     * Width and height stay zero until setDimensions is called.
     */
    private float               m_aspect;
    private float               m_width;
    private float               m_height;
    private List<VectorPath>    m_paths = new ArrayList<VectorPath>();
}
