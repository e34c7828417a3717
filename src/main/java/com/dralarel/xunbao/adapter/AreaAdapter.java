/*
 * Backs a list of safe areas: each row shows an area's name and its radius in metres, plus three
 * actions. Show sends message 3 with the row position to the owner's handler. Update opens
 * UpdateSafeArea with the area's fields as extras. Delete asks for confirmation, then posts the
 * device serial and the area number to the server's fence-delete action. On a "success" reply the
 * row is removed from the shared list, the list is redrawn and message 2 goes to the same handler,
 * so owner and adapter work on one list object.
 */
package com.dralarel.xunbao.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dralarel.xunbao.R;
import com.dralarel.xunbao.activity.UpdateSafeArea;
import com.dralarel.xunbao.bean.AreaBean;
import com.dralarel.xunbao.constants.Constants;

import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

public class AreaAdapter extends BaseAdapter {
	/**
	 * Held by reference, not copied, so a removal after a delete also changes the caller's list.
	 */
	private List<AreaBean> areaList;
	private Context context;
	private Handler mHandler;
	private SharedPreferences sp;
	private LayoutInflater mInflater;
	/**
	 * Sent as serialNumber when an area is deleted.
	 */
	private String product;

	public AreaAdapter(Context context, List<AreaBean> areaList,
			String product, Handler mHandler) {
		this.areaList = areaList;
		this.context = context;
		this.product = product;
		this.mHandler = mHandler;
		sp = context.getSharedPreferences("childLocation", Context.MODE_PRIVATE);
		mInflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return areaList.size();
	}

	public Object getItem(int position) {
		return areaList.get(position);
	}

	public long getItemId(int position) {
		// The row id is just the position, so ids shift down by one after any earlier row is
		// removed.
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHoldder viewHoldder;
		// The bean is read on every call, so a recycled row always shows the data of its current
		// position.
		final AreaBean obj = areaList.get(position);
		final String num = obj.getAreaNumber();
		// Inflate and look up child views only for a new row; a recycled row reuses the holder
		// kept in its tag.
		if (convertView == null) {
			viewHoldder = new ViewHoldder();
			convertView = mInflater.inflate(R.layout.item_area, null);
			viewHoldder.areaname = (TextView) convertView
					.findViewById(R.id.areaname);
			viewHoldder.areascope = (TextView) convertView
					.findViewById(R.id.areascope);
			viewHoldder.showarea = (TextView) convertView
					.findViewById(R.id.showarea);
			viewHoldder.deletearea = (TextView) convertView
					.findViewById(R.id.deletearea);
			viewHoldder.updatearea = (TextView) convertView
					.findViewById(R.id.updatearea);
			convertView.setTag(viewHoldder);
		} else {
			viewHoldder = (ViewHoldder) convertView.getTag();
		}
		viewHoldder.areaname.setText(obj.getName());
		viewHoldder.areascope.setText("范围："
				+ obj.getScope() + "米");
		// Copied into finals so that each click listener captures this row's values at the moment
		// it is bound.
		final String locationinfo=obj.getLocationInfo();
		final String  scope = obj.getScope();
		final String  mode  = obj.getMode();
		final String name  = obj.getName();
		final String areanumber = obj.getAreaNumber();
		viewHoldder.showarea.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Message message = new Message();
				message.what = 3;
				// The position is boxed into message.obj; what message 3 does is up to the
				// handler's owner.
				message.obj = position;
				mHandler.sendMessage(message);
			}
		});
		viewHoldder.updatearea.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context,
						UpdateSafeArea.class);
				// Extras go under these exact keys, so the receiving activity must read the same
				// strings.
				intent.putExtra("locationInfo", locationinfo);
				intent.putExtra("scope", scope);
				intent.putExtra("mode", mode);
				intent.putExtra("name", name);
				intent.putExtra("areaNumber", areanumber);
				context.startActivity(intent);
			}
		});
		viewHoldder.deletearea.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						context);
				builder.setTitle("警告");
				builder.setMessage("是否删除此安全区域？");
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
								params.put("areaNumber", num);
								FinalHttp fh = new FinalHttp();
								fh.post(Constants.getUrl()
										+ "ef/deleteElectFence.action", params,
										new AjaxCallBack<Object>() {
											public void onLoading(long count,
													long current) {

											}

											public void onSuccess(Object t) {
												String info = t.toString()
														.trim();
												// Only the trimmed replies "success" and "fail" are
												// handled; any other text gives no feedback at all.
												if (info.equals("success")) {
													// Removes by the position captured when the row was
													// bound, then redraws so the count and rows match
													// the list.
													areaList.remove(position);
													notifyDataSetChanged();
													Toast.makeText(context,
															"删除区域成功",
															Toast.LENGTH_SHORT)
															.show();
													mHandler.sendEmptyMessage(2);
												} else if (info
														.equals("fail")) {
													Toast.makeText(context,
															"删除区域失败",
															Toast.LENGTH_SHORT)
															.show();
												}
											}
										});
								// The dialog closes at once; the delete result arrives later in
								// the callback.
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
		TextView areaname;
		TextView areascope;
		TextView showarea;
		TextView deletearea;
		TextView updatearea;
	}
}
