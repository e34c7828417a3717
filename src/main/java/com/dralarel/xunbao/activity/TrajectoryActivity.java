/*
 * Replays a saved track on a Baidu map. onCreate reads a JSON array of lon/lat strings from the
 * private file shu.txt into a list of maps. showTrack turns them into LatLng points in the
 * background, then draws start and end markers joined by a polyline. The play buttons start a
 * playRoutRun thread that redraws the track one segment at a time from index play_i, pausing
 * playtime milliseconds per point. The thread and the buttons share isPlay, play_i, playtime and
 * resultPoints, and message 1 to mHandler marks the end of playback.
 */
package com.dralarel.xunbao.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.dralarel.xunbao.R;
import com.dralarel.xunbao.util.SysApplication;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

//放轨迹
@SuppressLint("HandlerLeak")
public class TrajectoryActivity extends Activity {
	private HashMap map;
	private HashMap smap;
	private HashMap emap;
	/**
	 * Each entry is a HashMap with String values under "longitude" and "latitude".
	 */
	private List list;
	private MapView mMapView = null;
	private BaiduMap mBaiduMap = null;
	/**
	 * Stays null until showTrack's background step runs, which is why the play button checks it.
	 */
	private List<LatLng> resultPoints;//放大头针用的
	private Button playRoute;
	private Button playRate;
	private Button add;
	private Button inc;
	private Button rePlayRoute;
	/**
	 * "play" or "stop"; the playback thread reads it before each point.
	 */
	private String isPlay = null;
	/**
	 * Index at which the next thread starts. The thread sets it to the last point drawn, and
	 * replay sets it back to 0.
	 */
	private int play_i = 0;
	private playRoutRun thread;
	/**
	 * Delay per point in milliseconds, kept between 300 and 2000 by the speed buttons.
	 */
	private int playtime = 300;
	private Handler mHandler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//删除标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.trajectory_layout);
		SysApplication.getInstance().addActivity(this); //将当前activity加入容器中
		try {
			FileInputStream fis = openFileInput("shu.txt");
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];   
			int len = -1;
			// Reads the whole file in 1024-byte chunks; bos.toString decodes it with the platform
			// default charset.
			while((len = fis.read(buf))!=-1){
				bos.write(buf, 0, len);  
			}
			bos.close();
			fis.close();
			// Expects an array of objects whose "lon" and "lat" keys are read as strings.
			JSONArray array = new JSONArray(bos.toString());
			list = new ArrayList<HashMap>();
			
			for(int i = 0; i < array.length(); i++){
				JSONObject obj = (JSONObject) array.get(i);
		        String longitude = obj.getString("lon");
		        String latitude = obj.getString("lat");
		        HashMap map = new HashMap();
		        map.put("longitude", longitude);
		        map.put("latitude", latitude);
		        list.add(map);
			}
			Log.e("du", bos.toString()+"333");
		} catch (IOException e1) {
			e1.printStackTrace();
			// No saved track: the screen opens empty.
			list = new ArrayList<HashMap>();
		} 
		Log.e("测试", list.size()+ "");
		initView();
		mBaiduMap = mMapView.getMap();
		// Same child removal as in SafeArea, highest index first so index 1 still names the
		// intended view.
		mMapView.removeViewAt(2);
		mMapView.removeViewAt(1);
		
		// showTrack reads the first and last entries, so it only runs when there is at least one
		// point.
		if (list.size() > 0) {
			showTrack();
		}
		
		// Created before any thread can post to it, since playback threads start only from button
		// clicks.
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(msg.what == 1){
					playRoute.setText("播放完毕");
					rePlayRoute.setVisibility(View.VISIBLE);
				}
			}
		};
		
		playRoute.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button text is the play state: "播放轨迹" starts, "停止" pauses and "继续播放"
				// resumes. Any text set elsewhere must match these comparisons exactly. Without a
				// drawn track there is nothing to play.
				if(playRoute.getText().toString().equals("播放轨迹") && resultPoints != null){
					isPlay = "play";
					mBaiduMap.clear();
					//新开线程
					thread = new playRoutRun(true);
					thread.setFlag(true);
			        thread.start();
			        playRoute.setText("停止");
				}else if(playRoute.getText().toString().equals("停止")){
					playRoute.setText("继续播放");
					isPlay = "stop";
					// The running thread stops when it sees flag cleared or isPlay "stop" before
					// its next point, so a pause takes effect after the current sleep.
					thread.setFlag(false);
					rePlayRoute.setVisibility(View.VISIBLE);
				}else if(playRoute.getText().toString().equals("继续播放")){
					playRoute.setText("停止");
					isPlay = "play";
					//新开线程
					thread = new playRoutRun(true);
					thread.setFlag(true);
			        thread.start();
			        rePlayRoute.setVisibility(View.INVISIBLE);
				}
			}
		});
		
		//重新播放
		rePlayRoute.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isPlay = "play";
				mBaiduMap.clear();
				// Clearing the map and resetting play_i replays the whole track from its first
				// point.
				play_i = 0;
				//新开线程
				thread = new playRoutRun(true);
				thread.setFlag(true);
		        thread.start();
		        playRoute.setText("停止");
		        rePlayRoute.setVisibility(View.INVISIBLE);
			}
		});
	}
	
	public void initView(){
		mMapView = (MapView) findViewById(R.id.bmapView);
		playRoute = (Button) findViewById(R.id.play_route);
		playRate = (Button) findViewById(R.id.play_rate);
		playRate.setText("速度："+playtime+"ms");
		add = (Button) findViewById(R.id.add);
		inc = (Button) findViewById(R.id.inc);
		// Hidden at first because playtime starts at its lowest value, 300.
		add.setVisibility(View.INVISIBLE);
		rePlayRoute = (Button) findViewById(R.id.rplay_route);
		inc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playtime = playtime + 100;
				playRate.setText("速度："+playtime+"ms");
				add.setVisibility(View.VISIBLE);
				// 1900 plus 100 gives 2000, which is over 1900, so the button hides at the 2000 ms
				// maximum.
				if(playtime > 1900){
					inc.setVisibility(View.INVISIBLE);
				}
			}
		});
		add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playtime = playtime - 100;
				playRate.setText("速度："+playtime+"ms");
				if(playtime < 2000){
					inc.setVisibility(View.VISIBLE);
				}
				// 400 minus 100 gives 300, which is under 400, so this button hides at the 300 ms
				// minimum.
				if(playtime < 400){
					add.setVisibility(View.INVISIBLE);
					inc.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	/**---------------添加轨迹------------------*/
	private void showTrack(){
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// Runs off the main thread. Values are trimmed before parsing, and the points are
				// built in LatLng's (lat, lon) order.
				resultPoints = new ArrayList<LatLng>();
				for (int i = 0; i < list.size(); i++) {
					map = (HashMap) list.get(i);
					Double lon = Double.valueOf(map.get("longitude").toString().trim());
					Double lat = Double.valueOf(map.get("latitude").toString().trim());
					LatLng point = new LatLng(lat, lon);
					resultPoints.add(point);
				}
				return null;
			}
			
			// Runs on the main thread. The map is centred on the last point twice; the second
			// update, at zoom 19, is the one that remains.
			protected void onPostExecute(Void result) {
				MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(
						new LatLng(Double.parseDouble(((HashMap)list.get(list.size() - 1)).get("latitude").toString().trim()),
								   Double.parseDouble(((HashMap)list.get(list.size() - 1)).get("longitude").toString().trim())));
				mBaiduMap.setMapStatus(u);
		
				//将地图显示到最后一个点的位置
				LatLng point = new LatLng(Double.parseDouble(((HashMap)list.get(list.size() - 1)).get("latitude").toString().trim()),
						   Double.parseDouble(((HashMap)list.get(list.size() - 1)).get("longitude").toString().trim()));
				MapStatusUpdate u1 = MapStatusUpdateFactory.newLatLngZoom(point,19);
				mBaiduMap.setMapStatus(u1);
				//放起点大头针
				smap = (HashMap) list.get(0);
				Double lon = Double.valueOf(smap.get("longitude").toString().trim());
				Double lat = Double.valueOf(smap.get("latitude").toString().trim());
				LatLng sPoint = new LatLng(lat, lon);
				OverlayOptions sOption = new MarkerOptions().position(sPoint)
					.zIndex(5).icon(BitmapDescriptorFactory
								.fromResource(R.drawable.icon_st));
				mBaiduMap.addOverlay(sOption);
				OverlayOptions ooPolyline = new PolylineOptions().width(3)
				  .color(0xAAF033E9).points(resultPoints);
				//在地图上画折线
				mBaiduMap.addOverlay(ooPolyline);
				//放终点大头针
				emap = ((HashMap) list.get(list.size() - 1));
				lon = Double.valueOf(emap.get("longitude").toString().trim());
				lat = Double.valueOf(emap.get("latitude").toString().trim());
				LatLng ePoint = new LatLng(lat, lon);
				OverlayOptions eOption = new MarkerOptions().position(ePoint)
					.zIndex(5).icon(BitmapDescriptorFactory
								.fromResource(R.drawable.icon_en));
				mBaiduMap.addOverlay(eOption);

				super.onPostExecute(result);
			}
		}.execute();
	}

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
		// The "停止" text means a thread is playing; clearing its flag stops it before its next
		// point.
		if(playRoute.getText().toString().equals("停止")){
			isPlay = "stop";
			thread.setFlag(false);
		}
		mMapView.onDestroy();
		super.onDestroy();
	}
	
	//播放轨迹
	class playRoutRun extends Thread{
		/**
		 * Read before each point, so a paused thread does not go on beside the one that resumes.
		 */
		volatile boolean flag = false;
    	
    	/**
    	 * The thread runs only if flag is true at start and stays true between points.
    	 */
    	public playRoutRun(boolean b) {
    		this.flag = b;
		}
    	public void setFlag(boolean b){
    		this.flag = b;
    	}
    	
    	/**
    	 * Walks from play_i. Point 0 gets a start marker. Each middle point gets a segment from
    	 * the previous point, a temporary goal marker and a 2-radius circle on the previous point,
    	 * then waits playtime ms. The last point gets a final segment, the end marker and message
    	 * 1. The map then centres on the point at zoom 19.
    	 */
    	public void run() {
    		if(flag){
    			for (int i = play_i; flag && i < resultPoints.size(); i++) {
    				// Any value other than "play" or "stop" skips the point without drawing it.
    				if(isPlay.equals("play")){
						try {
			    			LatLng point = resultPoints.get(i);
			    			
			    			if(i == resultPoints.size() - 1){
			    				List<LatLng> points = new ArrayList<LatLng>();
			    				points.add(resultPoints.get(i-1));
				    			points.add(resultPoints.get(i));
			    				OverlayOptions ooPolyline = new PolylineOptions().width(3)
			    	  					  .color(0xAA499BF7).points(points);
			    				mBaiduMap.addOverlay(ooPolyline);
			    				OverlayOptions ooA = new MarkerOptions().position(point)
				    			  .zIndex(5).title("目标").icon(BitmapDescriptorFactory
									 .fromResource(R.drawable.icon_en));
			    				mBaiduMap.addOverlay(ooA);
			    				mHandler.sendEmptyMessage(1);
			    			}else{
			    				if(i == 0){
			    					//放起点大头针
			    					OverlayOptions ooA = new MarkerOptions().position(point)
							    			  .zIndex(5).title("目标").icon(BitmapDescriptorFactory
												 .fromResource(R.drawable.icon_st));
					    				mBaiduMap.addOverlay(ooA);
			    				}else{
			    					List<LatLng> points = new ArrayList<LatLng>();
						    		points.add(resultPoints.get(i-1));
						    		points.add(resultPoints.get(i));
						    		OverlayOptions ooPolyline = new PolylineOptions().width(3)
						    	  					  .color(0xAA499BF7).points(points);
						    		mBaiduMap.addOverlay(ooPolyline);
						    		// 增加标记到地图上
						    		OverlayOptions ooA = new MarkerOptions().position(point)
						    			  .zIndex(5).title("目标").icon(BitmapDescriptorFactory
											 .fromResource(R.drawable.goal));
		    				  		Marker mMarker = (Marker) mBaiduMap.addOverlay(ooA);
		    				  		// 定义圆形的精度范围 
					    			OverlayOptions ooCircle = new CircleOptions().fillColor(0xAAFEBEFB)
					    					.center(resultPoints.get(i-1)).stroke(new Stroke(1, 0xAA499BF7))
					    					.radius(2);
					    					    			
					    			mBaiduMap.addOverlay(ooCircle);
		    				  		
		    				  		sleep(playtime);
		    				  		// Removed after the wait, so each middle marker stays visible
		    				  		// for playtime ms; only the end marker remains.
		    				  		mMarker.remove();
			    				}
			    			}
			    			
			    			MapStatusUpdate u1 = MapStatusUpdateFactory.newLatLngZoom(point,19);
			    			mBaiduMap.setMapStatus(u1);
			    			// Records the point just drawn, which is where a resumed thread
			    			// begins.
			    			play_i = i;
						}catch (InterruptedException e) {
							e.printStackTrace();
						}
					}else if(isPlay.equals("stop")){
						return;
					}
    			}
    		}
    	};
    }
	
	
}
