/*
 * Receives download progress for a message id, along with the resulting file and the download's
 * tag.
 */
package com.obrobex.im.interfaces.filetransfer;

import java.io.File;

public interface ILZFileTransferDownloadProgressListener {

    public void onDownloadProgress(String messageId, long updateProgress,
                                   File downloadResultFile, Object downloadTag);

}
