/*
 * Receives upload progress for a flag, together with the FileModel being uploaded.
 */
package com.obrobex.im.interfaces.filetransfer;

import com.obrobex.im.bean.FileModel;

public interface ILZFileTransferUploadProgressListener {

    public void onUploadProgress(String flag, long updateProgress, FileModel fileModel);

}
