/*
 * Shows the pao tag list as round buttons in a RecyclerView and lets the user cycle each button
 * through three states by tapping it. clickStatusArray keeps one click counter per list position.
 * Its value mod 3 sets the button's look, the selection limit and what getSelectTagList returns: 0
 * is unselected, 1 is black and 2 is green. getItemCount must run before binding, because it
 * creates that array lazily and seeds it from the user's saved tags. Each click and each bind
 * recounts the selection and tells the optional OnPaoSelectValidListener whether the count has
 * reached AppConstant.NUMBER.MAX_PAO_SELECT.
 */
package com.garvevio.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.garvevio.R;
import com.hz52.common.AppConstant;
import com.hz52.common.MiscUtil;
import com.hz52.data.manager.TagUtilManager;
import com.hz52.data.manager.UserInfoManager;
import com.hz52.data.model.TagListInfo;

import java.util.ArrayList;
import java.util.List;

public class CirclePickerAdapter extends RecyclerView.Adapter<CirclePickerAdapter.CircleViewHolder> {

    private static final String TAG = CirclePickerAdapter.class.getSimpleName();

    static class CircleViewHolder extends RecyclerView.ViewHolder {

        Button circleImageButton;

        CircleViewHolder(@NonNull View itemView) {
            super(itemView);
            circleImageButton = itemView.findViewById(R.id.btn_circle);
        }
    }

    private OnPaoSelectValidListener onPaoSelectValidListener;


    /**
     * Button diameters in dp, reused every 12 positions. For example, position 13 takes index 13 %
     * 12 = 1, which is 80dp.
     */
    private int[] circleDPArray = new int[]{
            90, 80, 75, 100, 105, 75,
            90, 100, 80, 75, 105, 75
    };

    /**
     * Per-position counter, where only the value mod 3 matters. It stays empty until getItemCount
     * first sees a non-empty list, and it is not resized after that.
     */
    private int[] clickStatusArray = new int[0];

    @Override
    public void onBindViewHolder(@NonNull final CircleViewHolder circleViewHolder, final int position) {
        // A position of 0 falls back to the holder's adapter position. The click listener below
        // captures finalPosition, so clicks use the same index.
        final int finalPosition;
        if(position >0){
            finalPosition = position;
        }else{
            finalPosition = circleViewHolder.getAdapterPosition();
        }
        final Button imageButton = circleViewHolder.circleImageButton;
        imageButton.getContext();

        // Reads the shared tag list directly, so that list must hold at least finalPosition + 1
        // entries when the view is bound.
        TagListInfo.Tag paoTag = TagUtilManager.getInstance().getPaoList().get(finalPosition);

        circleViewHolder.circleImageButton.setText(paoTag.name);
        circleViewHolder.circleImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once 5 are selected, an unselected tag (state 0 mod 3) is refused. A selected
                // tag can still cycle, and returning it to state 0 frees a slot.
                final boolean isPaoSelectValid = checkPaoSelectValid();
                if (isPaoSelectValid && clickStatusArray[finalPosition] % 3 == 0) {
                    MiscUtil.showToast("最多只能选择5个");
                } else {
                    // Each increment moves the state 0 to 1 to 2 and back to 0 under mod 3, so a
                    // click on a green tag returns it to unselected.
                    clickStatusArray[finalPosition]++;
                    updateBtnBg(circleViewHolder.circleImageButton, finalPosition);
                }
            }
        });


        // Width and height get the same pixel value so that the button stays round.
        int radiusDp = circleDPArray[finalPosition % 12];

        int radiusPx = MiscUtil.dip2px(circleViewHolder.circleImageButton.getContext(),
                radiusDp);
        ViewGroup.LayoutParams layoutParams = circleViewHolder.circleImageButton.getLayoutParams();
        layoutParams.width = radiusPx;
        layoutParams.height = radiusPx;
        Log.d(TAG, "position : " + finalPosition + " radius : " + radiusPx);

        circleViewHolder.circleImageButton.setLayoutParams(layoutParams);
        // Applies the look for the current state. Through updateBtnBg it also recounts the
        // selection, so the listener hears the count on every bind as well as on every click.
        updateBtnBg(circleViewHolder.circleImageButton, finalPosition);
    }

    @NonNull
    @Override
    public CircleViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View circleViewHolder = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.circle_item, viewGroup, false);
        return new CircleViewHolder(circleViewHolder);
    }


    @Override
    public int getItemCount() {

        List<TagListInfo.Tag> list = TagUtilManager.getInstance().getPaoList();
        int listSize;
        if (list == null) {
            listSize = 0;
        } else {
            listSize = list.size();
        }
        // The array is built only once, and later calls keep it even if the list size changes. The
        // i-th saved tag's count mod 3 goes into slot i, so saved tags are matched to positions by
        // their order in the user's list.
        if (clickStatusArray.length == 0 && listSize != 0) {
            clickStatusArray = new int[listSize];
            List<TagListInfo.Tag> listSeleted = UserInfoManager.getInstance().getPaoList();
            if (listSeleted != null) {
                for (int i = 0; i < listSeleted.size(); i++) {
                    TagListInfo.Tag tag = listSeleted.get(i);
                    clickStatusArray[i] = tag.count % 3;
                }
            }
        }
        return listSize;
    }

    private void updateBtnBg(Button imageButton, int position) {
        Context context = imageButton.getContext();
        // Counters only ever increase from zero, so the value mod 3 is always 0, 1 or 2 and the
        // default branch does not run.
        int clickCount = clickStatusArray[position]%3;
        switch (clickCount) {
            case 0:
                imageButton.setTextColor(Color.BLACK);
                imageButton.setBackground(context.getResources().getDrawable(R.drawable.circle));
                break;
            case 1:
                imageButton.setTextColor(Color.WHITE);
                imageButton.setBackground(context.getResources().getDrawable(R.drawable.circle_black));
                break;
            case 2:
                imageButton.setTextColor(Color.WHITE);
                imageButton.setBackground(context.getResources().getDrawable(R.drawable.circle_green));
                break;
            default:
                break;

        }
        // Called here only to notify the listener, and its result is dropped.
        checkPaoSelectValid();
    }

    /**
     * A position whose state mod 3 is 2 is added twice. Any other nonzero state mod 3 is
     * added once.
     */
    public List<TagListInfo.Tag> getSelectTagList() {
        List<TagListInfo.Tag> list = new ArrayList<>();
        for (int i = 0; i < clickStatusArray.length; i++) {
            if (clickStatusArray[i] % 3 > 0) {
                if (clickStatusArray[i] % 3 == 2) {
                    list.add(TagUtilManager.getInstance().getPaoList().get(i));
                }
                list.add(TagUtilManager.getInstance().getPaoList().get(i));
            }
        }

        return list;
    }

    /**
     * Counts the positions in state 1 or 2. It returns true only when that count equals the limit
     * exactly. The listener gets onValid at that count and onNotValid otherwise, with the count
     * passed either way.
     */
    private boolean checkPaoSelectValid() {
        int selectSize = 0;
        for (int i = 0; i < clickStatusArray.length; i++) {
            if (clickStatusArray[i] % 3 > 0) {
                selectSize++;
            }
        }

        if (selectSize == AppConstant.NUMBER.MAX_PAO_SELECT) {
            if (onPaoSelectValidListener != null) {
                onPaoSelectValidListener.onValid(selectSize);
            }
        } else {
            if (onPaoSelectValidListener != null) {
                onPaoSelectValidListener.onNotValid(selectSize);
            }
        }

        return selectSize == AppConstant.NUMBER.MAX_PAO_SELECT;
    }

    public void setOnPaoSelectValidListener(OnPaoSelectValidListener onPaoSelectValidListener) {
        this.onPaoSelectValidListener = onPaoSelectValidListener;
    }

    /**
     * Receives the number of selected positions after each recount.
     */
    public interface OnPaoSelectValidListener {
        void onValid(int selectSize);

        void onNotValid(int selectSize);
    }
}
