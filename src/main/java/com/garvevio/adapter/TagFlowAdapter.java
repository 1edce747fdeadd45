/*
 * Turns a list of tags into TextViews for a TagFlowLayout and tracks which ones are selected with
 * one boolean per position. tags caches one view per position and tagClickStatus holds the flags.
 * getView, onTagClick and checkTagValid index both arrays by position, so both must be at least as
 * long as the data. A click toggles a tag's flag and recolors its view, unless four are already
 * selected and the clicked tag is not one of them. After each change, checkTagValid reports the
 * count to the optional OnTagSelectValidListener. disableCheckValid turns that counting off, and
 * it makes each click first reset every view to the unselected look.
 */
package com.garvevio.adapter;

import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvevio.R;
import com.garvevio.view.flowlayout.FlowLayout;
import com.garvevio.view.flowlayout.TagAdapter;
import com.garvevio.view.flowlayout.TagFlowLayout;
import com.hz52.common.MiscUtil;
import com.hz52.data.manager.UserInfoManager;
import com.hz52.data.model.TagListInfo;
import com.hz52.util.HZListUtil;

import java.util.ArrayList;
import java.util.List;

public class TagFlowAdapter extends TagAdapter<TagListInfo.Tag> implements TagFlowLayout.OnTagClickListener {

    private TagFlowLayout flowLayout;

    private TextView[] tags;
    private boolean[] tagClickStatus;

    private static final String TAG = TagFlowAdapter.class.getSimpleName();

    private OnTagSelectValidListener onTagSelectValidListener;

    private boolean disableCheck = false;

    /**
     * Only this constructor registers the adapter as the layout's click listener. It leaves tags
     * and tagClickStatus unset, so setData has to supply them.
     */
    public TagFlowAdapter(TagFlowLayout flowLayout) {
        super(flowLayout);
        this.flowLayout = flowLayout;
        flowLayout.setOnTagClickListener(this);
    }

    /**
     * Sizes the view cache and the flag array to the data. This constructor does not register the
     * click listener.
     */
    public TagFlowAdapter(List<TagListInfo.Tag> datas, TagFlowLayout flowLayout) {
        super(datas);
        tags = new TextView[datas.size()];
        tagClickStatus = new boolean[datas.size()];
        this.flowLayout = flowLayout;
    }

    /**
     * Sizes both arrays to the data. The flowLayout argument is not stored in the field here.
     */
    public TagFlowAdapter(TagListInfo.Tag[] datas, FlowLayout flowLayout) {
        super(datas);
        tags = new TextView[datas.length];
        tagClickStatus = new boolean[datas.length];
    }

    public void setData(List<TagListInfo.Tag> datas, boolean clearSelection) {
        // A list that HZListUtil.isEmpty rejects leaves all state unchanged.
        if (!HZListUtil.isEmpty(datas)) {
            mTagDatas = datas;
            Log.d(TAG, "setData " + datas.toString());
            // A fresh, empty cache means getView inflates new views for the new data.
            tags = new TextView[datas.size()];
            if (clearSelection) {
                tagClickStatus = new boolean[datas.size()];
            } else {
                // Keeps how many were selected, not which ones. Flags [F,T,F,T] become [T,T,F,F].
                // The flag array takes the new list's length.
                int count = 0;
                for (int i = 0; tagClickStatus != null && i < tagClickStatus.length; i++) {

                    if (tagClickStatus[i]) {
                        count++;
                    }

                }
                tagClickStatus = new boolean[datas.size()];
                for (int i = 0; i < count && i < tagClickStatus.length; i++) {
                    tagClickStatus[i] = true;
                }

            }

            // Reports the count for the new flags to the listener.
            checkTagValid();

        }


    }

    public void setData(List<TagListInfo.Tag> datas) {
        setData(datas, true);
    }

    /**
     * Marks the first N positions as selected, where N is the size of the user's saved tag list.
     * It matches by index, not by tag, and it does not redraw any views.
     */
    public void setPreSelected() {
        List<TagListInfo.Tag> list = UserInfoManager.getInstance().getTagList();
        if (list != null) {
            Log.d(TAG, "setPreSelected size " + list.size());
            for (int i = 0; i < list.size(); i++) {
                Log.d(TAG, "setPreSelected " + i);
                tagClickStatus[i] = true;
            }
        }
    }

    @Override
    public boolean onTagClick(View view, int position, FlowLayout parent) {

        Log.d(TAG, "index");
        // Only new selections are blocked at the limit, so a tag that is already selected can
        // still be turned off. With disableCheck on, checkTagValid returns false and nothing is
        // blocked.
        if (checkTagValid() && !tagClickStatus[position]) {
            MiscUtil.showToast("最多选择4项");
        } else {
            // Resets every cached view to the unselected look so that only the clicked tag ends up
            // highlighted. The flags themselves keep their values.
            if (disableCheck) {
                for (int i = 0; i < tagClickStatus.length; i++) {

                    if (tags[i] != null) {
                        tags[i].setBackground(flowLayout.getContext()
                                .getResources().getDrawable(R.drawable.tag_radius_corner_white));
                    }
                    if (tags[i] != null) {
                        tags[i].setTextColor(flowLayout.getContext().getResources().getColor(R.color.theme_text_color));
                    }


                }
            }
            // The look is chosen from the flag before it flips. A selected tag is redrawn white
            // and an unselected one black.
            if (tagClickStatus[position]) {

                if (tags[position] != null) {
                    tags[position].setBackground(flowLayout.getContext()
                            .getResources().getDrawable(R.drawable.tag_radius_corner_white));
                }
                if (tags[position] != null) {
                    tags[position].setTextColor(flowLayout.getContext().getResources().getColor(R.color.theme_text_color));
                }

            } else {
                if (tags[position] != null) {
                    tags[position].setBackground(flowLayout.getContext().getResources().getDrawable(R.drawable.tag_radius_corner_black));
                }
                if (tags[position] != null) {
                    tags[position].setTextColor(flowLayout.getContext().getResources().getColor(R.color.white));
                }

            }
            tagClickStatus[position] = !tagClickStatus[position];
            checkTagValid();
        }
        return false;
    }

    public void disableCheckValid() {
        disableCheck = true;
    }

    public boolean checkTagValid() {
        int trueCount = 0;
        if (disableCheck) {//不进行校验，直接返回false
            return false;
        } else {
            for (int i = 0; i < tagClickStatus.length; i++) {
                if (tagClickStatus[i]) {
                    trueCount++;
                }
            }

            // Four is the exact cap, and the listener gets onValid only when the count equals it.
            if (trueCount == 4) {
                if (onTagSelectValidListener != null) {
                    onTagSelectValidListener.onValid(trueCount);
                }
            } else {
                if (onTagSelectValidListener != null) {
                    onTagSelectValidListener.onNotValid(trueCount);
                }
            }

            return trueCount == 4;
        }
    }

    /**
     * Clears only the flags. Views keep their colors until getView or a click redraws them, and
     * the listener is not notified.
     */
    public void clearSelection() {
        for (int i = 0; i < tagClickStatus.length; i++) {
            tagClickStatus[i] = false;
        }
    }

    public List<TagListInfo.Tag> getSelectList() {
        List<TagListInfo.Tag> list = new ArrayList<>();
        if (tagClickStatus != null) {
            for (int i = 0; i < tagClickStatus.length; i++) {

                if (tagClickStatus[i]) {
                    // Writes the position into the tag object held in the data list, so this call
                    // changes that list's items.
                    mTagDatas.get(i).indexInSelected = i;
                    list.add(mTagDatas.get(i));

                }
            }
        }

        return list;
    }

    public void setOnTagSelectValidListener(OnTagSelectValidListener onTagSelectValidListener) {
        this.onTagSelectValidListener = onTagSelectValidListener;
    }


    @Override
    public View getView(FlowLayout parent, int position, TagListInfo.Tag tagListInfo) {

        // Builds the cache here for the constructor that leaves it unset.
        if (tags == null) {
            tags = new TextView[mTagDatas.size()];
        }

        // Inflates each position only once and reuses that view on later calls.
        if (tags[position] == null) {
            TextView tv = (TextView) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.register_tag_layout, parent, false)
                    .findViewById(R.id.tv_tag);
            tags[position] = tv;
        }
        tags[position].setText(mTagDatas.get(position).name);
        tags[position].setTextSize(10.5f);

        if (!tagClickStatus[position]) {
            tags[position].setBackground(parent.getContext().getResources().getDrawable(R.drawable.tag_radius_corner_white));
            tags[position].setTextColor(parent.getContext().getResources().getColor(R.color.theme_text_color));
        } else {
            tags[position].setBackground(parent.getContext().getResources().getDrawable(R.drawable.tag_radius_corner_black));
            tags[position].setTextColor(parent.getContext().getResources().getColor(R.color.white));
        }
        ViewGroup.LayoutParams layoutParams = tags[position].getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        int paddingWidth;
        // Names of up to 4 characters get the small fixed width and longer names the big one. A
        // 3-character name takes getTagSmallWidth(), and a 5-character name takes
        // getTagBigWidth().
        if (mTagDatas.get(position).name.length() <= 4) {
            paddingWidth = MiscUtil.getTagSmallWidth();
            layoutParams.width = paddingWidth;
        } else {
            paddingWidth = MiscUtil.getTagBigWidth();
            layoutParams.width = paddingWidth;
        }
        tags[position].setPadding(0, 0, 0, 0);
        tags[position].setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        tags[position].setLayoutParams(layoutParams);

        // Runs once for every view built, so the listener hears the count each time the layout
        // asks for a view.
        checkTagValid();

        return tags[position];
    }

    /**
     * Receives the number of selected tags after each recount.
     */
    public interface OnTagSelectValidListener {
        void onValid(int selectSize);

        void onNotValid(int selectSize);
    }
}
