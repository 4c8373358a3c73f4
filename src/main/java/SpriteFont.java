import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteFont 
{
    public int frameCount;
    public byte[] frameWidths;
    public byte[] frameHeights;
    public int lastDrawIndex;
    public int lastPage;
    public byte[] partCounts;
    public short[] partStart;
    public byte[] partOffsets;
    public byte[] partRecords;
    public byte[] groupSizes;
    public short[] groupStart;
    public byte[] cells;
    public int[][] palettes;
    public int pageCount;
    public int currentPage;
    public boolean hasTransparency;
    public short codec;
    public int codeMask;
    public int codeShift;
    public byte[] pixelData;
    public short[] pixelOffsets;
    public Image[][] imageCache;
    public boolean lazyLoad;
    public boolean cacheImages;
    public static int textWidth;
    public static int textHeight;
    private int extraLineSpacing = 0;
    public byte[] charIndex;
    public static int rangeStart = -1;
    public static int rangeEnd = -1;
    public static String wrappedText = null;
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int lineHeight = 23;
    public static int currentColor = 0x000000;
    public static boolean shadowed = false;
    public static int textCase = -1;
    public static int[] pixelBuffer = new int[16384];
    public static int cachedOwnerHash = -1;
    public static int cachedIndex = -1;
    public boolean wideRecords;

    private int readRecordField(int recordIndex, int fieldIndex) {
        if (this.wideRecords) {
            int offset = recordIndex * 6;
            switch (fieldIndex) {
                case 0:
                    return this.partRecords[offset] & 0xFF;
                case 1:
                    return (this.partRecords[offset + 1] & 0xFF) + (this.partRecords[offset + 2] << 8);
                case 2:
                    return (this.partRecords[offset + 3] & 0xFF) + (this.partRecords[offset + 4] << 8);
                case 3:
                    return this.partRecords[offset + 5] & 0xFF;
            }
            return 0;
        }
        return this.partRecords[(recordIndex << 2) + fieldIndex];
    }

    public final void load(byte[] data, int offset) {
        read(new ByteArrayInputStream(data), offset, data.length - offset);
    }

    public final void read(final InputStream stream, int offset, final int length) {
        try {
            // Little-endian reader that counts the bytes consumed
            class Reader {
                int count;
                int limit;
                InputStream in;
                Reader() {
                    this.in = stream;
                    this.limit = length;
                    this.count = 0;
                }
                long readBytes(byte[] buffer, int off, int len) throws IOException {
                    this.count += len;
                    return this.in.read(buffer, off, len);
                }
                byte readByte() throws IOException {
                    this.count++;
                    return (byte)this.in.read();
                }
                short readShort() throws IOException {
                    this.count += 2;
                    return (short)((this.in.read() & 255) + ((this.in.read() & 255) << 8));
                }
                int readInt() throws IOException {
                    this.count += 4;
                    return (this.in.read() & 255) + ((this.in.read() & 255) << 8) + ((this.in.read() & 255) << 16) + ((this.in.read() & 255) << 24);
                }
                void skip(int amount) throws IOException {
                    this.count += amount;
                    this.in.skip(amount);
                }
                int remaining() {
                    return this.limit - this.count;
                }
            }
            
            Reader reader = new Reader();
            stream.skip(offset);
            reader.readShort();
            int headerFlags = reader.readInt();
            this.wideRecords = (headerFlags & 1024) != 0;
            this.frameCount = reader.readShort();
            
            if (this.frameCount > 0) {
                this.frameWidths = new byte[this.frameCount];
                this.frameHeights = new byte[this.frameCount];
                for (int i = 0; i < this.frameCount; ++i) {
                    this.frameWidths[i] = reader.readByte();
                    this.frameHeights[i] = reader.readByte();
                }
            }
            
            int partRecordCount = reader.readShort();
            if (partRecordCount > 0) {
                int recordSize = this.wideRecords ? 6 : 4;
                this.partRecords = new byte[partRecordCount * recordSize];
                reader.readBytes(this.partRecords, 0, this.partRecords.length);
            }
            
            int partGroupCount = reader.readShort();
            if (partGroupCount > 0) {
                this.partCounts = new byte[partGroupCount];
                this.partStart = new short[partGroupCount];
                for (int i = 0; i < partGroupCount; ++i) {
                    this.partCounts[i] = reader.readByte();
                    reader.skip(1);
                    this.partStart[i] = reader.readShort();
                }
                this.partOffsets = new byte[partGroupCount << 2];
                for (int i = 0; i < this.partOffsets.length; ++i) {
                    this.partOffsets[i] = reader.readByte();
                }
            }
            
            int cellCount = reader.readShort();
            if (cellCount > 0) {
                this.cells = new byte[cellCount * 5];
                reader.readBytes(this.cells, 0, this.cells.length);
            }
            
            int cellGroupCount = reader.readShort();
            if (cellGroupCount > 0) {
                this.groupSizes = new byte[cellGroupCount];
                this.groupStart = new short[cellGroupCount];
                
                for (int i = 0; i < cellGroupCount; ++i) {
                    this.groupSizes[i] = reader.readByte();
                    reader.skip(1);
                    this.groupStart[i] = reader.readShort();
                }
            }
            
            if (this.frameCount > 0) {
                int paletteFormat = reader.readShort();
                this.pageCount = reader.readByte() & 255;
                int paletteSize;
                
                if ((paletteSize = reader.readByte() & 255) == 0) {
                    paletteSize = 256;
                }
                
                this.palettes = new int[16][];
                
                for (int p = 0; p < this.pageCount; ++p) {
                    this.palettes[p] = new int[paletteSize];
                    
                    if (paletteFormat == 0x4444) {
                        // 16-bit ARGB4444 entries expanded to ARGB8888
                        for (int i = 0; i < paletteSize; ++i) {
                            int packed = reader.readShort();
                            
                            if ((packed & 0xF000) != 0xF000) {
                                this.hasTransparency = true;
                            }
                            
                            int alpha = (packed & 0xF000) << 16 | (packed & 0xF000) << 12;
                            int red = (packed & 0x0F00) << 12 | (packed & 0x0F00) << 8;
                            int green = (packed & 0x00F0) << 8 | (packed & 0x00F0) << 4;
                            int blue = (packed & 0x000F) << 4 | (packed & 0x000F);
                            
                            this.palettes[p][i] = alpha | red | green | blue;
                        }
                    }
                }
                
                this.codec = reader.readShort();
                
                if (this.codec == 0x64F0) {
                    // Low bits of each code index the palette, the bits above hold the run length
                    int highestIndex = paletteSize - 1;
                    this.codeMask = 1;
                    
                    for (this.codeShift = 0; highestIndex != 0; ++this.codeShift) {
                        highestIndex >>= 1;
                        this.codeMask <<= 1;
                    }
                    
                    --this.codeMask;
                }
                
                this.pixelOffsets = new short[this.frameCount];
                this.pixelData = new byte[reader.remaining() - (this.frameCount << 1)];
                
                int totalSize = 0;
                
                for (int i = 0; i < this.frameCount; ++i) {
                    int frameSize = reader.readShort();
                    this.pixelOffsets[i] = (short)totalSize;
                    reader.readBytes(this.pixelData, this.pixelOffsets[i] & 0xFFFF, frameSize);
                    totalSize += frameSize;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void shareImages(int targetPage, int startFrame, int endFrame, int sourcePage) {
        if (this.frameCount == 0) {
            return;
        }
        
        int lastFrame = endFrame;
        if (endFrame == -1) {
            lastFrame = this.frameCount - 1;
        }
        
        if (this.imageCache == null) {
            this.imageCache = new Image[this.pageCount][];
        }
        
        if (this.imageCache[targetPage] == null) {
            this.imageCache[targetPage] = new Image[this.frameCount];
        }
        
        if (sourcePage < 0) {
            for (int i = startFrame; i <= lastFrame; ++i) {
                loadImage(targetPage, i);
            }
        } else {
            for (int i = startFrame; i <= lastFrame; ++i) {
                this.imageCache[targetPage][i] = this.imageCache[sourcePage][i];
            }
        }
    }

    public final void clearImages() {
        if (this.imageCache != null) {
            for (int page = 0; page < this.imageCache.length; ++page) {
                Image[] images;
                if ((images = this.imageCache[page]) != null) {
                    for (int frame = 0; frame < images.length; ++frame) {
                        images[frame] = null;
                    }
                }
            }
            this.imageCache = null;
        }
    }

    private void loadImage(int page, int frameIndex) {
        if (this.frameCount == 0) {
            return;
        }
        
        if (this.imageCache == null) {
            this.imageCache = new Image[this.pageCount][];
        }
        
        if (this.imageCache[page] == null) {
            this.imageCache[page] = new Image[this.frameCount];
        }
        
        if (this.imageCache[page][frameIndex] != null) {
            return;
        }
        
        int width = this.frameWidths[frameIndex] & 255;
        int height = this.frameHeights[frameIndex] & 255;
        
        if (width <= 0 || height <= 0) {
            return;
        }
        
        int savedPage = this.currentPage;
        this.currentPage = page;
        int[] pixels = decodeFrame(frameIndex);
        this.currentPage = savedPage;
        
        if (pixels == null) {
            return;
        }
        
        boolean alpha = false;
        int size = width * height;
        
        for (int i = 0; i < size; ++i) {
            if ((pixels[i] & 0xFF000000) != 0xFF000000) {
                alpha = true;
                break;
            }
        }
        
        this.imageCache[page][frameIndex] = Image.createRGBImage(pixels, width, height, alpha);
    }

    public final void preloadGroup(int page, int groupIndex) {
        int partCount = getPartCount(groupIndex);
        
        for (int i = 0; i < partCount; ++i) {
            int recordIndex = this.partStart[groupIndex] + i;
            int resource = readRecordField(recordIndex, 0);
            
            if ((readRecordField(recordIndex, 3) & 16) != 0) {
                preloadGroup(page, resource);
            } else {
                loadImage(page, resource);
            }
        }
    }

    public final String toString() {
        return "";
    }

    public final int getCellValue(int groupIndex, int cellIndex) {
        return this.cells[(this.groupStart[groupIndex] + cellIndex) * 5 + 1] & 255;
    }

    public final int getGroupSize(int groupIndex) {
        return this.groupSizes[groupIndex] & 255;
    }

    public final int getPartCount(int groupIndex) {
        return this.partCounts[groupIndex] & 255;
    }

    public final void decodeCell(int[] outBounds, int groupIndex, int cellIndex, int originX, int originY, int flags, int xOffset, int yOffset) {
        int cellOffset = (this.groupStart[groupIndex] + cellIndex) * 5;
        
        int partGroup = this.cells[cellOffset] & 255;
        int adjustedXOffset = xOffset;
        int adjustedYOffset = yOffset;
        
        if ((flags & 32) != 0) {
            adjustedXOffset = (flags & 1) != 0 ? xOffset + this.cells[cellOffset + 2] : xOffset - this.cells[cellOffset + 2];
            adjustedYOffset = (flags & 2) != 0 ? yOffset + this.cells[cellOffset + 3] : yOffset - this.cells[cellOffset + 3];
        }
        
        decodePart(outBounds, partGroup, originX, originY, flags ^ this.cells[cellOffset + 4] & 15, adjustedXOffset, adjustedYOffset);
    }

    public final void decodePart(int[] outBounds, int groupIndex, int originX, int originY, int flags, int xOffset, int yOffset) {
        int offsetIndex = groupIndex << 2;
        byte leftOffset = this.partOffsets[offsetIndex++];
        byte topOffset = this.partOffsets[offsetIndex++];
        byte width = this.partOffsets[offsetIndex++];
        byte height = this.partOffsets[offsetIndex];
        
        int imgWidth = width & 255;
        int imgHeight = height & 255;
        int posX = (flags & 1) != 0 ? xOffset + (leftOffset + imgWidth) : xOffset - leftOffset;
        int posY = (flags & 2) != 0 ? yOffset + (topOffset + imgHeight) : yOffset - topOffset;
        
        outBounds[0] = originX - (posX << 8);
        outBounds[1] = originY - (posY << 8);
        outBounds[2] = outBounds[0] + (imgWidth << 8);
        outBounds[3] = outBounds[1] + (imgHeight << 8);
    }

    public final void decodePartAt(int[] outBounds, int groupIndex, int partIndex, int originX, int originY, int flags, int xOffset, int yOffset) {
        int recordIndex = this.partStart[groupIndex] + partIndex;
        int partFlags = readRecordField(recordIndex, 3);
        int partResource = readRecordField(recordIndex, 0);
        int partX = readRecordField(recordIndex, 1) << 8;
        int partY = readRecordField(recordIndex, 2) << 8;
        
        if ((partFlags & 16) != 0) {
            decodePart(outBounds, partResource, 0, 0, flags ^ partFlags & 15, xOffset, yOffset);
            outBounds[0] = originX + partX + outBounds[0];
            outBounds[1] = originY + partY + outBounds[1];
            outBounds[2] = originX + partX + outBounds[2];
            outBounds[3] = originY + partY + outBounds[3];
        } else {
            setRect(outBounds, partResource, originX + partX, originY + partY);
        }
    }

    private void setRect(int[] outBounds, int index, int x, int y) {
        outBounds[0] = x;
        outBounds[1] = y;
        outBounds[2] = x + ((this.frameWidths[index] & 255) << 8);
        outBounds[3] = y + ((this.frameHeights[index] & 255) << 8);
    }

    public final void drawFrame(Graphics g, int groupIndex, int x, int y) {
        if (groupIndex < this.partCounts.length) {
            drawCellParts(g, groupIndex, x, y, 0, 0, 0);
        }
    }

    public final void drawGroupFrame(Graphics g, int groupIndex, int frameIndex, int x, int y) {
        if (groupIndex < this.groupSizes.length) {
            int maxCell = (this.groupSizes[groupIndex] & 255) - 1;
            int cellIndex = frameIndex <= maxCell ? frameIndex : maxCell;
            drawCell(g, groupIndex, cellIndex, x, y, 0, 0, 0);
        }
    }

    public final void drawCell(Graphics g, int groupIndex, int cellIndex, int x, int y, int flags, int xOffset, int yOffset) {
        int cellOffset = (this.groupStart[groupIndex] + cellIndex) * 5;
        int partGroup = this.cells[cellOffset] & 255;
        int adjustedX = (flags & 1) != 0 ? xOffset + this.cells[cellOffset + 2] : xOffset - this.cells[cellOffset + 2];
        int adjustedY = (flags & 2) != 0 ? yOffset + this.cells[cellOffset + 3] : yOffset - this.cells[cellOffset + 3];
        drawCellParts(g, partGroup, x - adjustedX, y - adjustedY, flags ^ this.cells[cellOffset + 4] & 15, adjustedX, adjustedY);
    }

    private void drawCellParts(Graphics g, int groupIndex, int x, int y, int flags, int xOffset, int yOffset) {
        int partCount = this.partCounts[groupIndex] & 255;
        
        for (int i = 0; i < partCount; ++i) {
            drawPartAt(g, groupIndex, i, x, y, flags, xOffset, yOffset);
        }
    }

    private void drawPartAt(Graphics g, int groupIndex, int partIndex, int x, int y, int flags, int xOffset, int yOffset) {
        int recordIndex = this.partStart[groupIndex] + partIndex;
        int partFlags = readRecordField(recordIndex, 3);
        int partResource = readRecordField(recordIndex, 0);
        int drawX = (flags & 1) != 0 ? x - readRecordField(recordIndex, 1) : x + readRecordField(recordIndex, 1);
        int drawY = (flags & 2) != 0 ? y - readRecordField(recordIndex, 2) : y + readRecordField(recordIndex, 2);
        
        if ((partFlags & 16) != 0) {
            drawCellParts(g, partResource, drawX, drawY, flags ^ partFlags & 15, xOffset, yOffset);
        } else {
            if ((flags & 1) != 0) {
                drawX -= this.frameWidths[partResource] & 255;
            }
            if ((flags & 2) != 0) {
                drawY -= this.frameHeights[partResource] & 255;
            }
            drawImage(g, partResource, drawX, drawY, flags ^ partFlags & 15);
        }
    }

    private void drawImage(Graphics g, int imageIndex, int x, int y, int flags) {
        try {
            if (this.cacheImages && (imageIndex != this.lastDrawIndex || this.lastPage != this.currentPage) && 
                this.imageCache != null && this.imageCache[this.currentPage] != null) {
                this.imageCache[this.lastPage] = null;
            }
            
            int width = this.frameWidths[imageIndex] & 255;
            int height = this.frameHeights[imageIndex] & 255;
            
            if (width <= 0 || height <= 0) {
                return;
            }
            
            Image image = null;
            
            if (this.imageCache != null && this.imageCache[this.currentPage] != null) {
                image = this.imageCache[this.currentPage][imageIndex];
            }
            
            if (image == null) {
                if ((this.cacheImages || !this.lazyLoad) && (flags & 3) != 0) {
                    this.shareImages(this.currentPage, imageIndex, imageIndex, -1);
                    image = this.imageCache[this.currentPage][imageIndex];
                    this.lastDrawIndex = imageIndex;
                    this.lastPage = this.currentPage;
                } else if (!this.lazyLoad || this.cacheImages) {
                    int[] pixels;
                    if ((pixels = decodeFrame(imageIndex)) == null) {
                        return;
                    }
                    
                    int pixelOffset = 0;
                    int stride = width;
                    
                    if (x < 0) {
                        pixelOffset -= x;
                        width += x;
                        x = 0;
                    }
                    
                    if (y < 0) {
                        pixelOffset -= y * stride;
                        height += y;
                        y = 0;
                    }
                    
                    if (width > 0 && height > 0) {
                        g.drawRGB(pixels, pixelOffset, stride, x, y, width, height, this.hasTransparency);
                    }
                    return;
                } else {
                    this.shareImages(this.currentPage, imageIndex, imageIndex, -1);
                    image = this.imageCache[this.currentPage][imageIndex];
                }
            }
            
            if (image == null) {
                return;
            }
            
            width = image.getWidth();
            height = image.getHeight();
            
            int srcX = 0;
            int srcY = 0;
            
            if (x < 0) {
                if ((flags & 1) == 0) {
                    srcX = -x;
                }
                width += x;
                x = 0;
            }
            
            if (y < 0) {
                if ((flags & 2) == 0) {
                    srcY = -y;
                }
                height += y;
                y = 0;
            }
            
            if (width > 0 && height > 0) {
                if ((flags & 1) != 0) {
                    if ((flags & 2) != 0) {
                        g.drawRegion(image, srcX, srcY, width, height, Sprite.TRANS_ROT180, x, y, 0);
                    } else {
                        g.drawRegion(image, srcX, srcY, width, height, Sprite.TRANS_MIRROR, x, y, 0);
                    }
                } else if ((flags & 2) != 0) {
                    g.drawRegion(image, srcX, srcY, width, height, Sprite.TRANS_MIRROR_ROT180, x, y, 0);
                } else {
                    g.drawRegion(image, srcX, srcY, width, height, Sprite.TRANS_NONE, x, y, 0);
                }
            }
        } catch (Exception e) {
        }
    }

    private int[] decodeFrame(int frameIndex) {
        if (this.pixelData != null && this.pixelOffsets != null) {
            if (frameIndex == cachedIndex && this.hashCode() == cachedOwnerHash) {
                cachedIndex = frameIndex;
                cachedOwnerHash = this.hashCode();
                return pixelBuffer;
            }
            
            int width = this.frameWidths[frameIndex] & 255;
            int height = this.frameHeights[frameIndex] & 255;
            int[] pixels = pixelBuffer;
            int[] palette;
            
            if ((palette = this.palettes[this.currentPage]) == null) {
                return null;
            }
            
            byte[] data = this.pixelData;
            int pos = this.pixelOffsets[frameIndex] & 0xFFFF;
            int index = 0;
            int total = width * height;
            
            if (this.codec == 0x64F0) {
                while (index < total) {
                    int value = data[pos++] & 255;
                    int color = palette[value & this.codeMask];
                    int count = value >> this.codeShift;
                    while (count-- >= 0) {
                        pixels[index++] = color;
                    }
                }
            } else if (this.codec == 0x27F1) {
                while (index < total) {
                    int value = data[pos++] & 255;
                    
                    if (value > 127) {
                        int color = palette[data[pos++] & 255];
                        
                        int count = value - 128;
                        while (count-- > 0) {
                            pixels[index++] = color;
                        }
                    } else {
                        pixels[index++] = palette[value];
                    }
                }
            } else if (this.codec == 0x56F2) {
                while (index < total) {
                    int value = data[pos++] & 255;
                    
                    if (value > 127) {
                        int count = value - 128;
                        while (count-- > 0) {
                            pixels[index++] = palette[data[pos++] & 255];
                        }
                    } else {
                        int color = palette[data[pos++] & 255];
                        while (value-- > 0) {
                            pixels[index++] = color;
                        }
                    }
                }
            } else if (this.codec == 0x1600) {
                while (index < total) {
                    pixels[index++] = palette[data[pos] >> 4 & 15];
                    pixels[index++] = palette[data[pos] & 15];
                    ++pos;
                }
            } else if (this.codec == 0x0400) {
                while (index < total) {
                    pixels[index++] = palette[data[pos] >> 6 & 3];
                    pixels[index++] = palette[data[pos] >> 4 & 3];
                    pixels[index++] = palette[data[pos] >> 2 & 3];
                    pixels[index++] = palette[data[pos] & 3];
                    ++pos;
                }
            } else if (this.codec == 0x0200) {
                while (index < total) {
                    pixels[index++] = palette[data[pos] >> 7 & 1];
                    pixels[index++] = palette[data[pos] >> 6 & 1];
                    pixels[index++] = palette[data[pos] >> 5 & 1];
                    pixels[index++] = palette[data[pos] >> 4 & 1];
                    pixels[index++] = palette[data[pos] >> 3 & 1];
                    pixels[index++] = palette[data[pos] >> 2 & 1];
                    pixels[index++] = palette[data[pos] >> 1 & 1];
                    pixels[index++] = palette[data[pos] & 1];
                    ++pos;
                }
            } else if (this.codec == 0x5602) {
                while (index < total) {
                    pixels[index++] = palette[data[pos++] & 255];
                }
            }
            
            return pixels;
        }
        return null;
    }

    public final void setText(byte[] utf8Text, boolean applyColorCodes) {
        try {
            layoutText(new String(utf8Text, "UTF-8"), applyColorCodes);
        } catch (Exception e) {
        }
    }

    public static int getLineHeight() {
        return lineHeight;
    }

    private void layoutText(String text, boolean applyColorCodes) {
        int start = rangeStart >= 0 ? rangeStart : 0;
        int end = rangeEnd >= 0 ? rangeEnd : text.length();
        
        textHeight = lineHeight;
        textWidth = 0;
        int lineWidth = measureRange(text, start, end, applyColorCodes, true);
        
        if (lineWidth > textWidth) {
            textWidth = lineWidth;
        }
        
        if (textWidth > 0) {
            --textWidth;
        }
    }

    // '^' plus a digit selects a palette page, 0x01 plus a char sets the page, 0x02 escapes the next char
    private int measureRange(String text, int start, int end, boolean applyColorCodes, boolean trackLines) {
        int currentWidth = 0;
        int rangeStartVal = start >= 0 ? start : 0;
        int rangeEndVal = end >= 0 ? end : text.length();
        
        for (int i = rangeStartVal; i < rangeEndVal; ++i) {
            char chr;
            if ((chr = text.charAt(i)) == '^') {
                ++i;
                if (applyColorCodes) {
                    setColorCode(text.charAt(i));
                }
            } else {
                if (chr < ' ') {
                    if (chr == '\n') {
                        if (trackLines) {
                            if (currentWidth > textWidth) {
                                textWidth = currentWidth;
                            }
                            currentWidth = 0;
                            textHeight += lineHeight;
                        }
                        continue;
                    }
                    if (chr == '\u0001') {
                        ++i;
                        continue;
                    }
                    if (chr != '\u0002') {
                        continue;
                    }
                    chr = text.charAt(++i);
                }
                if (textCase == 27) {
                    chr = Character.toUpperCase(chr);
                }
                currentWidth += charAdvance(chr);
            }
        }
        return currentWidth;
    }

    public static int measureWidth(byte[] utf8Text) {
        int width = 0;
        
        try {
            String str = new String(utf8Text, "UTF-8");
            
            for (int i = 0; i < str.length(); ++i) {
                char c;
                if ((c = str.charAt(i)) == '^') {
                    ++i;
                } else if (c != '\n') {
                    width += charAdvance(c);
                }
            }
        } catch (Exception e) {
        }
        
        return width;
    }

    public static int wrapText(byte[] utf8Text, int maxWidth) {
        return wrapTextLines(utf8Text, maxWidth);
    }

    public static int wrapTextLines(byte[] utf8Text, int maxWidth) {
        StringBuffer sb = new StringBuffer();
        int lines = 1;
        int currentWidth = 0;
        
        try {
            wrappedText = new String(utf8Text, "UTF-8");
        } catch (Exception e) {
        }
        
        for (int i = 0; i < wrappedText.length(); i++) {
            char c;
            if ((c = wrappedText.charAt(i)) == '^') {
                sb.append(c);
                sb.append(wrappedText.charAt(++i));
            } else {
                if (c != '\n') {
                    currentWidth += charAdvance(c);
                    if (currentWidth > maxWidth) {
                        currentWidth = charAdvance(c);
                        lines++;
                        sb.append('\n');
                    }
                } else {
                    currentWidth = 0;
                    lines++;
                }
                sb.append(c);
            }
        }
        
        wrappedText = sb.toString();
        return lines;
    }

    private static int charAdvance(char c) {
        return font.charWidth(c) + 3;
    }

    private void setColorCode(char code) {
        if (code >= '0' && code <= '9') {
            int pageIndex;
            if ((pageIndex = code - '0') < this.pageCount) {
                currentPage = pageIndex;
            } else {
                currentPage = this.pageCount - 1;
            }
        }
    }

    public final void setPage(int page) {
        this.currentPage = page < this.pageCount ? page : 0;
    }

    public final void drawText(Graphics g, byte[] utf8Text, int x, int y, int flags) {
        try {
            drawTextString(g, new String(utf8Text, "UTF-8"), x, y, flags);
        } catch (Exception e) {
            return;
        }
    }

    public final void drawTextString(Graphics g, String text, int x, int y, int flags) {
        if ((flags & (Graphics.RIGHT | Graphics.HCENTER | Graphics.BOTTOM | Graphics.VCENTER)) != 0) {
            layoutText(text, false);
            
            if ((flags & Graphics.RIGHT) != 0) {
                x -= textWidth;
            } else if ((flags & Graphics.HCENTER) != 0) {
                x -= textWidth >> 1;
            }
            
            if ((flags & Graphics.BOTTOM) != 0) {
                y -= textHeight;
            } else if ((flags & Graphics.VCENTER) != 0) {
                y -= textHeight >> 1;
            }
        }
        
        int drawXStart = x;
        int savedPage = this.currentPage;
        int start = rangeStart >= 0 ? rangeStart : 0;
        int end = rangeEnd >= 0 ? rangeEnd : text.length();
        
        for (int i = start; i < end; ++i) {
            char chr;
            if ((chr = text.charAt(i)) > ' ') {
                if (chr == '^') {
                    setColorCode(text.charAt(++i));
                    continue;
                }
            } else {
                if (chr == ' ') {
                    x += charAdvance(chr);
                    continue;
                }
                if (chr == '\n') {
                    x = drawXStart;
                    y += lineHeight;
                    continue;
                }
                if (chr == '\u0001') {
                    this.currentPage = text.charAt(++i);
                    continue;
                }
                if (chr != '\u0002') {
                    continue;
                }
                chr = text.charAt(++i);
            }
            
            switch (this.currentPage) {
                case 0:
                    currentColor = 0x003399;
                    break;
                case 1:
                    currentColor = 0x21B121;
                    break;
                case 2:
                    currentColor = 0;
                    break;
                case 3:
                    currentColor = 0xFFFF39;
                    break;
                case 4:
                    currentColor = 0xFF0000;
                    break;
                case 5:
                    currentColor = 0;
                    break;
                case 6:
                    currentColor = 0x9CAEFF;
                    break;
                default:
                    currentColor = 0x00BEFF;
            }
            if (textCase == 27) {
                chr = Character.toUpperCase(chr);
            }
            if (shadowed) {
                g.setColor(0x003399);
                g.drawChar(chr, x - 1, y, 0);
                g.drawChar(chr, x, y - 1, 0);
                g.drawChar(chr, x + 1, y, 0);
                g.drawChar(chr, x, y + 1, 0);
                g.setColor(0xFFFFFF);
            } else {
                g.setColor(currentColor);
            }
            g.drawChar(chr, x, y, 0);
            x += charAdvance(chr);
        }
        
        this.currentPage = savedPage;
        shadowed = false;
    }

    public final int drawTextBlock(Graphics g, byte[] utf8Text, int x, int y, int flags) {
        int lines = 0;
        
        try {
            lines = drawTextLines(g, new String(utf8Text, "UTF-8"), x, y, flags);
        } catch (Exception e) {
        }
        
        return lines;
    }

    private int drawTextLines(Graphics g, String text, int x, int y, int flags) {
        int totalHeight = 0;
        int stringLength = text.length();
        int[] breakPositions = new int[100];
        int lineSpacing = lineHeight;
        int breakCount = 0;
        
        for (int i = 0; i < stringLength; ++i) {
            if (text.charAt(i) == '\n') {
                breakPositions[breakCount++] = i;
                totalHeight += lineSpacing;
            }
        }
        
        breakPositions[breakCount++] = stringLength;
        
        if ((flags & Graphics.BOTTOM) != 0) {
            y -= totalHeight;
        } else if ((flags & Graphics.VCENTER) != 0) {
            y -= totalHeight >> 1;
        }
        
        for (int i = 0; i < breakCount; ++i) {
            rangeStart = i > 0 ? breakPositions[i - 1] + 1 : 0;
            rangeEnd = breakPositions[i];
            drawTextString(g, text, x, y, flags);
            y += lineSpacing;
        }
        
        rangeStart = -1;
        rangeEnd = -1;
        return breakCount;
    }

    public final void drawStyledBytes(Graphics g, byte[] utf8Text, int xOffset, int yOffset, int flags) {
        try {
            drawStyledText(g, new String(utf8Text, "UTF-8"), xOffset, yOffset, flags);
        } catch (Exception e) {
        }
    }

    // Measures text in the glyphs of group 0 as drawStyledText advances through it
    private void layoutGlyphs(String text, int charSpacing) {
        int glyphHeight = this.frameHeights[0] & 255;
        int lineWidth = 0;
        int start = rangeStart >= 0 ? rangeStart : 0;
        int end = rangeEnd >= 0 ? rangeEnd : text.length();
        
        textWidth = 0;
        textHeight = glyphHeight;
        
        for (int i = start; i < end; ++i) {
            char chr = text.charAt(i);
            
            if (chr == '^' || chr == '\u0001') {
                ++i;
            } else if (chr == '\n') {
                lineWidth = 0;
                textHeight += extraLineSpacing + glyphHeight;
            } else if (chr == ' ') {
                lineWidth += (this.frameWidths[0] & 255) + charSpacing;
            } else if (chr > ' ' || chr == '\u0002') {
                int glyphIndex = chr > ' ' ? this.charIndex[chr] & 255 : text.charAt(++i);
                int glyphPart = (readRecordField(glyphIndex, 3) & 16) != 0 ? this.partStart[readRecordField(glyphIndex, 0)] : glyphIndex;
                lineWidth += (this.frameWidths[readRecordField(glyphPart, 0)] & 255) - readRecordField(glyphIndex, 1) + charSpacing;
            }
            
            if (lineWidth > textWidth) {
                textWidth = lineWidth;
            }
        }
    }

    // Draws text with glyphs taken from the parts of group 0
    private void drawStyledText(Graphics g, String text, int x, int y, int flags) {
        int charSpacing = readRecordField(0, 1);
        int baselineOffset = readRecordField(0, 2);
        int adjustedX = x;
        int adjustedY = y - baselineOffset;
        
        if ((flags & (Graphics.RIGHT | Graphics.HCENTER | Graphics.BOTTOM | Graphics.VCENTER)) != 0) {
            layoutGlyphs(text, charSpacing);
            
            if ((flags & Graphics.RIGHT) != 0) {
                adjustedX -= textWidth;
            } else if ((flags & Graphics.HCENTER) != 0) {
                adjustedX -= textWidth >> 1;
            }
            
            if ((flags & Graphics.BOTTOM) != 0) {
                adjustedY -= textHeight;
            } else if ((flags & Graphics.VCENTER) != 0) {
                adjustedY -= textHeight >> 1;
            }
        }
        
        int drawXStart = adjustedX;
        int savedPage = this.currentPage;
        int start = rangeStart >= 0 ? rangeStart : 0;
        int end = rangeEnd >= 0 ? rangeEnd : text.length();
        
        for (int i = start; i < end; ++i) {
            int advance;
            int glyphIndex;
            char chr;
            
            if ((chr = text.charAt(i)) > ' ') {
                if (chr == '^') {
                    setColorCode(text.charAt(++i));
                    continue;
                }
                
                glyphIndex = this.charIndex[chr] & 255;
            } else {
                if (chr == ' ') {
                    advance = this.frameWidths[0] & 255;
                    adjustedX += advance + charSpacing;
                    continue;
                }
                if (chr == '\n') {
                    adjustedX = drawXStart;
                    adjustedY += extraLineSpacing + (this.frameHeights[0] & 255);
                    continue;
                }
                if (chr == '\u0001') {
                    this.currentPage = text.charAt(++i);
                    continue;
                }
                if (chr != '\u0002') {
                    continue;
                }
                glyphIndex = text.charAt(++i);
            }
            
            int glyphPart = glyphIndex;
            if ((readRecordField(glyphIndex, 3) & 16) != 0) {
                glyphPart = this.partStart[readRecordField(glyphIndex, 0)];
            }
            
            int charFrame = readRecordField(glyphPart, 0);
            drawPartAt(g, 0, glyphIndex, adjustedX, adjustedY, 0, 0, 0);
            advance = (this.frameWidths[charFrame] & 255) - readRecordField(glyphIndex, 1);
            adjustedX += advance + charSpacing;
        }
        
        this.currentPage = savedPage;
    }
}
