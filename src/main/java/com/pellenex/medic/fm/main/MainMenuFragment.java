/*
 * Builds the side menu list by pairing each title in the grid_view_titles array with the drawable
 * at the same index in ICON_RES, then hands the rows to LeftMenuAdapter. A tap passes the row
 * position to the listener registered through setListener. onResume refreshes the adapter so each
 * row re-checks the user's resources. showMsgBadge and hideMsgBadge change the badge on a row only
 * while it is on screen. The host must be a Main2Activity, because onCreateView casts to it.
 */
package com.pellenex.medic.fm.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bingoogolapple.badgeview.BGABadgeLinearLayout;

import com.pellenex.medic.R;

import java.util.ArrayList;
import java.util.List;

public class MainMenuFragment extends Fragment {
    /**
     * Set by a cast in onCreateView; attaching this fragment to any other activity throws
     * ClassCastException.
     */
    private Main2Activity mActivity = null;
    private RelativeLayout loginLayout = null;
    private ImageView mUserPhoto;
    private TextView mNameText;
    private TextView mUserPoint;
    private ListView mMenuListView;
    private LeftMenuAdapter mAdapter;
    private OnChangeViewListener mOnChangeViewListener;
    private MenuListSelectedListener mListener;

    /**
     * Thirteen icons matched by index to the menu titles. A title array longer than 13 entries
     * throws ArrayIndexOutOfBoundsException in the loop below.
     */
    private final int[] ICON_RES = new int[]{R.drawable.sy, R.drawable.zxdt,
            R.drawable.wdct, R.drawable.cjpm, R.drawable.wdkd, R.drawable.stdy,
            R.drawable.brzs, R.drawable.sppx, R.drawable.jjsp, R.drawable.xxzx,
            R.drawable.grsz, R.drawable.bangka,R.drawable.logout};
    private ImageView sunshineView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mActivity = (Main2Activity) this.getActivity();

        View view = inflater.inflate(R.layout.main_menu, null);
        mMenuListView = (ListView) view.findViewById(R.id.menu_list);
        List<LeftMenuEntity> menuList = new ArrayList<LeftMenuEntity>();
        String[] menuStrings = mActivity.getResources().getStringArray(
                R.array.grid_view_titles);
        for (int i = 0; i < menuStrings.length; i++) {
            LeftMenuEntity child = new LeftMenuEntity();
            child.setName(menuStrings[i]);
            // Title i gets ICON_RES[i]; for example, the third title gets the wdct drawable.
            child.setIconRes(ICON_RES[i]);
            menuList.add(child);
        }
        mAdapter = new LeftMenuAdapter(mActivity, menuList);
        mMenuListView.setAdapter(mAdapter);
        mMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // mListener must be set through setListener before the first tap; otherwise this
                // call throws NullPointerException.
                mListener.onMenuListSelectedListener(position);
            }
        });
        return view;
    }

    public void setOnChangeViewListener(
            OnChangeViewListener onChangeViewListener) {
        // Only stored here.
        this.mOnChangeViewListener = onChangeViewListener;
    }

    public void initMenu() {
    }

    @Override
    public void onResume() {
        // Makes every visible row run getView again, so rows are shown or replaced by the
        // placeholder according to the current AppUser resources.
        mAdapter.notifyDataSetChanged();

        super.onResume();
    }

    @Override
    public void onStart() {

        super.onStart();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
    }

    /**
     * 围绕中心旋转显示
     */
    public void startAnimation(ImageView targetView) {

        // The set shares its interpolator with its children.
        AnimationSet set = new AnimationSet(true);
        // Rotates from 0 to 360 degrees around the view's centre.
        RotateAnimation ra = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        ra.setDuration(2000);
        // Five repeats after the first run make six turns of 2000 ms each, about 12 seconds in
        // all.
        ra.setRepeatCount(5);
        ra.setInterpolator(mActivity, android.R.anim.decelerate_interpolator);
        set.addAnimation(ra);
        targetView.startAnimation(set);
    }

    /**
     * Called with the position of the tapped menu row.
     */
    public static interface MenuListSelectedListener {
        public void onMenuListSelectedListener(int position);
    }

    public static interface OnChangeViewListener {
        public void onChangeView(int page, int temp);
    }

    /**
     * Must be called before the user can tap the menu, since the click listener calls this
     * listener without a null check.
     */
    public void setListener(MenuListSelectedListener menuListSelectedListener) {
        this.mListener = menuListSelectedListener;
    }


    /**
     * Shows a circle badge and then the text num on a row's badge. The child index is the position
     * minus the first visible position; for example, position 7 with first visible 3 gives child
     * 3. A row that is not on screen is left as it is.
     */
    void showMsgBadge(final int position,final String  num){
        //如果当前可见数组能够被刷新
        if (mMenuListView.getCount() > position &&mMenuListView.getChildAt(position-mMenuListView.getFirstVisiblePosition()) != null
                && mMenuListView.getChildAt(position-mMenuListView.getFirstVisiblePosition()).findViewById(R.id.badge).getClass().equals(BGABadgeLinearLayout.class)) {
            // The badge is looked up again at the same child index that the check above verified,
            // and its class must be exactly BGABadgeLinearLayout, not a subclass.
            BGABadgeLinearLayout badge = (BGABadgeLinearLayout) mMenuListView.getChildAt(position-mMenuListView.getFirstVisiblePosition()).findViewById(R.id.badge);
            if (badge != null) {
                badge.showCirclePointBadge();
                badge.showTextBadge(num);
            }
        }

    }

    /**
     * Hides the badge of a row, using the same position-to-child mapping as showMsgBadge.
     */
    void hideMsgBadge(final int position){
        //如果当前可见数组能够被刷新
        if(mMenuListView.getCount()>position &&
                mMenuListView.getChildAt(position-mMenuListView.getFirstVisiblePosition()) != null
                && mMenuListView.getChildAt(position-mMenuListView.getFirstVisiblePosition()).findViewById(R.id.badge).getClass().equals(BGABadgeLinearLayout.class)){
            // Same visibility and exact-class check as in showMsgBadge, so a row that is off
            // screen keeps its badge.
            final BGABadgeLinearLayout badge = (BGABadgeLinearLayout)
                    mMenuListView.getChildAt(position-mMenuListView.getFirstVisiblePosition()).findViewById(R.id.badge);
            if(badge!=null){
                badge.hiddenBadge();
            }

        }

    }

}
