/*
 * Shows a list of ChooseCourse.Detail entries as a recycler list, each row a title and a
 * selectable checkbox view. Binding mirrors each entry's select flag on the checkbox. Entries
 * whose ctype is "2" get an icon prefix and red text through getImportantText, and entries whose
 * state is "1" are dimmed. Taps go to the onItemClickListener inherited from
 * CustomRecyclerViewAdapter, which receives the entry at the holder's last bound position.
 */
package com.valvivo.ieepteacher.business_modules.teach.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.business_modules.teach.entity.ChooseCourse;
import com.valvivo.ieepteacher.widget.CustomRecyclerViewAdapter;

import java.util.List;

public class MainCoursesAdapter extends CustomRecyclerViewAdapter {

    Context context;

    /**
     * The constructor keeps the caller's list reference, and binding, counting and click handling
     * all read it directly. Changes the owner makes to that list show up after a notify call.
     */
    List<ChooseCourse.Detail> mDatas;

    public MainCoursesAdapter(Context context, List<ChooseCourse.Detail> mDatas) {
        this.context = context;
        this.mDatas = mDatas;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated with a null parent, so the layout root's own size attributes are
        // dropped. The next line supplies full width and content height instead.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_choosecourse_item2, null);
        itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new MyItem2Holder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MyItem2Holder) {
            MyItem2Holder myItem2Holder = (MyItem2Holder) holder;
            // The click listener is created once per holder, so storing the position here lets it
            // report the row this holder shows now rather than the row it was created for.
            myItem2Holder.position = position;
            ChooseCourse.Detail detail = mDatas.get(position);
            myItem2Holder.tvTitle.setText(detail.getActivity());
            if (detail.isSelect()) {
                myItem2Holder.ivCheckbox.setSelected(true);
            } else {
                myItem2Holder.ivCheckbox.setSelected(false);
            }
            // For ctype "2" the plain title set just above is replaced by the decorated one from
            // getImportantText.
            if("2".equals(detail.getCtype())){
                myItem2Holder.tvTitle.setText(getImportantText(detail.getActivity()));
            }else{
                myItem2Holder.tvTitle.setText(detail.getActivity());
            }
            // state is read directly, so it must be non-null here. "1" dims the title to half
            // opacity, and any other value restores full opacity, which a recycled holder needs.
            if(detail.state.equals("1")){
                myItem2Holder.tvTitle.setAlpha(0.5f);
            }else{
                myItem2Holder.tvTitle.setAlpha(1f);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    class MyItem2Holder extends RecyclerView.ViewHolder {
        private final TextView tvTitle;
        private final View ivCheckbox;
        int position;

        public MyItem2Holder(final View view) {
            super(view);
            tvTitle = (TextView) view.findViewById(R.id.tv_theme_title);
            ivCheckbox = view.findViewById(R.id.iv_checkbox);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(view, mDatas.get(position), position);
                    }
                }
            });
        }
    }

    /**
     * Builds "  " + content, with the image span on index 0 and the red color on index 1 through
     * the end. For "Art" the text has five characters: the icon covers [0,1) and the color covers
     * [1,5), so the second space leaves a gap between icon and word.
     */
    private SpannableString getImportantText(String content) {
        SpannableString spanString = new SpannableString("  " + content);
        Drawable d = context.getResources().getDrawable(R.drawable.teach_icon_important);
        // An ImageSpan needs bounds set on its drawable before it can draw; the intrinsic size
        // keeps the icon at its natural dimensions.
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
        spanString.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.maincolor_red));
        spanString.setSpan(foregroundColorSpan, 1, content.length() + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanString;
    }
}
