/*
 * Shows a search-filter form for questions and returns the chosen filters, as a result, to the
 * screen that started it. initData fills the form from the launching intent's extras and asks the
 * server for the user's majors. The first major's id, kept in tv_major's tag, later scopes the
 * chapter request that opens TreeSelectActivity, and the pick comes back through onActivityResult.
 * The startTime and endTime fields are shared by initData, the date pickers and the submit check.
 * Submit returns all six filter extras only when the end date is not before the start, and clear
 * returns them all empty.
 */
package com.pellenex.medic.fm.disabuse;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pellenex.medic.R;
import com.pellenex.medic.base.Tools;
import com.pellenex.medic.fm.common.IInit;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.smart.activity.SmartActivity;
import com.smart.view.titlebar.SmartTitleBar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SearchQuestionActivity extends SmartActivity implements IInit {
	
	/**
	 * Holds this activity for use as a Context inside the anonymous listeners and network
	 * callbacks, where "this" would mean the listener.
	 */
	private Activity mActivity = null;

	private TextView tv_major;
	private TextView tv_chapter;
	private TextView tv_starttime;
	private TextView tv_endtime;
	private EditText et_title;
	private EditText et_content;
	private Button btn_submit;
	private Button btn_clear;
	
	/**
	 * Both dates seed the picker in setTime and are compared on submit, so initData must set them
	 * before any click can happen.
	 */
	private Date startTime;
	private Date endTime;
	/**
	 * The same pattern formats the text views and parses the incoming extras, so date text
	 * returned on submit parses again when the form is reopened with it.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mActivity = this;
		setAbContentView(R.layout.activity_search_question);
		SmartTitleBar aSmartTitleBar = getTitleBar();
		aSmartTitleBar.setTitleText("搜索");
		aSmartTitleBar.setLogo(R.drawable.button_selector_back);
		aSmartTitleBar.setTitleBarBackground(R.color.plan_blue);
		aSmartTitleBar.setTitleTextMargin(10, 0, 0, 0);
		aSmartTitleBar.setLogoLine(R.drawable.line);
		aSmartTitleBar.setTitleBarGravity(Gravity.CENTER, Gravity.CENTER);

		setTitleBarAbove(false);

		// initView must run first because initEvent and initData use the views it looks up.
		initView();
		initEvent();
		initData();
	}

	@Override
	public void initView() {
		tv_major = (TextView)findViewById(R.id.tv_major);
		tv_chapter = (TextView)findViewById(R.id.tv_chapter);
		tv_starttime = (TextView)findViewById(R.id.tv_starttime);
		tv_endtime = (TextView)findViewById(R.id.tv_endtime);
		et_title = (EditText)findViewById(R.id.et_title);
		et_content = (EditText)findViewById(R.id.et_content);
		btn_submit = (Button)findViewById(R.id.btn_submit);
		btn_clear = (Button)findViewById(R.id.btn_clear);
	}

	@Override
	public void initEvent() {
		tv_chapter.setOnClickListener(new OnClickListener()
        {
          public void onClick(View v)
          {
        	  // The major id is read from the tag that setMajorList puts on tv_major once the
        	  // major list has loaded ("" before that). The 5 is both the tree object type and the request code
        	  // that onActivityResult checks.
        	  getTreeList(tv_major.getTag().toString(), 5, "章节");  
          }
        });
		
		tv_starttime.setOnClickListener(new OnClickListener()
        {
          public void onClick(View v)
          {
        	  setTime(1, tv_starttime);
          }
        });
		
		tv_endtime.setOnClickListener(new OnClickListener()
        {
          public void onClick(View v)
          {
        	  setTime(2, tv_endtime);
          }
        });
		
		btn_submit.setOnClickListener(new OnClickListener()
        {
          public void onClick(View v)
          {
        	  // Date.compareTo also weighs the time of day. Two dates picked on the same day are
        	  // equal and pass, but a start picked for tomorrow (00:00) against an untouched end
        	  // (the current moment) fails and shows the toast.
        	  if(endTime.compareTo(startTime) >= 0) {
        		  Intent intent = new Intent();
        		  // Dates go back as the text the views hold, not as the Date fields.
        		  intent.putExtra("s_startTime", tv_starttime.getText().toString());
        		  intent.putExtra("s_endTime", tv_endtime.getText().toString());
        		  // The chapter id comes from tv_chapter's tag, which initData sets from the
        		  // extras and onActivityResult replaces when a different chapter is picked.
        		  intent.putExtra("s_chapter_id", tv_chapter.getTag().toString());
        		  intent.putExtra("s_chapter_name", tv_chapter.getText());
        		  intent.putExtra("s_title", et_title.getText().toString());
        		  intent.putExtra("s_contents", et_content.getText().toString());
        		  setResult(RESULT_OK, intent);
        		  finish();
        	  } else
              {
                Toast.makeText(mActivity, "开始时间不能大于结束时间", Toast.LENGTH_SHORT).show();
              }
          }
        });
		
		btn_clear.setOnClickListener(new OnClickListener()
        {
          public void onClick(View v)
          {
        	  // Clearing still reports RESULT_OK, with every filter extra set to an empty string.
        	  // When the form is reopened with these, initData treats the empty dates as unset.
        	  Intent intent = new Intent();
    		  intent.putExtra("s_startTime", "");
    		  intent.putExtra("s_endTime", "");
    		  intent.putExtra("s_chapter_id", "");
    		  intent.putExtra("s_chapter_name", "");
    		  intent.putExtra("s_title", "");
    		  intent.putExtra("s_contents", "");
    		  setResult(RESULT_OK, intent);
    		  finish();
          }
        });
	}
	
	/**
	 * A type of 1 edits startTime and any other type edits endTime. The dialog is seeded from that
	 * field's current date, and on set it writes the new date back to the field and shows it as
	 * yyyy-MM-dd in tv_time.
	 */
	void setTime(final int type, final TextView tv_time)  
    {  
        Calendar calendar = Calendar.getInstance(); 
        if(type == 1)
            calendar.setTime(startTime);
        else
            calendar.setTime(endTime);
        int year = calendar.get(Calendar.YEAR);  
        // Calendar months are zero-based, as DatePickerDialog also expects, so the value passes
        // straight through and January is 0.
        int monthOfYear = calendar.get(Calendar.MONTH);  
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);  
  
        DatePickerDialog dialog = new DatePickerDialog(  
                mActivity, new DatePickerDialog.OnDateSetListener() {  
  
                    @Override  
                    public void onDateSet(DatePicker view, int year,  
                            int monthOfYear, int dayOfMonth) {  
                        Calendar calendar = Calendar.getInstance();  
                        // Hours, minutes, seconds and milliseconds are zeroed so the picked date holds
                        // the start of that day.
                        calendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        if(type == 1) {
                        	startTime = calendar.getTime();
                        	tv_time.setText(sdf.format(startTime));
                        }
                        else {
                        	endTime = calendar.getTime();
                        	tv_time.setText(sdf.format(endTime));
                        }
                    }  
                }, year, monthOfYear, dayOfMonth);  
        dialog.show();  
    }

	@Override
	public void initData() {
		tv_major.setTag("");
		getMajorList();
		
		Intent intent = getIntent();
		
		// Defaults to the start of today, as a picked date is, so an end picked for today passes.
		// An empty or unparsable string keeps that and leaves the text view as it was.
		Calendar today = Calendar.getInstance();
		today.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		today.set(Calendar.MILLISECOND, 0);
		startTime = today.getTime();
		if(!intent.getStringExtra("s_startTime").isEmpty()) {
			try {
				startTime = sdf.parse(intent.getStringExtra("s_startTime"));
				tv_starttime.setText(intent.getStringExtra("s_startTime"));
			} catch (ParseException e) {}
		}
		// Unlike startTime, the end defaults to the current moment with its time of day, so a
		// start of today still counts as not after it.
		endTime = new Date();
		if(!intent.getStringExtra("s_endTime").isEmpty()) {
			try {
				endTime = sdf.parse(intent.getStringExtra("s_endTime"));
				tv_endtime.setText(intent.getStringExtra("s_endTime"));
			} catch (ParseException e) {}
		}
		
		// Chapter id and name are restored together so that the tag matches the shown name.
		tv_chapter.setTag(intent.getStringExtra("s_chapter_id"));
		tv_chapter.setText(intent.getStringExtra("s_chapter_name"));
		et_title.setText(intent.getStringExtra("s_title"));
		et_content.setText(intent.getStringExtra("s_contents"));
	}
	
	/**
	 * Posts the user id and reads back a JSON object. Status "1" carries the majors in data, and
	 * any other status carries a message in msg that is shown as a toast.
	 */
	private void getMajorList(){
		Ion.with(mActivity)
      	.load(Tools.getServerUrl() + "/phone_qaOnline/getUserMajorList.do")
      	.setBodyParameter("user_id", Tools.getUserId(this))
      	.asJsonObject()
      	.setCallback(new FutureCallback<JsonObject>()
        {
          @Override
          public void onCompleted(Exception e, JsonObject result)
          {
            if (result != null) {
            	System.out.println("result:" + result);
            	if("1".equals(result.get("status").getAsString())) {
            		setMajorList(result.get("data").getAsJsonArray());
				} else {
					Toast.makeText(mActivity, result.get("msg").getAsString(), Toast.LENGTH_SHORT).show();
				}
            }
            else {
              // A null result means the request failed, so the exception passed in is printed.
              Toast.makeText(mActivity, "网络连接失败", Toast.LENGTH_SHORT).show();
              e.printStackTrace();
            }
          }
        });
	}

	/**
	 * Only the first major is used. An empty list leaves tv_major's tag "".
	 */
	private void setMajorList(JsonArray list) {
		if(list.size() > 0) {
			tv_major.setText(list.get(0).getAsJsonObject().get("major_name").getAsString());
			tv_major.setTag(list.get(0).getAsJsonObject().get("major_id").getAsString());
		}
	}
	
	/**
	 * Posts the parent id and object type, and opens TreeSelectActivity with the reply's raw JSON
	 * text only when the array has entries. An empty or failed reply does nothing visible. The
	 * type also serves as the request code.
	 */
	private void getTreeList(final String modeId, final int type, final String title_name){
		Ion.with(mActivity)
			.load(Tools.getServerUrl() + "/videodisplay/getTreeInfo.do")
			.setBodyParameter("mode_id", modeId)
			.setBodyParameter("object_type", String.valueOf(type))
			.asJsonArray()
			.setCallback(new FutureCallback<JsonArray>() {
				@Override
				public void onCompleted(Exception e, JsonArray result) {
					if (result != null){
						System.out.println("result:" + result);
						if (result.size() > 0){
							Intent intent = new Intent(mActivity, TreeSelectActivity.class);
							intent.putExtra("title_name", title_name);
							intent.putExtra("treeInfoList", result.toString());
							mActivity.startActivityForResult(intent,type);
						}
					}
				}
			});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result for request 5, the chapter pick, changes anything. A cancelled pick or
		// any other code leaves the form as it was.
		switch (resultCode) {
		case RESULT_OK:
			switch (requestCode) {
			case 5:
				// The chapter is replaced only when the picked id differs from the current tag.
				if(!data.getStringExtra("param_id").equals(tv_chapter.getTag().toString())) {
					tv_chapter.setText(data.getStringExtra("param_name"));
					tv_chapter.setTag(data.getStringExtra("param_id"));
				}
				break;
			default:
				break;
			}
			break;

		default:
			break;
		}
	}
}
