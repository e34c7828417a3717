/*
 * Lists the safe areas saved on the server for the device whose serial number is stored in
 * preferences, and draws one of them on a Baidu map on request. onCreate reads the serial, builds
 * the views and the handler, then calls searchSafeArea. That request parses the JSON reply into
 * AreaBean entries and gives them, with the handler, to a fresh AreaAdapter. Handler message 1
 * hides the progress dialog, 2 repeats the query and 3 shows the area whose list index is in
 * msg.obj. The reply also sets flag, the area number handed to AddSafeArea when the add button is
 * pressed.
 */
package com.dralarel.xunbao.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.map.TextOptions;
import com.baidu.mapapi.model.LatLng;
import com.dralarel.xunbao.R;
import com.dralarel.xunbao.adapter.AreaAdapter;
import com.dralarel.xunbao.bean.AreaBean;
import com.dralarel.xunbao.constants.Constants;
import com.dralarel.xunbao.util.SysApplication;

import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

public class SafeArea extends Activity {
	private ListView arealist;
	private Button addarea;
	private List<AreaBean> list;
	private AreaBean aBean;
	private Handler mHandler;
	private SharedPreferences sp;
	private Context mContext;
	private String product;
	private AreaAdapter adapter;
	private ProgressDialog progressDialog;
	private MapView mMapView = null;
	private BaiduMap mBaiduMap = null;
	/**
	 * Area number that AddSafeArea should create: 1 by default, 2 when the only stored area has
	 * areaNum "1".
	 */
	private int flag = 1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//删除标题
	    super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_safearea);
		SysApplication.getInstance().addActivity(this); 
		mContext = this;
		sp = getSharedPreferences("childLocation", MODE_PRIVATE);
		// Defaults to the empty string when the key was never stored, and that value is then sent
		// as the serial number.
		product = sp.getString("user_product", "").trim();
		initView();
		list = new ArrayList<AreaBean>();
		//处理消息
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(msg.what == 1){
					progressDialog.dismiss();
				}else if(msg.what == 2){
					searchSafeArea();
				}else if(msg.what == 3){
					// msg.obj must be an Integer index into list; any other type fails this cast.
					int b = (Integer)msg.obj;
					showArea(b);
				}
			}
		};
		// The dialog must exist before the first searchSafeArea call, because that call shows it
		// at once.
		progressDialog = new ProgressDialog(this);
	    progressDialog.setTitle("");
        progressDialog.setMessage("正在加载！");
		searchSafeArea();
	}
	//显示安全区域
	private void showArea(int b) {
		AreaBean aBean = list.get(b);
		mMapView.setVisibility(View.VISIBLE);
		// Clearing first removes any area drawn before, so only one area is on the map at a time.
		mBaiduMap.clear();
		// locationInfo holds "lon,lat": "116.40,39.91" gives lon 116.40 from index 0 and lat 39.91
		// from index 1.
		String[] loca = aBean.getLocationInfo().split(",");
		double lat = Double.parseDouble(loca[1]);
		double lon = Double.parseDouble(loca[0]);
		MapStatusUpdate u1 = MapStatusUpdateFactory.newLatLngZoom(new LatLng(lat,lon),13);
        mBaiduMap.setMapStatus(u1);
        // scope must be an integer string; it becomes the circle radius, which the Baidu API takes
        // in metres.
        drawCircle(lat, lon, Integer.parseInt(aBean.getScope()),aBean.getName());
	}
	 /**
	  * Adds three overlays at one centre, in this order: a translucent circle of radius scopes, a
	  * text label with the name, and a marker with the goal icon.
	  */
	 public void drawCircle(Double lat,Double lon ,int scopes,String safety){
			// 定义圆形的中心点坐标 
			LatLng llCircle = new LatLng(lat, lon);
			
			//覆盖物展示：圆形覆盖物
			OverlayOptions ooCircle = new CircleOptions().fillColor(0xAA499BF7)
					.center(llCircle).stroke(new Stroke(1, 0xAA499BF7))
					.radius(scopes);
			// 在地图上添加圆形覆盖物
			mBaiduMap.addOverlay(ooCircle);
			//绘制文字
		    OverlayOptions ooText = new TextOptions().bgColor(0xAAFFFF00)
		    	    .fontSize(24).fontColor(0xFFFF00FF).text(safety).rotate(0)
		    	    .position(llCircle);
            mBaiduMap.addOverlay(ooText);
            //绘制Marker
			OverlayOptions ooA = new MarkerOptions().position(llCircle).zIndex(5)
					.title(safety).icon(BitmapDescriptorFactory
							.fromResource(R.drawable.goal));
			mBaiduMap.addOverlay(ooA);
		}
	/**
	 * The dialog shown here is closed through message 1 on both success and failure.
	 */
	private void searchSafeArea() {
		progressDialog.show();
	    //查询安全区
	    AjaxParams params = new AjaxParams();
		params.put("serialNumber", product);
	    FinalHttp fh = new FinalHttp();
		fh.post(Constants.getUrl() + "ef/searchElectFence.action", params, new AjaxCallBack<Object>() {
				public void onLoading(long count, long current) {}
							
				public void onSuccess(Object t) {  	
					mHandler.sendEmptyMessage(1);
					Log.e("查询安全区域返回", ":" + t.toString());
					JSONArray array = new JSONArray(t.toString());
					// Reset on every reply, so a value from an earlier reply does not carry over;
					// with two areas or none it stays 1.
					flag = 1;
					if(array.length() != 0){
						// Cleared only for a non-empty reply; an empty reply leaves the old
						// entries and the add button as they were.
						list.clear();
						// With two areas nothing more can be added, so the button is hidden. With
						// one, e.g. areaNum "1", the button shows and flag becomes 2 so the new
						// area takes the other number.
						if(array.length() == 2){
							addarea.setVisibility(View.GONE);
						}else if(array.length() == 1){
							addarea.setVisibility(View.VISIBLE);
							JSONObject obj1 = (JSONObject) array.get(0);
							String areaNum = obj1.getString("areaNum");
							if(areaNum.equals("1")){
								flag = 2;//为第二个安全区域
							}else{
								flag = 1;//为第一个安全区域
							}
						}
						// Every object must carry locationbd, scope, model, name and areaNum, or
						// getString throws.
						for(int i = 0; i < array.length(); i++){
							JSONObject obj = (JSONObject) array.get(i);
							String locationinfo = obj.getString("locationbd");
							String scope = obj.getString("scope");
							String mode = obj.getString("model");
							String name = obj.getString("name");
							String areanum = obj.getString("areaNum");
							aBean = new AreaBean(product, locationinfo, 
									scope, mode, name, areanum);
							list.add(aBean);
						}
						// A new adapter is built for each reply and receives mHandler, so it can
						// post message 2 or 3 back to this screen.
						adapter = new AreaAdapter(SafeArea.this, list, product, mHandler);
						arealist.setAdapter(adapter);
					}else{
						Toast.makeText(mContext,"未设置过安全区域", Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					mHandler.sendEmptyMessage(1);
					Toast.makeText(mContext, "网络异常，请稍候重试", Toast.LENGTH_SHORT).show();
				}
			});
	}
	//初始化控件
	private void initView() {
		arealist = (ListView) findViewById(R.id.arealist);//安全区域列表
		addarea = (Button) findViewById(R.id.addarea);//增加安全区域
		mMapView = (MapView) findViewById(R.id.bmapView);
		mBaiduMap = mMapView.getMap();
		// Children are removed from the highest index down. Removing index 1 first would shift the
		// old child 2 into slot 1.
		mMapView.removeViewAt(2);
		mMapView.removeViewAt(1);
		
		addarea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 增加一个安全区域
				Intent intent = new Intent(SafeArea.this,AddSafeArea.class);
				// flag is read at click time, so it reflects the last successful query; this
				// screen then closes.
				intent.putExtra("flag", flag);
				startActivity(intent);
				finish();
			}
		});
	}
	/**
	 * The MapView is given the activity's pause, resume and destroy calls, as the Baidu map SDK
	 * requires.
	 */
	@Override
	protected void onPause() {
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		mMapView.onDestroy();
		super.onDestroy();
	}

	//点击返回跳转页面
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = false; 
		// Only the key-down of Back opens FunctionActivity and closes this screen. Returning true
		// consumes it, so the default back handling does not also run. Other events go to super.
		if(event.getAction() == KeyEvent.ACTION_DOWN  
	                && event.getKeyCode() == KeyEvent.KEYCODE_BACK ){ //点击返回键
			//转换页面
			Intent intent = new Intent(mContext,FunctionActivity.class);
			startActivity(intent);
			finish();
			result = true;
		}else{
			result = super.dispatchKeyEvent(event);
		}
		return result;
	}
}
