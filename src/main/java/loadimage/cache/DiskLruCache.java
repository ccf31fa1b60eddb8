/*
 * Wraps the com.jakewharton disk cache so callers use only this package's types: each method
 * forwards to the one library instance, and Snapshot and Editor wrap the library's own objects. A
 * value is read with get(key) and then getInputStream(index). It is written with edit(key),
 * newOutputStream(index) for each index, and then commit or abort. When the library returns null,
 * the caller gets null, not a wrapper around null.
 */
package loadimage.cache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 图片磁盘缓存，交给 com.jakewharton:disklrucache 完成
 */
public class DiskLruCache {

	/**
	 * The only state; every method, and every Snapshot and Editor made here, works through this
	 * instance.
	 */
	private final com.jakewharton.disklrucache.DiskLruCache cache;

	private DiskLruCache(com.jakewharton.disklrucache.DiskLruCache cache) {
		this.cache = cache;
	}

	/**
	 * valueCount fixes how many streams each entry holds, so the index given to getInputStream or
	 * newOutputStream must be below it; maxSize is the byte limit the library trims to.
	 */
	public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize) throws IOException {
		return new DiskLruCache(com.jakewharton.disklrucache.DiskLruCache.open(directory, appVersion, valueCount, maxSize));
	}

	/** 没有该key的缓存时返回null */
	public Snapshot get(String key) throws IOException {
		com.jakewharton.disklrucache.DiskLruCache.Snapshot snapshot = cache.get(key);
		return snapshot == null ? null : new Snapshot(snapshot);
	}

	/** 该key正在被编辑时返回null */
	public Editor edit(String key) throws IOException {
		com.jakewharton.disklrucache.DiskLruCache.Editor editor = cache.edit(key);
		return editor == null ? null : new Editor(editor);
	}

	public boolean isClosed() {
		return cache.isClosed();
	}

	public void flush() throws IOException {
		cache.flush();
	}

	public void close() throws IOException {
		cache.close();
	}

	/** 关闭缓存并删除缓存目录下的所有文件 */
	public void delete() throws IOException {
		cache.delete();
	}

	public static class Snapshot {
		private final com.jakewharton.disklrucache.DiskLruCache.Snapshot snapshot;

		Snapshot(com.jakewharton.disklrucache.DiskLruCache.Snapshot snapshot) {
			this.snapshot = snapshot;
		}

		public InputStream getInputStream(int index) {
			return snapshot.getInputStream(index);
		}
	}

	public static class Editor {
		private final com.jakewharton.disklrucache.DiskLruCache.Editor editor;

		Editor(com.jakewharton.disklrucache.DiskLruCache.Editor editor) {
			this.editor = editor;
		}

		public OutputStream newOutputStream(int index) throws IOException {
			return editor.newOutputStream(index);
		}

		/**
		 * Publishes the streams written through this editor. Until commit or abort runs, the key
		 * stays under edit and edit(key) keeps returning null.
		 */
		public void commit() throws IOException {
			editor.commit();
		}

		public void abort() throws IOException {
			editor.abort();
		}
	}
}
