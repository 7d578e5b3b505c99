/*
 * Shows a user's training videos as an expandable tree: chapters (level 1), units (level 2), exam
 * points (level 3) and videos (level 4). On creation it starts two requests, one for the video
 * host base address and one for the video list. setNetData turns the list into a tree held in
 * chapterList and copies the top level into videoArray, the list behind VideoAdapter. Tapping a
 * folder row splices its children into videoArray or removes its whole subtree. Tapping a video
 * takes a FileID from its play URL, reads an XML file list on a worker thread, and hands the
 * stream address to UIHandler, which opens PlayerActivity; videoUrl, set by the first request,
 * prefixes both addresses.
 */
package com.pellenex.medic.fm.main.video;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.pellenex.medic.R;
import com.pellenex.medic.base.BaseListAdapter;
import com.pellenex.medic.base.Tools;
import com.pellenex.medic.fm.common.IInit;
import com.pellenex.medic.fm.main.WebActivity;
import com.pellenex.medic.util.SaxHelper;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class MyVideoCF extends Fragment implements IInit {
    private Activity mActivity = null;
    private View myView = null;
    private Button btn_pay;
    private ListView listview;
    private List<Entity> videoList;
    private MyAdapter mAdapter;
    private VideoAdapter adapter;
    private ProgressDialog dialog;
    /**
     * Fallback base address; replaced only when the getVideoLink reply has error_code "1". Both
     * the XML file-list request and the final play address are built on it, so a video tapped
     * before that reply arrives uses this value.
     */
    private String videoUrl = "http://203.0.113.1";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mActivity = getActivity();
        myView = inflater.inflate(R.layout.cf_video, null);

        initView();
        initEvent();
        initData();

        // Must come after initData, because it shows the dialog that initData creates.
        getVideoList();

        return myView;
    }

    @Override
    public void initView() {
        btn_pay = (Button) myView.findViewById(R.id.btn_pay);
        listview = (ListView) myView.findViewById(R.id.listview);
        videoList = new ArrayList<Entity>();
        // The adapter holds this same videoArray instance, so the in-place edits made by
        // setNetData and the click listener appear after notifyDataSetChanged.
        adapter = new VideoAdapter(mActivity, videoArray);
        listview.setAdapter(adapter);
    }

    @Override
    public void initEvent() {
        btn_pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mActivity, WebActivity.class);
                String url = Tools.getServerUrl() + "/upload/booklist/booklist.html";
                intent.putExtra("url", url);
                startActivity(intent);
            }
        });
    }

    @Override
    public void initData() {
        dialog = new ProgressDialog(mActivity);
        dialog.setMessage("请稍候...");
        dialog.setCanceledOnTouchOutside(false);

        // Asynchronous; a failed call returns null and is dropped silently, leaving videoUrl at
        // its default.
        getVideoUrl();
    }

    private void getVideoUrl() {
        Ion.with(this).load(Tools.getServerUrl() + "/switchInfoPhone/getVideoLink.do").asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception arg0, JsonObject result) {
                        if (result == null)
                            return;
                        System.out.println("result:" + result);
                        if ("1".equals(result.get("error_code").getAsString())) {
                            videoUrl = result.get("videoLink").getAsString();
                        }
                    }
                });
    }

    /**
     * 获取视频列表
     */
    private void getVideoList() {
        dialog.show();

        // Posts the current user id as the userUID form field.
        Ion.with(this).load(Tools.getServerUrl() + "/phone_video/video_list.do").setBodyParameter("userUID",
                Tools.getUserId(mActivity)).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                // Dismissed before any check, so the dialog closes on success, on a bad status and
                // on a network failure alike.
                dialog.dismiss();
                if (result == null) {
                    Toast.makeText(mActivity, "网络连接失败", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                    return;
                } else {
                    System.out.println("result:" + result);
                    // On status "1" the Gson object is re-parsed from its text into org.json, the
                    // type setNetData reads. Any other status shows the server's msg instead.
                    if ("1".equals(result.get("status").getAsString())) {
                        try {
                            JSONObject jobj = new JSONObject(result.toString());
                            setNetData(jobj);
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        Toast.makeText(mActivity, result.get("msg").getAsString(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Flat video record used by MyAdapter rows and by Node.videos.
     */
    private class Entity {
        String lecture;
        String name;
        String time;
        String play_time;
        String id;
        String play_url;
    }

    /**
     * Row adapter for Entity lists that reuses recycled rows through a ViewHolder kept in the view
     * tag; it fills only the lecturer and name fields.
     */
    private class MyAdapter extends BaseListAdapter<Entity> {
        public MyAdapter(Context context) {
            super(context);
        }

        public MyAdapter(Context context, List<Entity> list) {
            super(context, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = getmInflater().inflate(R.layout.view_video_list_item, null);
                holder = new ViewHolder();

                holder.lecture = (TextView) convertView.findViewById(R.id.lecture_tv);
                holder.name = (TextView) convertView.findViewById(R.id.name_tv);
                holder.time = (TextView) convertView.findViewById(R.id.time_tv);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Entity it = getList().get(position);
            holder.lecture.setText(it.lecture);
            holder.name.setText(it.name);

            return convertView;
        }

        private class ViewHolder {
            TextView lecture;
            TextView name;
            TextView time;
            TextView playTime;
            TextView remaindTime;
        }
    }

    /**
     * Renders videoArray. It inflates a new row on every call instead of reusing convertView,
     * because the row layout depends on the node's level: level 4 gets a video row, any other
     * level gets a folder row.
     */
    private class VideoAdapter extends BaseListAdapter<Node> {
        public VideoAdapter(Context context) {
            super(context);
        }

        public VideoAdapter(Context context, List<Node> list) {
            super(context, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Node node = getList().get(position);
            if (node.level == 4) {
                convertView = getmInflater().inflate(R.layout.view_video_list_item, null);

                TextView lecture = (TextView) convertView.findViewById(R.id.lecture_tv);
                TextView name = (TextView) convertView.findViewById(R.id.name_tv);
                TextView time = (TextView) convertView.findViewById(R.id.time_tv);
                ProgressBar progressb = (ProgressBar) convertView.findViewById(R.id.progress_horizontal);
                lecture.setText(node.lecture);
                name.setText(node.title);
                // node.time is the total and node.play_time the watched amount, both decimal
                // strings of milliseconds; a non-numeric value makes Long.valueOf throw
                // NumberFormatException.
                long play_time = Long.valueOf(node.time);
                long played_time = Long.valueOf(node.play_time);
                Log.d("lcz", played_time + "  /   " + play_time);
                SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                // Using a zero-offset zone makes a duration print as elapsed time, e.g. 90000 ms
                // gives 00:01:30. Values of 24 hours or more wrap around.
                dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
                time.setText(dateFormat.format(new Date(played_time)) + "/" + dateFormat.format(new Date(play_time)));
                // Played divided by total, scaled to 0..100 and truncated, e.g. 45000/90000 gives
                // 50. A total of 0 gives 0.
                float value = play_time == 0 ? 0 : (float) played_time / play_time;
                int progress = new BigDecimal(value * 100f).intValue();
                progressb.setProgress(progress);
                LinearLayout video_ll = (LinearLayout) convertView.findViewById(R.id.content_ll);
                LinearLayout.LayoutParams ll_params = new LinearLayout.LayoutParams(video_ll.getLayoutParams());
                // Indents 30 px per level, so a video row sits 120 px in.
                ll_params.setMargins(node.level * 30, 0, 0, 0);
                video_ll.setLayoutParams(ll_params);

                // The tag carries the node, so the single shared listener can tell which row was
                // tapped.
                convertView.setTag(node);
                convertView.setOnClickListener(videoItemClickListener);
            } else {
                convertView = getmInflater().inflate(R.layout.video_listview_main_item, null);
                TextView title = (TextView) convertView.findViewById(R.id.title_tv);
                ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
                // Expanded nodes show the up arrow; collapsed ones keep the layout's default icon.
                if (node.expand) icon.setImageDrawable(getResources().getDrawable(R.drawable.video_up));
                title.setText(node.title);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(icon.getLayoutParams());
                params.setMargins(node.level * 30, 0, 0, 0);
                params.gravity = Gravity.CENTER_VERTICAL;
                icon.setLayoutParams(params);
                convertView.setTag(node);
                convertView.setOnClickListener(videoItemClickListener);
            }
            return convertView;
        }

        private class ViewHolder {
            TextView lecture;
            TextView name;
            TextView time;
            TextView playTime;
            TextView remaindTime;
            ImageView icon;
        }
    }

    /**
     * Visible rows in display order: each expanded node is followed directly by its children,
     * which are followed by their own children when expanded.
     */
    private ArrayList<Node> videoArray = new ArrayList<Node>();

    private HashMap<String, Node> examMap = new HashMap<String, Node>();
    private HashMap<String, Node> unitMap = new HashMap<String, Node>();
    private HashMap<String, Node> chapterMap = new HashMap<String, Node>();
    private ArrayList<Node> chapterList = new ArrayList<Node>();
    private HashMap<String, ArrayList<Node>> unitListMap = new HashMap<String, ArrayList<Node>>();
    private HashMap<String, ArrayList<Node>> examListMap = new HashMap<String, ArrayList<Node>>();

    /**
     * Makes three passes over the same array, and each pass relies on the one before it. Pass 1
     * creates the chapters, pass 2 creates the units under them, and pass 3 creates the exam
     * points and videos under the units. Duplicate rows collapse because addNode and addChild skip
     * ids already present. Example: rows (c1,u1,e1,v1) and (c1,u1,empty exam,v2) give chapter c1,
     * then unit u1, holding exam e1 (with v1) and video v2.
     */
    private void setNetData(JSONObject jsonObject) {
        // Clearing first stops a repeated load from appending a second copy. The tree is rebuilt
        // from new Node objects each time.
        videoList.clear();
        chapterList.clear();
        videoArray.clear();
        try {
            String status = jsonObject.getString("status");
            String msg = jsonObject.getString("msg");
            // Any missing key makes getString throw JSONException, which jumps to the catch below
            // without notifying the adapter.
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            Log.d("lcz", jsonArray.toString());
            //先把所有的章节建好
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                String chapterName = object.getString("chapter_name");
                String chapterId = object.getString("chapter_id");
                String unitName = object.getString("unit_name");
                String unitId = object.getString("unit_id");
                String examName = object.getString("exam_point_name");
                String examId = object.getString("exam_point_id");

                Node lastNode = new Node();
                lastNode.level = 4;
                lastNode.lecture = jsonArray.getJSONObject(i).getString("lecturer");
                lastNode.title = jsonArray.getJSONObject(i).getString("video_name");
                lastNode.time = jsonArray.getJSONObject(i).getString("video_time");
                lastNode.id = jsonArray.getJSONObject(i).getString("video_main_id");
                lastNode.play_url = jsonArray.getJSONObject(i).getString("phone_url");
                lastNode.play_time = jsonArray.getJSONObject(i).getString("play_time");
                // A row with no chapter becomes a top-level video row; otherwise the chapter is
                // added once per distinct chapter id.
                if (chapterId.isEmpty()) addNode(lastNode, chapterList);
                else addNode(new Node(chapterName, 1, chapterId), chapterList);

            }
            //建单元
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                String chapterName = object.getString("chapter_name");
                String chapterId = object.getString("chapter_id");
                String unitName = object.getString("unit_name");
                String unitId = object.getString("unit_id");
                String examName = object.getString("exam_point_name");
                String examId = object.getString("exam_point_id");

                Node lastNode = new Node();
                lastNode.level = 4;
                lastNode.lecture = jsonArray.getJSONObject(i).getString("lecturer");
                lastNode.title = jsonArray.getJSONObject(i).getString("video_name");
                lastNode.time = jsonArray.getJSONObject(i).getString("video_time");
                lastNode.id = jsonArray.getJSONObject(i).getString("video_main_id");
                lastNode.play_url = jsonArray.getJSONObject(i).getString("phone_url");
                lastNode.play_time = jsonArray.getJSONObject(i).getString("play_time");

                // Chapterless rows were already placed in pass 1.
                if (chapterId.isEmpty()) continue;

                // Returns the chapter node that pass 1 created for this id.
                Node chapter = findNode(chapterId, chapterList);
                // A video with a chapter but no unit hangs directly under the chapter.
                if (unitId.isEmpty()) chapter.addChild(lastNode);
                else {
                    chapter.addChild(new Node(unitName, 2, unitId));
                }
            }


            //建知识点;
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                String chapterName = object.getString("chapter_name");
                String chapterId = object.getString("chapter_id");
                String unitName = object.getString("unit_name");
                String unitId = object.getString("unit_id");
                String examName = object.getString("exam_point_name");
                String examId = object.getString("exam_point_id");


                Node lastNode = new Node();
                lastNode.level = 4;
                lastNode.lecture = jsonArray.getJSONObject(i).getString("lecturer");
                lastNode.title = jsonArray.getJSONObject(i).getString("video_name");
                lastNode.time = jsonArray.getJSONObject(i).getString("video_time");
                lastNode.id = jsonArray.getJSONObject(i).getString("video_main_id");
                lastNode.play_url = jsonArray.getJSONObject(i).getString("phone_url");
                lastNode.play_time = jsonArray.getJSONObject(i).getString("play_time");

                //一切以unit唯一id来获得节点
                if (unitId.isEmpty()) continue;

                Node chapter = findNode(chapterId, chapterList);
                // The unit is looked up among its chapter's children, where pass 2 put it.
                Node unit = findNode(unitId, chapter.getChilds());
                if (examId.isEmpty()) unit.addChild(lastNode);
                else {
                    Node exam = findNode(examId, unit.getChilds());
                    // Reuses an existing exam node, so videos sharing an exam id gather under one
                    // node. unit.addChild then ignores the reused node because its id is already
                    // there.
                    if (null == exam) exam = new Node(examName, 3, examId);
                    exam.addChild(lastNode);
                    unit.addChild(exam);
                }
            }

            // Only the top level is shown at first; deeper nodes appear as their parents are
            // expanded.
            videoArray.addAll(chapterList);
            adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Linear search returning the first node whose title equals key, or null when key or list is
     * null or nothing matches.
     */
    private Node findNodeByTitle(String key, ArrayList<Node> list) {
        if (null == key || null == list) return null;
        for (Node node : list) {
            if (key.equals(node.getTitle())) {
                return node;
            }
        }
        return null;
    }

    /**
     * Tree node for every level. level selects the row layout, and id drives de-duplication,
     * lookup and equality.
     */
    private class Node {
        String lecture;
        String name;
        String time;
        String play_time;
        String id;
        String play_url;
        String file_list_id;
        private String title;
        private int level;
        /**
         * Children in the order they were first seen in the response.
         */
        private ArrayList<Node> childs = new ArrayList<Node>();
        private ArrayList<Entity> videos = new ArrayList<Entity>();
        /**
         * True while this node's children sit in videoArray right after it.
         */
        boolean expand = false;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public Node() {

        }

        public Node(String title, int level) {
            this.title = title;
            this.level = level;
        }

        public Node(String title, int level, String id) {
            this.title = title;
            this.level = level;
            this.id = id;
        }

        public ArrayList<Node> getChilds() {
            return this.childs;
        }

        /**
         * Keeps only the first child with a given id; each existing child must have a non-null id
         * for the comparison.
         */
        public void addChild(Node child) {
            boolean isNew = true;
            for (Node each : childs) {
                if (each.id.equals(child.id)) {
                    isNew = false;
                    break;
                }
            }
            if (isNew) this.childs.add(child);
        }

        public void addVideo(Entity item) {
            this.videos.add(item);
        }

        /**
         * Two nodes are equal when id and title both match. videoArray.indexOf and remove rely on
         * this.
         */
        @Override
        public boolean equals(Object v) {
            if (this == v) {
                return true;
            }
            if (v == null) {
                return false;
            }
            if (getClass() != v.getClass()) {
                return false;
            }
            Node ptr = (Node) v;
            if (!this.id.equals(ptr.id)) {
                return false;
            }
            if (!this.title.equals(ptr.title)) {
                return false;
            }
            return true;
        }

    }

    /**
     * Works depth-first: each child is removed from videoArray and then its own subtree. Each
     * child's expand flag is reset, so reopening the parent shows it collapsed.
     */
    private void removeNode(Node node) {
        if (node.level < 5) {
            for (Node each : node.childs) {
                each.expand = false;
                videoArray.remove(each);
                removeNode(each);
            }
        }
    }

    /**
     * The loop does not stop at a match, so with duplicate ids the last one wins. Returns null for
     * a null id or list, or when nothing matches.
     */
    private Node findNode(String id, ArrayList<Node> nodes) {
        Node kid = null;
        if (null == nodes || null == id) return kid;
        for (Node each : nodes) {
            if (each.id.equals(id)) {
                kid = each;
            }
        }
        return kid;
    }

    /**
     * Appends the node unless the list already holds one with the same id.
     */
    private void addNode(Node node, ArrayList<Node> list) {
        boolean isNew = true;
        for (Node each : list) {
            if (each.id.equals(node.id)) {
                isNew = false;
                break;
            }
        }
        if (isNew) list.add(node);
    }

    private View.OnClickListener videoItemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Node node = (Node) v.getTag();
            if (node.level == 4) {
                // Reads the FileID parameter out of the video's play URL; if it is empty, the tap
                // does nothing.
                String fileid = Tools.getValueByName(node.play_url, "FileID");
                if (!TextUtils.isEmpty(fileid)) {
                    getPlayAdd(fileid);
                }
            } else {
                // The children are inserted right after this position. Example: [A,B] with A's
                // children [a1,a2] becomes [A,a1,a2,B].
                int index = videoArray.indexOf(node);
                Log.d("lcz", "parent index: " + index);
                for (Node ee : node.childs) {
                    Log.d("lcz", "nodeName: " + ee.title + "  nodeId: " + ee.id + "  nodeLevel: " + ee.level);
                }
                if (node.expand) {
                    node.expand = false;
                    // Removes the whole subtree, so grandchildren that were expanded disappear as
                    // well.
                    removeNode(node);
                } else {
                    node.expand = true;
                    videoArray.addAll(index + 1, node.childs);
                }
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Asks for a play code for the video's id. A reply with play_time opens play_url with
     * CheckCode, videodisplay_minite and userid appended, through ACTION_VIEW.
     */
    private void getPlayCode(final Node video) {
        dialog.show();
        Ion.with(this).load(Tools.getServerUrl() + "/videointerface/PlayCodeGet.do").setBodyParameter("video_main_id",
                video.id).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                dialog.dismiss();
                if (result == null) {
                    Toast.makeText(mActivity, "网络连接失败", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                    return;
                }

                System.out.println("result:" + result);
                if (result.has("play_time")) {
                    String url = video.play_url + "&CheckCode=" + result.get("playcode").getAsString() +
                            "&videodisplay_minite=" + result.get("play_time").getAsString() + "&userid=" +
                            Tools.getUserId(mActivity);
                    Log.d("lcz", url);
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(viewIntent);
                } else {
                    Toast.makeText(mActivity, result.get("msg").getAsString(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void getPlayAdd(final String finalVideoid) {
        // A worker thread is used because Android does not allow network I/O on the main thread;
        // results return through UIHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = String.format("%s/VIEWGOOD/Admin/FlashView/Get_FileList_Adi.aspx?FileList=%s", videoUrl,
                        finalVideoid);
                try {
                    URL aURL = new URL(url);
                    SAXParserFactory spf = SAXParserFactory.newInstance();
                    SAXParser sp = spf.newSAXParser();
                    XMLReader xr = sp.getXMLReader();
                    // 不加载外部实体
                    xr.setEntityResolver(new EntityResolver() {
                        @Override
                        public InputSource resolveEntity(String publicId, String systemId) {
                            return new InputSource(new StringReader(""));
                        }
                    });
                    // Collects the parsed data as a list of maps that are read below by their Name
                    // and Value keys.
                    SaxHelper saxHelper = new SaxHelper("App_Data");
                    xr.setContentHandler(saxHelper);
                    InputStream in = aURL.openStream();
                    try {
                        xr.parse(new InputSource(in));
                    } finally {
                        // Closes the stream even when parsing throws.
                        in.close();
                    }

                    List<HashMap<String, String>> list = saxHelper.getList();
                    for (HashMap<String, String> map : list)
                        if (map.get("Name").equals("Stream_MajorFile_URL")) {
                            JSONObject jobj = new JSONObject();
                            try {
                                jobj.put("address", map.get("Value"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Message code 0 is the only one UIHandler acts on.
                            Message msg = UIHandler.obtainMessage(0);
                            msg.obj = jobj;
                            msg.sendToTarget();
                            return;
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

    /**
     * A Handler built with no looper argument is bound to the thread that constructs the fragment,
     * so handleMessage runs there.
     */
    private Handler UIHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A fragment that has left its screen starts nothing.
            if (msg.what == 0 && isAdded()) {
                JSONObject jobj = (JSONObject) msg.obj;
                String beginAddress = jobj.optString("address");
                ArrayList<String> playUrl = new ArrayList<String>();

                // Joins base, address and a suffix, e.g. base B and address x/y.mp4 give
                // B/x/y.mp4,Method=Play_Start.
                playUrl.add(String.format("%s/%s,Method=Play_Start", videoUrl, beginAddress));

                Bundle bundle = new Bundle();
                bundle.putString("name", "");
                // PlayerActivity receives an empty name and a single-entry playUrl list.
                bundle.putStringArrayList("playUrl", playUrl);
                Intent intent = new Intent(mActivity, PlayerActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
    };
}
