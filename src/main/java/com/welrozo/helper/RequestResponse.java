/*
 * Mutable response holder pairing a Constants.Error status with a message, a detail text and a
 * payload of any type.
 */
package com.welrozo.helper;

public class RequestResponse {
    private Constants.Error status;
    private String message;
    private String messageDetail;
    /**
     * Typed as Object so any payload fits; readers cast it back themselves.
     */
    private Object data;

    /**
     * Starts at status OK and leaves message, detail and data null.
     */
    public RequestResponse() {
        this.status = Constants.Error.OK;
    }

    /**
     * Stores each argument as given, null included, with no checks.
     */
    public RequestResponse(final Constants.Error status, final String message, final String messageDetail, final Object data) {
        this.status = status;
        this.message = message;
        this.messageDetail = messageDetail;
        this.data = data;
    }

    public Constants.Error getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getMessageDetail() {
        return messageDetail;
    }

    public Object getData() {
        return data;
    }

    public void setStatus(final Constants.Error status) {
        this.status = status;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    public void setMessageDetail(final String messageDetail) {
        this.messageDetail = messageDetail;
    }

    public void setData(final Object data) {
        this.data = data;
    }
}
