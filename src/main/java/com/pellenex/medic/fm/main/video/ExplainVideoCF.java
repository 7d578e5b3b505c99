/*
 * Lists answer videos from the server and, on a tap, resolves the stream address through an XML
 * file list and opens PlayerActivity. onCreateView runs initView, initEvent, initData and
 * getVideoList in that order, because the adapter and the progress dialog must exist before the
 * list request shows the dialog or its callback fills videoArray. initData also fetches the
 * playback base address into videoUrl, which getPlayAdd and UIHandler both read. A row click takes
 * a FileID from the node's play_url, getPlayAdd fetches and parses XML on a worker thread, and
 * message 0 carries the found address back to UIHandler to start the player.
 */
package com.pellenex.medic.fm.main.video;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.pellenex.medic.R;
import com.pellenex.medic.base.BaseListAdapter;
import com.pellenex.medic.base.Tools;
import com.pellenex.medic.fm.common.IInit;
import com.pellenex.medic.util.SaxHelper;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class ExplainVideoCF extends Fragment implements IInit {
	private Activity mActivity = null;
	private View myView;
	private ListView listview;
	private VideoAdapter adapter;
	private ProgressDialog dialog;
	/**
	 * Base address for stream lookups and player URLs; getVideoUrl replaces it only when the
	 * server answers with error_code "1", otherwise this default stays.
	 */
	private String videoUrl = "http://203.0.113.10";
	/**
	 * Built with the no-argument constructor, so it handles messages on the looper of the thread
	 * that constructs the fragment; getPlayAdd's worker thread sends message 0 here so
	 * startActivity runs on that thread.
	 */
	private Handler UIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				JSONObject data = (JSONObject) msg.obj;
				String address = data.optString("address");
				ArrayList<String> playUrl = new ArrayList<String>();
				playUrl.add(String.format("%s/%s,Method=Play_Start", videoUrl, address));

				Bundle bundle = new Bundle();
				bundle.putString("name", "");
				bundle.putStringArrayList("playUrl", playUrl);
				Intent intent = new Intent(mActivity, PlayerActivity.class);
				intent.putExtras(bundle);
				// A fragment that has left its screen starts nothing.
				if (isAdded()) startActivity(intent);
				break;
			default:
				break;
			}

		}
	};

	/**
	 * One list row: title and content are shown as text, logo is the thumbnail URL, and play_url
	 * is the source of the FileID used on click.
	 */
	private class Node {
		String title;
		String content;
		String play_url;
		String logo;
	}

	/**
	 * Shared by reference with VideoAdapter, so setNetData edits it in place and then notifies the
	 * adapter.
	 */
	private ArrayList<Node> videoArray = new ArrayList<Node>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mActivity = getActivity();
		myView = inflater.inflate(R.layout.cf_explain_video, null);

		initView();
		initEvent();
		initData();
		getVideoList();
		return myView;
	}

	@Override
	public void initView() {
		listview = (ListView) myView.findViewById(R.id.listview);

		adapter = new VideoAdapter(mActivity, videoArray);
		listview.setAdapter(adapter);

	}

	@Override
	public void initEvent() {

	}

	@Override
	public void initData() {
		// The dialog is built here so it exists before getVideoList shows it.
		dialog = new ProgressDialog(mActivity);
		dialog.setMessage("请稍候...");
		dialog.setCanceledOnTouchOutside(false);
		getVideoUrl();
	}

	private void getVideoUrl() {
		Ion.with(this).load(Tools.getServerUrl() + "/switchInfoPhone/getVideoLink.do").asJsonObject()
				.setCallback(new FutureCallback<JsonObject>() {
					@Override
					public void onCompleted(Exception e, JsonObject result) {
						if (result != null) {
							System.out.println("result:" + result);
							// error_code "1" marks success; any other code or a failed request
							// leaves videoUrl unchanged.
							String errorCode = result.get("error_code").getAsString();
							if ("1".equals(errorCode))
								videoUrl= result.get("videoLink").getAsString();
						} 
					}
				});

	}
	private void getVideoList() {
		dialog.show();
		// page_num 1 with page_size 1000000 asks for all videos in a single page.
		Ion.with(this).load(Tools.getServerUrl() + "/answervideo/phonelist.do")
				.setBodyParameter("userUID", Tools.getUserId(mActivity)).setBodyParameter("page_num", "1")
				.setBodyParameter("page_size", "1000000").asJsonObject().setCallback(new FutureCallback<JsonObject>() {
					@Override
					public void onCompleted(Exception e, JsonObject result) {
						dialog.dismiss();
						if (result != null) {
							System.out.println("result:" + result);
							String status = result.get("status").getAsString();
							if ("1".equals(status)) {
								try {
									// The Gson result is turned into an org.json object through
									// its string form so setNetData can use the org.json API.
									JSONObject object = new JSONObject(result.toString());
									setNetData(object);
								} catch (JSONException e1) {
									e1.printStackTrace();
								}
							} else
								Toast.makeText(mActivity, result.get("msg").getAsString(), Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(mActivity, "网络连接失败", Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
					}
				});
	}

	// 设置网络请求回来的数据
	private void setNetData(JSONObject object) {
		// Clearing first keeps a repeated load from duplicating rows.
		videoArray.clear();
		try {
			// status and msg are read only so that a missing key throws; any JSONException aborts
			// the loop, leaving rows added so far in videoArray without notifying the adapter.
			object.getString("status");
			object.getString("msg");
			JSONArray data = object.getJSONArray("data");
			Log.d("lcz", data.toString());
			for (int i = 0; i < data.length(); i++) {
				JSONObject json = data.getJSONObject(i);
				String title = json.getString("video_name");
				String playUrl = json.getString("phone_url");
				String content = json.getString("video_answer_desc");
				String logo = json.getString("thumbnail_url");
				Node node = new Node();
				node.title = title;
				node.content = content;
				node.play_url = playUrl;
				node.logo = logo;
				videoArray.add(node);
			}
			adapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private class VideoAdapter extends BaseListAdapter<ExplainVideoCF.Node> {

		public VideoAdapter(Context context) {
			super(context);
		}

		public VideoAdapter(Context context, List<Node> list) {
			super(context, list);

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Node node = getList().get(position);
			// A fresh row is inflated on every call; the node is stored as the view's tag so the
			// shared click listener can recover it, and Picasso loads the thumbnail
			// asynchronously.
			convertView = getmInflater().inflate(R.layout.view_explain_video_item, null);
			TextView tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
			TextView tvContent = (TextView) convertView.findViewById(R.id.tv_content);
			ImageView ivLogo = (ImageView) convertView.findViewById(R.id.iv_logo);
			Picasso.with(mActivity).load(node.logo).into(ivLogo);
			tvTitle.setText(node.title);
			tvContent.setText(node.content);
			convertView.setTag(node);
			convertView.setOnClickListener(videoItemClickListener);
			return convertView;
		}
	}

	private android.view.View.OnClickListener videoItemClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Node node = (Node) v.getTag();
			// Tools.getValueByName is asked for the FileID value of play_url; an empty or null
			// result does nothing.
			final String finalVideoid = Tools.getValueByName(node.play_url, "FileID");
			if (!TextUtils.isEmpty(finalVideoid)) {
				getPlayAdd(finalVideoid);
			}
		}
	};

	private void getPlayAdd(final String finalVideoid) {
		// Network access and parsing run on a new thread; results return only through UIHandler,
		// and any IO or parser error is printed and no player starts.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// 解析xml文件
					URL webUrl = new URL(String.format("%s/VIEWGOOD/Admin/FlashView/Get_FileList_Adi.aspx?FileList=%s",
							videoUrl, finalVideoid));
					SAXParserFactory spf = SAXParserFactory.newInstance();
					SAXParser sp = spf.newSAXParser();
					XMLReader xr = sp.getXMLReader();
					// External general and parameter entities are turned off; a parser that
					// rejects either feature throws SAXException, which is ignored so parsing
					// still proceeds with its defaults.
					try {
						xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
						xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					} catch (SAXException e) {
						// the parser may not support these features
					}
					SaxHelper sh = new SaxHelper("App_Data");
					xr.setContentHandler(sh);
					InputStream in = webUrl.openStream();
					// The stream is closed in finally whether parsing succeeds or throws.
					try {
						xr.parse(new InputSource(in));
					} finally {
						in.close();
					}
					ArrayList<HashMap<String, String>> mappingList = sh.getList();
					// Only the first entry whose Name is Stream_MajorFile_URL is used, its Value
					// becoming the address; with no such entry no message is sent.
					for (HashMap<String, String> hashMap : mappingList) {
						if (hashMap.get("Name").equals("Stream_MajorFile_URL")) {
							JSONObject data = new JSONObject();
							try {
								data.put("address", hashMap.get("Value"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							Message msg = UIHandler.obtainMessage(0);
							msg.obj = data;
							msg.sendToTarget();
							break;
						}
					}

				} catch (IOException e) {
					e.printStackTrace();
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				} catch (SAXException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}
