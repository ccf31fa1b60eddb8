/*
 * Handles mobile-office menu IQ replies: parser reads the reply's processtype, routes it to either
 * the full menu refresh or the pending-count update, then clears the processType field. The menu
 * refresh compares the reply's digest with the one stored in MD5DB. Only when they differ does it
 * turn every item element into a menu model flagged isNew 1, save them, store the new digest and
 * delete icon files of menus no longer listed. Both paths end by calling the listener given to
 * parser, so it must be non-null. Icon files are named menu ID plus the icon's extension, which is
 * how deletion maps a file back to its menu.
 */
package com.obrobex.im.packet.util;

import android.content.Context;

import com.kxml2.kdom.Document;
import com.kxml2.kdom.Element;
import com.obrobex.im.R;
import com.obrobex.im.bean.MenuModel;
import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.common.LZIQ;
import com.obrobex.im.db.MD5DB;
import com.obrobex.im.db.MenuDB;
import com.obrobex.im.interfaces.IIQForMobileMenuInterface;
import com.obrobex.im.packet.util.base.LZBasePacket;
import com.obrobex.im.util.FilePathUtil;
import com.obrobex.im.util.HttpFileDownLoadUtil;
import com.obrobex.im.util.L;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

import org.xmlpull.v1.XmlPullParserException;

public class LZMobileMenuParse extends LZBasePacket {
	
	private static final String TAG = "LZMobileMenuParse";
	
	/**
	 * Set on each parser call and invoked by both handlers after their database writes.
	 */
	private IIQForMobileMenuInterface iIQForMobileMenuInterface;
	private String processType;
	
	/**
	 * 解析移动办公公共菜单IQ
	 * @param lziq
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	public void parser(LZIQ lziq,IIQForMobileMenuInterface iIQForMobileMenuInterface) throws XmlPullParserException, IOException {
		this.iIQForMobileMenuInterface = iIQForMobileMenuInterface;
		
		// A processtype matching neither string is ignored and no callback fires.
		processType = lziq.getProcesstype();
		if (processType.equals(getApplicationContext().getString(R.string.iq_lztype_lzmobilemenu_proce_getmenu))) {
			/**
			 * 获取移动办公公共菜单
			 */
			getMobileMenuInfo(getApplicationContext(),lziq);
		}else if (processType.equals(getApplicationContext().getString(R.string.iq_lztype_lzmobilemenu_proce_getcount))) {
			/**
			 * 获取移动办公公共菜单待办数量
			 */
			getMobileUndoCount(getApplicationContext(),lziq);
		}
		
		processType = null;
		
	}
	
	/**
	 * 获取移动办公公共菜单
	 * @param context
	 * @param lziq
	 */
	private void getMobileMenuInfo(Context context,LZIQ lziq){
		
		LinkedList<MenuModel> menuModelList = new LinkedList<MenuModel>();
		MenuDB menuDB = new MenuDB(context);
		MD5DB md5DB = new MD5DB(context);
		String md5Key = context.getString(R.string.md5_name_oamenu);
		String oldDigest = md5DB.getMD5Value(md5Key);
		
		Document document = lziq.getDocument();
		Element root = document.getRootElement();
		String newDigest = root.getAttributeValue("digest");
		// When the reply digest equals the stored one, nothing is written; the callback still fires,
		// so that a pull-down refresh ends.
		if (!oldDigest.equals(newDigest)) {
			LinkedList<String> nowMenuIDs = new LinkedList<String>();
			for (int i = 0; i < root.getChildCount(); i++) {
				Element eleMobileMenu = root.getElement(i);
				
				/**
				 * 获取移动办公公共菜单
				 */
				if (eleMobileMenu != null && eleMobileMenu.getName().equals("item")) {
					String fmid = eleMobileMenu.getAttributeValue("fmid");
					String fmurl = eleMobileMenu.getAttributeValue("fmurl");
					String fmname = eleMobileMenu.getAttributeValue("fmname");
					String fmshowindex = eleMobileMenu.getAttributeValue("fmshowindex");
					String fmicon = eleMobileMenu.getAttributeValue("fmicon");
					
					MenuModel menuModel = new MenuModel();
					menuModel.setMenuID(fmid);
					menuModel.setMenuName(fmname);
					// fmshowindex must be a decimal integer; otherwise parseInt throws
					// NumberFormatException out of parser before any row or digest is written.
					menuModel.setMenuShowIndex(Integer.parseInt(fmshowindex));
					menuModel.setMenuUrl(fmurl);
					menuModel.setMenuIcon(fmicon);
					menuModel.setIsNew(1);
					menuModelList.add(menuModel);
					
					// Only IDs of item elements are collected; they form the keep-list for icon
					// deletion.
					nowMenuIDs.add(fmid);
				}
			}
			
			/**
			 * 添加移动办公公共菜单
			 */
			menuDB.addMenuWithList(menuModelList);
			/**
			 * 更新菜单的isNew状态
			 */
			menuDB.updateIsNewStatus();
			// The digest is stored only after the rows are written, so if a write throws, the old
			// digest remains and a repeat of this reply is not skipped.
			md5DB.addMd5Info(md5Key, newDigest);
			
			/**
			 * 进行图标的更新
			 * 第一步：在本地找到所有菜单图标的ID
			 * 第二步：找到后，看看现在的公共图标集合中有没有当前本地菜单图标的ID，如果没有则删除
			 */
			deleteMenuIcon(context,nowMenuIDs);
		}
		
		/**
		 * 回调接口
		 */
		iIQForMobileMenuInterface.receiveIQForMobileMenu();
	}
	
	/**
	 * 获取移动办公公共菜单待办数量
	 * @param context
	 * @param lziq
	 */
	private void getMobileUndoCount(Context context,LZIQ lziq){
		LinkedList<MenuModel> menuModelList = new LinkedList<MenuModel>();
		MenuDB menuDB = new MenuDB(context);
		
		Document document = lziq.getDocument();
		Element root = document.getRootElement();
		for (int i = 0; i < root.getChildCount(); i++) {
			Element eleMobileMenu = root.getElement(i);
			/**
			 * 获取移动办公公共菜单
			 */
			if (eleMobileMenu.getName().equals("item")) {
				String fmid = eleMobileMenu.getAttributeValue("fmid");
				String count = eleMobileMenu.getAttributeValue("count");
				
				MenuModel menuModel = new MenuModel();
				menuModel.setMenuID(fmid);
				menuModel.setUndoCount(count);
				menuModelList.add(menuModel);
			}
		}
		
		menuDB.updateMenuUndoCountWithArray(menuModelList);
		
		/**
		 * 回调接口
		 */
		iIQForMobileMenuInterface.receiveIQForMobileMenu();
	}
	
	/**
	 * 下载菜单单个图标图片
	 * @param context
	 * @param menuModel
	 */
	private void downloadMenuIcon(final Context context,MenuModel menuModel){
		MenuDB menuDB = new MenuDB(context);
		// The download runs only when MenuDB reports the icon as needed; otherwise nothing is
		// done.
		boolean isNeedDownload = menuDB.getIsNeedDownloadIcon(menuModel);
		if (isNeedDownload) {
			final String siteIconDir = FilePathUtil.getFileSiteIconDic(context);
			/**
			 * 需要下载时，拼接图标地址和本地文件名
			 */
			final String iconUrl = new StringBuilder(String.valueOf(LZDataManager.GetMisSiteHost()))
			.append(menuModel.getMenuIcon()).toString();
			// The URL is the site host plus the icon path. The file name is the menu ID plus the
			// icon path's extension from its last dot: ID 12 with icon /img/a.png gives 12.png,
			// which deleteMenuIcon maps back to 12.
			final String iconName = new StringBuilder(String.valueOf(menuModel.getMenuID()))
			.append(menuModel.getMenuIcon().substring(menuModel.getMenuIcon().lastIndexOf("."))).toString();
			// The size lookup and download run on a new thread so the caller returns at once;
			// failures there are only logged.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						HttpFileDownLoadUtil httpFileDownLoad = new HttpFileDownLoadUtil(context, iconUrl, siteIconDir, iconName);
						final int maxFileSize = httpFileDownLoad.getFileSize();
						httpFileDownLoad.download(new HttpFileDownLoadUtil.DownloadProgressListener() {
							@Override
							public void onDownloadSize(int size) {
								// The listener only logs when the reported progress equals the
								// size fetched before downloading.
								if (maxFileSize == size) {
									L.d(TAG, "-----文件已下载完成-----");
								}
							}
						});
						
					} catch (Exception e) {
						L.d(TAG, "菜单图标下载失败----"+iconName);
						e.printStackTrace();
					}
				}
			}).start();
		}
	}
	
	/**
	 * 进行图标的更新
	 * 第一步：在本地找到所有菜单图标的ID
	 * 第二步：找到后，看看现在的公共图标集合中有没有当前本地菜单图标的ID，如果没有则删除
	 * @param context
	 * @param nowMenuIDs
	 */
	private void deleteMenuIcon(Context context,LinkedList<String> nowMenuIDs){
		final String siteIconDir = FilePathUtil.getFileSiteIconDic(context);
		File fileDir = new File(siteIconDir);
		File[] files = fileDir.listFiles();
		// Deletes each file whose name before its last dot is not a current menu ID. This needs
		// the directory to exist, since listFiles gives null otherwise, and every file in it to
		// follow the ID-plus-extension naming.
		for (int i = files.length - 1; i >= 0; i--) {
			String fileName = files[i].getName();
			String menuID = fileName.substring(0, fileName.lastIndexOf(".") );
			if (!nowMenuIDs.contains(menuID)) {
				files[i].delete();
			}
		}
	}
	
}
