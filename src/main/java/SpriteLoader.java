import javax.microedition.lcdui.Image;

public class SpriteLoader {
    private static String[] imageNames = new String[8];
    private static Image[] imageCache = new Image[8];
    private int pixelStart;
    private int[] segmentLimits;
    private int blockCount;
    public Image image;
    private int frameWidth;
    private int frameHeight;
    private int cellWidth;
    private int cellHeight;
    private int[] spriteParts;
    private int[] frameWords;
    private int[] overlayWords;
    private byte[] pixelData;
    private char fileLetter;
    private byte[] rawPixels;
    private byte[] outputBuffer;
    private int writePos;
    private static byte[] pngHeaderTemplate;
    private int headerFlags;
    private int paletteEntries;
    private int checksum;
    private byte[] paletteBytes;
    public String loadedName = "";

    public void loadPalette(String path) {
        GameUtil.openDataFile(path);
        this.headerFlags = GameUtil.readSignedByte();
        this.paletteEntries = 1 + GameUtil.readUnsignedByte();
        this.checksum = GameUtil.readInt();
        this.paletteBytes = new byte[this.paletteEntries * 3];
        GameUtil.readBytes(this.paletteBytes, 0, this.paletteBytes.length);
        GameUtil.closeDataFile();
    }

    public void loadSprites(String path) {
        GameUtil.openDataFile(path);
        GameUtil.readSignedByte();
        byte letter = GameUtil.readSignedByte();
        short spriteCount = GameUtil.readShort();
        short overlayCount = GameUtil.readShort();
        int idx = 0;
        this.spriteParts = new int[spriteCount * 4];
        int sprite = 0;
        while (sprite < spriteCount) {
            int word = GameUtil.readInt();
            this.spriteParts[idx] = word >>> 23;
            this.spriteParts[idx + 1] = (word & 0x7fc000) >> 14;
            this.spriteParts[idx + 2] = (word & 0x3f80) >> 7;
            this.spriteParts[idx + 3] = word & 0x7f;
            idx += 4;
            ++sprite;
        }
        if (overlayCount != 0) {
            int ov = 0;
            this.overlayWords = new int[overlayCount];
            int o = 0;
            while (o < overlayCount) {
                this.overlayWords[ov] = GameUtil.readInt();
                ++ov;
                ++o;
            }
        }
        GameUtil.closeDataFile();
        this.buildPng((char)letter + ".pir");
    }

    private void copyBytes(byte[] src, int srcOff, int len) {
        int n = 0;
        while (n < len) {
            this.outputBuffer[this.writePos + n] = src[srcOff + n];
            ++n;
        }
        this.writePos += len;
    }

    private void writeInt(int value) {
        this.outputBuffer[this.writePos++] = (byte)(value >> 24 & 255);
        this.outputBuffer[this.writePos++] = (byte)(value >> 16 & 255);
        this.outputBuffer[this.writePos++] = (byte)(value >> 8 & 255);
        this.outputBuffer[this.writePos++] = (byte)(value & 255);
    }

    // Assembles a PNG file in memory from the template chunks, the palette and the pixel rows.
    public byte[] buildPng(String name) {
        if (pngHeaderTemplate == null) {
            pngHeaderTemplate = new byte[64];
            GameUtil.openDataFile("pngDat.bin");
            GameUtil.readBytes(pngHeaderTemplate, 0, 64);
            GameUtil.closeDataFile();
        }
        GameUtil.openDataFile(name);
        byte header = GameUtil.readSignedByte();
        String path;
        if (this.fileLetter == '\u0000') {
            path = (char)GameUtil.readSignedByte() + ".ppl";
        } else {
            GameUtil.readSignedByte();
            path = this.fileLetter + ".ppl";
        }
        short width = GameUtil.readShort();
        short height = GameUtil.readShort();
        int mode = header & 3;
        int filteredSize = (width + 1) * height;
        byte fillByte = 0;
        if (mode == 1) {
            this.frameWidth = width;
            this.frameHeight = height;
            this.outputBuffer = new byte[4];
            this.writePos = 0;
            this.outputBuffer[0] = (byte)(width >> 8 & 255);
            this.outputBuffer[1] = (byte)(width & 255);
            this.outputBuffer[2] = (byte)(height >> 8 & 255);
            this.outputBuffer[3] = (byte)(height & 255);
            if (!name.equals(this.loadedName)) {
                this.pixelData = new byte[width * height];
                GameUtil.readBytes(this.pixelData, 0, this.pixelData.length);
                if (PinballCanvas.cacheImages) {
                    this.loadedName = name;
                }
            }
            GameUtil.closeDataFile();
            this.loadPalette(path);
            return this.outputBuffer;
        }
        int hdrA = GameUtil.readInt();
        int hdrB = GameUtil.readInt();
        int hdrC = GameUtil.readInt();
        if (mode == 2) {
            this.cellWidth = width;
            this.cellHeight = height;
            fillByte = GameUtil.readSignedByte();
            byte letter = GameUtil.readSignedByte();
            this.frameWords = new int[GameUtil.readShort()];
            int k = 0;
            while (k < this.frameWords.length) {
                this.frameWords[k] = GameUtil.readInt();
                ++k;
            }
            GameUtil.closeDataFile();
            this.loadSprites((char)letter + ".pts");
        }
        if (mode == 0) {
            // each row is preceded by a zero filter byte
            this.rawPixels = new byte[(width + 1) * height];
            int k = 0;
            while (k < height) {
                this.rawPixels[k * (width + 1)] = 0;
                GameUtil.readBytes(this.rawPixels, k * (width + 1) + 1, width);
                ++k;
            }
            GameUtil.closeDataFile();
            this.loadPalette(path);
        }
        int chunkLimit = Short.MAX_VALUE - Short.MAX_VALUE % (width + 1);
        this.blockCount = 1 + (filteredSize - 1) / chunkLimit;
        int totalSize = 33 + (12 + this.paletteEntries * 3) + 13 * (this.headerFlags & 1) + (18 + 5 * this.blockCount + (width + 1) * height) + 12;
        this.outputBuffer = new byte[totalSize];
        this.writePos = 0;
        this.copyBytes(pngHeaderTemplate, 0, 29);
        this.outputBuffer[18] = (byte)(width >> 8 & 255);
        this.outputBuffer[19] = (byte)(width & 255);
        this.outputBuffer[22] = (byte)(height >> 8 & 255);
        this.outputBuffer[23] = (byte)(height & 255);
        this.writeInt(hdrA);
        this.writeInt(this.paletteEntries * 3);
        this.copyBytes(pngHeaderTemplate, 42, 4);
        this.copyBytes(this.paletteBytes, 0, this.paletteBytes.length);
        this.writeInt(this.checksum);
        if ((this.headerFlags & 1) == 1) {
            this.copyBytes(pngHeaderTemplate, 29, 13);
        }
        this.writeInt(filteredSize + this.blockCount * 5 + 6);
        this.copyBytes(pngHeaderTemplate, 46, 6);
        int consumed = 0;
        if (mode != 0) {
            this.pixelStart = this.writePos + 5;
            this.segmentLimits = new int[4];
            this.segmentLimits[0] = 999999999;
            this.segmentLimits[1] = 999999999;
            this.segmentLimits[2] = 999999999;
        }
        int block = 0;
        while (block < this.blockCount) {
            if (mode != 0 && block > 0) {
                this.segmentLimits[block - 1] = this.writePos;
            }
            // uncompressed block header: final flag, length and its complement
            int blockLen;
            if (consumed + chunkLimit >= filteredSize) {
                this.outputBuffer[this.writePos++] = 1;
                blockLen = filteredSize - consumed;
            } else {
                this.outputBuffer[this.writePos++] = 0;
                blockLen = chunkLimit;
            }
            this.outputBuffer[this.writePos++] = (byte)(blockLen & 255);
            this.outputBuffer[this.writePos++] = (byte)(blockLen >> 8 & 255);
            this.outputBuffer[this.writePos] = (byte)(~this.outputBuffer[this.writePos - 2]);
            this.outputBuffer[this.writePos + 1] = (byte)(~this.outputBuffer[this.writePos - 1]);
            this.writePos += 2;
            if (mode == 0) {
                this.copyBytes(this.rawPixels, consumed, blockLen);
            } else {
                this.writePos += blockLen;
            }
            consumed += blockLen;
            ++block;
        }
        if (mode != 0) {
            this.pixelStart = this.pixelStart + 1;
            int pos = this.pixelStart - 1;
            int col = this.cellWidth;
            int zeroCount = 0;
            int seg = 0;
            int n = 0;
            while (n < this.cellHeight * this.cellWidth + zeroCount) {
                int segOffset;
                if (pos >= this.segmentLimits[1] - 5) {
                    segOffset = 10;
                } else if (pos >= this.segmentLimits[0]) {
                    segOffset = 5;
                } else {
                    segOffset = 0;
                }
                if (col == this.cellWidth) {
                    this.outputBuffer[pos + segOffset] = 0;
                    col = -1;
                    ++zeroCount;
                } else {
                    this.outputBuffer[pos + segOffset] = fillByte;
                }
                ++pos;
                ++col;
                ++n;
            }
            this.composeFrame();
        }
        this.writePos = totalSize - 20;
        this.writeInt(hdrC);
        this.writeInt(hdrB);
        this.copyBytes(pngHeaderTemplate, 52, 12);
        this.spriteParts = null;
        this.frameWords = null;
        this.overlayWords = null;
        if (!PinballCanvas.cacheImages) {
            this.pixelData = null;
        }
        this.rawPixels = null;
        this.paletteBytes = null;
        System.gc();
        return this.outputBuffer;
    }

    private void composeFrame() {
        int srcX = 0;
        int srcY = 0;
        int ticks = 0;
        int vi = 0;
        while (vi < this.frameWords.length) {
            int useDelta;
            if (++ticks > 20) {
                RaceSimulator.canvas.drawLoadProgress();
                ticks = 0;
            }
            int remaining;
            if ((this.frameWords[vi] & 1) == 1) {
                useDelta = 1;
                remaining = 100;
            } else {
                useDelta = 0;
                remaining = 1;
            }
            int deltaIndex = 0;
            while (remaining > 0) {
                --remaining;
                int cellX;
                int cellY;
                int partBase;
                int flipMode;
                int flipA;
                int flipB;
                int flipC;
                int transformBits;
                if (useDelta == 0) {
                    cellX = this.frameWords[vi] >>> 23;
                    cellY = (this.frameWords[vi] & 0x7fc000) >>> 14;
                    partBase = (this.frameWords[vi] >> 5 & 0x1ff) * 4;
                    flipMode = (this.frameWords[vi] & 31) >> 3;
                    flipA = (this.frameWords[vi] & 4) >> 2;
                    flipB = (this.frameWords[vi] & 2) >> 1;
                    transformBits = this.frameWords[vi] & 31;
                } else {
                    int deltaSlot = (this.frameWords[vi] >> 5 & 0x1ff) + deltaIndex;
                    ++deltaIndex;
                    cellX = (this.frameWords[vi] >>> 23) + (this.overlayWords[deltaSlot] >>> 23);
                    cellY = (this.frameWords[vi] & 0x7fc000) >>> 14;
                    cellY += (this.overlayWords[deltaSlot] & 0x7fc000) >>> 14;
                    partBase = (this.overlayWords[deltaSlot] >> 5 & 0x1ff) * 4;
                    flipMode = (this.overlayWords[deltaSlot] & 31) >> 3;
                    flipA = (this.overlayWords[deltaSlot] & 4) >> 2;
                    flipB = (this.overlayWords[deltaSlot] & 2) >> 1;
                    int resetFlag = this.overlayWords[deltaSlot] & 1;
                    transformBits = this.overlayWords[deltaSlot] & 31;
                    if (resetFlag == 1) {
                        remaining = 0;
                        useDelta = 0;
                        deltaIndex = 0;
                    }
                }
                int partX = this.spriteParts[partBase + 0];
                int partY = this.spriteParts[partBase + 1];
                int partW = this.spriteParts[partBase + 2];
                int partH = this.spriteParts[partBase + 3];
                // when the rotation swaps the axes, flipC keeps the original width
                if (flipMode != 0 && flipMode != 2) {
                    flipC = partW;
                    partW = partH;
                    partH = flipC;
                } else {
                    flipC = 0;
                }
                int rowY = cellY;
                int rowOff = 0;
                int baseIdx = cellY * this.cellWidth + cellX + this.pixelStart;
                int destIdx = baseIdx + rowY;
                int py = 0;
                while (py < partH) {
                    int px = 0;
                    while (px < partW) {
                        if (flipMode == 0) {
                            srcX = px;
                            srcY = py;
                        }
                        if (transformBits != 0) {
                            if (flipMode != 0) {
                                if (flipMode == 3) {
                                    srcX = partH - 1 - py;
                                    srcY = px;
                                } else if (flipMode == 2) {
                                    srcX = partW - 1 - px;
                                    srcY = partH - 1 - py;
                                } else if (flipMode == 1) {
                                    srcX = py;
                                    srcY = partW - 1 - px;
                                }
                            }
                            if (flipB == 1) {
                                if (flipC == 0) {
                                    srcX = partW - 1 - srcX;
                                } else {
                                    srcY = partW - 1 - srcY;
                                }
                            }
                            if (flipA == 1) {
                                if (flipC == 0) {
                                    srcY = partH - 1 - srcY;
                                } else {
                                    srcX = partH - 1 - srcX;
                                }
                            }
                        }
                        if (px + cellX < this.cellWidth && cellY + py < this.cellHeight) {
                            int dst = destIdx + px;
                            int shift;
                            if (dst > this.segmentLimits[1] - 5) {
                                shift = 10;
                            } else if (dst > this.segmentLimits[0]) {
                                shift = 5;
                            } else {
                                shift = 0;
                            }
                            byte pix = this.pixelData[srcX + partX + (srcY + partY) * this.frameWidth];
                            if (pix != 0) {
                                this.outputBuffer[dst + shift] = pix;
                            }
                        }
                        ++px;
                    }
                    if (py != partH) {
                        ++rowY;
                        rowOff += this.cellWidth;
                        destIdx = baseIdx + rowY + rowOff;
                    }
                    ++py;
                }
            }
            ++vi;
        }
    }

    public int[] loadTable(int index, int type) {
        int count = 0;
        if (type == 0) {
            GameUtil.openDataFile("animations" + index + ".bin");
            if (index == 0) {
                count = 644;
            }
            if (index == 1) {
                count = 154;
            }
            if (index == 2) {
                count = 224;
            }
        }
        if (type == 1) {
            GameUtil.openDataFile("overlay" + index + ".bin");
            if (index == 0) {
                count = 469;
            }
            if (index == 2) {
                count = 119;
            }
        }
        if (type == 2) {
            GameUtil.openDataFile("fd");
            count = 112;
        }
        if (type == 3) {
            GameUtil.openDataFile("la");
            count = 148;
        }
        if (type == 4) {
            GameUtil.openDataFile("lac");
            count = 102;
        }
        int[] table = new int[count];
        int idx = 0;
        while (idx < count) {
            table[idx] = GameUtil.readShort();
            ++idx;
        }
        GameUtil.closeDataFile();
        return table;
    }

    public Image loadImage(String name) {
        int found = 0;
        if (PinballCanvas.cacheImages) {
            for (int idx = 0; idx < imageNames.length && found == 0; ++idx) {
                if (imageNames[idx] == null || !name.equals(imageNames[idx])) continue;
                this.image = imageCache[idx];
                found = 1;
            }
            if (found == 0) {
                this.image = Image.createImage(this.buildPng(name), 0, this.outputBuffer.length);
                for (int idx = 0; idx < imageNames.length; ++idx) {
                    if (imageNames[idx] != null) continue;
                    imageNames[idx] = name;
                    imageCache[idx] = this.image;
                    idx = 100;
                }
            }
        } else {
            this.image = Image.createImage(this.buildPng(name), 0, this.outputBuffer.length);
        }
        this.outputBuffer = null;
        System.gc();
        return Image.createImage(this.image.getWidth(), this.image.getHeight());
    }

    public byte[] buildPngWithPrefix(String name, char letter) {
        this.fileLetter = letter;
        return this.buildPng(name);
    }
}
