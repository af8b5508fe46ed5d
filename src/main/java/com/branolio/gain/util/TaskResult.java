package com.branolio.gain.util;

/**
 * Result of a background request: the server's business code (or a negative local code for a
 * request or parse failure), the message to show, and the server's data.status.
 */
public class TaskResult {

    private int code;
    private String message;
    private int status;

    public TaskResult() {
        super();
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
