package com.brisalio.autour;

/**
 * Contains static style properties for dialogs.
 */
public class Style
{  
	/************************* FONTS ********************************/
	
	/**
	 * The standard dialog text font face.
	 */
	public static final String DIALOG_TEXT_FACE = "Helvetica-Bold";
	
	/**
	 * The standard dialog button font face.
	 */
	public static final String DIALOG_BUTTON_FONT_FACE = "Helvetica-Bold";
	
	/**
	 * Text and button sizes are separate constants with equal values, so one can change without
	 * the other.
	 */
	public static final int DIALOG_TEXT_SIZE = 14;
	/**
	 * In the color arrays below, each channel runs from 0 to 1, and alpha is the fourth element.
	 * final fixes only the array reference, so a write to an element is seen by every user.
	 */
	public static final int DIALOG_BUTTON_FONT_SIZE = 14;
	
	/************************* COLORS ********************************/
	
	/*
	 * Each color is an array of RGBA floats.
	 */
	
	/**
	 * The standard dialog button background color, when the button is selected.
	 */
	public static final float[] DIALOG_BUTTON_BACKGROUND_SELECTED = {0.8f, 0.8f, 0.8f, 1}; // light gray, opaque
	
	/**
	 * The dialog background color.
	 */
	public static final float[] DIALOG_BACKGROUND = {0, 0, 0, 0.666667f}; // black with about 2/3 alpha
	
	/**
	 * The dialog font color.
	 */
	public static final float[] DIALOG_TEXT_COLOR = {1, 1, 1, 1}; // white, opaque
	
	/**
	 * The standard dialog button font color, when the button is disabled
	 */
	public static final float[] DIALOG_BUTTON_FONT_COLOR_DISABLED = {0.8f, 0.8f, 0.8f, 1}; // light gray, opaque

	/**
	 * The standard dialog button color, when the button is enabled
	 */
	public static final float[] DIALOG_BUTTON_BACKGROUND = {1, 1, 1, 1}; // white, opaque
	
	/**
	 * The standard dialog button font color, when the button is enabled
	 */
	public static final float[] DIALOG_BUTTON_FONT_COLOR_ENABLED = {0, 0, 0, 1}; // black, opaque
}
