/*
 * Shows the user's weak knowledge points. send() posts the user id to the server. setNetData()
 * turns the JSON reply into one page entity and one sliding tab per category, and
 * initWeakListData() fills both the list and the correct-rate bar chart from one page's items. The
 * first page is shown right after parsing, and later pages are shown when the pager reports a
 * selected position, which is used as an index into listEntitys, so tabs and entities must be
 * added in the same order. onCreateView calls initView, initEvent and initData before send,
 * because send shows the dialog initData creates and its callback fills the views initView finds.
 */
package com.pellenex.medic.fm.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.pellenex.medic.R;
import com.pellenex.medic.base.BaseListAdapter;
import com.pellenex.medic.base.Tools;
import com.pellenex.medic.fm.common.IInit;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.smart.http.AsyncHttpUtil;
import com.smart.view.chart.BarChart;
import com.smart.view.chart.CategorySeries;
import com.smart.view.chart.ChartFactory;
import com.smart.view.chart.GraphicalView;
import com.smart.view.chart.PointStyle;
import com.smart.view.chart.XYMultipleSeriesDataset;
import com.smart.view.chart.XYMultipleSeriesRenderer;
import com.smart.view.chart.XYSeriesRenderer;
import com.smart.view.sliding.SmartSlidingTabView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 薄弱知识点Fragment
 */
public class WeaknessCF extends Fragment implements IInit {
    private ListView listview = null;    //薄弱知识点列表
    private LinearLayout chartTable = null;        //正确率条形图
    private Activity mActivity = null;
    private View myView = null;
    private SmartSlidingTabView mAbSlidingTabView = null;
    /**
     * One entry per tab, in the order the tabs were added; it is filled by setNetData and read by
     * position in the page listener.
     */
    private ArrayList<weakKnowledgePageEntity> listEntitys = null;

    private AsyncHttpUtil mAbHttpUtil = null;
    private ProgressDialog progressDialog = null;
    private WeakAdapter madapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Cached for initData, initChart and the network callback in send, which use it after this
        // method has returned.
        mActivity = getActivity();
        myView = inflater.inflate(R.layout.cf_weakness, null);
        initView();
        initEvent();
        initData();
        // Runs last, because it shows the dialog built in initData and its reply fills the tab
        // view and list found in initView.
        send();
        return myView;
    }

    @Override
    public void initView() {
        mAbSlidingTabView = (SmartSlidingTabView) myView.findViewById(R.id.slideTabView);
        mAbSlidingTabView.setTabTextColor(Color.BLACK);
        mAbSlidingTabView.setTabSelectColor(Color.rgb(30, 168, 131));
        mAbSlidingTabView.setTabBackgroundResource(R.drawable.tab_bg);
        mAbSlidingTabView.setTabLayoutBackgroundResource(R.drawable.slide_top);

        chartTable = (LinearLayout) myView.findViewById(R.id.chartTable);
        listview = (ListView) myView.findViewById(R.id.listview);
    }

    @Override
    public void initEvent() {
        mAbSlidingTabView.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // position indexes listEntitys, which holds one entity per tab in tab order;
                // listEntitys is only assigned once a reply has been parsed by setNetData.
                weakKnowledgePageEntity weaknessEntity = listEntitys.get(position);
                initWeakListData(weaknessEntity.type_dataArray);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void initData() {
        mAbHttpUtil = AsyncHttpUtil.getInstance();
        progressDialog = new ProgressDialog(mActivity);
        progressDialog.setMessage("请稍候...");
        progressDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Builds listEntitys from a reply shaped like {status, msg, data:[{type_name,
     * type_data:[{point, percentage, advice}]}]}, adds a tab for each kept category, then shows
     * the first category. Any missing key throws JSONException, which is printed and ends the
     * loop, so categories parsed before it keep their tabs and entities but nothing is displayed.
     */
    private void setNetData(JSONObject json) {

        // Replaced rather than appended to on each call.
        listEntitys = new ArrayList<weakKnowledgePageEntity>();
        try {
            String status = json.getString("status");
            String msg = json.getString("msg");
            JSONArray data = json.getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {

                // A category whose type_name equals this fixed label gets neither an entity nor a
                // tab, so tab positions still line up with listEntitys.
                if (data.getJSONObject(i).getString("type_name").equals("高频线"))
                    continue;
                weakKnowledgePageEntity item = new weakKnowledgePageEntity();
                item.type_name = data.getJSONObject(i).getString("type_name");
                item.type_dataArray = new ArrayList<weakKnowledgeDataEntity>();
                JSONArray type_data = data.getJSONObject(i).getJSONArray("type_data");
                for (int j = 0; j < type_data.length(); j++) {

                    weakKnowledgeDataEntity dataItem = new weakKnowledgeDataEntity();
                    dataItem.point = type_data.getJSONObject(j).getString("point");
                    dataItem.percentage = type_data.getJSONObject(j).getString("percentage");
                    dataItem.advice = type_data.getJSONObject(j).getString("advice");
                    item.type_dataArray.add(dataItem);
                }
                listEntitys.add(item);
                // Each tab gets a placeholder fragment; the visible list and chart sit outside the
                // pager and are swapped by initWeakListData.
                FakeFragment f1 = new FakeFragment();
                mAbSlidingTabView.addItemView(item.type_name, f1);
            }
            // With no kept categories nothing is drawn, and the list keeps whatever adapter it had
            // before.
            if (!listEntitys.isEmpty()) {
                weakKnowledgePageEntity baseEntity = listEntitys.get(0);
                initWeakListData(baseEntity.type_dataArray);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebinds the list to the given items and redraws the chart from them. Each percentage string
     * loses its % signs and is parsed to a double, so "62.5%" becomes 62.5, and each point becomes
     * the bar label at the same index. Any exception, such as a percentage that is not a number,
     * is caught and ignored, leaving the list rebound but the chart as it was.
     */
    private void initWeakListData(List<weakKnowledgeDataEntity> data) {
        try {
            madapter = new WeakAdapter(getActivity(), data);
            listview.setAdapter(madapter);
            List<double[]> values = new ArrayList<double[]>();
            List<String[]> titles = new ArrayList<String[]>();
            double[] doubles = new double[data.size()];
            String[] strings = new String[data.size()];
            for (int i = 0; i < data.size(); i++) {
                weakKnowledgeDataEntity item = data.get(i);
                doubles[i] = Double.valueOf(item.percentage.replace("%", ""));
                System.out.println("doubles[i]:" + doubles[i]);
                strings[i] = item.point;

            }
            // Both arrays have data.size() elements; initChart reads index 0 of values and titles,
            // so exactly one array goes into each, and an empty item list clears the chart
            // instead.
            if (doubles.length > 0 && strings.length > 0) {
                values.add(doubles);
                titles.add(strings);
                initChart(values, titles);
            } else {
                chartTable.removeAllViews();
            }
        } catch (Exception e) {

        }
    }


    /**
     * 薄弱知识点列表适配器
     */
    private class WeakAdapter extends BaseListAdapter<weakKnowledgeDataEntity> {

        public WeakAdapter(Context context, List<weakKnowledgeDataEntity> list) {
            super(context, list);
        }

        /**
         * Reuses a recycled row through the ViewHolder kept in its tag, inflating and tagging a
         * new row only when convertView is null; the percentage text is shown unchanged in the
         * errorRate view.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = getmInflater().inflate(com.pellenex.medic.R.layout.list_item_weakness, null);
                viewHolder = new ViewHolder();
                viewHolder.title = (TextView) convertView.findViewById(R.id.title);
                viewHolder.errorRate = (TextView) convertView.findViewById(R.id.errorRate);
                viewHolder.suggestion = (TextView) convertView.findViewById(R.id.suggestion);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            weakKnowledgeDataEntity item = getList().get(position);
            viewHolder.title.setText(item.point);
            viewHolder.errorRate.setText(item.percentage);
            viewHolder.suggestion.setText(item.advice);
            return convertView;
        }

        private class ViewHolder {
            private TextView title;
            private TextView errorRate;
            private TextView suggestion;
        }
    }

    /**
     * Draws one bar series, from values.get(0) and titles.get(0), into chartTable and replaces any
     * chart already there. The x range of 0 to 8.5 fits about eight bars at once, with more
     * reached by panning; the y range of 0 to 110 leaves headroom above a 100 percent bar.
     */
    private void initChart(List<double[]> values, List<String[]> titles) {
        String[] titleset = new String[]{"11", "第二组"};
        List<double[]> value = new ArrayList<double[]>();
        int[] colors = new int[]{Color.rgb(194, 79, 75)};
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
        // seriesCount is 1 here, so exactly one series renderer and one series are built.
        int seriesCount = colors.length;//柱子的个数（条数）
        for (int i = 0; i < seriesCount; i++) {
            XYSeriesRenderer r = new XYSeriesRenderer();
            r.setColor(colors[i]);
            r.setFillPoints(true);
            r.setPointStyle(PointStyle.CIRCLE);
            r.setLineWidth(1);
            r.setChartValuesTextSize(16);
            renderer.addSeriesRenderer(r);
        }
        renderer.setPointSize(2);
        renderer.setAxisTitleTextSize(16);
        renderer.setChartTitleTextSize(25);
        renderer.setLabelsTextSize(15);
        renderer.setLegendTextSize(15);
        renderer.setChartTitle("正确率");
        renderer.setXAxisMin(0);//最小坐标
        renderer.setXAxisMax(8.5);//最大坐标

        renderer.setYAxisMin(0);

        renderer.setYAxisMax(110);


        renderer.setAxesColor(Color.rgb(181, 181, 181));//设置x,y轴的颜色
        renderer.setXLabelsColor(Color.rgb(181, 181, 181));//x坐标值颜色
        renderer.setYLabelsColor(0, Color.rgb(51, 181, 181));//y坐标值颜色
        renderer.setLabelsColor(Color.GRAY);
        renderer.setTextTypeface("sans_serif", Typeface.BOLD);//坐标文字类型
        //渲染器
        renderer.getSeriesRendererAt(0).setDisplayChartValues(true);

        renderer.setXLabels(8);//x坐标轴最大刻度
        renderer.setYLabels(10);//y坐标轴最大刻度
        renderer.setXLabelsAlign(Paint.Align.CENTER);//刻度线与字体对其方式
        renderer.setYLabelsAlign(Paint.Align.LEFT);

        // Panning is allowed only along x, so the y scale stays fixed at 0 to 110.
        renderer.setPanEnabled(true, false);
        renderer.setZoomEnabled(true);// 设置是否可以缩放
        renderer.setZoomButtonsVisible(false);// 设置是否显示放大缩小按钮
        renderer.setZoomRate(1.1f);// 设置缩放比例
        renderer.setBarSpacing(0.5);
        renderer.setScaleLineEnabled(true);

        renderer.setScaleRectHeight(60);
        renderer.setScaleRectWidth(150);
        renderer.setScaleCircleRadius(35);
        renderer.setExplainTextSize1(20);
        renderer.setExplainTextSize2(20);
        double[] valueStep = new double[]{100, 75, 50, 25};
        int[] levelColors = new int[]{Color.rgb(100, 255, 255), Color.rgb(100, 255, 255), Color.rgb(0, 255, 255), Color.rgb(0, 255, 255)};
        renderer.setShowGrid(false);//设置显示网格 否  不显示
        renderer.setDisplayValue0(true);//设置显示为0的点

        // 设置数据
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();

        for (int i = 0; i < seriesCount; i++) {
            double[] valueY = values.get(i);

            String[] labels = titles.get(i);
            // With a single series i is 0, so the series is named after the first point label.
            CategorySeries series = new CategorySeries(labels[i]);
            for (int j = 0; j < valueY.length; j++) {
                // Values are added in list order, and labels[j] is kept as that bar's label.
                series.add(valueY[j], Color.RED, labels[j]);
            }
            dataset.addSeries(series.toXYSeries());
        }


        // 启用颜色
        renderer.setApplyBackgroundColor(false);
        // 背景颜色
        renderer.setBackgroundColor(Color.rgb(222, 222, 200));
        renderer.setMarginsColor(Color.rgb(255, 255, 255));

        //画设置好的图表
        GraphicalView mGraphicalView = ChartFactory.getBarChartView(mActivity, dataset, renderer, BarChart.Type.DEFAULT);
        // Clearing first keeps a single chart in the container when another tab redraws it.
        chartTable.removeAllViews();
        chartTable.addView(mGraphicalView);
    }

    /**
     * One tab's category name and the items listed and charted for it.
     */
    private class weakKnowledgePageEntity {
        String type_name;
        ArrayList<weakKnowledgeDataEntity> type_dataArray;
    }

    /**
     * One knowledge point as sent by the server; percentage is kept as text, for example "62.5%",
     * and is only parsed when charting.
     */
    private class weakKnowledgeDataEntity {

        String point;
        String percentage;
        String advice;
    }

    /**
     * Posts userUID to the query endpoint through Ion and handles the JSON reply in the completion
     * callback.
     */
    private void send() {
        progressDialog.show();
        String url = Tools.getServerUrl() + "/phoneweakknolodge/queryWeakKnolodge.do";
        Ion.with(this)
                .load(url)
                .setBodyParameter("userUID", Tools.getUserId(mActivity))
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception arg0, JsonObject result) {
                        // Dismissed before any branch, so success, a server message and a failed
                        // request all close it.
                        progressDialog.dismiss();
                        if (result != null) {
                            System.out.println("result:" + result);
                            try {
                                // Only status "1" is handled as success; the Gson object is
                                // serialised and reparsed as org.json because setNetData reads
                                // org.json types.
                                if ("1".equals(result.get("status").getAsString())) {
                                    JSONObject json = new JSONObject(result.toString());
                                    setNetData(json);
                                } else {
                                    String msg = result.get("msg").getAsString();
                                    Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        } else {
                            // A null result is handled as a connection failure, with arg0 holding
                            // the cause.
                            Toast.makeText(mActivity, "网络连接失败", Toast.LENGTH_SHORT)
                                    .show();
                            arg0.printStackTrace();
                        }
                    }
                });
    }

}
