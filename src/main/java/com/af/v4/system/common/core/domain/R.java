package com.af.v4.system.common.core.domain;

import org.json.JSONObject;

/**
 * A service reply: {code, msg, data}.
 */
public class R<T> {

    private Integer code;
    private String msg;
    private T data;

    @SuppressWarnings("unchecked")
    public static <T> R<T> build (JSONObject reply) {
        R<T> result = new R<>();
        result.code = reply.getInt("code");
        result.msg = reply.optString("msg", null);
        result.data = (T) reply.opt("data");
        return result;
    }

    public JSONObject parseResponseJson () {
        return new JSONObject().put("code", code).put("msg", msg).put("data", JSONObject.wrap(data));
    }

    @Override
    public String toString () {
        return parseResponseJson().toString();
    }

    public Integer getCode () {
        return code;
    }

    public String getMsg () {
        return msg;
    }

    public T getData () {
        return data;
    }
}
