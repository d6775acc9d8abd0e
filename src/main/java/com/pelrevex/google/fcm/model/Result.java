/*
 * Holds a success flag, a message and an optional payload, each set once in a constructor and read
 * through getters, which bean-style JSON serializers such as fastjson turn into fields.
 */
package com.pelrevex.google.fcm.model;

/**
 * What every callback gets; the host hands it to JS as JSON.
 */
public class Result<T> {

    private final boolean success;
    private final String msg;
    private final T data;

    public Result(boolean success, String msg) {
        // The two-argument form leaves data null.
        this(success, msg, null);
    }

    public Result(boolean success, String msg, T data) {
        this.success = success;
        this.msg = msg;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
