/*
 * Parses server replies for fragments into CMessage objects, using the same reply layout as
 * ActivityHandler: a JSON array with the status code at element 0 and the payload at element 1.
 * Unlike ActivityHandler, this class sets the what code inside each case. A code with no case
 * therefore returns a message holding only the status. onException sends a failure message, chosen
 * by the request state, straight to the fragment callback.
 */
package com.ixtebex.handler;

import com.base.activity.CFragment;
import com.base.entity.CMessage;
import com.base.handler.CHandler;
import com.base.handler.ICHandlerCallback;
import com.base.net.HttpConn;
import com.ixtebex.common.Common;

import org.json.JSONArray;

/**
 * Fragment使用的CHandler，实例化时把当前的Fragment传进去作为回调。
 */
public class FragmentHandler extends CHandler {

    /**
     * Compared with element 1 in cases 1025 and 1026, as text, so a JSON null matches too.
     */
    private final static String NULL_STRING = "null";

    public FragmentHandler(CFragment m_cCFragment) {
        super(m_cCFragment);
    }

    @Override
    public void onException(HttpConn.RequestState state) {

        ICHandlerCallback exceptionListener = getM_handlerCallback();
        if (exceptionListener != null) {
            CMessage cmsg = new CMessage();
            cmsg.setM_iRet(Common.RESPONSE_FAILD);
            if (state == HttpConn.RequestState.NETWORK_EXC) {
                cmsg.setM_sStr("网络异常");
            } else if (state == HttpConn.RequestState.PARSE_EXC) {
                cmsg.setM_sStr("数据解析异常");
            } else {
                cmsg.setM_sStr("其他异常");
            }
            exceptionListener.onHandlerMessage(cmsg);
        }
    }

    /**
     * UPDATE and UPDATEMATAIN keep the payload only on a success status. AGENTS and Order keep it
     * whatever the status, unless element 1 reads as "null". No text is set in any case.
     */
    @Override
    public CMessage onParseMessage(String result, int what) throws Exception {
        CMessage cmsg = new CMessage();
        JSONArray jsonArray = new JSONArray(result);
        cmsg.setM_iRet((Integer) jsonArray.get(0));

        switch (what) {
            case Common.UPDATE:
                cmsg.setM_iWhat(Common.UPDATE);
                // With a failure status the && stops before get(1). A success reply without
                // element 1 makes get throw, which ends the parse.
                if (cmsg.getM_iRet() == Common.RESPONSE_OK
                        && jsonArray.get(1) != null) {
                    cmsg.setM_object(jsonArray.get(1));

                }
                break;
            case Common.UPDATEMATAIN:
                cmsg.setM_iWhat(Common.UPDATEMATAIN);
                if (cmsg.getM_iRet() == Common.RESPONSE_OK
                        && jsonArray.get(1) != null) {
                    cmsg.setM_object(jsonArray.get(1));
                }
                break;
            case Common.AGENTS:
                cmsg.setM_iWhat(Common.AGENTS);
                // optString returns an empty string for a missing element 1, which is not equal to
                // "null", so a reply holding only a status reaches get(1) and throws.
                if (!NULL_STRING.equals(jsonArray.optString(1))) {
                    cmsg.setM_object(jsonArray.get(1));
                }
                break;
            case Common.Order:
                cmsg.setM_iWhat(Common.Order);
                if (!NULL_STRING.equals(jsonArray.optString(1))) {
                    cmsg.setM_object(jsonArray.get(1));
                }
                break;
            default:
                break;
        }
        return cmsg;
    }
}
