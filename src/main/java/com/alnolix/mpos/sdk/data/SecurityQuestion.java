/*
 * Pairs a numeric question id with an answer and, when known, the question text. Instances are
 * built once and then only read.
 */
package com.alnolix.mpos.sdk.data;

/**
 * When password recovery is performed, UI need to ask the security question.
 */
public class SecurityQuestion {
    private final Integer questionId;
    /**
     * Not final because the two-argument constructor never assigns it, which leaves question null
     * in that case.
     */
    private String question;
    private final String answer;



    /**
     * SecurityQuestion object constructor arranges defined fields
     *
     * @param questionId    the question id
     * @param question      the question
     * @param answer        the answer
     */
    public SecurityQuestion(Integer questionId, String question, String answer) {
        this.questionId = questionId;
        this.question = question;
        this.answer = answer;
    }

    /**
     * SecurityQuestion object constructor arranges defined fields
     *
     * @param questionId    the question id
     * @param answer        the answer
     */
    public SecurityQuestion(Integer questionId, String answer) {
        // Use this form when only the id and answer are known; getQuestion then returns null.
        this.questionId = questionId;
        this.answer = answer;
    }


    /**
     * Gets question id.
     *
     * @return the question id
     */
    public int getQuestionId() {
        // Unboxes questionId, so an instance built with a null id throws NullPointerException
        // here.
        return questionId;
    }

    /**
     * Gets question.
     *
     * @return the question
     */
    public String getQuestion() {
        return question;
    }

    /**
     * Gets answer.
     *
     * @return the answer
     */
    public String getAnswer() {
        return answer;
    }


    @Override
    public String toString() {
        return "SecurityQuestion{" +
                "questionId=" + questionId +
                ", question='" + question + '\'' +
                ", answer='" + answer + '\'' +
                '}';
    }
}
