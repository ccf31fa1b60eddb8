/*
 * Shows user head icons in list and chat views and keeps a local copy of each one, using a
 * process-wide singleton built from the app's stored file-server settings. The data path runs from
 * a user id, through a cached or database "fresh file path", to a server path and a local path,
 * and then to one of three sources: the Universal Image Loader memory cache, the local file, or a
 * network download. On a successful network load, the loader's disk-cache file or the decoded
 * bitmap is copied into the local head-icon folder, so later calls can take the local-file branch.
 * If the load fails, a file-transfer download runs on a background executor, and its result comes
 * back through a handler message that loadImageAfterDownFinish consumes. The two inner async tasks
 * resolve the path off the UI thread and then draw into the view only if the view's tag still
 * matches the user they loaded.
 */
package com.obrobex.im.bll;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrobex.im.R;
import com.obrobex.im.adapter.LZBaseAdapter;
import com.obrobex.im.bean.UserInfoModel;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.db.UserInfoDB;
import com.obrobex.im.displayingbitmaps.util.LZAsyncTask;
import com.obrobex.im.interfaces.filetransfer.ILZFileTransfer;
import com.obrobex.im.interfaces.filetransfer.ILZFileTransferDownloadProgressListener;
import com.obrobex.im.util.FilePathUtil;
import com.obrobex.im.util.L;
import com.obrobex.im.util.LZSharePreferenceUtil;
import com.obrobex.im.util.filetransfer.LZFileTransferMain;
import com.nostra13.universalimageloader.core.DefaultConfigurationFactory;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.ImageSizeUtils;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import loadimage.ImageLoader;

public class ImageOperateBll
{
    /**
     * Log tag shared by the inner tasks for their cache and database trace messages.
     */
    private static final String TAG = "ImageOperateBll";
    /**
     * A single file-transfer instance shared by every caller; Init runs on it in each constructor
     * call, and addParams mutates it before each download URL or download request.
     */
    private static ILZFileTransfer fileTransfer = LZFileTransferMain
            .getFileTransfer();
    /**
     * The protocol, server and port are read from shared preferences once, in the constructor, and
     * fill the download URL template in loadUserHeadIcon; later preference changes are not seen by
     * an existing instance.
     */
    private String protocol = null;
    private String serverIPAddress = null;
    private String port = null;
    /**
     * Sent as the token query parameter of the download URL; it is the login id when one is
     * stored, otherwise a random UUID made once per instance.
     */
    private String token;
    /**
     * 用户头像服务器路径
     */
    final String serverpath_personalimage;
    /**
     * 用户头像本地路径
     */
    final String localPath_personalimage;

    /**
     * Builds the shared state for all the icon paths: it initialises the file transfer, resolves
     * the server and local head-icon base paths, and reads the connection settings from the app's
     * preference helper.
     */
    public ImageOperateBll()
    {
        super();
        ImageLoader.getInstance();
        fileTransfer.Init();
        // Server-side prefix comes from a string resource; the picture name derived from a user's
        // fresh file path is appended to it.
        serverpath_personalimage = LZImApplication.getInstance()
                .getApplicationContext()
                .getString(R.string.serverpath_personalimage);
        // Local folder for downloaded head icons; a file here is what makes
        // operateHeadIconWithLocalOrNetwork skip the network.
        localPath_personalimage = FilePathUtil
                .getFileHeadIconDir(LZImApplication.getInstance()
                        .getApplicationContext());
        LZSharePreferenceUtil spUtil = LZImApplication.getInstance()
                .getSpUtil();
        String loginID = spUtil.getLoginId();
        // With no stored login id, a random UUID keeps the token query parameter non-empty.
        if (!TextUtils.isEmpty(loginID))
        {
            this.token = loginID;
        }
        else
        {
            this.token = UUID.randomUUID().toString();
        }
        this.port = spUtil.getFileServerPort();
        this.serverIPAddress = spUtil.getFileServerIP();
        this.protocol = spUtil.getFileOfflineProtocol();
    }

    /**
     * Volatile, so a thread that sees a non-null value in getInstance also sees the fully
     * constructed object.
     */
    public static volatile ImageOperateBll imageOperateBll;

    /**
     * Double-checked locking: the unsynchronised first check keeps later calls lock-free, and the
     * second check inside the lock stops two racing threads from each building an instance.
     */
    public static ImageOperateBll getInstance()
    {
        if (imageOperateBll == null)
        {
            synchronized (ImageOperateBll.class)
            {
                if (imageOperateBll == null)
                {
                    imageOperateBll = new ImageOperateBll();
                }
            }
        }
        return imageOperateBll;
    }
    /**
     * 文件拷贝
     * 
     * @param srcFile
     *            拷贝源文件
     * @param descFile
     *            拷贝目的文件
     * @throws IOException
     */
    public void copyFile(File srcFile, File descFile) throws IOException
    {

        BufferedInputStream inBuff = null;
        BufferedOutputStream outBuff = null;
        FileInputStream fis = null;
        FileOutputStream fos = null;
        // The buffer is 5120 bytes; each read copies at most that much, and a loop pass writes
        // only the len bytes actually read.
        byte[] b = null;
        try
        {
            // 新建文件输入流并对它进行缓冲
            fis = new FileInputStream(srcFile);
            fos = new FileOutputStream(descFile);
            inBuff = new BufferedInputStream(fis);
            // 新建文件输出流并对它进行缓冲
            outBuff = new BufferedOutputStream(fos);
            // 缓冲数组
            b = new byte[1024 * 5];
            int len;
            while ((len = inBuff.read(b)) != -1)
            {
                outBuff.write(b, 0, len);
            }
            // 刷新此缓冲的输出流
            outBuff.flush();
        }
        finally
        {
            // The buffered wrappers are closed first, so their close flushes and releases the file
            // streams; the later closes on fis and fos act on streams that are already closed.
            if (inBuff != null)
            {
                inBuff.close();
            }
            if (outBuff != null)
            {
                outBuff.close();
            }
            if (fis != null)
            {
                fis.close();
            }
            if (fos != null)
            {
                fos.close();
            }
        }
    }

    /**
     * Sets the view to the bitmap stored under memoryCacheKey, or to the default online icon when
     * that key is missing; it never touches disk or network, which is why the scrolling cases of
     * operateHeadIcon use it.
     */
    public void operateHeadIconWithMemoryCache(String memoryCacheKey,
            final ImageView view)
    {
        if (com.nostra13.universalimageloader.core.ImageLoader.getInstance()
                .getMemoryCache().get(memoryCacheKey) != null)
        {
            view.setImageDrawable(
                    new BitmapDrawable(
                            com.nostra13.universalimageloader.core.ImageLoader
                                    .getInstance()
                                    .getMemoryCache()
                                    .get(memoryCacheKey)));
        }
        else
        {
            view.setImageDrawable(LZImApplication.userHeadIconOnLine);
        }
    }

    public void operateHeadIconWithLocalOrNetwork(final ImageView view,
            final String mylocalfilepath, final String serverPath,
            String iconAllPath, final String imageName)
    {
        try
        {
            File imageFile = new File(mylocalfilepath);
            // 文件如果存在
            if (imageFile.exists() && imageFile.isFile())
            {
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(
                        iconAllPath,
                        view,
                        LZImApplication.getInstance()
                                .getOptionsLocal());
            }
            else
            {
                // 如果本地文件不存在则下载服务器图片
                fileTransfer.addParams(
                        "resize",
                        "128");
                String url = fileTransfer.getDownloadUrl(serverPath, imageName);
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(
                        url,
                        view,
                        LZImApplication.getInstance()
                                .getOptionsUrl(),
                        new SimpleImageLoadingListener()
                        {
                            @Override
                            public void onLoadingComplete(String imageUri,
                                    View view, Bitmap loadedImage)
                            {
                                // A null bitmap means there is nothing to save; the view is left
                                // to whatever the loader showed.
                                if (loadedImage != null)
                                {
                                    try
                                    {
                                        // 初始化临时头像下载文件
                                        File tmpFile = new File(
                                                mylocalfilepath);
                                        File newFile = null;
                                        // 获取imageloader磁盘缓存文件
                                        try
                                        {
                                            newFile = com.nostra13.universalimageloader.core.ImageLoader
                                                    .getInstance()
                                                    .getDiscCache()
                                                    .get(imageUri);
                                            // Copy sources are tried in order: the loader's main
                                            // disk-cache file, then its reserve disk cache, and
                                            // finally the decoded bitmap itself, which keeps the
                                            // server's bytes whenever a cached file exists.
                                            if (newFile.exists()
                                                    && newFile.isFile())
                                            {
                                                try
                                                {
                                                    // 将缓存文件拷贝到临时文件目录
                                                    copyFile(newFile, tmpFile);
                                                }
                                                catch (IOException e)
                                                {
                                                    // Deleting the partial copy stops a truncated file
                                                    // from passing the exists check on a later call and
                                                    // being shown as the icon.
                                                    tmpFile.delete();
                                                }
                                            }
                                            else
                                            {
                                                // 获取imageloader磁盘备用缓存文件
                                                newFile = DefaultConfigurationFactory
                                                        .createReserveDiscCache(LZImApplication.getInstance())
                                                        .get(imageUri);
                                                if (newFile.exists()
                                                        && newFile.isFile())
                                                {
                                                    try
                                                    {
                                                        // 将备用缓存文件拷贝到临时文件目录
                                                        copyFile(
                                                                newFile,
                                                                tmpFile);
                                                    }
                                                    catch (IOException e)
                                                    {
                                                        tmpFile.delete();
                                                    }
                                                }
                                                else
                                                {
                                                    OutputStream os;
                                                    try
                                                    {
                                                        // 将bitmap头像直接保存到临时文件中
                                                        os = new BufferedOutputStream(
                                                                new FileOutputStream(
                                                                        tmpFile),
                                                                1024);
                                                        try
                                                        {
                                                            // PNG is lossless, so the quality argument of 100
                                                            // does not change the output; the re-encoded file
                                                            // can differ from the server's original bytes.
                                                            loadedImage
                                                                    .compress(
                                                                            Bitmap.CompressFormat.PNG,
                                                                            100,
                                                                            os);
                                                        }
                                                        finally
                                                        {
                                                            // The stream is closed even if compress throws, so
                                                            // the file handle is not held open.
                                                            IoUtils.closeSilently(os);
                                                        }
                                                    }
                                                    catch (FileNotFoundException e)
                                                    {
                                                    }
                                                }
                                            }
                                        }
                                        catch (Exception e)
                                        {
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                    }
                                }
                            }

                            @Override
                            public void onLoadingFailed(String imageUri,
                                    View view, FailReason failReason)
                            {
                                // When the image loader fails, a second attempt goes through the
                                // file-transfer download on the two-thread executor, which keeps
                                // the blocking transfer off the thread that runs this callback.
                                LZAsyncTask.DUAL_THREAD_EXECUTOR
                                        .execute(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                try
                                                {
                                                    fileTransfer
                                                            .addParams(
                                                                    "resize",
                                                                    "128");
                                                    // The file goes into the local head-icon folder
                                                    // under imageName with a fresh UUID as the fifth
                                                    // argument; progress is reported through the
                                                    // listener below.
                                                    fileTransfer
                                                            .downloadFile(
                                                                    serverPath,
                                                                    localPath_personalimage,
                                                                    imageName,
                                                                    UUID.randomUUID()
                                                                            .toString(),
                                                                    null,
                                                                    new ILZFileTransferDownloadProgressListener()
                                                                    {
                                                                        @Override
                                                                        public void onDownloadProgress(
                                                                                String currentStep,
                                                                                long downProcess,
                                                                                File file,
                                                                                Object obj)
                                                                        {
                                                                            // 文件下载成功时的状态
                                                                            if (currentStep
                                                                                    .equals("ftp文件下载成功"))
                                                                            {
                                                                                String downPath = mylocalfilepath;
                                                                                Message msg = new Message();
                                                                                // The handler tells messages apart by what; 99 marks
                                                                                // a finished head-icon download, and obj carries a
                                                                                // map with the keys imageview and path that
                                                                                // loadImageAfterDownFinish reads.
                                                                                msg.what = 99;
                                                                                // The handler reads the map on another thread, which
                                                                                // is why it is wrapped in a synchronized map.
                                                                                Map<String, Object> handlePara = Collections
                                                                                        .synchronizedMap(new HashMap<String, Object>());
                                                                                handlePara
                                                                                        .put("imageview",
                                                                                                (ImageView) view);
                                                                                handlePara
                                                                                        .put("path",
                                                                                                downPath);
                                                                                msg.obj = handlePara;
                                                                                LZBaseAdapter.UserHeadIconDownLoadHandler
                                                                                        .sendMessage(msg);
                                                                            }
                                                                            else if (currentStep
                                                                                    .equals("ftp文件正在下载"))
                                                                            {
                                                                            }
                                                                            else if (currentStep
                                                                                    .equals("ftp文件下载失败"))
                                                                            {
                                                                            }
                                                                        }
                                                                    });
                                                }
                                                catch (Exception e)
                                                {
                                                }
                                            }
                                        });
                            }
                        });
            }
        }
        catch (Exception e1)
        {
        }
    }

    /**
     * Builds the download URL for a user's cached head icon and passes it, along with the local
     * save path and the default online drawable, to the app's own image loader; a user with no
     * cached path gets the default drawable right away.
     */
    public void loadUserHeadIcon(String userid, ImageView view, int windowWidth,
            int windowHeight)
    {
        String freshFilePath = LZImApplication.getInstance()
                .getUserFreshFilePathForCache(userid);
        // 缓存中存在用户数据
        if (!TextUtils.isEmpty(freshFilePath))
        {

            // The first character of the fresh file path is dropped; for example "\a\b.png" gives
            // imageName "a\b.png".
            String imageName = freshFilePath.substring(1);
            // 拼凑服务器地址
            String serverPath = serverpath_personalimage
                    + imageName;
            // 拼凑本地用户头像路径
            String savePath = localPath_personalimage
                    + imageName;
            // Only the server path swaps backslashes for slashes, so "a\b.png" is requested as
            // ".../a/b.png", while savePath keeps the original separators.
            serverPath = serverPath.replace("\\", "/");

            String url = "{protocol}://{server}:{port}/FileDownload.aspx?filename={filename}&token={token}";
            url = url.replace("{protocol}", protocol);
            url = url.replace("{server}", serverIPAddress);
            url = url.replace("{port}", String.valueOf(port));
            // The token is substituted before the filename, so braces inside the filename are
            // never scanned as placeholders.
            url = url.replace("{token}", this.token).replace("{filename}",
                    serverPath);
            url += "&resize=128";
            ImageLoader.getInstance().loadUserHeadIconAsync(userid, savePath,
                    url, view, windowWidth, windowHeight, R.drawable.online);
        }
        else
        {
            view.setImageResource(R.drawable.online);
        }
    }
    /**
     * Does the same URL building as loadUserHeadIcon, but also fills a TextView with the personal
     * message through the app's own image loader.
     */
    public void loadUserHeadIconAndPersonalMsg(String userid, ImageView view,
            TextView text, int windowWidth, int windowHeight)
    {
        String freshFilePath = LZImApplication.getInstance()
                .getUserFreshFilePathForCache(userid);
        // The text and image are reset before the lookup, so a recycled row shows no leftover
        // content from another user, even when the user has no cached path and nothing else is
        // done.
        text.setText("");
        view.setImageResource(R.drawable.online);
        // 缓存中存在用户数据
        if (!TextUtils.isEmpty(freshFilePath))
        {
            String imageName = freshFilePath.substring(1);
            // 拼凑服务器地址
            String serverPath = serverpath_personalimage
                    + imageName;
            // 拼凑本地用户头像路径
            String savePath = localPath_personalimage
                    + imageName;
            serverPath = serverPath.replace("\\", "/");

            String url = "{protocol}://{server}:{port}/FileDownload.aspx?filename={filename}&token={token}";
            url = url.replace("{protocol}", protocol);
            url = url.replace("{server}", serverIPAddress);
            url = url.replace("{port}", String.valueOf(port));
            url = url.replace("{token}", this.token).replace("{filename}",
                    serverPath);
            url += "&resize=128";
            ImageLoader
                    .getInstance()
                    .loadUserHeadIconAndPersonalMsgAsync(userid, savePath, url,
                            view, text, windowWidth, windowHeight,
                            R.drawable.online);
        }
    }

    /**
     * Picks the source for a sender's head icon: the user row from the database gives the fresh
     * file path, from which the local path, the server path and the memory-cache key are derived,
     * and tag then chooses between a full load and a memory-only load.
     */
    public void operateHeadIcon(String senderID,
            final ImageView senderHeadIconWidget, boolean isOnline,
            int tag)
    {
        // 从数据库中查询用户的头像地址
        UserInfoDB userInfoDB = new UserInfoDB(LZImApplication
                .getInstance().getApplicationContext());

        UserInfoModel userInfoModel = userInfoDB.getUserInfoModel(senderID);
        // Requiring a length above 1 makes sure substring(1) leaves a non-empty picture name;
        // otherwise the default online icon is shown.
        if (userInfoModel != null
                && !TextUtils.isEmpty(userInfoModel.getFreshFilePath())
                && userInfoModel.getFreshFilePath().length() > 1)
        {
            String freshFilePath = userInfoModel.getFreshFilePath();
            String imageName = freshFilePath.substring(1);
            // 拼凑服务器地址
            String serverPath = serverpath_personalimage
                    + imageName;
            // 拼凑本地用户头像路径
            String mylocalfilepath = localPath_personalimage
                    + imageName;
            String iconAllPath = "file://" + mylocalfilepath;
            // 获取ImageView大小
            // 128, 128: memoryCacheExtraOptions of LZIMBaseApplication's configuration
            ImageSize targetSize = ImageSizeUtils.defineTargetSizeForView(
                    senderHeadIconWidget, 128, 128);
            // 根据图片路径和大小得到内存key
            String memoryCacheKey = MemoryCacheUtil.generateKey(
                    iconAllPath, targetSize);

            // Tag 0 may read the disk or start a download; tags 1 and 2 read only the memory
            // cache, and on a miss show the default icon; any other tag leaves the view untouched.
            switch (tag)
            {
            // 正常显示
                case 0:
                    // 存在内存缓存
                    if (com.nostra13.universalimageloader.core.ImageLoader.getInstance().getMemoryCache()
                            .get(memoryCacheKey) != null)
                    {
                        operateHeadIconWithMemoryCache(memoryCacheKey,
                                senderHeadIconWidget);
                    }
                    // 不存在内存缓存
                    else
                    {
                        operateHeadIconWithLocalOrNetwork(
                                senderHeadIconWidget, mylocalfilepath,
                                serverPath, iconAllPath, imageName);
                    }
                    break;
                // 滚动中只使用内存缓存
                case 1:
                case 2:
                    operateHeadIconWithMemoryCache(memoryCacheKey,
                            senderHeadIconWidget);
                    break;
                default:
                    break;
            }
        }
        else
        {
            senderHeadIconWidget
                    .setImageDrawable(LZImApplication.userHeadIconOnLine);
        }
    }

    /** Whether a reused row view is tagged for another user than the one a task loaded. */
    private static boolean isStale(View view, String userID)
    {
        return view.getTag() != null && !view.getTag().equals(userID);
    }

    /**
     * Loads a user's head-icon path and personal message from the application caches, going to the
     * database when either is missing, and then fills the given image and text views if their tags
     * still name that user; execute must receive the user id as its first parameter.
     */
    public class OperateHeadIconAndPersonalMsgAsync
            extends LZAsyncTask<String, String, String>
    {
        private ImageView mImageView;
        private TextView mTextView;

        public OperateHeadIconAndPersonalMsgAsync(ImageView imageview,
                TextView textview)
        {
            mImageView = imageview;
            mTextView = textview;
        }

        @Override
        protected String doInBackground(String... params)
        {
            UserInfoModel userInfoModel = null;
            // 从缓存中获取用户头像及签名
            String freshFilePath = LZImApplication.userFreshFilePathCache
                    .get(params[0].toString());
            String userPersonalMsg = LZImApplication.userPersonalMsgCache
                    .get(params[0].toString());
            // A miss on either cache triggers one database read, which refreshes both values
            // together.
            if (TextUtils.isEmpty(freshFilePath)
                    || TextUtils.isEmpty(userPersonalMsg))
            {
                // 从数据库中查询用户的头像地址
                userInfoModel = new UserInfoDB(mImageView.getContext())
                        .getUserInfoModel(params[0].toString());
                L.d(TAG, "从数据库DB中获取用户头像路径或签名信息");
                if (userInfoModel != null)
                {
                    freshFilePath = userInfoModel.getFreshFilePath();
                    userPersonalMsg = userInfoModel.getPersonalMsg();
                }
                // 缓存用户数据信息到内容中
                if (!TextUtils.isEmpty(freshFilePath)
                        && freshFilePath.length() > 1)
                {
                    LZImApplication.userFreshFilePathCache
                            .put(params[0].toString(), freshFilePath);
                }
                if (!TextUtils.isEmpty(userPersonalMsg))
                {
                    LZImApplication.userPersonalMsgCache
                            .put(params[0].toString(), userPersonalMsg);
                }
                else
                {
                    // An empty message is stored as "", so the message cache always has an entry
                    // for a user that has been looked up.
                    LZImApplication.userPersonalMsgCache
                            .put(params[0].toString(), "");
                }
            }
            // The user id is returned so onPostExecute can re-read both caches and compare it with
            // the view tags.
            return params[0].toString();
        }

        @Override
        protected void onPostExecute(String userID)
        {
            try
            {
                String freshFilePath;
                String userPersonalMsg;
                // 处理签名信息
                if (!isStale(mTextView, userID))
                {
                    // The text is cleared at the start unless the row now belongs to another user,
                    // so an old message does not stay while the new one is resolved.
                    mTextView.setText("");
                }
                freshFilePath = LZImApplication.userFreshFilePathCache
                        .get(userID);
                userPersonalMsg = LZImApplication.userPersonalMsgCache
                        .get(userID);
                // Writing the message needs an exact tag match, while clearing it needs only a tag
                // that is not stale; an untagged view is therefore cleared but never filled.
                if (!TextUtils.isEmpty(userPersonalMsg)
                        && mTextView.getTag() != null
                        && mTextView.getTag().equals(userID))
                {
                    // Setting ems to the message length makes the TextView wide enough for that
                    // many characters at the 12-point size set next.
                    mTextView.setEms(userPersonalMsg.length());
                    mTextView.setText(userPersonalMsg);
                    mTextView.setTextSize(12);
                }
                else if (!isStale(mTextView, userID))
                {
                    mTextView.setText("");
                }
                // 处理用户头像
                if (!TextUtils.isEmpty(freshFilePath)
                        && freshFilePath.length() > 1)
                {
                    if (!TextUtils.isEmpty(freshFilePath)
                            && mImageView.getTag() != null
                            && mImageView.getTag().equals(userID))
                    {
                        String imageName = freshFilePath.substring(1);
                        // 拼凑服务器地址
                        String serverPath = serverpath_personalimage
                                + imageName;
                        // 拼凑本地用户头像路径
                        String mylocalfilepath = localPath_personalimage
                                + imageName;
                        String iconAllPath = "file://" + localPath_personalimage
                                + imageName;
                        // The local and server paths are rebuilt from the cached fresh file path,
                        // just as in operateHeadIcon, and the shared local-or-network loader picks
                        // the source.
                        operateHeadIconWithLocalOrNetwork(mImageView,
                                mylocalfilepath, serverPath, iconAllPath,
                                imageName);
                    }
                    else if (!isStale(mImageView, userID))
                    {
                        mImageView
                                .setImageDrawable(LZImApplication.userHeadIconOnLine);
                    }
                }
                else if (!isStale(mImageView, userID))
                {
                    mImageView
                            .setImageDrawable(LZImApplication.userHeadIconOnLine);
                }
            }
            catch (Exception e)
            {
            }
            finally
            {
                // cancel runs in finally, after the views are updated, so the task ends the same
                // way whether or not the update threw.
                cancel(true);
            }
        }
    }
    /**
     * Resolves a sender's fresh file path from the application cache or the database, holding the
     * target ImageView only through a weak reference so a pending task does not keep a discarded
     * row alive; execute takes the user id at index 0 and needs at least three parameters.
     */
    public class OperateHeadIconAsync
            extends LZAsyncTask<Object, String, Object[]>
    {

        private WeakReference<ImageView> senderHeadIconWidgetWeakReference;
        /**
         * The application context, rather than the view's context, is used for database access and
         * resources.
         */
        private Context applicationContext = LZImApplication.getInstance()
                .getApplicationContext();

        public OperateHeadIconAsync(ImageView senderHeadIconWidget)
        {
            senderHeadIconWidgetWeakReference = new WeakReference<ImageView>(
                    senderHeadIconWidget);
        }

        @Override
        protected Object[] doInBackground(Object... params)
        {
            // Only slots 0, 1 and 3 are filled: slot 0 holds the fresh file path, or "" when none
            // is known, slot 1 the user id, and slot 3 the third parameter.
            Object[] resultData = new Object[5];
            String freshFilePath = LZImApplication.userFreshFilePathCache
                    .get(params[0].toString());
            if (!TextUtils.isEmpty(freshFilePath))
            {
                resultData[0] = freshFilePath;
                L.d(TAG, "用户头像路径来自缓存");
            }
            else
            {
                UserInfoDB userInfoDB = new UserInfoDB(applicationContext);
                freshFilePath = userInfoDB
                        .getUserFreshFilePath(params[0].toString());
                L.d(TAG, "用户头像路径来自数据库DB");
                // 本地数据库存在用户数据
                if (!TextUtils.isEmpty(freshFilePath))
                {
                    resultData[0] = freshFilePath;
                    // 添加至缓存
                    LZImApplication.userFreshFilePathCache
                            .put(params[0].toString(), freshFilePath);
                }
                // 本地数据库不存在用户数据
                else
                {
                    resultData[0] = "";
                }
            }
            resultData[1] = params[0];
            resultData[3] = params[2];
            return resultData;
        }

        @Override
        protected void onProgressUpdate(String... values)
        {
            try
            {
                // The weak reference can return null once the view has been collected; that case
                // does nothing.
                ImageView senderHeadIconWidget = senderHeadIconWidgetWeakReference
                        .get();
                if (senderHeadIconWidget != null
                        && senderHeadIconWidget.getTag() != null
                        && senderHeadIconWidget.getTag().equals(values))
                {
                    senderHeadIconWidget
                            .setImageDrawable(LZImApplication.userHeadIconOnLine);
                }
            }
            catch (Exception ex)
            {
                L.d(TAG, "" + ex.getMessage());
            }
        }

        @Override
        protected void onPostExecute(Object[] result)
        {
            ImageView senderHeadIconWidget = null;
            String freshFilePath = null;
            String imageName = null;
            String serverPath = null;
            String mylocalfilepath = null;
            String iconAllPath = null;
            try
            {
                senderHeadIconWidget = senderHeadIconWidgetWeakReference.get();
                if (result != null)
                {
                    // The icon is drawn only when a path exists, the view is still reachable, and
                    // its tag text equals the user id from slot 1; otherwise the default icon is
                    // set, unless the view now belongs to another user.
                    freshFilePath = result[0].toString();
                    if (!TextUtils.isEmpty(freshFilePath)
                            && senderHeadIconWidget != null
                            && result[1].equals(senderHeadIconWidget.getTag()
                                    .toString()))
                    {
                        imageName = freshFilePath.substring(1);
                        // 拼凑服务器地址
                        String serverpath_personalimage = applicationContext
                                .getString(R.string.serverpath_personalimage);
                        String localPath_personalimage = FilePathUtil
                                .getFileHeadIconDir(applicationContext);
                        serverPath = serverpath_personalimage
                                + imageName;
                        // 拼凑本地用户头像路径
                        mylocalfilepath = localPath_personalimage
                                + imageName;
                        iconAllPath = "file://" + mylocalfilepath;
                        // Uses the shared singleton rather than the enclosing instance, so the
                        // download's transfer object and local folder are the ones used everywhere
                        // else.
                        ImageOperateBll.getInstance().operateHeadIconWithLocalOrNetwork(
                                senderHeadIconWidget, mylocalfilepath,
                                serverPath, iconAllPath, imageName);
                    }
                    else if (!isStale(senderHeadIconWidget, result[1].toString()))
                    {
                        senderHeadIconWidget
                                .setImageDrawable(LZImApplication.userHeadIconOnLine);
                    }
                }
            }
            catch (Exception e)
            {
                L.d("ProcessChatFaceAsync",
                        "表情显示出现异常 " + e.getMessage());
            }
            finally
            {
                // Clearing and dropping the weak reference means nothing from this task refers to
                // the view after it finishes.
                if (senderHeadIconWidgetWeakReference != null)
                {
                    senderHeadIconWidgetWeakReference.clear();
                    senderHeadIconWidgetWeakReference = null;
                }
                if (!TextUtils.isEmpty(imageName))
                {
                }
                if (!TextUtils.isEmpty(serverPath))
                {
                }
                if (!TextUtils.isEmpty(mylocalfilepath))
                {
                }
                if (!TextUtils.isEmpty(iconAllPath))
                {
                }
                if (!TextUtils.isEmpty(freshFilePath))
                {
                }
                // The task is cancelled in finally after its single run, whichever branch was
                // taken.
                cancel(true);
            }
        }
    }

    /**
     * Handles the message queued when a fallback download finishes: msg.obj must be the map built
     * in onLoadingFailed, holding the ImageView under "imageview" and the local file path under
     * "path".
     */
    public void loadImageAfterDownFinish(Message msg)
    {
        Map<String, Object> handlePara = (Map<String, Object>) msg.obj;
        ImageView view = (ImageView) handlePara.get("imageview");
        String path = (String) handlePara.get("path");
        String uri = "file://" + path;
        // Both values are read before the map is cleared, so clearing only drops the map's hold on
        // the view.
        handlePara.clear();
        // This display call passes no options object, unlike the local and URL loads above, which
        // pass the application's configured options.
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(uri, view);

    }
}
