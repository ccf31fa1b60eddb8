/*
 * Declares a file-transfer contract: uploading a FileModel or downloading from a remote URL into a
 * local directory, each reporting progress to its own listener by message id. It also covers a
 * string-keyed data map, added parameters and pause requests keyed by a combined
 * flag-and-message-id string.
 */
package com.obrobex.im.interfaces.filetransfer;

import com.obrobex.im.bean.FileModel;

import java.io.IOException;
import java.util.HashMap;

public interface ILZFileTransfer {

	public void Init();

	public void uploadFile(FileModel f, String messageId,
						   ILZFileTransferUploadProgressListener lzFileTransferUploadProgressListener)
			throws IOException;
	
	public void downloadFile(String flag, String messageId,
                             String remoteDownloadURL, String localSaveDir,
                             Object tag,
                             ILZFileTransferDownloadProgressListener lzFileTransferDownloadProgressListener) throws IOException;

	public void addParams(String key, String value);

	public HashMap<String, Object> getData();
	
	public void setData(HashMap<String, Object> data);

	public void addPauseUploadFile(String flagAndMessageId);
	
	public void addPauseDownFile(String flagAndMessageId);
	
	public String getDownloadUrl(String type, String savePath);

}
