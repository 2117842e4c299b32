/*
 * Turns server replies and request failures into CMessage objects for an activity callback.
 * onParseMessage reads a reply that is a JSON array, with the status code at element 0 and the
 * payload at element 1. For each known what code it decides whether to attach the payload and
 * which user-facing text to set. onException skips parsing and sends a failure message, with its
 * text chosen from the request state, straight to the callback returned by getM_handlerCallback().
 */
package com.ixtebex.handler;

import com.base.activity.CActivity;
import com.base.entity.CMessage;
import com.base.handler.CHandler;
import com.base.handler.ICHandlerCallback;
import com.base.net.HttpConn;
import com.base.util.CLog;
import com.ixtebex.common.Common;

import org.json.JSONArray;

public class ActivityHandler extends CHandler {

	public ActivityHandler(CActivity m_cCActivity) {
		super(m_cCActivity);
	}

	/**
	 * Does nothing when no callback is registered. The message carries the failure status and one
	 * of three texts (network error, parse error, anything else) but no what code.
	 */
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
	 * Throws when the reply is not a JSON array or when element 0 is not an Integer, because the
	 * cast fails. The exception leaves this method before any case runs. The what code is set for
	 * every reply before the switch.
	 */
	@Override
	public CMessage onParseMessage(String resultjson, int what) throws Exception {
		CMessage cmsg = new CMessage();
		JSONArray jsonArray = new JSONArray(resultjson);
		cmsg.setM_iWhat(what);
		cmsg.setM_iRet((Integer) jsonArray.get(0));
		// For a what code with no case here, only the what code and status code are set: the
		// message has no text and no object. In 1030, 1033, 1039 and 1040 a null payload (JSON null
		// or the text "null") turns a 2000 into 4000, so callers never read a missing object.
		switch (what) {
		// 公司员工
		case Common.GETALLWORKS:
			if (cmsg.getM_iRet() == Common.RESPONSE_OK) {
				// getJSONArray throws if element 1 is missing or is not an array, so a success
				// status with a bad payload fails the whole parse.
				cmsg.setM_object(jsonArray.getJSONArray(1));
			} else {
				cmsg.setM_sStr("获取公司员工数据异常");
			}
			break;
		// 公司业务或者公司服务
		case Common.GETALLPRODUCTS:
			if (cmsg.getM_iRet() == Common.RESPONSE_OK) {
				cmsg.setM_object(jsonArray.getJSONArray(1));
			} else {
				cmsg.setM_sStr("获取公司业务数据异常");
			}
			break;
		// 订单信息
		case Common.ORDERINFO:
			// On a failure status this case only logs, so the message keeps the failure status and
			// carries no text.
			switch (cmsg.getM_iRet()) {
			case Common.RESPONSE_OK:
				if ("null".equals(jsonArray.optString(1))) {
					cmsg.setM_sStr("the order infomation is null ");
					cmsg.setM_iRet(Common.RESPONSE_FAILD);
				} else {
					cmsg.setM_object(jsonArray.get(1));
					cmsg.setM_sStr("successful to get order info");
				}
				break;
			case Common.RESPONSE_FAILD:
				CLog.d("orderinfo", "failed to get order information");
				break;

			default:
				break;
			}
			break;
		// 取消订单
		case Common.CANCELORDER:
			if (cmsg.getM_iRet() == Common.RESPONSE_OK) {
				if ("null".equals(jsonArray.optString(1))){
					cmsg.setM_sStr(" jsonarray.get(1) is null");
					cmsg.setM_iRet(Common.RESPONSE_FAILD);
				}else {
					cmsg.setM_object(jsonArray.get(1));
					cmsg.setM_sStr("successful to get the infor of cancel order");
				}
				
			} else {
				cmsg.setM_sStr("request cancel order failed");
			}
			break;
		// 完成订单
		case Common.ENTRUDT:
			// Unlike the neighbouring cases, a null payload keeps the success status here. The
			// text set in either branch is then overwritten by the success text, so every success
			// ends with that same text, with or without an object.
			switch (cmsg.getM_iRet()) {
			case Common.RESPONSE_OK:
				if ("null".equals(jsonArray.optString(1))) {
					cmsg.setM_sStr(" jsonarray.get(1) is null");
				} else {
					cmsg.setM_object(jsonArray.get(1));
					cmsg.setM_sStr("successful to get the infor of cancel order，提交成功");
				}
				cmsg.setM_sStr("提交成功！");
				break;
			case Common.RESPONSE_FAILD:
				cmsg.setM_sStr("提交失败");
				break;

			default:
				break;
			}
			break;
		// 订单评价
		case Common.EVALUATE:
			// Only text is set; any payload in element 1 is ignored, as in UNDOORDER and
			// ORDEREVALUATE below.
			switch (cmsg.getM_iRet()) {
			case Common.RESPONSE_OK:
				cmsg.setM_sStr("评价提交成功！");
				break;
			case Common.RESPONSE_FAILD:
				CLog.d("orderinfo", "failed to get order information");
				cmsg.setM_sStr("评价提交失败！");
				break;

			default:
				break;
			}
			break;
		// 修改预约
		case Common.APPOINTMENT:
			if (cmsg.getM_iRet() == Common.RESPONSE_OK) {
				if ("null".equals(jsonArray.optString(1))) {
					cmsg.setM_sStr(" jsonarray.get(1) is null");
					cmsg.setM_iRet(Common.RESPONSE_FAILD);
				} else {
					cmsg.setM_object(jsonArray.get(1));
					cmsg.setM_sStr("恭喜！预约成功了呢！");
				}
				
			} else {
				cmsg.setM_sStr("系统繁忙，请稍后重试！");
			}
			break;
			// 订单类型
			case Common.ORDERTYPE:
				if (cmsg.getM_iRet() == Common.RESPONSE_OK) {
					if ("null".equals(jsonArray.optString(1))) {
						cmsg.setM_sStr(" jsonarray.get(1) is null");
						cmsg.setM_iRet(Common.RESPONSE_FAILD);
					} else {
						cmsg.setM_object(jsonArray.get(1));
					}
					
				} else {
					cmsg.setM_sStr("订单类型获取失败，请检查您的网络是否正常！");
				}
				break;
				// 预约取消
				case Common.UNDOORDER:
				if (cmsg.getM_iRet() == Common.RESPONSE_OK) {
						cmsg.setM_sStr("取消预约成功！");
				} else {
					cmsg.setM_sStr("取消预约失败，请检查您的网络是否正常！");
				}
				break;
				
			// 用户评价
			case Common.ORDEREVALUATE:
				switch (cmsg.getM_iRet()) {
				case Common.RESPONSE_OK:
					cmsg.setM_sStr("评价提交成功！");
					CLog.d("orderinfo","cccccccccccccccccccccccccccccccccc");
					break;
				case Common.RESPONSE_FAILD:
					CLog.d("orderinfo", "failed to get order information");
					cmsg.setM_sStr("评价提交失败！");
					break;

				default:
					break;
			}
			break;
		// 用户评价数据
		case Common.EVALUATELIST:			
		// Same rule as GETALLWORKS: element 1 must be an array on success, or the parse throws.
		if (cmsg.getM_iRet() == Common.RESPONSE_OK) {
					cmsg.setM_object(jsonArray.getJSONArray(1));
				} else {
					cmsg.setM_sStr("获取用户评价数据异常");
				}break;
		default:
			break;

		}
		return cmsg;
	}

}
