/*
 * Checked exception that carries an integer error code along with its message; toJson packs both
 * into a JSONObject under the keys code and message.
 */
package com.sellaren;

import com.alibaba.fastjson.JSONObject;

public class UniAppPlugInException extends Exception {

    private final int code;
    private final String message;

    public UniAppPlugInException(int errorCode, String errorMessage) {
        super(errorMessage);
        code = errorCode;
        message = errorMessage;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("code", code);
        json.put("message", message);
        return json;
    }

}
