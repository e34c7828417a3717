/*
 * Handles push-service callbacks but acts only on pass-through messages; every other callback is
 * empty. onMessage keeps the latest message in a static field read through getMsg, parses an
 * optional JSON custom payload, then calls updateContent. updateContent appends a timestamped line
 * to the static log cache in UtilsPush and opens MainActivity when saved preferences hold a
 * product and an isOut flag of "true". The static fields are shared by all receiver instances and
 * are overwritten on each message.
 */
package com.dralarel.xunbao.push.example;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.frontia.api.FrontiaPushMessageReceiver;
import com.dralarel.xunbao.activity.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push消息处理receiver。onMessage用来接收透传消息，其余回调为空实现。
 */
public class MyPushMessageReceiver extends FrontiaPushMessageReceiver {
	public static String ww = "";
	public static String mesge = "";
	private SharedPreferences sp;

	@Override
	public void onBind(Context context, int errorCode, String appid,
			String userId, String channelId, String requestId) {

	}

	@Override
	public void onDelTags(Context context, int errorCode, List<String> sucessTags,
			List<String> failTags, String requestId) {
	}
 
	@Override
	public void onListTags(Context context, int errorCode, List<String> tags,
			String requestId) {
	}

	/**
	 * 接收透传消息的函数。
	 * 
	 * @param context
	 *            上下文
	 * @param message
	 *            推送的消息
	 * @param customContentString
	 *            自定义内容,为空或者json字符串
	 */
	@Override
	public void onMessage(Context context, String message,
			String customContentString) {
		String messageString = "透传消息 message=\"" + message;
	// Stored before anything else, so getMsg returns the raw message even when the JSON step
	// fails.
	mesge=	message;
		Log.e("2", messageString);

		// 用户自定义内容读取方式
		if (!TextUtils.isEmpty(customContentString)) {
			// Malformed JSON only prints a stack trace, and processing still goes on to
			// updateContent.
			JSONObject customJson = null;
			try {
				customJson = new JSONObject(customContentString);
				if (!customJson.isNull("mykey")) {
					customJson.getString("mykey");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		updateContent(context, messageString);

	}

	/**
	 * 接收通知点击的函数。
	 * 
	 * @param context
	 *            上下文
	 * @param title
	 *            推送的通知的标题
	 * @param description
	 *            推送的通知的描述
	 * @param customContentString
	 *            自定义内容，为空或者json字符串
	 */
	@Override
	public void onNotificationClicked(Context context, String title,
			String description, String customContentString) {

	}

	@Override
	public void onSetTags(Context context, int errorCode, List<String> sucessTags,
			List<String> failTags, String requestId) {
	}

	@Override
	public void onUnbind(Context context, int errorCode, String requestId) {

	}

	public static String getWW() {
		return ww;
	}

	public static String getMsg() {
		return mesge;
	}

	/**
	 * 记录消息到日志缓存；已保存产品且isOut为"true"时打开MainActivity。
	 */
	private void updateContent(Context context, String content) {
		Log.e("8", "updateContent");
		String logText = UtilsPush.logStringCache;

		// A newline is added only between entries, so the first entry in an empty cache has no
		// leading blank line. Times use hours-minutes-seconds, so an entry looks like "14-05-09: "
		// followed by the content.
		if (!logText.equals("")) {
			logText += "\n";
		}

		SimpleDateFormat sDateFormat = new SimpleDateFormat("HH-mm-ss");
		logText += sDateFormat.format(new Date()) + ": ";
		logText += content;

		UtilsPush.logStringCache = logText;

		sp = context.getSharedPreferences("childLocation", Context.MODE_PRIVATE);
		// Both values are trimmed and default to empty, so a missing key or a whitespace-only
		// value blocks the launch. isOut must equal "true" exactly.
		String product = sp.getString("user_product", "").trim();
		String isOut = sp.getString("isOut", "").trim();
		Log.e("product", product + "1");
		Log.e("isOut", isOut + "1");
		if (!product.equals("") && isOut.equals("true")) {

			
			Intent intent = new Intent();
			intent.setClass(context.getApplicationContext(), MainActivity.class);
			// Required because the activity is started from the application context rather than
			// from an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.getApplicationContext().startActivity(intent);
		}
	}

}
