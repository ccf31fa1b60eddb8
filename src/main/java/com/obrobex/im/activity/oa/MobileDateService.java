/*
 * Talks to the MIS server by POST for file uploads. One path asks where uploads should go and
 * saves the returned protocol, port, server and temp path into shared preferences. The other path
 * reports a finished upload and returns the raw reply. Both build the endpoint from the MIS host,
 * the url_service resource and a handlertype query, send a small XML-style body, and read the
 * reply only on status 200. SetHttpsMode runs before each connection in this class is opened,
 * because it replaces the process-wide HTTPS defaults that new connections inherit. The nested
 * AsyncTask does the folder request off the main thread and parses the reply on it.
 */
package com.obrobex.im.activity.oa;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.obrobex.im.R;
import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.util.L;
import com.obrobex.im.util.LZSharePreferenceUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 通过Service层获取移动oa相关数据
 */
public class MobileDateService {
	private static String TAG = "MobileDateService";
	/**
	 * Set by getUploadFolderPath; parseUploadJson needs it for its error toast.
	 */
	private Context context;

	/**
	 * 
	 * @Title: ReadInputStreamToByte
	 * @Description: 读取输入流的全部内容，读完后关闭输入流
	 * @param in
	 *            输入流
	 * @throws IOException
	 */
	public static byte[] ReadInputStreamToByte(InputStream in)
			throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		// read returns -1 at end of stream, which ends the loop; each chunk of up to 1024 bytes is
		// appended in order.
		while ((len = in.read(buffer)) > 0) {
			out.write(buffer, 0, len);
		}
		out.close();
		// The stream is closed only after it has been fully drained, so callers must not reuse it.
		in.close();
		return out.toByteArray();
	}

	/**
	 * 
	 * @Title: SetHttpsMode
	 * @Description: 设置HTTPS连接的处理方式
	 * @throws Exception
	 */

	private static void SetHttpsMode() throws Exception {
		// Passing null key and trust managers makes init use the installed default ones, so
		// certificate checking stays the system's usual one while a fresh TLS context is built.
		SSLContext sc = SSLContext.getInstance("TLS");
		sc.init(null, (TrustManager[]) null,
				new java.security.SecureRandom());
		// These setters change the defaults for every HttpsURLConnection created afterwards
		// anywhere in the process, which is why callers invoke this before openConnection.
		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		HttpsURLConnection.setDefaultHostnameVerifier(new HttpsMyHostnameVerifier());
	}

	/**
	 * 从服务端获取上传文件夹路径等上传信息。
	 */
	public void getUploadFolderPath(Context context, String folderType,
			String folder) {
		try {
			// Saved for parseUploadJson, which shows a toast through it when the reply lacks
			// upload details.
			this.context = context;
			StringBuffer getFolderPath = new StringBuffer(
					LZDataManager.GetMisSiteHost());
			getFolderPath
					.append(LZImApplication.getInstance()
							.getApplicationContext()
							.getString(R.string.url_service));
			// The handlertype value selects the server operation; only this query part differs
			// from the save-file-info request below.
			getFolderPath
					.append("?handlertype="
							+ LZImApplication
									.getInstance()
									.getApplicationContext()
									.getString(R.string.upload_file_get_path));
			// Runs synchronously on the caller's thread, including network and parsing; any
			// failure, even an Error, is caught below and only logged, so the caller gets no
			// signal.
			getUploadFileInfos(getFolderPath.toString(), folderType, folder);
			L.d(TAG, getFolderPath.toString());
		} catch (Throwable e) {
			L.d(TAG, "获取上传信息错误。" + e.getMessage());
			e.printStackTrace();
		}

	}

	/**
	 * 向服务端请求上传信息，并解析保存返回结果
	 * 
	 * @throws Throwable
	 */
	private void getUploadFileInfos(String path, String folderType, String folder)
			throws Throwable {
		// Only spaces are escaped; any other reserved characters in the path must already be
		// encoded.
		String urlString = path.replace(" ", "%20");
		URL url = new URL(urlString);
		// The one-argument URLEncoder.encode uses the platform default charset, and turns a space
		// into a plus sign.
		String params = "<root><foldertype>" + URLEncoder.encode(folderType)
				+ "</foldertype>" + "<folder>" + URLEncoder.encode(folder)
				+ "</folder></root>";
		// getBytes also uses the default charset; Content-Length is this array's byte count rather
		// than the string length, so multibyte characters are counted correctly.
		byte[] data = params.getBytes();// 获得请求体
		SetHttpsMode();
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		try {
		// Gives up if the connection is not established within 5000 ms.
		conn.setConnectTimeout(5000);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded");
		conn.setRequestProperty("Content-Length", data.length + "");
		// 设置这个参数 是实际写道要打开到 url 的 urlConnection 的输出流
		conn.setDoOutput(true);

		// 获得一个输出流
		OutputStream outStream = conn.getOutputStream();
		// The body must be fully written and the stream closed before getResponseCode, which
		// completes the request and waits for the status.
		try {
			outStream.write(data);
		} finally {
			outStream.close();
		}
		// Any status other than 200 is ignored silently, and nothing is parsed or stored.
		if (conn.getResponseCode() == 200) {
			// 获取服务器端返回的数据
			byte[] encodedData = ReadInputStreamToByte(conn.getInputStream());
			String result = new String(encodedData, "UTF-8");
			parseUploadJson(result);
			L.d(TAG, "结果为：" + result);

		}
		} finally {
		// Runs on every exit path, including exceptions thrown while writing or reading.
		conn.disconnect();
		}
	}

	/**
	 * 解析上传路径
	 */
	private void parseUploadJson(String result) {
		// The reply must be a JSON object; malformed text or a missing key makes getString throw,
		// which is caught below and only logged, and preferences already written before that key
		// stay written.
		try {
			LZSharePreferenceUtil spUtil = LZImApplication.getInstance()
					.getSpUtil();
			JSONObject resultObject = new JSONObject(result);
			// The settings are saved only when both protocol and server are non-empty; port and
			// temp path are stored as given, even if they are empty.
			if (!TextUtils.isEmpty(resultObject.getString("uploadprotocol"))
					&& !TextUtils.isEmpty(resultObject.getString("uploadserver"))) {
				spUtil.setOAFileUploadServerProtocol(resultObject
						.getString("uploadprotocol"));
				spUtil.setOAFileUploadServerPort(resultObject
						.getString("uploadport"));
				spUtil.setOAFileUploadServer(resultObject
						.getString("uploadserver"));
				spUtil.setOAFileUploadPath(resultObject
						.getString("uploadtemppath"));
				L.d(TAG, "解析上传路径成功");
			} else {
				Toast.makeText(
						context,
						context.getString(R.string.oa_upload_file_info_error_toast_str),
						Toast.LENGTH_SHORT).show();
				// Without upload details the pending upload is abandoned: the shared upload id
				// gets the NoFileUpload marker and the shared upload dialog is closed.
				OAWebViewActivity.mCurrentUploadingFileId = "NoFileUpload";
				OAWebViewActivity.uploadDialog.dismiss();
			}

		} catch (JSONException e) {
			L.d(TAG, "解析上传路径失败" + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * @Title: getSaveUploadFileInfoFromServer
	 * @Description: 上传成功后向服务端保存文件信息
	 * @param fileName
	 * @param fileExtendName
	 * @param phicialFileName
	 * @param fileLength
	 * @param folder
	 * @return 服务端返回的结果，失败时为null
	 * @throws Throwable
	 */
	public String getSaveUploadFileInfoFromServer(String fileName,
			String fileExtendName, String phicialFileName,
			String fileLength, String folder) throws Throwable {
		// Builds the endpoint the same way as getUploadFolderPath, with only the handlertype
		// resource changed; unlike that method, failures propagate to the caller.
		StringBuffer getFileInfoURL = new StringBuffer(
				LZDataManager.GetMisSiteHost());
		getFileInfoURL
				.append(LZImApplication.getInstance().getApplicationContext()
						.getString(R.string.url_service));
		getFileInfoURL
				.append("?handlertype="
						+ LZImApplication
								.getInstance()
								.getApplicationContext()
								.getString(
										R.string.upload_file_success_save_file_info));
		return saveUploadFileInfoFromServer(getFileInfoURL.toString(),
				fileName, fileExtendName, phicialFileName,
				fileLength, folder);
	}

	/**
	 * Posts the file's name, extension, stored name and length, with the target folder sent under
	 * the nodeid tag; returns the UTF-8 reply on status 200 and null for any other status.
	 */
	private String saveUploadFileInfoFromServer(String path,
			String fileName, String fileExtendName,
			String phicialFileName, String fileLength,
			String folder) throws Throwable {
		String urlString = path.replace(" ", "%20");
		URL url = new URL(urlString);
		// 参数：
		String params = "<root><filename>" + URLEncoder.encode(fileName)
				+ "</filename>" + "<fileextendname>"
				+ URLEncoder.encode(fileExtendName) + "</fileextendname>"
				+ "<filephicialname>"
				+ URLEncoder.encode(phicialFileName) + "</filephicialname>"
				+ "<filelength>" + URLEncoder.encode(fileLength)
				+ "</filelength>" + "<nodeid>" + URLEncoder.encode(folder)
				+ "</nodeid></root>";
		byte[] data = params.getBytes();// 获得请求体
		SetHttpsMode();
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(5000);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded");
		conn.setRequestProperty("Content-Length", data.length + "");

		// 设置这个参数 是实际写道要打开到 url 的 urlConnection 的输出流
		conn.setDoOutput(true);

		OutputStream outStream = conn.getOutputStream();
		outStream.write(data); // 写流
		String result = null;
		if (conn.getResponseCode() == 200) {
			// 获取服务器端返回的数据
			byte[] encodedData = ReadInputStreamToByte(conn.getInputStream());
			result = new String(encodedData, "UTF-8");
			L.d(TAG, "结果为：" + result);

		} else
			conn.disconnect();
		return result;
	}

	/**
	 * @ClassName: GetUploadFileInfosAsyncTask
	 * @Description: 异步方式获取上传文件信息
	 */
	private class GetUploadFileInfosAsyncTask extends
			AsyncTask<String, Void, String> {
		/**
		 * Expects params[0] as the endpoint URL, params[1] as the folder type and params[2] as the
		 * folder, as in getUploadFileInfos; returns the UTF-8 reply on status 200, or null on any
		 * other status or any exception.
		 */
		@Override
		protected String doInBackground(String... params) {
			HttpURLConnection conn = null;
			String resultString = null;
			try {
				String path = params[0].toString().replace(" ", "%20");
				URL url = new URL(path);
				// 参数：
				String paramsString = "<root><foldertype>"
						+ URLEncoder.encode(params[1].toString())
						+ "</foldertype>" + "<folder>"
						+ URLEncoder.encode(params[2].toString())
						+ "</folder></root>";
				byte[] data = paramsString.getBytes();// 获得请求体
				SetHttpsMode();
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(5000);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");

				conn.setRequestProperty("Content-Length", data.length + "");

				// 设置这个参数 是实际写道要打开到 url 的 urlConnection 的输出流
				conn.setDoOutput(true);

				OutputStream outStream = conn.getOutputStream();
				outStream.write(data); // 写流
				if (conn.getResponseCode() == 200) {
					// 获取服务器端返回的数据
					byte[] encodedData = ReadInputStreamToByte(conn
							.getInputStream());
					resultString = new String(encodedData, "UTF-8");
					L.d(TAG, "结果为：" + resultString);
				}
			} catch (Exception e) {
				L.d(TAG, "获取文件上传信息失败getUploadFileInfosAsyncTask");
				return null;
			} finally {
				// conn is still null when the failure happened before openConnection, for example
				// on a malformed URL.
				if (conn != null) {
					conn.disconnect();
				}
			}

			return resultString;
		}

		/**
		 * Runs on the main thread; null or empty replies are dropped, and parsing goes through a
		 * new MobileDateService instance rather than the one that started the task.
		 */
		@Override
		protected void onPostExecute(String result) {
			if (!TextUtils.isEmpty(result)) {
				// 解析上传路径
				MobileDateService mobileDateServiceParse = new MobileDateService();// 注意。修改为其他Activity调用的时候，要指定对应的出现异常的Toast提示。
				mobileDateServiceParse.parseUploadJson(result);
			}
		}

	}

}
