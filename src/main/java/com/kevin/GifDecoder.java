/*
 * Reads the whole stream into a byte array, then walks the GIF blocks with one cursor, pos, which
 * read, readShort, readColors and decodeImage all share, so every step must leave pos just past
 * what it consumed. parse keeps one screen-sized ARGB canvas and paints each image onto it,
 * applying the previous frame's disposal first. After each image it snapshots the canvas into a
 * Bitmap. Frames and their delays go into two parallel lists that GifView reads directly, and a
 * read beyond the data throws, which ends parsing.
 */
package com.kevin;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * GIF解码器: each frame of a GIF87a/89a becomes a screen-sized ARGB_8888 Bitmap, drawn over the
 * earlier ones as their disposal asks (global/local colour tables, graphic control extension, plain
 * and interlaced LZW data; other extensions skipped). GifAction gets parseOk(true, index) per frame,
 * then parseOk(true, -1), or parseOk(false, -1) if no frame could be read; a file cut short keeps
 * the frames before the cut.
 */
public class GifDecoder {
	/**
	 * 4096 × 4096 = 16,777,216 pixels, and at four bytes each an int canvas that size takes 64 MB,
	 * so larger screens and frames are refused before anything is allocated.
	 */
	private static final int MAX_PIXELS = 4096 * 4096; // 防止损坏的尺寸耗尽内存
	final List<Bitmap> frames = new ArrayList<Bitmap>();
	final List<Integer> delays = new ArrayList<Integer>(); // 每帧延时(毫秒)
	private GifAction action;
	private byte[] data;
	private int pos;

	public GifDecoder(GifAction action) {
		this.action = action;
	}

	/** 读取并关闭输入流, 解码所有帧 (the outcome goes to the GifAction). */
	public void read(InputStream is) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n = is.read(buf); n > 0; n = is.read(buf))
				out.write(buf, 0, n);
			is.close();
			data = out.toByteArray();
			parse();
		} catch (Exception e) {
			// 数据不完整或格式错误, keep what was decoded so far
		}
		// This runs even after an exception, so the final callback always comes; it reports true
		// when at least one frame reached the list.
		action.parseOk(frames.size() > 0, -1);
	}

	private void parse() throws IOException {
		// 13 bytes is the smallest header plus logical screen descriptor; only the signature is
		// checked, not the version bytes.
		if (data.length < 13 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F')
			throw new IOException("not a GIF");
		pos = 6;
		// The sizes are little-endian; packed holds the global colour table flag (0x80) and its
		// size bits.
		int width = readShort(), height = readShort(), packed = read();
		pos += 2; // 背景色索引, 宽高比
		if (width <= 0 || height <= 0 || (long) width * height > MAX_PIXELS)
			throw new IOException("bad screen size");
		// The table size is 2 << n, so n = 0 gives 2 colours and n = 7 gives 256; null means every
		// frame must bring its own table.
		int[] gct = (packed & 0x80) != 0 ? readColors(2 << (packed & 7)) : null;
		int[] canvas = new int[width * height], saved = null;
		// trans of -1 means no transparent index; dispose is the pending control value for the
		// next image, and lastDispose belongs to the image just drawn.
		int delay = 0, trans = -1, dispose = 0, lastDispose = 0;
		int[] last = new int[4]; // 上一帧的 x, y, w, h
		// In the GIF format 0x3B is the trailer, 0x21 starts an extension and 0x2C an image
		// descriptor.
		for (int code = read(); code != 0x3B; code = read()) {
			if (code == 0x21) { // 扩展块, 0xF9 = 图形控制扩展
				if (read() == 0xF9) {
					// After the label, pos sits on the block size byte, so pos+1 is the packed
					// field (disposal in bits 2-4, transparency flag in bit 0), pos+2..3 the delay
					// in hundredths of a second and pos+4 the transparent index; delay bytes 0x0A
					// 0x00 give 10 × 10 = 100 ms.
					dispose = (data[pos + 1] >> 2) & 7;
					delay = ((data[pos + 2] & 0xff) | (data[pos + 3] & 0xff) << 8) * 10;
					trans = (data[pos + 1] & 1) != 0 ? data[pos + 4] & 0xff : -1;
				}
				// Nothing above moved pos, so this loop skips every sub-block, the control block
				// included, up to the zero terminator.
				for (int n = read(); n > 0; n = read())
					pos += n;
				continue;
			}
			if (code != 0x2C) // 图像描述符
				throw new IOException("unknown block");
			// The image position and size are relative to the logical screen; p carries the local
			// table flag (0x80), the interlace flag (0x40) and the table size bits.
			int ix = readShort(), iy = readShort(), iw = readShort(), ih = readShort(), p = read();
			int[] colors = (p & 0x80) != 0 ? readColors(2 << (p & 7)) : gct;
			if (colors == null || (long) iw * ih > MAX_PIXELS)
				throw new IOException("no colour table or frame too large");
			// The image is decoded before disposal runs so that pos passes the image data; the
			// result has one byte per pixel, with rows in file order.
			byte[] pixels = decodeImage(iw * ih);
			// 上一帧的disposal: 2 clears its area, 3 restores what was under it
			for (int y = last[1]; lastDispose == 2 && y < Math.min(last[1] + last[3], height); y++)
				for (int x = last[0]; x < Math.min(last[0] + last[2], width); x++)
					canvas[y * width + x] = 0;
			if (lastDispose == 3 && saved != null)
				System.arraycopy(saved, 0, canvas, 0, canvas.length);
			// The snapshot is taken before this frame paints, so a later disposal of 3 undoes
			// exactly this frame.
			saved = dispose == 3 ? canvas.clone() : null;
			// 隔行扫描: stored rows are lines 0,8,16.. then 4,12.. then 2,6.. then 1,3..
			int[] start = (p & 0x40) != 0 ? new int[] { 0, 4, 2, 1 } : new int[] { 0 };
			int[] step = (p & 0x40) != 0 ? new int[] { 8, 8, 4, 2 } : new int[] { 1 };
			for (int pass = 0, row = 0; pass < start.length; pass++)
				for (int line = start[pass]; line < ih; line += step[pass], row++)
					for (int col = 0, y = iy + line; col < iw && y < height; col++) {
						int index = pixels[row * iw + col] & 0xff;
						// Pixels off the screen, transparent indexes and indexes past the table
						// are left unwritten, so the canvas underneath shows through.
						if (ix + col < width && index != trans && index < colors.length)
							canvas[y * width + ix + col] = colors[index];
					}
			// createBitmap copies the int array, so the canvas can keep changing for later frames.
			frames.add(Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888));
			delays.add(delay);
			action.parseOk(true, frames.size() - 1);
			last = new int[] { ix, iy, iw, ih };
			lastDispose = dispose;
			// A frame without its own control extension therefore gets a delay and disposal of 0.
			delay = dispose = 0; // 图形控制扩展只作用于下一帧
			trans = -1;
		}
	}

	/** LZW解码一帧的像素索引; pixels past the end of short data stay 0. */
	private byte[] decodeImage(int npix) {
		// minSize is the LZW root code size; start marks the first sub-block size byte so the data
		// can be copied after the counting pass.
		int minSize = read(), start = pos, total = 0; // a bad code size ends in an exception or garbage
		// The first pass sums the sub-block lengths and leaves pos past the zero terminator, ready
		// for the next block.
		for (int n = read(); n > 0; pos += n, n = read()) // 合并数据子块
			total += n;
		byte[] block = new byte[total], pixels = new byte[npix], suffix = new byte[4096], stack = new byte[4097];
		// The second pass walks the same chain from start and joins the sub-blocks into one
		// contiguous array.
		for (int p = start, o = 0, n = data[p++] & 0xff; n > 0; p += n, o += n, n = data[p++] & 0xff)
			System.arraycopy(data, p, block, o, n);
		short[] prefix = new short[4096];
		// For example, minSize 8 gives clear code 256, end code 257 and first free entry 258, and
		// codes start 9 bits wide with mask 511.
		int clear = 1 << minSize, avail = clear + 2, size = minSize + 1, mask = (1 << size) - 1;
		for (int i = 0; i < clear; i++)
			suffix[i] = (byte) i;
		int old = -1, first = 0, bits = 0, datum = 0, bi = 0, pi = 0;
		while (pi < npix) {
			// Bytes are fed into datum low bits first; when the data runs out, what has been
			// decoded is returned and the rest stays 0.
			for (; bits < size; bits += 8) {
				if (bi >= block.length)
					return pixels;
				datum |= (block[bi++] & 0xff) << bits;
			}
			int code = datum & mask, in = code, top = 0;
			datum >>>= size;
			bits -= size;
			if (code == clear) { // 清除码
				avail = clear + 2;
				mask = (1 << (size = minSize + 1)) - 1;
				old = -1;
				continue;
			}
			// A code above avail is not defined yet, and the first code after a clear must be a
			// root.
			if (code == clear + 1 || code > avail || (old == -1 && code > clear))
				break; // 结束码 or bad data
			// The string for avail is old's string plus its own first character, so that character
			// is pushed and old is expanded.
			if (code == avail) { // KwKwK: the code being defined
				stack[top++] = (byte) first;
				code = old;
			}
			// The loop follows the prefix chain and pushes suffixes, so the stack holds the string
			// backwards and the root ends it.
			for (; code >= clear; code = prefix[code])
				stack[top++] = suffix[code];
			stack[top++] = (byte) (first = suffix[code] & 0xff);
			if (old != -1 && avail < 4096) { // 新增字典项 (none right after a clear code)
				prefix[avail] = (short) old;
				suffix[avail++] = (byte) first;
				// The width grows when the next free entry needs one more bit: with size 9, avail
				// reaching 512 makes mask 1023 and size 10, and it never passes 12 bits.
				if ((avail & mask) == 0 && avail < 4096)
					mask += 1 << size++;
			}
			old = in;
			while (top > 0 && pi < npix)
				pixels[pi++] = stack[--top];
		}
		return pixels;
	}

	private int[] readColors(int n) {
		int[] colors = new int[n];
		for (int i = 0; i < n; i++)
			colors[i] = 0xFF000000 | (read() << 16) | (read() << 8) | read();
		return colors;
	}

	private int read() {
		// This masks to 0..255; past the end of data it throws ArrayIndexOutOfBoundsException,
		// which read(InputStream) catches.
		return data[pos++] & 0xff;
	}

	private int readShort() {
		// Little-endian, so bytes 0x40 0x01 give 320.
		return read() | (read() << 8);
	}
}
