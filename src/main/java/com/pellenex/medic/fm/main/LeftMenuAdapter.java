/*
 * Draws the rows of the side menu from a list of LeftMenuEntity, each with a name and an icon
 * resource. For each row it fills in the icon and name, then finds the AppUser resource array that
 * matches the row's exact display name. If that array is null or empty, it returns a placeholder
 * layout instead, so the feature does not show as a normal row. Names with no matching branch are
 * always shown. Matching is by exact string, so the titles must match these literals, including
 * the space in "首 页".
 */
package com.pellenex.medic.fm.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bingoogolapple.badgeview.BGABadgeLinearLayout;

import com.pellenex.medic.R;
import com.pellenex.medic.base.BaseListAdapter;
import com.pellenex.medic.fm.login.AppUser;

import java.util.List;

public class LeftMenuAdapter extends BaseListAdapter<LeftMenuEntity> {
    /**
     * The same list handed to the base class; getView reads rows through getList().
     */
    private List<LeftMenuEntity> mChildList;

    public LeftMenuAdapter(Context context, List<LeftMenuEntity> list) {
        super(context, list);
        mChildList = list;
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The placeholder row is inflated on every call and is returned when the row's feature
        // array is null or empty.
        View viewDisable = this.getmInflater().inflate(R.layout.main_menu_list_child_null, null);
        ViewHolder holder = null;

        // A new row is inflated each time and convertView is ignored, so rows are never recycled.
        convertView = this.getmInflater().inflate(R.layout.main_menu_list_child, null);

        BGABadgeLinearLayout badgeLayout = (BGABadgeLinearLayout) convertView.findViewById(R.id.badge);
        holder = new ViewHolder();
        holder.mChildIcon = (ImageView) convertView
                .findViewById(R.id.desktop_list_child_icon);
        holder.mChildName = (TextView) convertView
                .findViewById(R.id.desktop_list_child_name);
        convertView.setTag(holder);
        String name = getList().get(position).getName();
        int res = getList().get(position).getIconRes();

        holder.mChildIcon.setImageResource(res);
        holder.mChildName.setText(name);
        // The user's resources are read again on every getView call, so notifyDataSetChanged
        // re-checks which features are available.
        AppUser au = AppUser.getInstance();
        AppUser.Resources rs = au.getR();
        // Example: for a row named "我的错题", if getMyFalseExam() returns an empty array, the
        // placeholder is returned.
        if (name.equals("首 页")) {
            String[] tq_onTypes = rs.getIndex();
            if (tq_onTypes == null || tq_onTypes.length <= 0) {
                holder.mChildIcon.setAlpha(0.1f);
                holder.mChildName.setTextColor(Color.GRAY);
                return viewDisable;
            }
        } else if (name.equals("在线答题")) {
            String[] tq_onTypes = rs.getTestOnline();
            if (tq_onTypes == null || tq_onTypes.length <= 0) {
                holder.mChildIcon.setAlpha(0.1f);
                holder.mChildName.setTextColor(Color.GRAY);
                return viewDisable;
            }
        } else if (name.equals("我的错题")) {
            String[] tq_onTypes = rs.getMyFalseExam();
            if (tq_onTypes == null || tq_onTypes.length <= 0) {
                holder.mChildIcon.setAlpha(0.1f);
                holder.mChildName.setTextColor(Color.GRAY);
                return viewDisable;
            }
        } else if (name.equals("成绩排名")) {
            String[] tq_onTypes = rs.getScoresRank();
            if (tq_onTypes == null || tq_onTypes.length <= 0) {
                holder.mChildIcon.setAlpha(0.1f);
                holder.mChildName.setTextColor(Color.GRAY);
                return viewDisable;
            }
        } else if (name.equals("薄弱知识")) {
            String[] tq_onTypes = rs.getWeakKnolodge();
            if (tq_onTypes == null || tq_onTypes.length <= 0) {
                holder.mChildIcon.setAlpha(0.1f);
                holder.mChildName.setTextColor(Color.GRAY);
                return viewDisable;
            }
        } else if (name.equals("视频培训")) {
            String[] tq_onTypes = rs.getVideo();
            if (tq_onTypes == null || tq_onTypes.length <= 0) {
                holder.mChildIcon.setAlpha(0.1f);
                holder.mChildName.setTextColor(Color.GRAY);
                return viewDisable;
            }
        } else if (name.equals("视频讲解")) {
            String[] tq_onTypes = rs.getVideoAnswer();
            if (tq_onTypes == null || tq_onTypes.length <= 0) {
                holder.mChildIcon.setAlpha(0.1f);
                holder.mChildName.setTextColor(Color.GRAY);
                return viewDisable;
            }
        } else if (name.equals("我的计划")) {
            // This row is gated on the video array, the same one that gates the "视频培训" row.
            String[] tq_onTypes = rs.getVideo();
            if (tq_onTypes == null || tq_onTypes.length <= 0) {
                holder.mChildIcon.setAlpha(0.1f);
                holder.mChildName.setTextColor(Color.GRAY);
                return viewDisable;
            }
        } else if (name.equals("消息中心")) {
            String[] tq_onTypes = rs.getMessage();
            if (tq_onTypes == null || tq_onTypes.length <= 0) {
                holder.mChildIcon.setAlpha(0.1f);
                holder.mChildName.setTextColor(Color.GRAY);
                return viewDisable;
            }
        } else if (name.equals("个人信息")) {
            String[] tq_onTypes = rs.getUserInfo();
            if (tq_onTypes == null || tq_onTypes.length <= 0) {
                holder.mChildIcon.setAlpha(0.1f);
                holder.mChildName.setTextColor(Color.GRAY);
                return viewDisable;
            }
        } else if (name.equals("我的考点")) {
            String[] tq_onTypes = rs.getExamPoint();
            if (tq_onTypes == null || tq_onTypes.length <= 0) {
                holder.mChildIcon.setAlpha(0.1f);
                holder.mChildName.setTextColor(Color.GRAY);
                return viewDisable;
            }
        } else if (name.equals("答疑解惑")) {
            String[] tq_onTypes = rs.getQaOnline();
            if (tq_onTypes == null || tq_onTypes.length <= 0) {
                holder.mChildIcon.setAlpha(0.1f);
                holder.mChildName.setTextColor(Color.GRAY);
                return viewDisable;
            }
        }

        // Reached when the name has no branch or its array has at least one entry.
        return convertView;
    }

    /**
     * Holds a row's icon and name views; it is stored as the row's tag.
     */
    private class ViewHolder {
        private ImageView mChildIcon;
        private TextView mChildName;
    }
}
