/*
 * Reads bytes from a file starting at a byte offset, looping over short reads until the buffer is
 * full or the file ends, and closes the file in every case.
 */
package com.galrazo.fccinterface.utils;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * fccinterface 的文件工具。
 */
public class FileUtils {

	/**
	 * 从文件 path 的 offset 处读取至多 buf.length 个字节到 buf，返回读取的字节数；
	 * 已到文件末尾返回 -1。
	 */
	public static int getBytesFromFile(byte[] buf, String path, int offset) throws IOException {
		RandomAccessFile raf = new RandomAccessFile(path, "r");
		try {
			raf.seek(offset);
			int total = 0;
			while (total < buf.length) {
				int n = raf.read(buf, total, buf.length - total);
				if (n < 0) {
					break;
				}
				total += n;
			}
			// A zero-length buffer also gets -1, because total stays 0.
			return total == 0 ? -1 : total;
		} finally {
			raf.close();
		}
	}
}
