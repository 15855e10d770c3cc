/*
 * Gson model of one password question with its id. Here the keys run the other way from the other
 * models: lower-case is primary and the capitalised server name is the alternate, so both forms
 * decode.
 */
package com.norletia.tggble.model;

import com.google.gson.annotations.SerializedName;

/**
 * 密码问题
 */
public class QuestionInfo {

    @SerializedName(value = "id", alternate = {"QuestionId"})
    private String id;
    @SerializedName(value = "question", alternate = {"Question"})
    private String question;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }
}
