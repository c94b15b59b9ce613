/*
 * Loads a sprite set and draws its frames. load reads a frame and sequence table from one resource
 * chunk and a pool of packed 4-bit pixels from another. For each frame and palette,
 * buildFrameImage rebuilds a PNG byte stream, which is decoded into an Image and cached. load then
 * drops the raw pool and the frame offsets. draw picks a cached image by frame byte offset and
 * palette block, anchors and clips it, and renders it with a flip chosen by flag bits. load must
 * run before draw, which returns early while images is null.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class Animation
{

    /**
     * Six bytes per frame: width, height, signed x anchor, signed y anchor, then the high and low
     * bytes of the sum of all earlier widths. draw indexes it by byte offset, so frame 3 starts at
     * 18.
     */
    byte[] frameInfo;
    /**
     * Four bytes per run, copied from a five-byte source record whose second byte is skipped. Byte
     * 1 holds a source value rounded up to units of 6.
     */
    byte[] runs;

    // packed sequence metadata: length and first run index per sequence
    short[] sequences;

    // number of frame definitions
    int frameCount;

    // absolute offsets into the animation raw data (PNG chunks)
    int[] frameOffsets;

    // current palette set
    int currentSet;

    // animation kind/identifier
    int kind;

    // cached images
    Image[] images;

    // raw sprite data pool
    byte[] rawData;

    // common png tags
    static byte[] idatTag = { 0x49, 0x44, 0x41, 0x54, 0x78, (byte)0x9C, 0x01 }; // IDAT
    static byte[] iendTag  = { 0x00, 0x00, 0x00, 0x00, 0x49, 0x45, 0x4E, 0x44, (byte)0xAE, 0x42, 0x60, (byte)0x82 }; // IEND

    /**
     * Big-endian length read from rawData bytes 33–36. Every PNG offset in load and
     * buildFrameImage is derived from it, with the embedded header ending at dataLength + 58.
     */
    int dataLength;
    /**
     * get only reads indices 0 to 21 of this array.
     */
    static Animation[] instances;

    /**
     * load later overwrites kind with the chunk index.
     */
    Animation(int kindValue)
    {
        kind = kindValue;
    }

    /**
     * chunkIndex selects the metadata chunk, and chunkIndex + paletteOffset selects the pixel
     * pool.
     */
    void load(int chunkIndex, int paletteOffset)
    {
        byte[] animData = GameScreen.readResource(chunkIndex);

        int readIndex = 0;

        // Little-endian 16-bit count, so the bytes 0x03 0x01 give 259 frames.
        frameCount = ((animData[readIndex++] & 0xFF) | ((animData[readIndex++] & 0xFF) << 8));
        frameInfo = new byte[frameCount * 6];

        // Running x position of each frame, stored big-endian in bytes 4 and 5. For example,
        // widths 10 and 12 give positions 0 and 10.
        int accumulatedWidth = 0;
        for (int i = 0; i < frameCount * 6; i += 6)
        {
            frameInfo[i + 0] = (byte)(animData[readIndex++] & 0xFF);
            frameInfo[i + 1] = (byte)(animData[readIndex++] & 0xFF);
            frameInfo[i + 2] = animData[readIndex++];
            frameInfo[i + 3] = animData[readIndex++];
            frameInfo[i + 4] = (byte)((accumulatedWidth & 0xFF00) >> 8);
            frameInfo[i + 5] = (byte)(accumulatedWidth & 0x00FF);

            accumulatedWidth += frameInfo[i + 0] & 0xFF;
        }

        // The sequence and run counts are one byte each, so each is at most 255.
        int sequenceCount = (animData[readIndex++] & 0xFF);
        sequences = new short[sequenceCount * 2];

        int totalRuns = (animData[readIndex++] & 0xFF);
        runs = new byte[totalRuns * 4];

        int runIndex = 0;
        // A read past the end of animData or runs ends parsing with a message. Entries not yet
        // filled keep their zero values.
        try
        {
            for (int seq = 0; seq < sequenceCount; ++seq)
            {
                int sequenceLength = (animData[readIndex++] & 0xFF);
                sequences[seq * 2 + 0] = (short)(sequenceLength);
                // Each sequence stores its length and its first run. runIndex carries on across
                // sequences, so sequences of length 3 and 2 give the pairs (3,0) and (2,3).
                sequences[seq * 2 + 1] = (short)(runIndex);

                for (short run = 0; run < sequenceLength; ++run, ++runIndex)
                {
                    runs[runIndex * 4 + 0] = (byte)(animData[readIndex] & 0xFF);
                    runs[runIndex * 4 + 1] = (byte)(animData[readIndex+2] & 0xFF);
                    runs[runIndex * 4 + 2] = (byte)(animData[readIndex+3] & 0xFF);
                    runs[runIndex * 4 + 3] = (byte)(animData[readIndex+4] & 0xFF);

                    readIndex += 5;
                    // (v + 5) / 6 rounds up, so 7 becomes 2, 6 becomes 1 and 0 stays 0.
                    runs[runIndex * 4 + 1] = (byte)(((runs[runIndex * 4 + 1] & 0xFF) + 5) / 6);
                }
            }
        }
        catch (Exception e)
        {
            System.out.println("error anim");
        }

        rawData = GameScreen.readResource(chunkIndex + paletteOffset);

        // length of the chunk following IHDR
        dataLength = ((rawData[33] & 0xFF) << 24) | ((rawData[34] & 0xFF) << 16) | ((rawData[35] & 0xFF) << 8) | (rawData[36] & 0xFF);

        // palette count and offset of the first frame record
        int paletteCount = rawData[dataLength + 58];
        // A count byte follows the dataLength + 58 byte header, then paletteCount extra palettes
        // of dataLength + 4 bytes each. With dataLength 48 and 2 palettes, the frames start at
        // 2*52 + 106 + 1 = 211.
        int firstFrameOffset = paletteCount * (dataLength + 4) + (dataLength + 58) + 1;

        frameOffsets = new int[frameCount];
        int currentOffset = firstFrameOffset;

        for (int i = 0; i < frameCount; ++i)
        {
            frameOffsets[i] = currentOffset;

            int frameWidth = (frameInfo[i * 6 + 0] & 0xFF);
            int frameHeight = (frameInfo[i * 6 + 1] & 0xFF);

            // Each frame record is a 12-byte header plus packed nibbles. The nibbles cover
            // (width+1)*height values, rounded up to even and halved. Width 5 and height 3 give 18
            // values, 9 bytes and a 21-byte record.
            int bitmapSize = (frameWidth + 1) * frameHeight;
            bitmapSize += (bitmapSize & 0x01) != 0 ? 1 : 0;

            currentOffset += 12 + (bitmapSize >> 1);
        }

        kind = chunkIndex;
        int totalImages = 0;
        boolean usesChapterPalettes = false;
        boolean isSingleChapter = false;

        // The resource path selects the image layout. It is four blocks chosen from
        // chapterPalettes for the current chapter, one block whose palette follows
        // carnageFlags[0], or one block per palette (the embedded one plus paletteCount more).
        if (GameScreen.resourcePath == "/SPAD")
        {
            totalImages = frameCount * 4;
            usesChapterPalettes = true;
        }
        else if (GameScreen.resourcePath == "/XIII" || GameScreen.resourcePath == "/jones")
        {
            totalImages = frameCount;
            isSingleChapter = true;
        }
        else
            totalImages = frameCount * (paletteCount + 1);

        // Images are indexed as block * frameCount + frame, and draw relies on that layout.
        images = new Image[totalImages];

        // paletteIndex persists across iterations. In the default layout it advances when i
        // reaches frameCount*(paletteIndex+1), so with 4 frames, i 0–3 use palette 0 and i 4–7 use
        // palette 1.
        int paletteIndex = 0;
        for (int i = 0; i < totalImages; ++i)
        {
            if (usesChapterPalettes)
            {
                if (i < frameCount)
                    paletteIndex = GameScreen.chapterPalettes[GameScreen.chapter - 1][0];
                else if (i < 2 * frameCount)
                    paletteIndex = GameScreen.chapterPalettes[GameScreen.chapter - 1][1];
                else if (i < 3 * frameCount)
                    paletteIndex = GameScreen.chapterPalettes[GameScreen.chapter - 1][2];
                else
                    paletteIndex = GameScreen.chapterPalettes[GameScreen.chapter - 1][3];
            }
            else if (isSingleChapter)
            {
                // All frames switch to palette 1 in carnage mode.
                if (GameScreen.carnageFlags[0])
                    paletteIndex = 1;
                else
                    paletteIndex = 0;
            }
            else if (i == frameCount * (paletteIndex + 1))
                ++paletteIndex;

            // Frames of zero size, and images that fail to decode, leave their slot null. draw
            // then restores the clip and draws nothing.
            byte[] imageData = buildFrameImage(i % frameCount, paletteIndex);

            if (imageData != null)
            {
                try
                {
                    images[i] = Image.createImage(imageData, 0, imageData.length);
                }
                catch (java.lang.Exception e)
                {
                }
            }
        }

        // Once these are cleared, buildFrameImage returns null, so images can only be rebuilt by
        // calling load again.
        rawData = null;
        frameOffsets = null;
    }

    /**
     * Builds a complete PNG for one frame. It takes the header from rawData and swaps in an
     * alternate palette block when paletteIndex > 0. It patches the size and the IHDR CRC, writes
     * IDAT with each nibble expanded to a byte, and appends the checksums and IEND.
     */
    private byte[] buildFrameImage(int frameIndex, int paletteIndex)
    {
        if (rawData == null) return null;
        if (frameOffsets == null) return null;

        int frameWidth = (frameInfo[frameIndex * 6 + 0] & 0xFF);
        int frameHeight = (frameInfo[frameIndex * 6 + 1] & 0xFF);

        if (frameWidth > 0 && frameHeight > 0)
        {
            int bitmapSize = (frameWidth + 1) * frameHeight;
            // The IDAT length: the bitmap plus the 3 trailing tag bytes, 4 length bytes and the
            // 4-byte checksum.
            int dataSize = bitmapSize + 11;

            int currentOffset = frameOffsets[frameIndex];

            // Header, 8 bytes of IDAT length and type, the IDAT data, a 4-byte CRC and 12 bytes of
            // IEND.
            byte[] imageData = new byte[dataLength + 58 + dataSize + 12 + 12];

            // An exception leaves the array partly filled, but it is still returned. load's catch
            // then leaves the slot null if decoding fails.
            try
            {
                // An alternate palette block has the same dataLength + 4 size as the embedded one
                // at offset 41. The three copies together fill exactly dataLength + 58 bytes.
                // Palette 2 reads from dataLength + 59 + (dataLength + 4).
                if (paletteIndex != 0)
                {
                    System.arraycopy(rawData, 0, imageData, 0, 41); // PNG header and IHDR chunk

                    System.arraycopy(rawData, dataLength + 58 + 1 + (paletteIndex - 1) * (dataLength + 4), imageData, 41, dataLength + 4);  // PNG palette
                    System.arraycopy(rawData, 41 + dataLength + 4, imageData, 41 + dataLength + 4, 13); // remaining header bytes up to IDAT
                }
                else System.arraycopy(rawData, 0, imageData, 0, dataLength + 58); // PNG header, IHDR and PLTE chunk

                // PNG header and IHDR chunk
                imageData[16] = 0;
                // Width and height are written as 32-bit big-endian values with only the low byte
                // set. This is enough because frameInfo holds them as single unsigned bytes.
                imageData[17] = 0;
                imageData[18] = 0;
                imageData[19] = (byte)frameWidth;

                imageData[20] = 0;
                imageData[21] = 0;
                imageData[22] = 0;
                imageData[23] = (byte)frameHeight;

                // The IHDR CRC comes from the first four bytes of the frame record, because the
                // patched size changes it.
                imageData[29] = rawData[currentOffset + 0];
                imageData[30] = rawData[currentOffset + 1];
                imageData[31] = rawData[currentOffset + 2];
                imageData[32] = rawData[currentOffset + 3];

                // PNG IDAT chunk
                imageData[dataLength + 58 + 0] = (byte)((dataSize & 0xFF000000) >> 24);
                imageData[dataLength + 58 + 1] = (byte)((dataSize & 0x00FF0000) >> 16);
                imageData[dataLength + 58 + 2] = (byte)((dataSize & 0x0000FF00) >> 8);
                imageData[dataLength + 58 + 3] = (byte)(dataSize & 0x000000FF);

                System.arraycopy(idatTag, 0, imageData, dataLength + 58 + 4, idatTag.length);

                // The length is little-endian and followed by its one's complement, so 18 gives
                // 0x12 0x00 0xED 0xFF.
                imageData[dataLength + 58 + 11] = (byte)(bitmapSize & 0x00FF);
                imageData[dataLength + 58 + 12] = (byte)((bitmapSize & 0xFF00) >> 8);

                imageData[dataLength + 58 + 13] = (byte)(~bitmapSize & 0x00FF);
                imageData[dataLength + 58 + 14] = (byte)((~bitmapSize & 0xFF00) >> 8);

                // Rounding up matches the packed size. With an odd count, the extra nibble lands
                // on the first checksum byte, and the later 8-byte copy overwrites it.
                bitmapSize += ((bitmapSize & 0x1) != 0 ? 1 : 0);

                // Each packed byte yields two output bytes, high nibble first. The extra value per
                // row counted by width+1 also comes from the packed data.
                for (int i = currentOffset + 12, j = dataLength + 58 + 15, s = i + (bitmapSize >> 1); i < s; ++i)
                {
                    imageData[j++] = (byte)((rawData[i] & 0xF0) >> 4);
                    imageData[j++] = (byte)(rawData[i] & 0x0F);
                }

                // Adler-32 checksum and IDAT CRC, then PNG IEND chunk
                System.arraycopy(rawData, currentOffset+4, imageData, dataLength + 58 + dataSize + 8 - 4, 8);
                // IEND goes right after the 4-byte IDAT CRC.
                System.arraycopy(iendTag, 0, imageData, dataLength + 58 + dataSize + 12, iendTag.length);
            }
            catch (java.lang.Exception e)
            {
            }

            return imageData;
        }
        else return null;
    }

    /**
     * frameOffset is a byte offset into frameInfo. Flag 0x2000 skips the Offset shift, 0x8000
     * skips anchoring, 0x1000000 mirrors horizontally and 0x2000000 flips vertically.
     */
    void draw(Graphics g, int frameOffset, int x, int y, int flags)
    {
        if ((flags & 0x2000) == 0)
            y += Offset.offset;

        // The 2-pixel shift is applied before anchoring.
        x += 2;

        if (images == null) return;

        int width = (frameInfo[frameOffset + 0] & 0xFF);
        int height = (frameInfo[frameOffset + 1] & 0xFF);

        if (width > 0 && height > 0)
        {
            if ((flags & 0x8000) == 0)
            {
                // A mirror also mirrors the anchor. With width 20, anchor 5 and x 50, x becomes
                // 45, or 35 when mirrored.
                x -= ((flags & 0x1000000) != 0 ? width - frameInfo[frameOffset + 2] : frameInfo[frameOffset + 2]);
                y -= frameInfo[frameOffset + 3];
            }

            // The right and bottom edges are trimmed at 132 and 96, so x 120 with width 20 leaves
            // 12 visible.
            int visibleWidth = (x + width >= 132 ? width - ((x + width) - 132) : width);
            int visibleHeight = (y + height >= 96 ? height - ((y + height) - 96) : height);

            // The caller's clip is saved here and restored on both exits.
            int clipBoundingX = g.getClipX();
            int clipBoundingY = g.getClipY();
            int clipBoundingW = g.getClipWidth();
            int clipBoundingH = g.getClipHeight();

            clipTo(g, x, y, visibleWidth, visibleHeight);

            Image img = null;
            if (images != null)
            {
                // Kind 21 picks its palette block through chapterPaletteBlocks by chapter, kinds 19 and 20
                // always use block 0, and the rest use currentSet.
                if (kind == 21)
                    img = images[(frameOffset / 6) + frameCount * GameScreen.chapterPaletteBlocks[GameScreen.chapter-1][currentSet]];
                else if (kind == 20 || kind == 19)
                    img = images[(frameOffset / 6)];
                else img = images[(frameOffset / 6) + frameCount * currentSet];
            }

            if (img == null)
            {
                g.setClip(clipBoundingX, clipBoundingY, clipBoundingW, clipBoundingH);
                return;
            }

            // The two flip bits combine into four transforms, with both set giving a 180-degree
            // rotation.
            if ((flags & 0x1000000) == 0)
            {
                if ((flags & 0x2000000) == 0)
                    g.drawRegion(img, 0, 0, width, height, Sprite.TRANS_NONE, x, y, 0);
                else
                    g.drawRegion(img, 0, 0, width, height, Sprite.TRANS_MIRROR_ROT180, x, y, 0);  // vertical flip
            }
            else
            {
                if ((flags & 0x2000000) == 0)
                    g.drawRegion(img, 0, 0, width, height, Sprite.TRANS_MIRROR, x, y, 0);  // horizontal flip
                else
                    g.drawRegion(img, 0, 0, width, height, Sprite.TRANS_ROT180, x, y, 0);  // horizontal + vertical flip
            }

            g.setClip(clipBoundingX, clipBoundingY, clipBoundingW, clipBoundingH);
        }
    }

    /**
     * Intersects the rectangle with the current clip. x and y are clamped into the clip span, and
     * the right and bottom edges take the smaller value. With clip 0,0,132,96 and x -5, w 20, the
     * result is 0 to 15.
     */
    void clipTo(Graphics g, int x, int y, int w, int h)
    {
        int clipBoundingX = g.getClipX();
        int clipBoundingY = g.getClipY();
        int clipBoundingW = g.getClipWidth();
        int clipBoundingH = g.getClipHeight();

        int oldClipRight = clipBoundingX + clipBoundingW;
        int oldClipBottom = clipBoundingY + clipBoundingH;

        int newClipRight = x + w;
        int newClipBottom = y + h;

        int realClipX1 = (x < clipBoundingX ? clipBoundingX : x > clipBoundingX + clipBoundingW ? clipBoundingX + clipBoundingW : x);
        int realClipY1 = (y < clipBoundingY ? clipBoundingY : y > clipBoundingY + clipBoundingH ? clipBoundingY + clipBoundingH : y);
        int realClipX2 = (newClipRight > oldClipRight ? oldClipRight : newClipRight);
        int realClipY2 = (newClipBottom > oldClipBottom ? oldClipBottom : newClipBottom);

        g.setClip(realClipX1, realClipY1, realClipX2 - realClipX1, realClipY2 - realClipY1);
    }

    /**
     * Indices outside 0 to 21 return null.
     */
    static Animation get(int index)
    {
        if (index >= 0 && index < 22)
            return instances[index];
        else return null;
    }

}
