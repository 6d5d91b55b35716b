/*
 * Keeps up to maxSize entries in memory, dropping the least recently used; clear() empties it.
 */
package com.galrazo.library.utils;

/**
 * 内存 LRU 缓存（android.util.LruCache），clear() 清空全部。
 */
public class LruCache<K, V> extends android.util.LruCache<K, V> {

	public LruCache(int maxSize) {
		super(maxSize);
	}

	public void clear() {
		evictAll();
	}
}
