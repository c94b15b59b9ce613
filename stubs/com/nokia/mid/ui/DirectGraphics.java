// Stand-in for the Nokia UI API's DirectGraphics, drawing through the emulator's MIDP 2 Graphics:
// 16-bit pixels become an ARGB image drawn with clip and translation; ARGB colours keep their
// alpha where the emulator's Graphics is backed by Java2D.
package com.nokia.mid.ui;

import java.awt.Color;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.j2se.J2SEDisplayGraphics;

public class DirectGraphics
{
	public static final int FLIP_HORIZONTAL = 8192;
	public static final int FLIP_VERTICAL = 16384;
	public static final int TYPE_USHORT_444_RGB = 444;
	public static final int TYPE_USHORT_4444_ARGB = 4444;

	private final Graphics g;

	DirectGraphics(Graphics g)
	{
		this.g = g;
	}

	public void setARGBColor(int argb)
	{
		g.setColor(argb & 0xFFFFFF);
		if (g instanceof J2SEDisplayGraphics) {
			((J2SEDisplayGraphics)g).getGraphics().setColor(new Color(argb, true));
		}
	}

	// manipulation: 0, FLIP_HORIZONTAL, FLIP_VERTICAL or a turn of 180 degrees.
	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
		int x, int y, int width, int height, int manipulation, int format)
	{
		int[] argb = new int[width * height];
		for (int row = 0; row < height; ++row) {
			for (int col = 0; col < width; ++col) {
				int p = pixels[offset + row * scanlength + col];
				int a = format == TYPE_USHORT_4444_ARGB && transparency ? (p >> 12) & 15 : 15;
				int c = (a * 17) << 24 | ((p >> 8) & 15) * 17 << 16 | ((p >> 4) & 15) * 17 << 8 | (p & 15) * 17;
				int dx = (manipulation & FLIP_HORIZONTAL) != 0 || manipulation == 180 ? width - 1 - col : col;
				int dy = (manipulation & FLIP_VERTICAL) != 0 || manipulation == 180 ? height - 1 - row : row;
				argb[dy * width + dx] = c;
			}
		}
		g.drawImage(Image.createRGBImage(argb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
	}
}
