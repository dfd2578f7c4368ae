/*
 * Lists quiz results with one row per Question, showing the numbered question, the correct answer
 * beside the user's answer, and a colour that depends on whether the two match exactly. Rows come
 * from item_live_result, and each bind looks up the child views again.
 */
package com.valvivo.ieepteacher.business_modules.live.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.business_modules.live.entity.Question;

import java.util.List;

/**
 * 答题结果：每道题的题目、正确答案和自己的答案，答对绿色、答错红色。
 */
public class ResultAdapter extends BaseAdapter {

    private Context context;
    private List<Question> mDatas;

    public ResultAdapter(Context context, List<Question> datas) {
        this.context = context;
        this.mDatas = datas;
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public Question getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A view is inflated only when no recycled row is passed in. A recycled row keeps its
            // old text colour, so the setTextColor call below must run on every bind.
            convertView = View.inflate(context, R.layout.item_live_result, null);
        }
        TextView tvQuestion = (TextView) convertView.findViewById(R.id.tv_result_item_question);
        TextView tvAnswer = (TextView) convertView.findViewById(R.id.tv_result_item_answer);
        Question q = getItem(position);
        // Numbering starts at 1, so position 0 is shown as "1." followed by the content.
        tvQuestion.setText((position + 1) + "." + q.getContent());
        // An empty user answer is shown as "未答" (unanswered) instead of a blank.
        String mine = "".equals(q.getUser_answers()) ? "未答" : q.getUser_answers();
        tvAnswer.setText("正确答案：" + q.getCorrect_answers() + "    你的答案：" + mine);
        // Correctness is an exact string comparison, so the order of answer characters matters:
        // "13" against "31" counts as wrong.
        boolean right = q.getCorrect_answers().equals(q.getUser_answers());
        tvAnswer.setTextColor(context.getResources().getColor(right ? R.color.color3 : R.color.maincolor_red));
        return convertView;
    }
}
