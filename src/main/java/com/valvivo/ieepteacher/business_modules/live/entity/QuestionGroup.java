/*
 * Groups a list of questions with their answer options. Both lists are exposed only through
 * getters, and no setter or constructor fills them.
 */
package com.valvivo.ieepteacher.business_modules.live.entity;

import java.util.List;

/**
 * 一组问题及其全部答案选项
 */
public class QuestionGroup {

    private List<Question> question;
    private List<Answer> answer;

    public List<Question> getQuestion() {
        return question;
    }

    public List<Answer> getAnswer() {
        return answer;
    }
}
