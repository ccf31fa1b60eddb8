/*
 * Holds the state of one download: its id, source URL, save location, sizes, progress and status,
 * plus an ImageView and user id carried along. It is Serializable so DownloadService can read it
 * back out of a message Bundle on its pool thread. currentLength is volatile so that a thread
 * other than the one writing progress can read it. Equality and hashing use only the id, so two
 * instances with the same id count as one in maps and lists.
 */
package loadimage.entry;

import android.widget.ImageView;

import java.io.Serializable;
import java.util.HashMap;

public class DownloadEntry implements Serializable {

	public enum DownloadStatus {
		IDLE, // 空闲
		CONNECTING, // 连接中
		WAITING, // 等待
		DOWNLOADING, // 下载中
		PAUSE, // 暂停
		RESUME, // 继续下载
		CANCEL, // 取消下载
		COMPLETED, // 下载完成
		ERROR // 错误
	}

	private static final long serialVersionUID = 1L;

	// 下载实体的唯一ID
	private String id;
	// 下载任务的名称
	private String name;
	// 下载任务的URL
	private String url;
	// 保存文件的路径
	private String savePath;
	// 保存文件的名称
	private String fileName;
	// 文件总长度
	private int totalLength;
	// 是否支持Range
	private boolean isSupportRange;
	// 当前下载的状态
	private DownloadStatus downloadStatus = DownloadStatus.IDLE;
	// 当前进度
	private int progress;
	// 当前下载进度
	public volatile int currentLength;

	/**
	 * Public field read and written directly; reset clears it together with currentLength.
	 */
	public int percent;

	// 文件下载的断点
	public HashMap<Integer, Integer> ranges;
	// 显示图片的控件
	private ImageView imageView;
	// 下载者的用户ID
	private String userid;
	// 異步操作
	private int asyncAction;

	public DownloadEntry() {
		super();
	}

	// 实例化一个新的下载任务实体
	public DownloadEntry(String id, String name, String url) {
		this.id = id;
		this.name = name;
		this.url = url;
	}

	public void setAsyncAction(int asyncAction) {
		this.asyncAction = asyncAction;
	}

	public int getAsyncAction() {
		return asyncAction;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public int getProgress() {
		return progress;
	}

	public void setTotalLength(int totalLength) {
		this.totalLength = totalLength;
	}

	public int getTotalLength() {
		return totalLength;
	}

	public void setIsSupportRange(boolean isSupportRange) {
		this.isSupportRange = isSupportRange;
	}

	public boolean isSupportRange() {
		return isSupportRange;
	}

	public void setSavePath(String savePath) {
		this.savePath = savePath;
	}

	public String getSavePath() {
		return savePath;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}

	public void setUserID(String userid) {
		this.userid = userid;
	}

	public String getUserID() {
		return userid;
	}

	public void setCurrentLength(int currentLength) {
		this.currentLength = currentLength;
	}

	public int getCurrentLength() {

		return currentLength;
	}

	public void setDownloadStatus(DownloadStatus downloadStatus) {
		this.downloadStatus = downloadStatus;
	}

	public DownloadStatus getDownloadStatus() {
		return downloadStatus;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setImageView(ImageView imageView) {
		this.imageView = imageView;
	}

	public ImageView getImageView() {
		return imageView;
	}

	/**
	 * Entries are equal when their ids match.
	 */
	@Override
	public boolean equals(Object o) {
		// instanceof is false for null, so equals(null) returns false; this entry's id must be
		// non-null, or the next line throws.
		if (!(o instanceof DownloadEntry)) {
			return false;
		}
		return id.equals(((DownloadEntry) o).id);
	}

	@Override
	public int hashCode() {
		// Hashes the id only, to stay consistent with equals; an entry needs a non-null id before
		// it is put in a HashMap or LinkedHashMap.
		return id.hashCode();
	}

	/**
	 * Clears only the progress fields so a download can restart from zero; status, totalLength and
	 * progress keep their values.
	 */
	public void reset() {
		currentLength = 0;
		if (ranges != null) {
			ranges = null;
		}
		percent = 0;
	}
}
