/*
 * Adapts a question's answer options to a list, each row showing the option number and text with a
 * selected look taken from Answer.isChecked. A click changes the checked state on the shared
 * Answer objects and calls notifyDataSetChanged, so every row redraws from that state. Rows take
 * clicks only in review mode or while the question is unanswered; because the holder reads
 * is_review when a row is first built, it has to be set before the list draws, and setQuestion
 * before any click, since the click reads the question type.
 */
package com.valvivo.ieepteacher.business_modules.live.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.business_modules.live.entity.Answer;
import com.valvivo.ieepteacher.business_modules.live.entity.Question;

import java.util.List;

public class AnswerAdapter extends BaseAdapter {

    Context context;
    List<Answer> mDatas;
    private final boolean hasAnswered;
    /**
     * Read only when a row view is first built, so changing it later does not affect rows already
     * made.
     */
    public boolean is_review;

    Question question;

    public AnswerAdapter(Context context, List<Answer> datas,boolean hasAnswered) {
        this.context = context;
        this.mDatas = datas;
        this.hasAnswered=hasAnswered;
    }

    public void setQuestion(Question q) {
        question = q;
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public Object getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Row views are reused; the holder rides in the view's tag so lookups happen once per
        // view.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_question_selection, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.setData(mDatas.get(position));
        return convertView;
    }

    class ViewHolder {

        private final ImageView ivCheckbox;
        private TextView tvNum;
        private TextView tvAnswer;

        public ViewHolder(View itemView) {
            ivCheckbox = (ImageView) itemView.findViewById(R.id.iv_live_answer_checkbox);
            tvNum = (TextView) itemView.findViewById(R.id.tv_live_answer_num);
            tvAnswer = (TextView) itemView.findViewById(R.id.tv_live_answer);
            // Answered and not in review mode: the row gets no click listener and stays read-only.
            if(!is_review&&hasAnswered){
                return;
            }
            itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // 单选题：先清除其他选项
                    if ("1".equals(question.getQuestion_type())) {
                        for (int i = 0; i < mDatas.size(); i++) {
                            Answer ans = mDatas.get(i);
                            ans.setChecked(false);
                        }
                    }
                    // The Answer comes from the checkbox tag that setData refreshes, so a reused
                    // row acts on the option it shows now; for single choice everything was just
                    // cleared, so the clicked option always ends checked, even when it was checked
                    // before.
                    Answer answer = (Answer) ivCheckbox.getTag();
                    if (answer.isChecked()) {
                        answer.setChecked(false);
                    } else {
                        answer.setChecked(true);
                    }
                    notifyDataSetChanged();
                }
            });
        }

        public void setData(Answer answer) {
            ivCheckbox.setTag(answer);
            // The three views share the selected state, which drives their checked look.
            ivCheckbox.setSelected(answer.isChecked());
            tvAnswer.setSelected(answer.isChecked());
            tvNum.setSelected(answer.isChecked());
            // The number gets a trailing dot, e.g. an answer number of 2 shows as "2.".
            tvNum.setText(answer.getAnswer_num() + ".");
            tvAnswer.setText(answer.getContents());
        }
    }


}
