/*
 * Holds the app's shared constants: the server base address and endpoint URLs built from it,
 * integer codes used as request and message identifiers, intent request and result codes, the
 * broadcast action for order status changes, and one signing helper. Every endpoint is a plain
 * concatenation of HOST_IP with a path under /lsj, so changing HOST_IP moves all of them at once.
 * encrypt is the only method; it hashes its input together with a private key.
 */
package com.ixtebex.common;

import com.base.util.Utility;

public class Common {
	public static final String HOST_IP                = "http://www.app-server.example";
	private static final String HOST_NAME             = HOST_IP + "/lsj/index.php/";
	public static final String XML_HOST_NAME          = HOST_IP + "/lsj/version/";
    /**
     * This is an intent action name, not a URL; senders and receivers of the order-status
     * broadcast must use this exact string.
     */
    public static final String OrderStatusUpdate 	  = "com.ixtebex.broadcast.orderstatusupdate";
	/**
	 * Prefix for order-type logos; ServiceOrderListAdapter appends each type's stored logo path to
	 * it.
	 */
	public static final String TYPE_LOGO_URL          =  HOST_IP +"/lsj/typelogo/";
	public static final int    HeartBeat2Server       = 601; 
	
	/**
	 * Appended to every input of encrypt before hashing, and never exposed through a public
	 * member.
	 */
	private static final String SECRET_KEY = "SECRET_KEY_PLACEHOLDER";

	/**
	 * Success and failure result codes; neither value equals any other code defined in this class.
	 */
	public static final int RESPONSE_OK      = 2000;
	public static final int RESPONSE_FAILD   = 4000;

	public static final int AgentPosition	 = 902;
	public static final int Order            = 1026;
	public static final int OrderReceived    = 908;
	public static final int HeartBeat2Client = 602;

	public static final int GETALLPRODUCTS   = 514;
	public static final int GETALLWORKS      = 513;
	public static final int AGENTS           = 1025;

	/**
	 * Intent request and result codes use small values (8 to 11), apart from the larger request
	 * identifiers.
	 */
	public final static int INTENT_CANCEL  		 = 9;
	public final static int RESULT_CANCEL  		 = 10;
	public static final int UPLOADUSERINFO       = 515;
	public static final int CANCELORDER          = 1033;
	public static final int ENTRUDT       		 = 1034;
	
	public static final int ORDERINFO       	 = 1030;
	public static final int COMPLAIN       		 = 1035;
	
	public static final int FINISHORDER = 1036; 
	public static final int EVALUATE = 1037; 
	public static final int ENTRUDTPIC = 1038; 
	
	public static final int APPOINTMENT  = 1039;
	public static final int ORDERTYPE    = 1040;
	public static final int UNDOORDER    = 1041;
	public static final int ORDEREVALUATE= 1042;
	public static final int EVALUATELIST    = 1043;
	
	public final static int INTENT_COMPLAIN  	 = 8;
	public final static int RESULT_COMPLAIN  	 = 11;
	
	/**
	 * Values sent as the what parameter; CheckCarFragment posts UPDATE together with its stored
	 * timestamp to UpDateDateBase.
	 */
	public static final int   UPDATE             = 101;	
	public static final int   UPDATEMATAIN      = 102;
	
	/**
	 * Each endpoint is HOST_IP plus a fixed path. UpDateDataMatain and FinishOrderRequest stop at
	 * the bare index.php base with no route after it.
	 */
	public static final String GetAllWorkerss	    = HOST_IP + "/lsj/index.php/AndroidLoad/getCompanyProductMessage";
	public static final String GetAllProducts		= HOST_IP + "/lsj/index.php/CompanyProduct/getCompanyProductInfo";
	public static final String GetAgents 		    = HOST_IP + "/lsj/index.php/Redis/getRoundGps";
	public static final String SendOrder 		    = HOST_IP + "/lsj/index.php/Orderlist/setOrders";
	public static final String UploadAudio 		    = HOST_IP + "/lsj/index.php/Upload/fileUpload";
	public static final String RequestOrderInfo 	= HOST_IP + "/lsj/index.php/Operation/getSureUser";
	public static final String SendEvaluate 		= HOST_IP + "/lsj/index.php/Grade/addGradeMsg";
	public static final String UpDateDateBase       = HOST_IP + "/lsj/index.php/Company/getRoundCmp/";
	public static final String UpDateDataMatain		= HOST_IP + "/lsj/index.php/";
	public static final String UploadUserInfo 		= HOST_IP + "/lsj/index.php/User/saveUsrerInfo";	
	public static final String CancelOrder			= HOST_IP + "/lsj/index.php/Orderlist/cancleOrders";
	public static final String PostEntrust  	    = HOST_IP + "/lsj/index.php/Entrust/setEntrust";
	public static final String FinishOrderRequest  	= HOST_IP + "/lsj/index.php/";
	
	public static final String PostEntrustPic       = HOST_IP + "/lsj/index.php/Entrust/UploadImg";
	
	public static final String sendAppointment       = HOST_IP + "/lsj/index.php/ProductOrder/setProcductOrder";
	public static final String getOrderType          = HOST_IP + "/lsj/index.php/ProductOrder/getProductList";
	
	public static final String sendOrderEvaluate      = HOST_IP + "/lsj/index.php/ProductOrder/setGradeForProductOrder";	
	public static final String sendUndoOrder		 = HOST_IP + "/lsj/index.php/ProductOrder/cancleProcductOrder";
	
	public static final String getOderInfo      		= HOST_IP + "/lsj/index.php/AndroidLoad/getProductorOrderIdInfo";
	
	/**
	 * Uses the same path as SendEvaluate, so complaints and evaluations are posted to the same
	 * server route.
	 */
	public static final String sendComplain      = HOST_IP + "/lsj/index.php/Grade/addGradeMsg";
	
	public static final String  getEvaluateList= HOST_IP + "/lsj/index.php/ProductOrder/getProductOrderGrade";

	/**
	 * Both codes are derived from HeartBeat2Server (601), giving 620 and 621; changing the base
	 * shifts both.
	 */
	public static final int HeartBeatMsg         = HeartBeat2Server + 19;
	public static final int SendUDPChatMsg       = HeartBeat2Server + 20;
	
	/**
	 * Joins the input and SECRET_KEY with no separator and returns Utility.md5 of the result, so
	 * input "42" hashes "42" followed by the key. A null input is formatted as the text null.
	 */
	public static String encrypt(String inputStr) {
		String str = String.format("%s%s", inputStr, SECRET_KEY);
		return Utility.md5(str);
	}
}
