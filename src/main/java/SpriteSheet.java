/*
 * Parses a packed sprite sheet from a byte array and draws its frames as 4-bit palette-indexed
 * pixels through Nokia DirectGraphics. load reads, in order, the pixel byte count, the palettes,
 * the pixel bytes, the frame bounds and the run groups, and works out where each frame starts.
 * draw unpacks one frame into the shared pixelBuffer using the current paletteIndex, then blits
 * it, optionally flipped.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

final class SpriteSheet
{
	short[][] palettes;
	byte[] pixels; // packed 4-bit palette indices
	byte[] frameBounds; // per frame: width, height, x offset, y offset
	int[] frameOffsets; // start of each frame in pixels
	byte[] runs; // run records, 4 bytes each
	short[] runGroups; // pairs of run count and first run index
	int paletteCount;
	boolean hasTransparency;
	static SpriteSheet[] instances;
	/**
	 * Scratch buffer shared by every sheet; a frame's width times height, rounded up to even, must
	 * fit in 2048.
	 */
	static short[] pixelBuffer = new short[2048];
	int slotId;
	int paletteIndex;

	static SpriteSheet getInstance(int index)
	{
		// Slots 0 to 19 are valid; any other index yields null.
		return ((index < 0 || index >= 20)?null:instances[index]);
	}
	
	SpriteSheet(int slotId)
	{
		this.slotId = slotId;
	}
	
	boolean load(byte[] data, int place)
	{
		int i;
		int n;
		int area;
		int runTotal;
		int color;
		// Little-endian 32-bit count of packed pixel bytes.
		int pixelBytes = (data[place++] & 255) + ((data[place++] & 255) << 8) + ((data[place++] & 255) << 16) + ((data[place++] & 255) << 24);
		this.paletteCount = data[place++] & 255;
		int count = data[place++] & 255;
		this.palettes = new short[10][];
		for (n = 0; n < this.paletteCount; ++n) {
			this.palettes[n] = new short[count];
			for (color = 0; color < count; ++color) {
				// Little-endian 16-bit ARGB 4444 color, the format draw hands to drawPixels.
				this.palettes[n][color] = (short)(((data[place + 1] & 255) << 8) + (data[place] & 255));
				place += 2;
				// any color that is not fully opaque makes the sheet transparent
				if ((this.palettes[n][color] & 61440) != 61440) {
					this.hasTransparency = true;
				}
			}
		}
		this.pixels = new byte[pixelBytes];
		System.arraycopy(data, place, this.pixels, 0, pixelBytes);
		place += pixelBytes;
		System.gc();
		// Little-endian 16-bit frame count; each frame takes 4 bytes of frameBounds.
		n = (short)((data[place] & 0xff) + (data[place + 1] & 0xff)*256);
		place += 2;
		this.frameBounds = new byte[n*4];
		this.frameOffsets = new int[n];
		System.arraycopy(data, place, this.frameBounds, 0, this.frameBounds.length);
		place += this.frameBounds.length;
		pixelBytes = 0;
		for (i = 0; i < n; ++i) {
			this.frameOffsets[i] = pixelBytes;
			area = (this.frameBounds[i*4] & 255)* (this.frameBounds[i*4+1] & 255);
			// Two pixels share a byte, so an odd area is rounded up, e.g. 5x3 = 15 pixels becomes
			// 16 and takes 8 bytes.
			if ((area & 1) != 0) {
				++area;
			}
			pixelBytes += area >> 1;
		}
		n = (short)((data[place] & 0xff) + (data[place + 1] & 0xff)*256);
		place += 2;
		this.runGroups = new short[n*2];
		runTotal = (short)((data[place] & 0xff) + (data[place + 1] & 0xff)*256);
		place += 2;
		this.runs = new byte[runTotal*4];
		int runIndex = 0;
		
		// Each group reads a one-byte run count, records its first run index, then copies that
		// many 4-byte records.
		for (i = 0; i < n; ++i) {
			this.runGroups[i*2] = (short)(data[place++] & 255);
			this.runGroups[1+i*2] = (short)runIndex;
			for (count = 0; count < this.runGroups[i*2]; ++count) {
				this.runs[runIndex*4] = data[place];
				this.runs[runIndex*4+1] = data[place+1];
				this.runs[runIndex*4+2] = data[place+2];
				this.runs[runIndex*4+3] = data[place+3];
				place += 4;
				// The second byte is divided by 6, rounded up, e.g. 13 becomes 3.
				this.runs[runIndex*4+1] = (byte)(((this.runs[runIndex*4+1] & 255) + 5) / 6);
				++runIndex;
			}
		}
		System.gc();
		return true;
	}
	
	void draw(Graphics g, int frameId, int x, int y, int drawFlags)
	{
		int width;
		int height;
		int drawX;
		int drawY;
		int index;
		int start;
		short[] palette;
		if (this.pixels == null) {
			return;
		}
		// frameId is a byte offset into frameBounds (frame number times 4), hence frameOffsets is
		// indexed with frameId >> 2.
		width = this.frameBounds[frameId] & 255;
		height = this.frameBounds[frameId+1] & 255;
		if (width > 0 && height > 0) {
			// A horizontal flip mirrors the anchor, e.g. width 20 with x offset 5 draws at x - 5
			// normally, x - 15 flipped.
			drawX = x - ((drawFlags & 16777216) != 0?width-this.frameBounds[frameId+2]:this.frameBounds[frameId+2]);
			drawY = y - ((drawFlags & 33554432) != 0?height-this.frameBounds[frameId+3]:this.frameBounds[frameId+3]);
			if (drawX + width < g.getClipX() || drawY + height < g.getClipY()) {
				return;
			}
			if (drawX >= g.getClipX() + g.getClipWidth() || drawY >= g.getClipY() + g.getClipHeight()) {
				return;
			}
			palette = this.palettes[this.paletteIndex];
			if (palette == null) {
				return;
			}
			index = width*height;
			if ((index & 1) != 0) {
				++index;
			}
			int byteCount = index >> 1;
			int pixel = 0;
			start = this.frameOffsets[frameId >> 2];
			int end = byteCount + start;
			// each byte holds two 4-bit palette indices
			for (index = start; index < end; ++index) {
				SpriteSheet.pixelBuffer[pixel++] = palette[(this.pixels[index] & 240) >> 4];
				SpriteSheet.pixelBuffer[pixel++] = palette[this.pixels[index] & 15];
			}
			
			int manipulation = 0;
			// Both flip bits together mean a 180 degree rotation.
			if ((drawFlags & 50331648) == 50331648) {
				manipulation = 180;
			}
			else if ((drawFlags & 16777216) != 0) {
				manipulation = DirectGraphics.FLIP_HORIZONTAL;
			}
			else if ((drawFlags & 33554432) != 0) {
				manipulation = DirectGraphics.FLIP_VERTICAL;
			}
			DirectUtils.getDirectGraphics(g).drawPixels(pixelBuffer, hasTransparency, 0, width, drawX, drawY, width, height, manipulation, DirectGraphics.TYPE_USHORT_4444_ARGB);
			return;
		}
	}
}
