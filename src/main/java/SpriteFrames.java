/*
 * Decodes a packed sprite sheet from a byte array and draws single frames through the Nokia
 * DirectGraphics API. load reads little-endian counts, palettes of 16-bit ARGB4444 colors, 4-bit
 * pixel indices packed two per byte, four bytes of info per frame, and grouped runs, then works
 * out where each frame's pixels start. draw turns one frame's nibbles into colors through the
 * current palette, writes them into the static pixelBuffer that every instance shares, and passes
 * that buffer to drawPixels. Instances are looked up by id through the static instances array.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

final class SpriteFrames {

	// Identifier  
	int index;

	// Frame data
	byte[] frameInfo;
	/**
	 * Pairs of run count and index of the group's first run in runs.
	 */
	short[] runGroups;
	byte[] runs;
	/**
	 * Byte offset of each frame's first pixel pair in pixelIndices.
	 */
	int[] offsets;

	// Pixel indexes
	byte[] pixelIndices;

	// Palette pixel data
	short[][] palettes;
	int paletteCount;
	int currentPalette;

	/**
	 * Set when any palette color has an alpha nibble below full opacity.
	 */
	boolean hasAlpha;

	// Shared buffer for decoded frame pixels
	static short[] pixelBuffer = new short[10240];

	SpriteFrames(int id) {
		index = id;
	}

	final boolean load(byte[] data, int pos) {
		try {
			int pixelCount = (data[pos++] & 255) + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16)
					+ ((data[pos++] & 255) << 24);
			paletteCount = data[pos++] & 255;
			int colorCount = data[pos++] & 255;
			palettes = new short[10][];
			for (int i = 0; i < paletteCount; i++) {
				palettes[i] = new short[colorCount];
				for (int j = 0; j < colorCount; j++) {
					palettes[i][j] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
					// The top nibble of an ARGB4444 color is alpha, so only fully opaque colors
					// skip this.
					if ((palettes[i][j] & 61440) != 61440) {
						hasAlpha = true;
					}
				}
			}

			pixelIndices = new byte[pixelCount];
			for (int i = 0; i < pixelCount; i++) {
				pixelIndices[i] = (byte)(data[pos++] & 255);
			}

			// Each frame stores width, height, x anchor and y anchor, one byte each.
			int frameCount = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
			frameInfo = new byte[frameCount * 4];
			offsets = new int[frameCount];
			for (int i = 0; i < frameInfo.length; i++) {
				frameInfo[i] = (byte)(data[pos++] & 255);
			}

			int pixelOffset = 0;
			int area = 0;
			for (int i = 0; i < frameCount; i++) {
				offsets[i] = pixelOffset;
				area = (frameInfo[i * 4 + 0] & 255) * (frameInfo[i * 4 + 1] & 255);
				// Two pixels share a byte and an odd area is rounded up, so a 5 by 3 frame takes 8
				// bytes.
				pixelOffset += (area != 0 ? (area & 1) != 0 ? (area + 1) : area : area) >> 1;
			}

			int groupCount = (short) ((data[pos++] & 255) + (data[pos++] & 255) * 256);
			runGroups = new short[groupCount * 2];

			int runTotal = (short) ((data[pos++] & 255) + (data[pos++] & 255) * 256);
			runs = new byte[runTotal * 4];
			int run = 0;
			for (int i = 0; i < groupCount; i++) {
				runGroups[i * 2] = (short)(data[pos++] & 255);
				runGroups[i * 2 + 1] = (short) run;
				for (short j = 0; j < runGroups[i * 2]; j++, run++) {
					runs[run * 4] = (byte)(data[pos++] & 255);
					runs[run * 4 + 1] = (byte)(data[pos++] & 255);
					runs[run * 4 + 2] = (byte)(data[pos++] & 255);
					runs[run * 4 + 3] = (byte)(data[pos++] & 255);
					// The second byte becomes its value divided by six, rounded up, so 13 becomes
					// 3.
					runs[run * 4 + 1] = (byte) (((runs[run * 4 + 1] & 255) + 5) / 6);
				}
			}
		} catch(Exception e) {
		}
		// An exception while reading is caught above, so true comes back even when fields are only
		// partly filled.
		return true;
	}

	final void draw(Graphics g, int frame, int xPos, int yPos, int flags) {
		if (pixelIndices == null) {
			return;
		}
		int buffer = 0;
		// frame is an index into frameInfo, four times the frame number, which is why offsets uses
		// frame >> 2.
		int width = frameInfo[frame + 0] & 255;
		int height = frameInfo[frame + 1] & 255;
		if (width <= 0 || height <= 0) {
			return;
		}
		if ((flags & 16384) == 0) {
			// Scales by 26/16, so 32 becomes 52.
			xPos = xPos * 26 / 16;
			yPos = yPos * 26 / 16;
		}
		if ((flags & 32768) == 0) {
			// On a flipped axis the anchor is measured from the far edge.
			xPos -= (flags & 16777216) != 0 ? width - frameInfo[frame + 2] : frameInfo[frame + 2];
			yPos -= (flags & 33554432) != 0 ? height - frameInfo[frame + 3] : frameInfo[frame + 3];
		}
		if (xPos + width < g.getClipX() || yPos + height < g.getClipY() || xPos >= g.getClipX() + g.getClipWidth() || yPos >= g.getClipY() + g.getClipHeight()) {
			return;
		}
		short[] palette = palettes[currentPalette];
		short transform = 0;
		int i = 0;
		int length = 0;
		if (palette == null) {
			return;
		}
		length = width * height;
		// Rounds up exactly as load does, so the byte count matches the stored data.
		if ((length & 1) != 0) {
			length++;
		}
		length >>= 1;
		i = offsets[frame >> 2];
		int max = length + i;

		for (; i < max; i++) {
			pixelBuffer[buffer++] = palette[(pixelIndices[i] & 240) >> 4];
			pixelBuffer[buffer++] = palette[pixelIndices[i] & 15];
		}

		// Both flip bits together give a 180-degree turn.
		if ((flags & 50331648) == 0) {
			transform = 0;
		} else if ((flags & 50331648) == 50331648) {
			transform = 180;
		} else if ((flags & 16777216) != 0) {
			transform = DirectGraphics.FLIP_HORIZONTAL;
		} else if ((flags & 33554432) != 0) {
			transform = DirectGraphics.FLIP_VERTICAL;
		}
		yPos += 2;
		DirectUtils.getDirectGraphics(g).drawPixels(pixelBuffer, hasAlpha, 0, width, xPos, yPos, width, height, transform, DirectGraphics.TYPE_USHORT_4444_ARGB);
	}

	static SpriteFrames[] instances;
	static final SpriteFrames get(int id) {
		// Only ids 0 to 29 are looked up; any other id gives null.
		return id >= 0 && id < 30 ? instances[id] : null;
	}
}
