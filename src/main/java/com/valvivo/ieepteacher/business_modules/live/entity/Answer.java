/*
 * Maps one answer option of a question to the xUtils "answer" table, recording its number, text
 * and whether it is checked.
 */
package com.valvivo.ieepteacher.business_modules.live.entity;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * The unique index created with the table rejects a second row with the same question_id and
 * answer_num pair.
 */
@Table(name = "answer", onCreated = "CREATE UNIQUE INDEX index_name ON answer(question_id,answer_num)")
public class Answer {

    /**
     * Integer primary key of the row, marked with isId.
     */
    @Column(name = "id", isId = true)
    private int id;

    @Column(name = "checked")
    private boolean checked;

    @Column(name = "question_id")
    private String question_id;

    @Column(name = "answer_num")
    private String answer_num;

    @Column(name = "contents")
    private String contents;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getQuestion_id() {
        return question_id;
    }

    public void setQuestion_id(String question_id) {
        this.question_id = question_id;
    }

    public String getAnswer_num() {
        return answer_num;
    }

    public void setAnswer_num(String answer_num) {
        this.answer_num = answer_num;
    }

    public String getContents() {
        return contents;
    }

    public void setContents(String contents) {
        this.contents = contents;
    }
}
