package com.obrobex.im.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.obrobex.im.R;
import com.obrobex.im.bean.MenuModel;
import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.util.L;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Reads and writes the Site_Menu table. Each public method takes a lock on the helper only when
 * LZDataManager.isUserSynchronized is set, and then runs the matching Sync_ method.
 */
public class MenuDB
{
	private static final String TAG = "MenuDB";
	private LZIMDBHelper lzimdbHelper;
	private Context context;
	
	/**
	 * With synchronized users the shared helper instance is used, so the locks in this class guard
	 * all users of that helper. Otherwise each MenuDB gets its own helper, and no lock is taken.
	 */
	public MenuDB(Context context)
	{
		if (LZDataManager.isUserSynchronized)
		{
			lzimdbHelper = LZIMDBHelper.getInstance(context);
		}
		else
		{
			lzimdbHelper = new LZIMDBHelper(context);
		}
		this.context = context;
	}
	
	/** @TODO:创建MenuTable
	 */
	public void createMenuTableIfNotExists()
	{
		if (LZDataManager.isUserSynchronized)
		{
			synchronized (lzimdbHelper)
			{
				Sync_createMenuTableIfNotExists();
			}
		}
		else
		{
			Sync_createMenuTableIfNotExists();
		}
	}

	/** @TODO:批量添加menu数据模型至数据库
	 */
	public boolean addMenuWithList(LinkedList<MenuModel> insertModels)
	{
		boolean result = true;

		int size = insertModels.size();

		// An empty list runs no SQL and still returns true.
		if (size > 0)
		{
			// The table has no unique key, so OR REPLACE never replaces a row here and rows only
			// accumulate. Duplicates are pruned later in Sync_updateIsNewStatus.
			String strSql = "INSERT OR REPLACE INTO Site_Menu (SM_ID,SM_Url,SM_Name,SM_Icon,SM_ShowIndex,isnew)";

			for (int i = 0; i < size; i++)
			{
				MenuModel menuModel = insertModels.get(i);
				if (i != 0)
				{
					strSql += " union all";
				}
				// Text fields are quoted with single quotes doubled. Show index and isnew are
				// written from numbers. Two models give "... Select 'a',... union all Select
				// 'b',...".
				strSql += String.format(" Select '%s','%s','%s','%s','%s','%s'", escapeSql(menuModel.getMenuID()), escapeSql(menuModel.getMenuUrl()), escapeSql(menuModel.getMenuName()), escapeSql(menuModel.getMenuIcon()), menuModel.getMenuShowIndex() + "",menuModel.getIsNew()+"");
			}
			if (LZDataManager.isUserSynchronized)
			{
				synchronized (lzimdbHelper)
				{
					result = Sync_addMenuWithList(strSql);
				}
			}
			else
			{
				result = Sync_addMenuWithList(strSql);
			}
		}
		return result;
	}
	
	/** @TODO:批量更新menu的未阅数模型至数据库
	 */
	public boolean updateMenuUndoCountWithArray(LinkedList<MenuModel> updateModels)
	{
		boolean result = true;

		if (LZDataManager.isUserSynchronized)
		{
			synchronized (lzimdbHelper)
			{
				result = Sync_updateMenuUndoCountWithArray(updateModels);
			}
		}
		else
		{
			result = Sync_updateMenuUndoCountWithArray(updateModels);
		}
		return result;
	}
	
	
	/**@TODO 修改isNew数据状态，先删除状态为0的，将状态为1的修改为0*/
	public boolean updateIsNewStatus()
	{
		
		boolean result = true;

		if (LZDataManager.isUserSynchronized)
		{
			synchronized (lzimdbHelper)
			{
				result = Sync_updateIsNewStatus();
			}
		}
		else
		{
			result = Sync_updateIsNewStatus();
		}
		return result ;
	}
	
	/**@TODO 删除isnew=1状态的冗余数据*/
	public boolean deleteIsNewStatusFor1()
	{
		
		boolean result = true;

		if (LZDataManager.isUserSynchronized)
		{
			synchronized (lzimdbHelper)
			{
				result = Sync_deleteIsNewStatusFor1(1);
			}
		}
		else
		{
			result = Sync_deleteIsNewStatusFor1(1);
		}
		return result ;
	}
	
	
	/** @TODO:获取menu Array
	 */
	public LinkedList<MenuModel> getMenusListServer()
	{
		LinkedList<MenuModel> menuModelArray = null;
		if (LZDataManager.isUserSynchronized)
		{
			synchronized (lzimdbHelper)
			{
				menuModelArray = Sync_getMenusList();
			}
		}
		else
		{
			menuModelArray = Sync_getMenusList();
		}
		return menuModelArray;
	}
	
	public LinkedList<MenuModel> getMenusListWrite()
	{
		LinkedList<MenuModel> menuModelArray = null;
		if (LZDataManager.isUserSynchronized)
		{
			synchronized (lzimdbHelper)
			{
				menuModelArray = Sync_getMenuListWithWrite();
			}
		}
		else
		{
			menuModelArray = Sync_getMenuListWithWrite();
		}
		return menuModelArray;
	}

	/**
	 * Returns the committed server menus, followed by the local check-in entry when location is
	 * enabled in the preferences. Sync_getMenusList always returns a list, never null, so addAll
	 * is safe to call on the result.
	 */
	public LinkedList<MenuModel> getMenusList()
	{
		LinkedList<MenuModel> menuModelArray = new LinkedList<MenuModel>();
		menuModelArray = getMenusListServer();
		if(LZImApplication.getInstance().getSpUtil().getOpenLocationEnabled())
		{
			menuModelArray.addAll(menuModelArray.size(), getMenusListWrite());
		}
		return menuModelArray;
	}
	
	
	/** @TODO:获取服务器menu的数量
	 */
	public int getServerMenusListSize()
	{
		int menuModelSize = 0;
		if (LZDataManager.isUserSynchronized)
		{
			synchronized (lzimdbHelper)
			{
				menuModelSize = Sync_getMenuListSize();
			}
		}
		else
		{
			menuModelSize = Sync_getMenuListSize();
		}
		return menuModelSize;
	}
	
	/*************************************
	 * 判断是否需要重新下载图标
	 *************************************/
	public boolean getIsNeedDownloadIcon(MenuModel model)
	{
		boolean is = false;
		if(LZDataManager.isUserSynchronized)
		{
			synchronized (lzimdbHelper)
			{
				is =  Sync_getIsNeedDownloadIcon(model);
			}
		}
		else
		{
			is = Sync_getIsNeedDownloadIcon(model);
		}
		return is;
	}
	
	/*************************************TODO:获取数据库中所有menu的icon***********************************/
	public List<String> getAllMenuIcon()
	{
		List<String> listMenuicon = null;
		if(LZDataManager.isUserSynchronized)
		{
			synchronized (lzimdbHelper)
			{
				listMenuicon = Sync_getAllMenuIcon();
			}
		}
		else
		{
			listMenuicon = Sync_getAllMenuIcon();
		}
		return listMenuicon;
	}
	
	/*********************************************************************************************
	 *********************************TODO:Sync__方法******************************************************
	 *********************************************************************************************/

	/** 转义SQL字符串字面量中的单引号 */
	private static String escapeSql(Object value)
	{
		return String.valueOf(value).replace("'", "''");
	}

	private void Sync_createMenuTableIfNotExists()
	{
		SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
		// Checks sqlite_master first; CREATE ... IF NOT EXISTS would also be harmless on a second
		// call.
		Cursor c = db.rawQuery("SELECT COUNT(*)  as CNT FROM sqlite_master where type='table' and name='Site_Menu'", null);
		int cnt = 0;
		if (c.moveToFirst())
		{
			cnt = c.getInt(c.getColumnIndex("CNT"));
		}
		c.close();
		if (cnt == 0)
		{
			db.execSQL("CREATE table IF NOT EXISTS Site_Menu (SM_ID varchar(50) NOT NULL,SM_Url text ,SM_Name text ,SM_Icon text ,SM_UndoCount text ,SM_ShowIndex text ,isnew text)");
		}
		db.close();
	}

	private boolean Sync_addMenuWithList(String strSql)
	{
		SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
		db.execSQL(strSql);
		db.close();
		return true;
	}

	
	/**
	 * Updates every row with that SM_ID, whatever its isnew value. An unknown ID changes nothing.
	 */
	private boolean Sync_updateMenuUndoCountWithArray(LinkedList<MenuModel> updateModels)
	{
		SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
		for (MenuModel menuModel : updateModels)
		{
			db.execSQL("Update Site_Menu Set SM_UndoCount=? Where SM_ID=?", new String[] { menuModel.getUndoCount(),menuModel.getMenuID() });
		}
		db.close();
		return true;
	}

	/*********************************************************************************************
	 **************************TODO:删除isnew = '0'的数据******************************
	 **************************TODO:将isnew = '1'的数据，保存为'0'，去除数据重复*********************
	 *************************************************************************************************/
	private boolean Sync_updateIsNewStatus()
	{
		SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
		
		db.execSQL("Delete From Site_Menu Where isnew = '0'");
		
		db.execSQL("update Site_Menu set isnew='0'");
		
		db.execSQL("delete from Site_Menu where rowid not in ( select rowid From (select SM_ID,isnew ,max(rowid) as rowid from Site_Menu group by  SM_ID,isnew) d)");
		
		db.close();
		
		return true;
	}
	
	/*********************TODO:删除isnew=1状态的冗余数据，出错时重试****************************/
	
	private boolean Sync_deleteIsNewStatusFor1(int i)
	{
		SQLiteDatabase db = null;
		try 
		{
			db = lzimdbHelper.getWritableDatabase();
			db.execSQL("Delete From Site_Menu Where isnew = '1'");
			db.close();
		} 
		catch (Exception e) 
		{
			if (db != null && db.isOpen())  
				db.close();
			L.d(TAG, "删除状态为1的冗余数据出错了！");
			if(i <=5){
				Sync_deleteIsNewStatusFor1(i+1);
			}
		}
		
		return true;
	}

	private LinkedList<MenuModel> Sync_getMenusList()
	{
		LinkedList<MenuModel> menuModelArray = new LinkedList<MenuModel>();
	
		SQLiteDatabase db = lzimdbHelper.getWritableDatabase();

		// SM_ShowIndex is stored as text, so the cast is needed for numeric order. Without it "10"
		// would sort before "9". Only committed rows (isnew='0') are returned.
		Cursor menuCursor = db.rawQuery("Select SM_ID,SM_Url,SM_Name,SM_Icon,SM_UndoCount,SM_ShowIndex,isnew from Site_Menu Where isnew='0' Order by cast(SM_ShowIndex as int)" , null);


		while (menuCursor.moveToNext())
		{
			String menuID = menuCursor.getString(menuCursor.getColumnIndex("SM_ID"));
			String menuUrl = menuCursor.getString(menuCursor.getColumnIndex("SM_Url"));
			String menuName = menuCursor.getString(menuCursor.getColumnIndex("SM_Name"));
			String menuIcon = menuCursor.getString(menuCursor.getColumnIndex("SM_Icon"));
			String undoCount = menuCursor.getString(menuCursor.getColumnIndex("SM_UndoCount"));
			int menuShowIndex = menuCursor.getInt(menuCursor.getColumnIndex("SM_ShowIndex"));
			
			MenuModel menuModel = new MenuModel();
			menuModel.setMenuID(menuID);
			menuModel.setMenuName(menuName);
			menuModel.setMenuUrl(menuUrl);
			menuModel.setMenuIcon(menuIcon);
			menuModel.setMenuShowIndex(menuShowIndex);
			menuModel.setUndoCount(undoCount);
			menuModel.setIsNew(0);
			
			menuModelArray.add(menuModel);
		}
		menuCursor.close();
		db.close();

		return menuModelArray;
	}
	
	/**
	 * Reads no database. It builds the single local check-in entry. The URL holds an activity
	 * name, the icon holds a drawable resource id as text, and the menu ID is left unset.
	 */
	private LinkedList<MenuModel> Sync_getMenuListWithWrite()
	{
		LinkedList<MenuModel> menuModelArray = new LinkedList<MenuModel>();
		MenuModel menuModel = new MenuModel();
		menuModel.setMenuName(context.getString(R.string.location_check_in));
		menuModel.setMenuIcon(R.drawable.oa_menu_list_map+"");
		menuModel.setMenuUrl("LocationCheckInActivity");
		menuModelArray.addLast(menuModel);
		return menuModelArray;
	}
	
	
	private int Sync_getMenuListSize()
	{
		int menuModelSize = 0;
		menuModelSize = Sync_getMenusList().size();
		return menuModelSize;
	}
	
	/*************************************
	 * 判断是否需要重新下载图标
	 *************************************/
	private boolean Sync_getIsNeedDownloadIcon(MenuModel model)
	{
		boolean is = true;
		SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
		Cursor c = db.rawQuery("SELECT COUNT(*) as CNT FROM Site_Menu where SM_ID=? and SM_Icon=? and isnew='0'", new String[]{model.getMenuID(),model.getMenuIcon()});
		int cnt = 0;
		if (c.moveToFirst())
		{
			cnt = c.getInt(c.getColumnIndex("CNT"));
		}
		c.close();
		if (cnt != 0)
		{
			is = false;
		}
		db.close();
		return is;
	}
	private List<String> Sync_getAllMenuIcon()
	{
		SQLiteDatabase db=lzimdbHelper.getReadableDatabase();
		String sql="select SM_Icon from Site_Menu";
		Cursor cursor=db.rawQuery(sql, null);
		String menuName;
		List<String> listMenuicon=new ArrayList<String>();
		while (cursor.moveToNext()) 
		{
			menuName=cursor.getString(cursor.getColumnIndex("SM_Icon"));
			if(!(TextUtils.isEmpty(menuName)))
			{
				// Keeps the text after the last '/'. For example, "img/menu/a.png" gives "a.png".
				// With no slash, lastIndexOf gives -1 and the whole string is kept.
				int index=menuName.lastIndexOf("/");
				menuName=menuName.substring(index+1);
				listMenuicon.add(menuName);
			}
			
		}
		cursor.close();
		db.close();
		return listMenuicon;
	}
}
