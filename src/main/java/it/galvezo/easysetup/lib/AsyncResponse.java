package it.galvezo.easysetup.lib;

/**
 * Outcome of an asynchronous operation: the id of the request it answers, an error flag with its
 * message and code, and the produced data (null when there is none).
 */
public class AsyncResponse {

    private int idRequest;
    private boolean error;
    private String errorMessage;
    private int errorCode;
    private Object data;

    public AsyncResponse(int idRequest, boolean error, String errorMessage, int errorCode, Object data) {
        this.idRequest = idRequest;
        this.error = error;
        this.errorMessage = errorMessage;
        this.errorCode = errorCode;
        this.data = data;
    }

    /**
     * A response with no data.
     */
    public AsyncResponse(int idRequest, boolean error, String errorMessage, int errorCode) {
        this(idRequest, error, errorMessage, errorCode, null);
    }

    /**
     * A successful response carrying data: no error, empty message, code 0.
     */
    public AsyncResponse(int idRequest, Object data) {
        this(idRequest, false, "", 0, data);
    }

    public int getIdRequest() {
        return idRequest;
    }

    public boolean isError() {
        return error;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public Object getData() {
        return data;
    }
}
