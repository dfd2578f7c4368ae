/*
 * Maps a quiz question onto the xUtils-managed "question" table. Every field has only a getter
 * except user_answers, which is the one value code can change after the object is built.
 */
package com.valvivo.ieepteacher.business_modules.live.entity;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * One quiz question. question_id is the primary key, so saveOrUpdate on a question parsed from the
 * server hits its stored row. user_answers and correct_answers hold one answer_num character per
 * chosen answer, e.g. "13"; "" means unanswered.
 */
@Table(name = "question")
public class Question {

    /**
     * With autoGen = false the database never assigns the key, so the question_id that arrives
     * with the question is used as the row key as it is.
     */
    @Column(name = "question_id", isId = true, autoGen = false)
    private String question_id;

    /**
     * "1" 单选, "2" 多选
     */
    @Column(name = "question_type")
    private String question_type;

    /**
     * Plain question text, which the result list shows after a 1-based number prefix.
     */
    @Column(name = "content")
    private String content;

    @Column(name = "user_answers")
    private String user_answers;

    @Column(name = "correct_answers")
    private String correct_answers;

    public String getQuestion_id() {
        return question_id;
    }

    public String getQuestion_type() {
        return question_type;
    }

    public String getContent() {
        return content;
    }

    public String getUser_answers() {
        return user_answers;
    }

    public void setUser_answers(String user_answers) {
        this.user_answers = user_answers;
    }

    public String getCorrect_answers() {
        return correct_answers;
    }
}
