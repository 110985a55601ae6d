package com.lorsavia.webreader.view.data.response;

import java.io.Serializable;

/**
 * Base of every web service reply: the status ("success" on success) and a message explaining it.
 */
public class WSBase implements Serializable {

    /**
     * Plain text, not an enum, so any status the server sends still fits.
     */
    private String status;
    private String message;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
