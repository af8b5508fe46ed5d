/*
 * Lets the user switch push notification categories on and off, starting from the PushStatusVo in
 * the intent, where a field value of 1 means off. A click on a box goes to OnCheckBoxListener,
 * which starts a SetPushTask with a type, value and on/off op. The task reverts the box, shows a
 * blocking dialog and calls the pushmanage service. Only on success does it re-apply the click,
 * and for a group box it also sets that group's children. Leaving by the arrow or the back key
 * copies every box into pushStatus and returns it; the quiet-time row opens
 * PushManageDontDisturbActivity.
 */
package com.branolio.gain.personal;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.branolio.gain.R;
import com.branolio.gain.common.CodeGCActivity;
import com.branolio.gain.util.GCApp;
import com.branolio.gain.vo.PushStatusVo;
import com.branolio.gain.webservice.ClientRequest;
import com.branolio.gain.webservice.ServiceUrl;

import org.json.JSONException;
import org.json.JSONObject;

public class PushManageActivity extends CodeGCActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
	/**
	 * msg_cx governs msgSys_cx, msgService_cx and msgLeave_cx (type 1 in the helpers); enquiry_cx
	 * governs enquiryNew_cx and enquiryReplay_cx (type 2); card_cx and sign_cx stand alone.
	 */
	private CheckBox card_cx, msg_cx, msgSys_cx, msgService_cx, msgLeave_cx, enquiry_cx, enquiryNew_cx, enquiryReplay_cx, sign_cx;
    /**
     * Dialog of the most recent SetPushTask, kept so onDestroy can dismiss it if the activity goes
     * away while a request is running.
     */
    private ProgressDialog pd;
    private RelativeLayout disturbRela;
    private TextView dontdisturbView;
    /**
     * Read from the intent, overwritten from the boxes by getAllCBStatus on exit, and replaced
     * whole when the quiet-time screen returns RESULT_OK; it is the object this screen hands back.
     */
    private PushStatusVo pushStatus;
    
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The starting intent must carry a PushStatusVo under "pushStatus": initPushStatus and
        // setDontDisturb use it with no null check.
        pushStatus = (PushStatusVo)getIntent().getSerializableExtra("pushStatus");
        setContentView(R.layout.personal_act_set_push_manage);
        bindActivity(this);
        initView();
        // Listeners first: setOnClickListener makes a box clickable again, which would undo
        // forbidCheckBox for the children of a group that is off.
        initListener();
        initPushStatus();
    }
    
    @Override
	public void onResume()
    {
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		StatService.onPause(this);
	}
    
    @Override
    protected void onStop()
    {
        super.onStop();
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Dismisses any dialog still showing before the activity is destroyed.
        if(null != pd && pd.isShowing())
        {
            pd.dismiss();
        }
        pd = null;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
		
        // Any request code is accepted; the only activity started for a result here is the
        // quiet-time screen, with code 0. data is read without a null check, so a RESULT_OK reply
        // must include an intent. Only the quiet-time label is redrawn, and the box fields of the
        // new object are overwritten by getAllCBStatus on exit.
        if(resultCode == RESULT_OK)
        {
        	 pushStatus = (PushStatusVo)data.getSerializableExtra("pushStatus");
        	 setDontDisturb();
        }
    }
    
    /**
     * 初始化参数
     */
    private void initView()
    {
        showArrowLeft();
        setTitleText("推送设置");
        
        card_cx = (CheckBox)findViewById(R.id.set_push_dontcard_checkbox);
        msg_cx = (CheckBox)findViewById(R.id.set_push_message_checkbox);
        msgSys_cx = (CheckBox)findViewById(R.id.set_push_messagesys_checkbox);
        msgService_cx = (CheckBox)findViewById(R.id.set_push_messageservice_checkbox);
        msgLeave_cx = (CheckBox)findViewById(R.id.set_push_messageleave_checkbox);
        enquiry_cx = (CheckBox)findViewById(R.id.set_push_enquiry_checkbox);
        enquiryNew_cx = (CheckBox)findViewById(R.id.set_push_enquirynew_checkbox);
        enquiryReplay_cx = (CheckBox)findViewById(R.id.set_push_enquiryreply_checkbox);
        sign_cx = (CheckBox)findViewById(R.id.set_push_sign_checkbox);
        
        dontdisturbView = (TextView)findViewById(R.id.set_push_dontdisturb_time);
        
        disturbRela = (RelativeLayout)findViewById(R.id.set_push_dontdisturb);
    }
    
    /**
     * 初始化监听
     */
    private void initListener()
    {
        // Only the arrow and the quiet-time row use this activity as click listener; all nine
        // boxes share one OnCheckBoxListener.
        setArrowLeftClickListener(this);
        
        OnCheckBoxListener checkLis = new OnCheckBoxListener();
        card_cx.setOnClickListener(checkLis);
        msg_cx.setOnClickListener(checkLis);
        msgSys_cx.setOnClickListener(checkLis);
        msgService_cx.setOnClickListener(checkLis);
        msgLeave_cx.setOnClickListener(checkLis);
        enquiry_cx.setOnClickListener(checkLis);
        enquiryNew_cx.setOnClickListener(checkLis);
        enquiryReplay_cx.setOnClickListener(checkLis);
        sign_cx.setOnClickListener(checkLis);
        
        disturbRela.setOnClickListener(this);
    }
    
    /** 设置静默时间 */
    private void setDontDisturb()
    {
        // A dontDisturb of 0 shows the off label in black; otherwise start and end become a green
        // range, e.g. "645" and "1645" give "6:45-16:45".
        if(pushStatus.getDontDisturb() == 0)
        {
            dontdisturbView.setText("关闭");
            dontdisturbView.setTextColor(Color.BLACK);
        }
        else
        {
            dontdisturbView.setText(getFormatTime(pushStatus.getStartTime()) +"-"+ getFormatTime(pushStatus.getEndTime()));
            dontdisturbView.setTextColor(getResources().getColor(R.color.app_green));
        }
    }
    
    /** 格式化时间 */
    private String getFormatTime(String time)
    {
    	// Fallback for any length other than 3 or 4, e.g. "45" or "12345" both give "6:00". time
    	// must be non-null, since its length is read first.
    	String temp = "6:00";
    	
    	if(time.length() >= 3)
    	{
    		if(time.length() == 3)//str 645
    		{
    			temp = time.substring(0, 1) +":"+ time.substring(1, 3);
    		}
    		else if(time.length() == 4)//str 1645
    		{
    			temp = time.substring(0, 2) +":"+ time.substring(2, 4);
    		}
    	}
    	
    	return temp;
    }
    
    /**
     * 初始化各个选框状态
     */
    private void initPushStatus()
    {
    	// Each field equal to 1 unchecks its box; any other value leaves the box as the layout
    	// declares it.
    	if(pushStatus.getCard() == 1)
    	{
    		card_cx.setChecked(false);
    	}
    	
    	setDontDisturb();
    	
    	// A group that is off also has its children made unclickable, so they cannot be turned on
    	// alone. Children are still unchecked one by one from their own fields, so a child can
    	// show off while its group shows on.
    	if(pushStatus.getMsgAll() == 1)
		{
    		msg_cx.setChecked(false);
   			forbidCheckBox(1);
		}
		if(pushStatus.getMsgSys() == 1)
		{
			msgSys_cx.setChecked(false);
		}
    	if(pushStatus.getMsgService() == 1)
		{
			msgService_cx.setChecked(false);
		}
    	if(pushStatus.getMsgLeave() == 1)
		{
			msgLeave_cx.setChecked(false);
		}
    	
    	if(pushStatus.getEnquiryAll() == 1)
    	{
    		enquiry_cx.setChecked(false);
    		forbidCheckBox(2);
    	}
    	if(pushStatus.getEnquiryNew() == 1)
		{
			enquiryNew_cx.setChecked(false);
		}
    	if(pushStatus.getEnquiryReplay() == 1)
		{
			enquiryReplay_cx.setChecked(false);
		}
    	if(pushStatus.getSign() == 1)
    	{
    		sign_cx.setChecked(false);
    	}
    }
    
    private void addListener(int type)
    {
    	if(type == 1)
    	{
    		msgSys_cx.setOnCheckedChangeListener(this);
            msgService_cx.setOnCheckedChangeListener(this);
            msgLeave_cx.setOnCheckedChangeListener(this);
    	}
    	else if(type == 2)
    	{
    		enquiryNew_cx.setOnCheckedChangeListener(this);
    		enquiryReplay_cx.setOnCheckedChangeListener(this);
    	}
    }
    
    private void cancleListener(int type)
    {
    	if(type == 1)
    	{
    		msgSys_cx.setOnCheckedChangeListener(null);
            msgService_cx.setOnCheckedChangeListener(null);
            msgLeave_cx.setOnCheckedChangeListener(null);
    	}
    	else if(type == 2)
    	{
    		enquiryNew_cx.setOnCheckedChangeListener(null);
    		enquiryReplay_cx.setOnCheckedChangeListener(null);
    	}
    }
    
    /** 禁用选框 */
    private void forbidCheckBox(int type)
    {
    	// Type 1 is the message children, type 2 the enquiry children, and any other type does
    	// nothing. setClickable only blocks taps, so setChecked from code still changes these
    	// boxes.
    	if(type == 1)
    	{
    		msgSys_cx.setClickable(false);
            msgService_cx.setClickable(false);
            msgLeave_cx.setClickable(false);
    	}
    	else if(type == 2)
    	{
    		enquiryNew_cx.setClickable(false);
    		enquiryReplay_cx.setClickable(false);
    	}
    }
    
    /** 允许选框 */
    private void allowCheckBox(int type)
    {
    	// Reverse of forbidCheckBox, with the same type numbering.
    	if(type == 1)
    	{
    		msgSys_cx.setClickable(true);
            msgService_cx.setClickable(true);
            msgLeave_cx.setClickable(true);
    	}
    	else if(type == 2)
    	{
    		enquiryNew_cx.setClickable(true);
    		enquiryReplay_cx.setClickable(true);
    	}
    }
    
    /** 遍历其他同级CheckBox */
    private boolean scanCheckBox(int type)
    {
    	boolean flag = false;
    	
    	if(type == 1)
    	{
    		if(!msgSys_cx.isChecked() && !msgService_cx.isChecked() && !msgLeave_cx.isChecked())
    		{
    			msg_cx.setChecked(false);
    			flag = true;
    		}
    	}
    	else if(type == 2)
    	{
    		if(!enquiryNew_cx.isChecked() && !enquiryReplay_cx.isChecked())
    		{
    			enquiry_cx.setChecked(false);
    			flag = true;
    		}
    	}
    	
    	return flag;
    }
    
    /** 获取当前所有选框状态，并写入 PushStatusVo */
    private void getAllCBStatus()
    {
    	// Applies the inverse of initPushStatus through getInt: a checked box becomes 0, an
    	// unchecked one 1. The quiet-time fields are left as they are.
    	pushStatus.setCard(getInt(card_cx.isChecked()));
    	pushStatus.setMsgAll(getInt(msg_cx.isChecked()));
    	pushStatus.setMsgSys(getInt(msgSys_cx.isChecked()));
    	pushStatus.setMsgService(getInt(msgService_cx.isChecked()));
    	pushStatus.setMsgLeave(getInt(msgLeave_cx.isChecked()));
    	pushStatus.setEnquiryAll(getInt(enquiry_cx.isChecked()));
    	pushStatus.setEnquiryNew(getInt(enquiryNew_cx.isChecked()));
    	pushStatus.setEnquiryReplay(getInt(enquiryReplay_cx.isChecked()));
    	pushStatus.setSign(getInt(sign_cx.isChecked()));
    }
    
    private int getInt(boolean status)
    {
    	// e.g. true gives 0 and false gives 1, matching the 1-means-off convention read by
    	// initPushStatus.
    	return status?0:1;
    }
    
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        SetPushTask task = new SetPushTask((CheckBox)buttonView);
        
        switch(buttonView.getId())
        {
        case R.id.set_push_dontcard_checkbox:
        	if(isChecked)
        	{
        		task.execute("card", "0", "on");
        	}
        	else
        	{
        		task.execute("card", "1", "off");
        	}
        	break;
        case R.id.set_push_message_checkbox:// 消息
        	cancleListener(1);
        	
        	if(isChecked)
        	{
        		allowCheckBox(1);
        		msgSys_cx.setChecked(true);
        		msgService_cx.setChecked(true);
        		msgLeave_cx.setChecked(true);
        		
        		task.execute("msg", "0", "on");
        	}
        	else
        	{
        		msgSys_cx.setChecked(false);
        		msgService_cx.setChecked(false);
        		msgLeave_cx.setChecked(false);
        		forbidCheckBox(1);
        		
        		task.execute("msg", "7", "off");
        	}
        	
        	addListener(1);
        	break;
        case R.id.set_push_messagesys_checkbox:// 消息
        	if(isChecked)
        	{
        		task.execute("msg", "1", "on");
        	}
        	else
        	{
        		task.execute("msg", "1", "off");
        	}
        	break;
        case R.id.set_push_messageservice_checkbox:// 消息
        	if(isChecked)
        	{
        		task.execute("msg", "2", "on");
        	}
        	else
        	{
        		task.execute("msg", "2", "off");
        	}
        	break;
        case R.id.set_push_messageleave_checkbox:// 消息
        	if(isChecked)
        	{
        		task.execute("msg", "4", "on");
        	}
        	else
        	{
        		task.execute("msg", "4", "off");
        	}
        	break;
        case R.id.set_push_enquiry_checkbox:// 询盘
        	cancleListener(2);
        	
        	if(isChecked)
        	{
        		allowCheckBox(2);
        		enquiryNew_cx.setChecked(true);
        		enquiryReplay_cx.setChecked(true);
        		
        		task.execute("enq", "0", "on");
        	}
        	else
        	{
        		enquiryNew_cx.setChecked(false);
        		enquiryReplay_cx.setChecked(false);
        		forbidCheckBox(2);
        		
        		task.execute("enq", "3", "off");
        	}
        	
        	addListener(2);
        	break;
        case R.id.set_push_enquirynew_checkbox:// 询盘
        	if(isChecked)
        	{
        		task.execute("enq", "1", "on");
        	}
        	else
        	{
        		task.execute("enq", "1", "off");
        	}
        	break;
        case R.id.set_push_enquiryreply_checkbox:// 询盘
        	if(isChecked)
        	{
        		task.execute("enq", "2", "on");
        	}
        	else
        	{
        		task.execute("enq", "2", "off");
        	}
        	break;
        }
    }
    
    /**
     * 事件处理
     */
	@Override
	public void onClick(View v)
	{
		// Both exits set the result before finishing so the caller receives the current box
		// states; the system back key does the same in onBackPressed.
		if(v.getId() == R.id.common_title_bar_ib_left)
		{
			getAllCBStatus();
			
			Intent data = new Intent();
			data.putExtra("pushStatus", pushStatus);
			setResult(RESULT_OK, data);
			
			finish();
		}
		else if(v.getId() == R.id.set_push_dontdisturb)
		{
			// Passes the current pushStatus; onActivityResult takes the edited copy back.
			Intent intent = new Intent(PushManageActivity.this, PushManageDontDisturbActivity.class);
			intent.putExtra("pushStatus", pushStatus);
			startActivityForResult(intent, 0);
		}
	}
	
	@Override
    public void onBackPressed()
    {
		// The result has to be set before super.onBackPressed, which finishes the activity and
		// delivers it.
		getAllCBStatus();
			
		Intent data = new Intent();
		data.putExtra("pushStatus", pushStatus);
		setResult(RESULT_OK, data);
		
        super.onBackPressed();
    }
	
	/** 选框点击后，向服务器提交对应的推送设置 */
	private class OnCheckBoxListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// By the time onClick runs, the CheckBox has already toggled itself, so isChecked is
			// the state the user asked for and picks "on" or "off".
			CheckBox buttonView = (CheckBox)v;
			System.out.println("*****************onTouch = " + buttonView.isChecked());
			// A new task for each click, since an AsyncTask can be executed only once.
			SetPushTask task = new SetPushTask(buttonView);
			
			// Each request is (type, val, op). card and sign send "0" to turn on and "1" to turn
			// off. The msg and enq group boxes send "0" on and "7" or "3" off. Each child sends
			// its own fixed val with either op.
			switch(buttonView.getId())
			{
			case R.id.set_push_dontcard_checkbox:
				if(buttonView.isChecked())
				{
					task.execute("card", "0", "on");
				}
				else
				{
					task.execute("card", "1", "off");
				}
				break;
			case R.id.set_push_message_checkbox:// 消息
				if(buttonView.isChecked())
				{
					task.execute("msg", "0", "on");
				}
				else
				{
					task.execute("msg", "7", "off");
				}
				break;
			case R.id.set_push_messagesys_checkbox:// 消息
				if(buttonView.isChecked())
				{
					task.execute("msg", "1", "on");
				}
				else
				{
					task.execute("msg", "1", "off");
				}
				break;
			case R.id.set_push_messageservice_checkbox:// 消息
				if(buttonView.isChecked())
				{
					task.execute("msg", "2", "on");
				}
				else
				{
					task.execute("msg", "2", "off");
				}
				break;
			case R.id.set_push_messageleave_checkbox:// 消息
				if(buttonView.isChecked())
				{
					task.execute("msg", "4", "on");
				}
				else
				{
					task.execute("msg", "4", "off");
				}
				break;
			case R.id.set_push_enquiry_checkbox:// 询盘
				if(buttonView.isChecked())
				{
					task.execute("enq", "0", "on");
				}
				else
				{
					task.execute("enq", "3", "off");
				}
				break;
			case R.id.set_push_enquirynew_checkbox:// 询盘
				if(buttonView.isChecked())
				{
					task.execute("enq", "1", "on");
				}
				else
				{
					task.execute("enq", "1", "off");
				}
				break;
			case R.id.set_push_enquiryreply_checkbox:// 询盘
				if(buttonView.isChecked())
				{
					task.execute("enq", "2", "on");
				}
				else
				{
					task.execute("enq", "2", "off");
				}
				break;
			case R.id.set_push_sign_checkbox:
				if(buttonView.isChecked())
				{
					task.execute("sign", "0", "on");
				}
				else
				{
					task.execute("sign", "1", "off");
				}
				break;
			}
		}
	}
	
	class SetPushTask extends AsyncTask<String, Integer, Integer>
    {
        /**
         * The clicked box; onPreExecute flips it back and onPostExecute flips it again on success.
         */
        private CheckBox buttonView;
        /**
         * Each task owns its dialog, so onPostExecute dismisses the one it opened.
         */
        private ProgressDialog pd;
        
        public SetPushTask(CheckBox buttonView)
        {
            this.buttonView = buttonView;
        }
        
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // 先恢复选框原状态，请求成功后再切换
            buttonView.setChecked(!buttonView.isChecked());
            pd = ProgressDialog.show(PushManageActivity.this, null, "正在操作", true, false);
            // Also stored on the activity so onDestroy can close it; after several quick clicks
            // only the latest dialog is held there.
            PushManageActivity.this.pd = pd;
            // The dialog stays up while the request keeps running. onPostExecute calls dismiss.
            pd.setCanceledOnTouchOutside(false);
        }

        @Override
        protected Integer doInBackground(String... params)
        {
            // Sends the device push id and the stored user's randCode and uid, then the three
            // execute arguments in key order type, val, op. A stored user must exist, since
            // getUerVo() is dereferenced here.
            ServiceUrl su = new ServiceUrl("pushmanage");
            su.setServiceKey(new String[]
            { "pushno", "randcode", "uid", "type",
                    "val", "op" });
            su.setServiceValue(new String[]
            { GCApp.getPushId(), GCApp.getUerVo().getRandCode(), GCApp.getUerVo().getUid() + "", params[0], params[1],
                    params[2] });
            
            ClientRequest client = new ClientRequest(PushManageActivity.this.getApplicationContext());
            String json = client.getJson(su.getServiceValue());
            
            if (null == json)
            {
                // No response body maps to 2, the generic failure result.
                return 2;
            }
            
            try
            {
                JSONObject jsonObj = new JSONObject(json);
                // optInt gives 0 when "code" is absent. Only code 200 ends in a return of 0, which
                // onPostExecute treats as success; any other code gives 2.
                int nCode = jsonObj.optInt("code");
                
                if (nCode == 601)
                {
                    return 601;
                }
                else if(nCode == 603)
                {
                	return 603;
                }
                else if(nCode == 200)
                {
                	// A 200 reply without a "data" object throws JSONException and so also ends as
                	// 2.
                	JSONObject js = jsonObj.getJSONObject("data");
                	js.optInt("status");
                	return 0;
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                return 2;
            }
            
            return 2;
        }
        
        @Override
        protected void onPostExecute(Integer result)
        {
            super.onPostExecute(result);
            
            // Closes this task's own dialog whatever the result.
            pd.dismiss();
            
            // Success flips the box a second time, applying the choice that onPreExecute undid.
            // Any other result except 601 and 603, such as 2, leaves the box at its pre-click
            // state with no message.
            if(result.intValue() == 0)
            {
            	buttonView.setChecked(!buttonView.isChecked());
            	//改变消息、询盘类下的子选框状态
            	if(buttonView.getId() == R.id.set_push_message_checkbox)
            	{
            		if(buttonView.isChecked())
                	{
                		allowCheckBox(1);
                		msgSys_cx.setChecked(true);
                		msgService_cx.setChecked(true);
                		msgLeave_cx.setChecked(true);
                	}
                	else
                	{
                		msgSys_cx.setChecked(false);
                		msgService_cx.setChecked(false);
                		msgLeave_cx.setChecked(false);
                		
                		forbidCheckBox(1);
                	}
            	}
            	if(buttonView.getId() == R.id.set_push_enquiry_checkbox)
            	{
            		if(buttonView.isChecked())
                	{
                		allowCheckBox(2);
                		enquiryNew_cx.setChecked(true);
                		enquiryReplay_cx.setChecked(true);
                	}
                	else
                	{
                		enquiryNew_cx.setChecked(false);
                		enquiryReplay_cx.setChecked(false);
                		
                		forbidCheckBox(2);
                	}
            	}
            }
            else if(result.intValue() == 601)
            {
                // Codes 601 and 603 go to handlers inherited from CodeGCActivity.
                error601Refresh();
            }
            else if(result.intValue() == 603)
            {
            	error603();
            }
        }
    }

}
