/*
 * Lists linked accounts held as JSON objects with a userName and a password, each row offering
 * switch and unlink. Switch logs in with that row's stored credentials. A reply of 1 to 20
 * characters that is not "fail" or "1" is taken as the product serial and saved to the
 * childLocation preferences with the credentials and reset location flags; then MainActivity
 * starts and the current activity finishes. Unlink asks for confirmation and posts the serial and
 * the user name. On "success" it drops the row from the shared list, redraws, and sends message 2
 * to the owner's handler.
 */
package com.dralarel.xunbao.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dralarel.xunbao.R;
import com.dralarel.xunbao.activity.MainActivity;
import com.dralarel.xunbao.constants.Constants;

import java.util.List;

import net.sf.json.JSONObject;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

public class GuanlianAdapter extends BaseAdapter {
	/**
	 * Shared with the caller by reference; unlinking removes entries from it in place.
	 */
	private List<JSONObject> guanliandate;
	private Context context;
	private Handler mHandler;
	private SharedPreferences sp;
	private LayoutInflater mInflater;
	/**
	 * Sent as serialNumber on unlink; replaced by the server's reply after a successful switch.
	 */
	private String product;

	public GuanlianAdapter(Context context, List<JSONObject> guanliandate,
			String product, Handler mHandler) {
		this.guanliandate = guanliandate;
		this.context = context;
		this.product = product;
		this.mHandler = mHandler;
		// The same preferences file that the switch callback writes the new login into.
		sp = context.getSharedPreferences("childLocation", Context.MODE_PRIVATE);
		mInflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return guanliandate.size();
	}

	public Object getItem(int position) {
		return guanliandate.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHoldder viewHoldder;
		// Each row object is read for userName and password on every bind, and both are captured
		// by the click listeners.
		final JSONObject obj = guanliandate.get(position);
		final String name = obj.getString("userName");
		final String pwd = obj.getString("password");
		// Inflate and look up views only for a new row; a recycled row reuses the holder in its
		// tag.
		if (convertView == null) {
			viewHoldder = new ViewHoldder();
			convertView = mInflater.inflate(R.layout.item_guanlianlist, null);
			viewHoldder.user_name = (TextView) convertView
					.findViewById(R.id.guanlian_name);
			viewHoldder.qiehuan = (TextView) convertView
					.findViewById(R.id.guanlian_qiehuan);
			viewHoldder.delete = (TextView) convertView
					.findViewById(R.id.guanlian_delete);
			convertView.setTag(viewHoldder);
		} else {
			viewHoldder = (ViewHoldder) convertView.getTag();
		}
		viewHoldder.user_name.setText(name);
		viewHoldder.qiehuan.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Logs in as the linked account using the credentials stored in this row's JSON.
				AjaxParams params = new AjaxParams();
				params.put("userName", name);
				params.put("password", pwd);
				FinalHttp fh = new FinalHttp();
				fh.post(Constants.getUrl() + "login/userNameLogin.action", params,
						new AjaxCallBack<Object>() {
							public void onLoading(long count, long current) {

							}

							@SuppressLint("ShowToast")
							public void onSuccess(Object t) {
								Log.e("登录 ", "shi " + t.toString());
								String info = t.toString().trim();
								// "fail" and "1" are ignored silently. The length test then
								// accepts 1 to 20 characters as a serial, so an empty or longer
								// reply falls through to the error toast. For example, a
								// 12-character serial is stored as product, while a 25-character
								// reply shows the toast.
								if (info.equals("fail") || info.equals("1")) {
								} else if (info.length() >= 1
										&& info.length() <= 20) {
									product = info;
									Editor editor = sp.edit();
									editor.putString("user_name", name);
									editor.putString("user_password", pwd);
									editor.putString("user_product", product);
									// Clears the saved last coordinates and sets the
									// first-location and out flags to the string "true", resetting
									// state left by the previous account; commit() writes the
									// whole batch synchronously.
									editor.putString("latLast", "");
									editor.putString("lonLast", "");
									editor.putString("isFirstLocation", "true");
									editor.putString("isOut", "true");
									editor.putBoolean("isCheck", true).commit();
									Intent intent = new Intent(context,
											MainActivity.class);
									// The context must be an Activity, because it is cast so the
									// list screen can finish after MainActivity starts.
									context.startActivity(intent);
									((Activity) context).finish();
								} else {
									Toast.makeText(context, "服务器异常，请稍候重试",
											Toast.LENGTH_LONG).show();
								}
							}
						});
			}
		});
		viewHoldder.delete.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("警告");
				builder.setMessage("是否解除与此用户的关联？");
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder.setPositiveButton("确认",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								AjaxParams params = new AjaxParams();
								params.put("serialNumber", product);
								params.put("userName", name);
								FinalHttp fh = new FinalHttp();
								fh.post(Constants.getUrl()
										+ "/assAccount/removeAccount.action?",
										params, new AjaxCallBack<Object>() {
											public void onLoading(long count,
													long current) {

											}

											public void onSuccess(Object t) {
												String info = t.toString()
														.trim();
												Log.e("关联账户返回", ":" + info);
												// Only the trimmed replies "success" and "fail" are
												// handled; anything else gives no feedback.
												if (info.equals("success")) {
													// Removes the row at the position captured at bind
													// time, then redraws the list.
													guanliandate.remove(position);
													notifyDataSetChanged();
													Toast.makeText(context,
															"解除关联成功",
															Toast.LENGTH_SHORT)
															.show();
													// Message 2 tells the handler's owner that the
													// linked set changed.
													mHandler.sendEmptyMessage(2);
												} else if (info
														.equals("fail")) {
													Toast.makeText(context,
															"解除关联失败",
															Toast.LENGTH_SHORT)
															.show();
												}
											}
										});
								// The dialog closes at once, before the unlink request completes.
								dialog.dismiss();
							}
						});
				builder.create().show();
			}
		});
		return convertView;
	}

	/**
	 * Caches a row's child views so findViewById runs only once per inflated row.
	 */
	static final class ViewHoldder {
		TextView user_name;
		TextView qiehuan;
		TextView delete;
	}
}
