/*
 * Shop hub screen with two entries: one opens the template list with the templates passed in as
 * "tmplts", the other opens the map with the shop's coordinates. On create, a background task
 * fetches those coordinates from the "map" service and writes them into the shared GCApp fields
 * lat and lng. The location entry reads those fields at click time. Server codes 601 and 603 from
 * that request close the screen through the base class handlers, and other failures leave the
 * screen unchanged.
 */
package com.branolio.gain.shop;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.baidu.mobstat.StatService;
import com.branolio.gain.R;
import com.branolio.gain.common.CodeGCActivity;
import com.branolio.gain.util.GCApp;
import com.branolio.gain.vo.TemplateVo;
import com.branolio.gain.webservice.ClientRequest;
import com.branolio.gain.webservice.ServiceUrl;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopMainActivity extends CodeGCActivity implements View.OnClickListener {
	
	//数据
	private GCApp myApp;
	private ArrayList<TemplateVo> tmplts;
	
	//UI
	private RelativeLayout templateView;
	private RelativeLayout locationView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Unchecked cast; getSerializableExtra gives null when the caller sent no list, and the
		// value is forwarded unchanged to ShopTemplateActivity.
		this.tmplts = (ArrayList<TemplateVo>)this.getIntent().getSerializableExtra("tmplts");
		this.myApp = (GCApp)this.getApplication();
		this.setContentView(R.layout.shop_main_activity);
		this.bindActivity(this);
		this.initView();
		this.initListener();
		
		//异步的方式获取商铺位置信息
		GetDateTask getDateTask = new GetDateTask();
		// Started after the views are set up so the screen shows at once; only results 601 and 603
		// change anything on screen.
		getDateTask.execute();
	}

	@Override
	public void onResume() {
		super.onResume();
		//百度统计
		StatService.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		//百度统计
		StatService.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/******************************************************** custom method **************************************************************************/
	/**
	 * 初始化UI
	 */
	private void initView(){
		this.showArrowLeft();
		this.setTitleText("企业商铺");
		this.templateView = (RelativeLayout)this.findViewById(R.id.shop_main_activity_lay0);
		this.locationView = (RelativeLayout)this.findViewById(R.id.shop_main_activity_lay1);
	}
	
	/**
	 * 初始化UI监听事件
	 */
	private void initListener(){
		this.setArrowLeftClickListener(this);
		this.templateView.setOnClickListener(this);
		this.locationView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.common_title_bar_ib_left){ //返回
			this.finish();
		}else if(v.getId() == R.id.shop_main_activity_lay0){ //模板
			Intent intent = new Intent(this,ShopTemplateActivity.class);
			intent.putExtra("tmplts", this.tmplts);
			this.startActivity(intent);
		}else if(v.getId() == R.id.shop_main_activity_lay1){ //位置
			Intent intent = new Intent(this,ShopLocationActivity.class);
			// Read when tapped, so a tap before GetDateTask finishes passes whatever coordinates
			// GCApp held before.
			intent.putExtra("lat", this.myApp.lat);
			intent.putExtra("lng", this.myApp.lng);
			this.startActivity(intent);
		}
	}
	
	/**
	 * 获取商铺的位置信息
	 */
	class GetDateTask extends AsyncTask<Void, Integer, Integer>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			ServiceUrl su = new ServiceUrl("map"); 
			su.setServiceKey("pushno","randcode","uid","cid");
			su.setServiceValue(GCApp.getPushId(),GCApp.getUerVo().getRandCode(),GCApp.getUerVo().getUid(),GCApp.getComInfoVo().getCid());
			ClientRequest client = new ClientRequest(ShopMainActivity.this.getApplicationContext());
			// A null body means the HTTP request failed and is reported as 2.
			String jsonStr = client.getJsonByRest("GET", su.getServiceValue());
			int nCode;
			JSONObject jsonData;
			JSONObject jsonObj;
			
			if(jsonStr == null) { //http请求错误
				return 2;
			} else{
				try {
					jsonObj = new JSONObject(jsonStr);
					// optInt yields 0 when "code" is missing, which falls through to the final
					// else and returns 2.
					nCode = jsonObj.optInt("code");
					if(nCode == 601){ //601错误码
						
						return 601;
					}else if(nCode == 603){ //603错误码
						
						return 603;
					}else if(nCode == 200){ //200, 成功
						
						//请求成功后的业务逻辑处理
						//获取经纬度
						
						jsonData 				=   jsonObj.getJSONObject("data");
						// getJSONObject throws when "data" or "coordinateArr" is absent, which is
						// caught below as 2; optDouble gives NaN for a missing latitude or
						// longitude. These fields are written from the background thread.
						jsonObj 				= 	jsonData.getJSONObject("coordinateArr");
						ShopMainActivity.this.myApp.lat	=	jsonObj.optDouble("latitude");
						ShopMainActivity.this.myApp.lng	=	jsonObj.optDouble("longitude");
						
					} else  {
						return 2;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					return 2;
				}
			}
			return 0;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			//错误码处理
			if(result == 601){
				ShopMainActivity.this.error601Finish();
			}else if(result == 603){
				ShopMainActivity.this.error603Finish();
			}
		}
	}

}
