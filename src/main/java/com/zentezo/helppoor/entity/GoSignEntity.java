package com.zentezo.helppoor.entity;

/**
 * Reply to a household sign-in (visit). result 1 means signed in; otherwise msg may carry the
 * server's reason.
 */
public class GoSignEntity {

    private int result;

    private String msg;

    public int getResult() {
        return result;
    }

    public String getMsg() {
        return msg;
    }
}
