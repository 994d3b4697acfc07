/*
 * Loads a packed sprite resource and turns each frame into an Image by building a complete
 * in-memory image file around the stored pixel rows. It uses a template byte array, a CRC-32
 * routine and an uncompressed deflate block header. load reads the header, picks a palette by flag
 * bits (embedded, recoloured, shared or read from another resource), then builds one image per
 * frame, optionally mirroring its rows and choosing the matching stored checksum trailer.
 * Per-frame x and y offsets place each frame within its cell for drawFrame, and the static
 * getCached methods share sheets through MainMidlet's cache.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
  /**
   * Tint weights for palette mode 16. The Add values are premultiplied, so a channel value v
   * becomes (v*mul + (256-mul)*c)/256 for the matching byte c; e.g. mul 128 and c 255 turn v 0
   * into 127.
   */
  public static final int rMul = TimerUtil.readByte(22) & 0xFF;
  public static final int gMul = TimerUtil.readByte(23) & 0xFF;
  public static final int bMul = TimerUtil.readByte(24) & 0xFF;
  public static final int rAdd = (256 - rMul) * (TimerUtil.readByte(25) & 0xFF) * 256;
  public static final int gAdd = (256 - gMul) * (TimerUtil.readByte(26) & 0xFF) * 256;
  public static final int bAdd = (256 - bMul) * (TimerUtil.readByte(27) & 0xFF) * 256;
  public static final byte[] pngTemplate = new byte[]{
    -119, 80, 78, 71, 13, 10, 26, 10,
    0, 0, 0, 13, 73, 72, 68, 82,
    0, 0, 0, 0, 0, 0, 0, 0,
    8, 3, 0, 0, 0, 0, 0, 0,
    1, 116, 82, 78, 83, 0, 64, -26,
    -40, 102, 73, 68, 65, 84, 120, -38,
    1, 0, 0, 0, 0, 73, 69, 78,
    68, -82, 66, 96, -126, 0, 0, 0,
    0, 80, 76, 84, 69};
  /**
   * Palette for flag 16384; while null, that flag leaves the embedded palette in use unless a
   * later-checked flag supplies one.
   */
  public static byte[] sharedPalette = null;
  public static long[] crcTable = null;
  /**
   * Signed offsets of each frame's top-left corner within its cell, added by drawFrame and
   * recomputed by load when a frame is mirrored.
   */
  public byte[] frameOffsetX;
  public byte[] frameOffsetY;
  public Image[] frames;
  private int cellWidth;
  private int cellHeight;

  /**
   * Loads the numbered resource directly, bypassing the cache; e.g. 7 gives "/k07.hex" and 12
   * gives "/k12.hex".
   */
  public SpriteSheet(int flags, int number) {
    this.load(flags, "/k" + (number < 10 ? "0" : "") + number + ".hex");
  }

  public SpriteSheet(int flags, String name) {
    this.load(flags, name);
  }

  /**
   * Standard reflected CRC-32 over data[start, end), with its 256-entry table built on first use;
   * the & 0xFF cancels the sign extension of negative bytes.
   */
  public static final int crc32(int start, int end, byte[] data) {
    if (crcTable == null) {
      crcTable = new long[256];
      for (int i = 0; i < 256; ++i) {
        long c = i;
        for (int k = 7; k >= 0; --k) {
          int m = (c & 1L) == 1L ? 1 : 0;
          c >>= 1;
          if (m != 0) {
            c ^= 0xEDB88320L;
          }
        }
        crcTable[i] = c;
      }
    }

    long l = 4294967295L;
    for (int i = start; i < end; ++i) {
      l = l >> 8 ^ crcTable[(int) ((l ^ data[i]) & 0xFFL)];
    }
    return (int) (l ^ 0xFFFFFFFFL);
  }

  /**
   * Loops because one read may return fewer bytes than asked; stops at end of stream or when
   * length bytes are in, swallowing exceptions and leaving any rest of the buffer as it was.
   */
  public static final void readFullyRange(InputStream in, byte[] buffer, int offset, int length) {
    try {
      int count;
      do {
        count = in.read(buffer, offset, length);
        offset += count;
        length -= count;
      } while ((count != -1) && (length > 0));
    } catch (Exception e) {
    }
  }

  public static final void readFully(InputStream in, byte[] buffer) {
    readFullyRange(in, buffer, 0, buffer.length);
  }

  public static final void setSharedPalette(byte[] data) {
    sharedPalette = data;
  }

  /**
   * Copies the palette after the 4-byte header (entry count in data[3], 0 meaning 256) and
   * recolours it. Modes 256 and 8192 give weighted grey levels that turn white into 126 and 46;
   * mode 16 tints with the static weights; any other mode returns an unchanged copy.
   */
  public final byte[] transformPalette(int mode, byte[] data) {
    int i = data[3] & 255;
    if (i == 0) {
      i = 256;
    }

    byte[] palette = new byte[i * 3];
    System.arraycopy(data, 4, palette, 0, palette.length);

    for (i = 0; i < palette.length / 3; ++i) {
      int j = i * 3;
      int r = (palette[(j + 0)] & 255) << 8;
      int g = (palette[(j + 1)] & 255) << 8;
      int b = (palette[(j + 2)] & 255) << 8;
      switch (mode) {
        case 256: {
          int gray = r * 38 + g * 75 + b * 14;
          palette[(j + 0)] = (byte) (gray >> 16);
          palette[(j + 1)] = (byte) (gray >> 16);
          palette[(j + 2)] = (byte) (gray >> 16);
          break;
        }
        case 8192: {
          int dark = r * 14 + g * 28 + b * 5;
          palette[(j + 0)] = (byte) (dark >> 16);
          palette[(j + 1)] = (byte) (dark >> 16);
          palette[(j + 2)] = (byte) (dark >> 16);
          break;
        }
        case 16: {
          r *= rMul;
          g *= gMul;
          b *= bMul;
          r += rAdd;
          g += gAdd;
          b += bAdd;
          palette[(j + 0)] = (byte) (r >> 16);
          palette[(j + 1)] = (byte) (g >> 16);
          palette[(j + 2)] = (byte) (b >> 16);
        }
      }

    }

    return palette;
  }

  /**
   * Mirrors each row in place. Rows are width+1 bytes whose leading byte is skipped, and offset
   * points at the first row's leading byte; for width 5, two pairs are swapped and the middle byte
   * stays.
   */
  public final void flipHorizontal(byte[] data, int offset, int width, int height) {
    int i = width / 2 - 1;
    ++offset;
    for (int j = height - 1; j >= 0; --j) {
      int k = offset - 1 + width;
      int n = offset;
      for (int m = i; m >= 0; --m) {
        byte b = data[n];
        data[(n++)] = data[k];
        data[(k--)] = b;
      }

      offset += width + 1;
    }
  }

  /**
   * Swaps whole rows from the top and bottom toward the middle, skipping each leading byte; with
   * an odd height the middle row stays put.
   */
  public final void flipVertical(byte[] data, int offset, int width, int height) {
    ++offset;
    int i = offset + (width + 1) * (height - 1);
    for (int j = height / 2 - 1; j >= 0; --j) {
      int k = offset;
      for (int m = i; m < width + i; ++m) {
        byte b = data[k];
        data[(k++)] = data[m];
        data[(m)] = b;
      }
      offset += width + 1;
      i -= width + 1;

    }
  }

  public final int getFrameCount() {
    return this.frames == null ? 0 : this.frames.length;
  }

  public final int getFrameHeight(int frame) {
    return this.frames[frame] == null ? 0 : this.frames[frame].getHeight();
  }

  public final int getCellHeight() {
    return this.cellHeight;
  }

  public final Image getFrame(int frame) {
    return this.frames[frame];
  }

  public final int getFrameWidth(int frame) {
    return this.frames[frame] == null ? 0 : this.frames[frame].getWidth();
  }

  public final int getCellWidth() {
    return this.cellWidth;
  }

  /**
   * Any failure stops loading silently, leaving later frames null; a missing resource leaves
   * frames null, so getFrameCount reports 0.
   */
  public final void load(int flags, String name) {

    try {
      byte[] palette = null;

      InputStream stream = MainMidlet.openResource(name);
      if (stream == null) {
        return;
      }
      // A two-byte little-endian length comes before the sheet data.
      byte[] data = new byte[stream.read() & 255 | stream.read() << 8];
      readFully(stream, data);
      stream.close();
      // Byte 0 holds format bits: 32 means x-mirrored trailers are stored, 64 y-mirrored ones, and
      // bit 4 clear means a palette is embedded; bytes 1 and 2 give the cell size.
      int canFlipX = (data[0] & 32) == 32 ? 1 : 0;
      cellWidth = data[1] & 255;
      cellHeight = data[2] & 255;
      int canFlipY = (data[0] & 64) == 64 ? 1 : 0;
      int embeddedPalette = (data[0] & 4) == 0 ? 1 : 0;
      // Each matching flag replaces the palette, so when several are set the last checked wins:
      // 512, then 8192, 16384, 16 and 256.
      if ((flags & 256) > 0) {
        palette = transformPalette(256, data);
      }
      if ((flags & 0x10) > 0) {
        palette = transformPalette(16, data);
      }
      if ((flags & 16384) > 0) {
        palette = sharedPalette;
      }
      if ((flags & 8192) > 0) {
        palette = transformPalette(8192, data);
      }

      if ((flags & 512) > 0) {
        palette = MainMidlet.readPalette("/k42.hex");
      }
      int paletteSize;
      if (palette == null) {
        paletteSize = 3 * (data[3] & 255);
        if (paletteSize == 0) {
          paletteSize = 768;
        }
      } else {
        paletteSize = palette.length;
      }
      // Palette block: 8 template bytes with the colour byte count in bytes 2 and 3, then the
      // colours and a 4-byte checksum.
      byte[] plte = new byte[12 + paletteSize];
      System.arraycopy(pngTemplate, 61, plte, 0, 8);
      plte[2] = (byte) ((paletteSize >> 8) & 0xFF);
      plte[3] = (byte) (paletteSize & 0xFF);
      // The embedded colours are copied along with the 4 bytes stored after them as their
      // checksum; a replacement palette gets a freshly computed CRC instead.
      if (palette == null) {
        System.arraycopy(data, 4, plte, 8, 4 + paletteSize);
      } else {
        System.arraycopy(palette, 0, plte, 8, paletteSize);
        writeInt(plte, paletteSize + 8, crc32(4, 8 + paletteSize, plte));
      }
      // the frame table follows the header and, when present, the embedded palette
      int embeddedSize = (data[3] & 255) == 0 ? 768 : 3 * (data[3] & 255);
      // The frame table starts after the 4 header bytes, plus the colours and their 4-byte
      // checksum when a palette is embedded.
      int pos = 4 + (embeddedPalette != 0 ? embeddedSize + 4 : 0);
      frames = new Image[data[pos++]];
      this.frameOffsetX = new byte[this.frames.length];
      this.frameOffsetY = new byte[this.frames.length];

      for (int frame = 0; frame < frames.length; ++frame) {
        frameOffsetX[frame] = data[(pos++)];
        int w = data[(pos++)] & 255;
        int h;
        // A zero width marks an empty frame: two header bytes are skipped and its Image stays
        // null, so drawFrame ignores it and the size getters report 0.
        if (w == 0) {
          pos += 2;
        } else {
          frameOffsetY[frame] = data[(pos++)];
          h = data[(pos++)] & 255;
          // Each row carries one extra leading byte, so a 255x255 frame needs 256*255 = 65280
          // bytes, which still fits the 16-bit stored-block length.
          int dataSize = (w + 1) * h;
          if (h != 0) {
            // each stored orientation has its own 8-byte checksum trailer
            int trailerOffset = 0;
            int trailerTotal = 8;
            // Room for the template pieces, the palette block, the pixel rows, one 8-byte trailer
            // and, unless flag 0x40 is set, 13 more template bytes.
            byte[] png = new byte[68 + plte.length + dataSize + ((flags & 0x40) == 0 ? 13 : 0)];
            int out = 33 + plte.length;
            System.arraycopy(pngTemplate, 0, png, 0, 29);
            // Width and height go into the template copy as big-endian values, then a CRC over
            // bytes 12 to 28 is written at 29.
            png[18] = (byte) (w >> 8 & 0xFF);
            png[19] = (byte) (w & 0xFF);
            png[22] = (byte) (h >> 8 & 0xFF);
            png[23] = (byte) (h & 0xFF);
            writeInt(png, 29, crc32(12, 29, png));
            System.arraycopy(plte, 0, png, 33, plte.length);
            if ((flags & 0x40) == 0) {
              System.arraycopy(pngTemplate, 29, png, out, 13);
              out += 13;
            }
            writeInt(png, out, 11 + dataSize);
            out += 4;
            System.arraycopy(pngTemplate, 42, png, out, 6);
            out += 6;
            // The rows are copied uncompressed after a single final stored-block header; the
            // length written just before is 11 more than the row data.
            int dataStart = writeStoredHeader(png, out, dataSize, true);
            System.arraycopy(data, pos, png, dataStart, dataSize);
            int dataEnd = pos + dataSize;
            // Trailers are stored in the order base, x-mirrored, y-mirrored, both, each present
            // only if its flip is allowed. With both allowed and both flips requested,
            // trailerOffset becomes 24 and trailerTotal 32.
            if (canFlipX != 0) {
              if ((flags & 0x20) != 0) {
                flipHorizontal(png, dataStart, w, h);
                trailerOffset = trailerTotal;
                frameOffsetX[frame] = (byte) (cellWidth - frameOffsetX[frame] - w);
              }
              trailerTotal += 8;
            }
            if (canFlipY != 0) {
              if ((flags & 1024) != 0) {
                flipVertical(png, dataStart, w, h);
                trailerOffset = trailerTotal;
                frameOffsetY[frame] = (byte) (cellHeight - frameOffsetY[frame] - h);
              }
              trailerTotal += 8;
              if (canFlipX != 0) {
                if (((flags & 0x20) != 0) && ((flags & 1024) != 0)) {
                  trailerOffset = trailerTotal;
                }
                trailerTotal += 8;
              }
            }
            int end = dataStart + dataSize;
            int trailerPos = dataEnd + trailerOffset;
            System.arraycopy(data, trailerPos, png, end, 8);
            // Skip every trailer of this frame, whichever was used, so pos lands on the next
            // frame's entry.
            pos = trailerPos + (trailerTotal - trailerOffset);
            end += 8;
            System.arraycopy(pngTemplate, 49, png, end, 12);
            end += 12;
            frames[frame] = Image.createImage(png, 0, png.length);

          }
        }
      }
    } catch (Exception e) {
    }
    System.gc();
  }

  /**
   * Writes a 5-byte deflate stored-block header: the final-block flag, then the length and its
   * ones' complement, both little-endian. Returns the offset just after it.
   */
  public final int writeStoredHeader(byte[] buffer, int offset, int length, boolean last) {
    buffer[(offset++)] = (byte) (last ? 1 : 0);
    buffer[(offset++)] = (byte) (length & 255);
    buffer[(offset++)] = (byte) (length >> 8 & 255);
    length = 65535 - length;
    buffer[(offset++)] = (byte) (length & 255);
    buffer[(offset++)] = (byte) (length >> 8 & 255);
    return offset;
  }

  /**
   * Big-endian, most significant byte first.
   */
  private void writeInt(byte[] buffer, int offset, int value) {
    buffer[(offset++)] = (byte) (value >> 24);
    buffer[(offset++)] = (byte) (value >> 16);
    buffer[(offset++)] = (byte) (value >> 8);
    buffer[(offset)] = (byte) value;
  }

  /**
   * Draws nothing for a missing sheet, an index past the end or an empty frame; otherwise shifts
   * by the frame's offsets so frames line up within the cell.
   */
  public final void drawFrame(Graphics g, int frame, int x, int y) {
    if ((this.frames == null) || (frame >= this.frames.length) || (this.frames[frame] == null)) {
      return;
    }
    int i = x + this.frameOffsetX[frame];
    int j = y + this.frameOffsetY[frame];
    g.drawImage(this.frames[frame], i, j, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Looks up the lower-cased name with these exact flags and, on a miss, appends a new sheet to
   * MainMidlet's cache. The same name with other flags is loaded and cached separately, and a
   * sheet whose resource is missing is still cached, with no frames.
   */
  public static final SpriteSheet getCachedWithFlags(String name, int flags) {
    SpriteSheet sheet = null;
    try {
      String str = name.toLowerCase();
      sheet = MainMidlet.findImage(str, flags);
      if (sheet == null) {
        int i = MainMidlet.imageKeys.length;
        MainMidlet.ensureCapacity(i);
        MainMidlet.imageKeys[i] = str;
        sheet = new SpriteSheet(flags, str);
        MainMidlet.images[i] = sheet;
        MainMidlet.imageFlags[i] = flags;
      }
    } catch (Exception e) {
    }
    return sheet;
  }

  public static final SpriteSheet getCached(String name) {
    return getCachedWithFlags(name, 0);
  }

  /**
   * Same zero-padded name as the numbered constructor, but goes through the cache.
   */
  public static final SpriteSheet getNumbered(int number, int flags) {
    return getCachedWithFlags("/k" + (number < 10 ? "0" : "") + number + ".hex", flags);
  }

}
