/*
 * Builds each dialog by inflating a layout into a styled Dialog through createDialog, which also
 * lets an outside touch close it. Titles, texts and buttons are then filled by fixed view IDs.
 * Every click handler dismisses the dialog before calling the listener. Only showRadioDialog
 * checks its listener for null; the other methods call theirs directly. The two alert dialogs also
 * report every dismissal through onDialogDismiss.
 */
package com.obrobex.im.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrobex.im.R;
import com.obrobex.im.util.LZPixelUtil;

/**
 * 公共对话框：提示框、确认框、版本更新框、底部列表框、长按菜单框和图片尺寸选择框
 */
public class LZDialog {

	/**
	 * 确认框的按钮回调
	 */
	public interface DialogClickListener {
		/** 点击确定按钮 */
		void confirm();

		/** 点击取消按钮 */
		void cancel();
	}

	/**
	 * 底部列表框的选项回调，参数为选项的文字
	 */
	public interface DialogItemClickListener {
		void confirm(String result);
	}

	/**
	 * 长按菜单框的回调：confirm 的参数为选项的文字，对话框关闭时调用 onDialogDismiss
	 */
	public interface AlertDialogItemClickListener {
		void confirm(String result);

		void onDialogDismiss();
	}

	/**
	 * 图片尺寸选择框的回调：1 小图，2 高清，3 原图
	 */
	public interface ChoosePhotoDialogItemClickListener {
		void confirm(int result);
	}

	/**
	 * 只有一个确定按钮的提示框
	 * 
	 * @param titleVisibility 标题的可见性（View.VISIBLE / View.GONE）
	 * @param listener 可为null
	 */
	public static void showRadioDialog(Context context, String title, String message, String okText,
			int titleVisibility, final DialogClickListener listener) {
		// A null listener is allowed here; the button then only closes the dialog.
		final Dialog dialog = createDialog(context, R.layout.dialog_radio, R.style.Dialog);
		setTitle(dialog, title, titleVisibility);
		((TextView) dialog.findViewById(R.id.message)).setText(message);
		Button ok = (Button) dialog.findViewById(R.id.ok);
		ok.setText(okText);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (listener != null) {
					listener.confirm();
				}
			}
		});
		dialog.show();
	}

	/**
	 * 带确定、取消两个按钮的确认框
	 */
	public static void showSelectDialog(Context context, String title, String message, String okText,
			String cancelText, int titleVisibility, DialogClickListener listener) {
		Dialog dialog = createDialog(context, R.layout.dialog, R.style.Dialog);
		setTitle(dialog, title, titleVisibility);
		((TextView) dialog.findViewById(R.id.message)).setText(message);
		setButtons(dialog, okText, cancelText, listener);
		dialog.show();
	}

	/**
	 * 版本更新框：显示新版本的功能说明
	 */
	public static void showUpdateVersionDialog(Context context, String title, String remark,
			String okText, String cancelText, int titleVisibility, DialogClickListener listener) {
		Dialog dialog = createDialog(context, R.layout.dialog_update_version, R.style.Dialog);
		// This layout uses its own title ID, so setTitle, which looks up R.id.title, is not used.
		TextView titleText = (TextView) dialog.findViewById(R.id.dialog_update_title);
		titleText.setText(title);
		titleText.setVisibility(titleVisibility);
		((TextView) dialog.findViewById(R.id.dialog_update_decription_text)).setText(remark);
		setButtons(dialog, okText, cancelText, listener);
		dialog.show();
	}

	/**
	 * 从底部弹出的列表框，点击选项后关闭并回调该选项的文字
	 * 
	 * @param message 标题下方的说明，可为null
	 * @param messageVisibility 说明的可见性
	 * @param titleVisibility 标题的可见性
	 */
	public static void showListDialog(Context context, String title, String message, String[] items,
			int messageVisibility, int titleVisibility, final DialogItemClickListener listener) {
		final Dialog dialog = createDialog(context, R.layout.dialog_exit_im, R.style.LZ_ActionSheet);
		Window window = dialog.getWindow();
		// Bottom gravity and a full-width, content-height window place the list across the bottom
		// of the screen.
		window.setGravity(Gravity.BOTTOM);
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		setTitle(dialog, title, titleVisibility);
		TextView messageText = (TextView) dialog.findViewById(R.id.message);
		messageText.setText(message);
		messageText.setVisibility(messageVisibility);
		addItems(dialog, (LinearLayout) dialog.findViewById(R.id.dialog_exit_im), items,
				new ItemClick() {
					@Override
					public void onItemClick(String item) {
						// listener must be non-null; it receives the text of the clicked item.
						listener.confirm(item);
					}
				});
		dialog.show();
	}

	/**
	 * 长按菜单框：标题和一个"删除"选项
	 */
	public static void showAlertDialog(Context context, String title,
			final AlertDialogItemClickListener listener) {
		final Dialog dialog = createDialog(context, R.layout.alertdialog, R.style.Dialog);
		((TextView) dialog.findViewById(R.id.title)).setText(title);
		final TextView delete = (TextView) dialog.findViewById(R.id.ok);
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// The callback receives whatever label the layout gives this view, not a fixed
				// string.
				listener.confirm(delete.getText().toString());
			}
		});
		// onDialogDismiss runs on any dismissal, so a click reaches the listener as both confirm
		// and onDialogDismiss, while a back press or outside touch gives only onDialogDismiss.
		setOnDismiss(dialog, listener);
		dialog.show();
	}

	/**
	 * 长按菜单框：没有标题的选项列表
	 */
	public static void showAlertListDialog(Context context, String[] items,
			final AlertDialogItemClickListener listener) {
		Dialog dialog = createDialog(context, R.layout.alertlistdialog, R.style.Dialog);
		addItems(dialog, (LinearLayout) dialog.findViewById(R.id.dialogLayout), items,
				new ItemClick() {
					@Override
					public void onItemClick(String item) {
						listener.confirm(item);
					}
				});
		setOnDismiss(dialog, listener);
		dialog.show();
	}

	/**
	 * 图片尺寸选择框：items 依次为小图、高清、原图的文字，selectedType 为当前选中的类型（1~3）
	 */
	public static void showChoosePhotoListDialog(Context context, String title, String[] items,
			int selectedType, final ChoosePhotoDialogItemClickListener listener) {
		final Dialog dialog = createDialog(context, R.layout.dialog_choose_photo, R.style.Dialog);
		((TextView) dialog.findViewById(R.id.title)).setText(title);
		int[] rowIds = { R.id.dialog_choosephoto_image_type_small,
				R.id.dialog_choosephoto_image_type_definition,
				R.id.dialog_choosephoto_image_type_original };
		int[] textIds = { R.id.dialog_choosephoto_small_text, R.id.dialog_choosephoto_definition_text,
				R.id.dialog_choosephoto_original_text };
		int[] checkIds = { R.id.dialog_choosephoto_small_check,
				R.id.dialog_choosephoto_definition_check, R.id.dialog_choosephoto_original_check };
		// items needs at least three entries, which fill the small, high-definition and original
		// rows in that order.
		for (int i = 0; i < rowIds.length; i++) {
			// A check mark shows only on the row whose type equals selectedType, so a value
			// outside 1 to 3 shows none. INVISIBLE keeps the space of hidden marks so the rows
			// line up.
			final int type = i + 1;
			((TextView) dialog.findViewById(textIds[i])).setText(items[i]);
			((ImageView) dialog.findViewById(checkIds[i]))
					.setVisibility(type == selectedType ? View.VISIBLE : View.INVISIBLE);
			// Each row passes its own type, captured per loop pass in the final variable.
			dialog.findViewById(rowIds[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					listener.confirm(type);
				}
			});
		}
		dialog.show();
	}

	private interface ItemClick {
		void onItemClick(String item);
	}

	private static Dialog createDialog(Context context, int layoutId, int styleId) {
		Dialog dialog = new Dialog(context, styleId);
		// The content must be set here, before callers look up views with findViewById on the
		// dialog.
		dialog.setContentView(layoutId);
		// An outside touch cancels and dismisses the dialog without any button callback, so
		// confirm and cancel are not called.
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	private static void setTitle(Dialog dialog, String title, int titleVisibility) {
		// The layout must contain a TextView with this ID, or the cast call below fails.
		TextView titleText = (TextView) dialog.findViewById(R.id.title);
		titleText.setText(title);
		titleText.setVisibility(titleVisibility);
	}

	private static void setButtons(final Dialog dialog, String okText, String cancelText,
			final DialogClickListener listener) {
		Button ok = (Button) dialog.findViewById(R.id.ok);
		Button cancel = (Button) dialog.findViewById(R.id.cancel);
		ok.setText(okText);
		cancel.setText(cancelText);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// listener must be non-null, because both buttons call it without a check.
				listener.confirm();
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				listener.cancel();
			}
		});
	}

	/**
	 * 每个选项一行文字，行间加分隔线，点击后关闭对话框再回调
	 */
	private static void addItems(final Dialog dialog, LinearLayout container, String[] items,
			final ItemClick itemClick) {
		Context context = dialog.getContext();
		// Example: three items produce text, line, text, line, text, which is 3 rows of 48 dp and
		// 2 one-pixel separators. An empty array adds nothing.
		for (int i = 0; i < items.length; i++) {
			if (i > 0) {
				View line = new View(context);
				line.setBackgroundColor(0xFFDDDDDD);
				container.addView(line, new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, 1));
			}
			// The item's text is what the callback receives, so items with equal text cannot be
			// told apart.
			final String item = items[i];
			TextView itemText = new TextView(context);
			itemText.setText(item);
			itemText.setGravity(Gravity.CENTER);
			itemText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
			itemText.setTextColor(context.getResources().getColor(R.color.dialogTxtColor));
			itemText.setBackgroundResource(R.drawable.dialog_selector);
			itemText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					itemClick.onItemClick(item);
				}
			});
			// Row height uses the system display density through LZPixelUtil: 48 dp is 144 px at
			// density 3.
			container.addView(itemText, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, LZPixelUtil.dp2px(48)));
		}
	}

	private static void setOnDismiss(Dialog dialog, final AlertDialogItemClickListener listener) {
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				listener.onDialogDismiss();
			}
		});
	}
}
