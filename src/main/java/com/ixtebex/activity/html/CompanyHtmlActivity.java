/*
 * Shows one company's page from HTML files bundled under the app's assets in a WebView, and lets
 * the page's scripts call Java through an object registered as "jInterface". Page calls start POST
 * requests through ActivityHandler, and each reply comes back to onHandlerMessage, routed by the
 * "what" code the request carried. There the JSON arrays for products, workers and evaluations are
 * cached in fields and pushed back into the page by loading "javascript:" URLs on the handler's
 * thread. Booking works in two halves: sendAppointment checks the input and stores the order
 * details in activity fields, and the APPOINTMENT reply reads those fields to build and save a
 * local order record. Every string sent into a script goes through jsString or jsLiteral.
 */
package com.ixtebex.activity.html;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.base.activity.CActivity;
import com.base.entity.CMessage;
import com.base.entity.CReqMethod;
import com.base.util.CLog;
import com.base.util.Utility;
import com.ixtebex.Date.DateChange;
import com.ixtebex.R;
import com.ixtebex.activity.UserInfoActivity;
import com.ixtebex.common.Common;
import com.ixtebex.handler.ActivityHandler;
import com.ixtebex.menu.MsgCenterActivity;
import com.ixtebex.menu.ServiceOrderListActivity;
import com.ixtebex.menu.ServiceOrderProgressActivity;
import com.ixtebex.module.CompanyModule;
import com.ixtebex.module.MyDataBase;
import com.ixtebex.module.OrderModule;
import com.ixtebex.module.OrderTypeModule;
import com.ixtebex.module.PersonUnit;
import com.ixtebex.module.SPerferenceModel;
import com.ixtebex.module.UserInfoModule;
import com.ixtebex.net.MyRequest;
import com.ixtebex.progressbar.CProgressDialog;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description 公司主页
 * 
 */
@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
public class CompanyHtmlActivity extends CActivity {
	private static final String TAG = CompanyHtmlActivity.class.getSimpleName();
	private WebView mWebView;
	private WebSettings mWebSettings;
	private String comId;// 记录公司ID
	private CompanyModule companyModule;
	private CProgressDialog proDlg;
	// Each array is null until its first successful reply arrives, and each later successful reply
	// replaces it.
	private JSONArray mComProducts, mPersonUnit, evaluateList,workList;
	private ActivityHandler mHandler;
	// 1 means workers were never fetched and 2 means workList holds a cached reply; see
	// getCompanyWorkers.
	private int workersState = 1;
	// Every page load, including translation(), is resolved against this asset folder.
	private String mBaseHtmlPath = "file:///android_asset/www/";

	@Override
	protected void onCCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_company_html);
		// The "data" extra is the company ID, used to look up companyModule and sent as "d" in the
		// appointment request.
		comId = getIntent().getStringExtra("data");
		mWebView = (WebView) findViewById(R.id.wv_company_info);
		// init() must run before loadUrl so the bridge object and both clients are attached before
		// the page starts; the bridge constructor also loads companyModule.
		init();
		mWebView.loadUrl(mBaseHtmlPath + "company_info.html");
		// loadUrl only starts loading, so the handler is set here before any page script can reach
		// the bridge methods that post through it.
		mHandler = new ActivityHandler(this);
	

	}

	private void init() {
		mWebSettings = mWebView.getSettings();
		mWebSettings.setSupportZoom(true);
		mWebSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		mWebSettings.setJavaScriptEnabled(true);// 加上这个就可以调用本地java方法，java方法用上面的注解标识
		// Page scripts reach every @JavascriptInterface method below through this name.
		mWebView.addJavascriptInterface(new CompanyInfoInterface(),
				"jInterface");
		mWebView.setSaveEnabled(false);
		// The dialog is shown in onPageStarted, updated in onProgressChanged and dismissed in
		// onPageFinished, so it covers each page load, including ones started by translation().
		proDlg = new CProgressDialog(this);
		proDlg.setTitle("加载中，请稍后...");

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				proDlg.dismiss();
				CLog.d(TAG, "页面加载完成");
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				proDlg.show();
			}

		});

		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// With newProgress 40 the message reads "已经加载:40 %".
				proDlg.setMessage("已经加载:" + newProgress + " %");
			}
		});
	}
	
	//获取公司所有工作人员简介
		private void getCompanyWorkers(String cid) {
			// The first call asks the server. A successful 513 reply caches workList and sets
			// workersState to 2, so later calls replay the cached list into the page without
			// another request.
			if (workersState==1) {
				// The "what" parameter is returned with the reply and routes it to the GETALLWORKS
				// case of onHandlerMessage.
				MyRequest request = new MyRequest(
						"http://www.carservice.example/api/index.php/AndroidLoad/getCompanyProductMessage",
						CReqMethod.POST);
				Map<String, String> params = new HashMap<String, String>();
				params.put("d", cid);
				params.put("what", String.valueOf(Common.GETALLWORKS));
				request.setM_params(params);
				mHandler.request(request);
			}else if(workersState==2){
				 // Bridge methods run on a WebView background thread, so the replay is posted to
				 // the handler before touching the WebView.
				 mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						mWebView.loadUrl("javascript:setCompanyWorkers(" + jsString(workList.toString()) + ")");
					}
				});
			}
			
		}
		//获取公司所有口碑
				private void getEvaluateList(String cid) {
					// The reply lands in the EVALUATELIST case, which caches evaluateList for
					// getEvaluatestr to filter.
					MyRequest request = new MyRequest(
							"http://www.carservice.example/api/index.php/ProductOrder/getProductOrderGrade",
							CReqMethod.POST);
					Map<String, String> params = new HashMap<String, String>();
					params.put("d", cid);
					params.put("i", "2");
					params.put("what", String.valueOf(Common.EVALUATELIST));
					request.setM_params(params);
					mHandler.request(request);
				}
		@Override
		public void onHandlerMessage(CMessage message) {
			// Each case matches the "what" value its request put into its parameters.
			switch (message.getM_iWhat()) {
			case Common.GETALLWORKS:
				if (message.getM_iRet() == Common.RESPONSE_OK) {
					CLog.d(TAG, message.getM_object().toString());
					workList = (JSONArray) message.getM_object();
					 //解析并保存在数据库中
					 try {
						 for (int i = 0; i < workList.length(); i++) {
							// Each worker is stored in the local database, which findPersonUnit
							// later queries by phone number.
							PersonUnit pu = PersonUnit.fromJson2(workList.getJSONObject(i));
							pu.save();
						 }
					 } catch (JSONException e) {
						e.printStackTrace();
					 }
					 
					 // An empty list updates the cache but does not call the page.
					 if(workList.length()>0){
							 postUrl("javascript:setCompanyWorkers(" + jsString(workList.toString()) + ")");
					 }
					MyDataBase.getDBInstance().getUnitList();
					
					
					 // The state changes only on a successful reply, so after a failure the next
					 // requestAllWorkers call asks the server again.
					 if (workersState==1) {
						 workersState = 2;
					}
				} else {
					mHandler.showToast(message.getM_sStr());
				}
				break;
			case Common.GETALLPRODUCTS:
				if (message.getM_iRet() == Common.RESPONSE_OK) {
					CLog.d(TAG, message.getM_object().toString());
					mComProducts = (JSONArray) message.getM_object();
					CLog.d(TAG, mComProducts.toString());
					// The page gets the list first, and the star rating is then worked out from
					// the same array.
					setComProducts();
					calculateComStar();
				} else {
					mHandler.showToast(message.getM_sStr());
				}
				break;
				
			case Common.APPOINTMENT://预约服务
                if (message.getM_iRet() == Common.RESPONSE_OK) {
    				JSONObject jobect = (JSONObject) message.getM_object();
    				mHandler.showToast("预约成功");

    				// Only the server's order ID is taken from the reply; the other fields come
    				// from what sendAppointment stored before sending.
    				OrderModule module= MyDataBase.getDBInstance().fromJson(jobect);
    				OrderModule  orderModule = new OrderModule();
    				orderModule.setOrderId(module.getOrderId());
    				orderModule.setPartAId(lsjTel);
    				orderModule.setCarNum(carNum);
    				orderModule.setOrderType(orderType);
    				orderModule.setInsuraneCompany(insurance);
    				orderModule.setOrderstatus(orderstatus);
    				// AddTime is the moment sendAppointment ran. UpdateTime starts as the chosen
    				// day and is replaced by the current timestamp unless that conversion throws.
    				orderModule.setAddTime(imestamp);
    				orderModule.setUpdateTime(webtimestamp);
    				orderModule.setComname(companyModule.getComName());
    				try {
						orderModule.setUpdateTime(getDateToTimestamp());
					} catch (ParseException e) {
						e.printStackTrace();
					}    			
    				MyDataBase.getDBInstance().saveAppointmentByMoudle(orderModule);

                    mHandler.jumpActivity( ServiceOrderListActivity.class,true);
                    
                } else {
                	 // The failure toast is posted to the handler rather than shown directly from
                	 // this callback.
                	 mHandler.post(new Runnable() {
						@Override
						public void run() {
							showToast(message.getM_sStr());
						}
					});
                }
				break;
				
				
			case Common.EVALUATELIST://获取所有口碑
				if (message.getM_iRet() == Common.RESPONSE_OK) {
					CLog.d(TAG, message.getM_object().toString());
					// The list is cached even when it is empty, so getEvaluatestr can tell "no
					// evaluations" apart from "not loaded yet".
					evaluateList = (JSONArray) message.getM_object();
					 if(evaluateList.length()>0){
						 postUrl("javascript:setEvaluateList(" + jsString(evaluateList.toString()) + ")");
					 }			 
				} else {
					mHandler.showToast(message.getM_sStr());
				}
				break;
			default:
				break;
			}
		}

		// These fields carry one booking from sendAppointment to its APPOINTMENT reply; a second
		// booking sent before the reply arrives overwrites them.
		private String orderType;//订单的类型
		private String lsjTel;//懒司机电话
		private String carNum;//车辆信息
		private String insurance;//保险公司
		private String lfwtel;//服务公司电话
		private String notetxt;//预约需求备注
		private int orderstatus;//订单状态
		private long webtimestamp;//懒司机指定的时间戳精确到日
		private long imestamp;//时间戳
		/**
		 * @desc 根据评分数量计算公司的星级
		 * @return void
		 */
		private void calculateComStar() {
			int orderCount = 0;// 订单总数
			float orderStar = 0;// 总分数
			int ratedProductCount = 0;// 有评价的产品数
			try {
				// A product lacking "count" or "grade" throws in the loop before any update, so
				// companyModule stays unchanged.
				for (int i = 0; i < mComProducts.length(); i++) {
					JSONObject jobj = mComProducts.getJSONObject(i);
					orderCount += jobj.getInt("count");
					orderStar += jobj.getDouble("grade");
					if (jobj.getInt("count") > 0) {
						ratedProductCount++;
					}
				
				}

				// grade is added for every product, but the sum is divided only by products with
				// count > 0. Example: counts 3, 0, 2 and grades 4.5, 0, 4.0 give orderCount 5,
				// orderStar 8.5, ratedProductCount 2, so the star is 4.25. orderCount > 0
				// guarantees ratedProductCount >= 1. When the total equals the stored order count,
				// nothing is saved and the page is not refreshed.
				if (orderCount > 0 && orderCount != companyModule.getComOrderNum()) {// 收到订单
					companyModule.setComStarNum(orderStar / ratedProductCount);
					companyModule.setComOrderNum(orderCount);
					companyModule.update("lazy_matain");
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// Both values are numbers, so wrapping them in single quotes needs no
							// escaping.
							mWebView.loadUrl("javascript:setCompanyInfo('"
									+ companyModule.getComStarNum() + "','"
									+ companyModule.getComOrderNum() + "')");
						}
					});
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	@Override
	public void onBackPressed() {
		// Pages opened through translation() are WebView history entries, so Back walks them
		// before closing the activity.
		if (mWebView.canGoBack()) { // 表示按返回键时的操作
			mWebView.goBack(); // 后退
		} else {
			super.onBackPressed();
		}
	}

				// Returns the value under key "8" of the stored user JSON, or "" when there is no
				// stored user or no such key; malformed JSON throws to the caller.
				private String getinsurance()  throws JSONException{
					
					
					String insurance = "";
					
	
					String userInfo = SPerferenceModel.getInstance().getUserInfo();
					if (userInfo == null) {
					
					} else {
					
						JSONObject jsonObject = new JSONObject(userInfo);

						if (jsonObject.has("8")) 
							insurance = jsonObject.getString("8");
						
					}
					return insurance;
				}
				// Gives the current time as a timestamp; sendAppointment uses it as the order's
				// add time.
				private long getDateToTimestamp() throws ParseException{
					
					return new DateChange().getDateToTimestamp();
					
				 }
				
				// Converts the day value chosen on the page into the timestamp sent as "n".
				private long getStringToTimestamp(String stime){
					
					System.out.println(" 以给定的string 转成时间戳                      " + stime);
					return new DateChange().stringTolongshort(stime);
				}
				//保养订单的产品Id
				private String getOrderTypeString(String productName){
					// Scans every order type and keeps the last match, so duplicate product names
					// resolve to the later entry; returns "" when none matches.
					String pidString = "";				
					List<OrderTypeModule> orderTypeList = MyDataBase.getDBInstance().getOrderTypeList();
					
					for(int i = 0; i < orderTypeList.size(); i++){
						if(orderTypeList.get(i).getProductname().equals(productName)){					
							pidString = orderTypeList.get(i).getProducttypeid();						
						}
					}
					return pidString;
				}
			
			
				// Maps the labels for today, tomorrow and the day after to DateChange's date
				// strings; any other label gives "".
				private String  getDateByStr(String days){
					String newday="";
					DateChange dateChange = new DateChange();
					if(days.equals("今天")){
						 newday = dateChange.getTodayData();
					}else if(days.equals("明天")){
						  newday = dateChange.getTomoData();
					}else if(days.equals("后天")){
						 newday = dateChange.getTheDayData();
					}
					return newday;
				}

	// The bridge object the page sees as "jInterface"; only methods marked @JavascriptInterface
	// can be called from script.
	final class CompanyInfoInterface {
		private UserInfoModule userInfo;

		/**
		 * Runs inside init(), so it sets the outer companyModule from the "lazy_matain" table
		 * before the page loads. A stored profile that fails to parse leaves userInfo null, and
		 * the phone and plate getters then return "".
		 */
		public CompanyInfoInterface() {
			userInfo = null;
			companyModule = MyDataBase.getDBInstance().getCompanyModuleByCid(comId,
					"lazy_matain");
			try {
				String userString = SPerferenceModel.getInstance().getUserInfo();
				if (userString != null) {
					userInfo = UserInfoModule.fromJson(new JSONObject(userString));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}		
		}
		
		
		/**
		 * @desc 获取用户的电话号码
		 * @return String
		 */
		@JavascriptInterface
		public String getMyPhoneNum() {

			return (userInfo==null)?"":userInfo.getUserTell();
		}
		/**
		 * @desc 获取用户车牌号码
		 * @return String
		 */
		@JavascriptInterface
		public String getCarNum() {
			return (userInfo==null)?"":userInfo.getUserCardNum();
		}
		/**
		 * @desc 获取公司信息
		 * @return CompanyModule
		 */
		@JavascriptInterface
		public CompanyModule getCompanyModule() {
			return companyModule;
		}
		/**
		 * @desc 回到主页
		 * @return void
		 */
		@JavascriptInterface
		public void toHome() {
			// Closing this activity returns to whichever screen started it.
			finish();
		}
		
		/**
		 * @desc 根据ID获取懒师傅信息
		 * @return PersonUnit
		 */
		@JavascriptInterface
		public PersonUnit findPersonUnit(String tel) {
			// Reads the workers that the GETALLWORKS reply saved, looked up by phone number.
			return MyDataBase.getDBInstance().getPersonUnitByPid(tel);
		}

		/**
		 * @desc 设置JS(公司产品类别信息)
		 * @return void
		 */
		@JavascriptInterface
		public void setProductInfo() {
			// Sends one setCategoryType call per product, in array order; a product without
			// "productName" is skipped without stopping the loop.
			for (int i = 0; i < mComProducts.length(); i++) {
				try {
					final String txt = mComProducts.getJSONObject(i).getString(
							"productName");
				
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mWebView.loadUrl("javascript:setCategoryType("
									+ jsString(txt) + ")");
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * @desc 产品类别信息(第一个类别被选中)
		 * @return void
		 */
		@JavascriptInterface
		public void getProductInfo(int position) {
			// With three products, position 5 fails the bounds check and the page receives "not
			// found" for both text and title.
			String txtString = "not found";
			String titleString = "not found";
			if (position<mComProducts.length()){
				try {
					JSONObject product = mComProducts.getJSONObject(position);
					txtString = product.getString("introduce");
				    titleString = product.getString("productName");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			final String txt = txtString;
			final String txtTitle = titleString;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// The two calls run in this order on the handler's thread, body text first.
					mWebView.loadUrl("javascript:setProductInfo("+jsString(txt)+")");
					mWebView.loadUrl("javascript:setProductTitle("+jsString(txtTitle)+")");
				}
			});

		}
		/**
		 * @desc 重置设置类别信息选中
		 * @return void
		 */
		@JavascriptInterface
		public void setSelect(int position) {
			CLog.d(TAG, position + "");
			// When the position is past the product list, the page gets this placeholder label
			// instead of a name.
			String txtString = "选择";
			if (position<mComProducts.length()){
				try {
					txtString = mComProducts.getJSONObject(position).getString("productName");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			final String txt= txtString;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mWebView.loadUrl("javascript:setSelected("+jsString(txt)+")");
				}
			});
			
		}
		/**
		 * @desc 跳转到订单管理界面
		 * @return void
		 */
		@JavascriptInterface
		public void jumpactivity() {

			mHandler.jumpActivity(ServiceOrderProgressActivity.class);
		}
		
		/**
		 * @desc 跳转到聊天界面
		 * @return void
		 */
		@JavascriptInterface
		public void beginChat(String person) {
			// The person ID is shown as a toast and then passed to the chat screen under key "id".
			showToast(person);
			Bundle bundle = new Bundle();
			bundle.putString("id", person);
			mHandler.jumpActivity(MsgCenterActivity.class, bundle,true);
		}
		/**
		 * @desc 返回上一页
		 * @return void
		 */
		@JavascriptInterface
		public void goback() {
			// onBackPressed touches the WebView, so it is posted off the bridge thread.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					onBackPressed();
				}
			});
		}
		/**
		 * @desc 打电话
		 * @return void
		 */
		@JavascriptInterface
		public void dial(String num) {
			// ACTION_DIAL only opens the dialer with the number filled in and does not place the
			// call.
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
					+ num));
			startActivity(intent);
		}
		
		@JavascriptInterface
		public void translation(final String url) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// url is relative to mBaseHtmlPath; it is loaded on the handler's thread
					// because the WebView must be used there.
					mWebView.loadUrl(mBaseHtmlPath+url);
				}
			});
		}
		@JavascriptInterface
		public void translation(final String url,final String param) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// The param is appended as is, so translation("a.html", "13") loads
					// mBaseHtmlPath + "a.html?id=13".
					mWebView.loadUrl(mBaseHtmlPath+url+"?id="+param);
				}
			});
			
		}
		@JavascriptInterface
		public void getCompanyProducts(){
			// The server is asked only when there is no cached list or the cached list is empty;
			// otherwise the cache is sent to the page again.
			if(mComProducts==null || mComProducts.length()<=0){
				MyRequest request = new MyRequest(
						"http://www.carservice.example/api/index.php/CompanyProduct/getCompanyProductInfo",
						CReqMethod.POST);
				Map<String, String> params = new HashMap<String, String>();
				params.put("b", companyModule.getComId());
				params.put("what", String.valueOf(Common.GETALLPRODUCTS));
				request.setM_params(params);
				mHandler.request(request);
			}else{
				setComProducts();
			}
		}
		public String getcomList(){
			return mComProducts.toString();
		}
		//获取公司所有工作人员简介
				@JavascriptInterface
				public void requestAllWorkers() {
					CLog.d(TAG,"requestAllWorkers");
					// The company ID comes from the local company record, not from the intent
					// extra.
					getCompanyWorkers(companyModule.getComId());
				}
				//获取公司所有口碑
				@JavascriptInterface
				public void requestAllEvaluateList() {
					CLog.d(TAG,"requestAllEvaluateList");
					getEvaluateList(companyModule.getComId());
				}
				//筛选对应类别的口碑，并传入前端
				@JavascriptInterface
				public void getEvaluatestr(String findStr){
					
					// A null list means no successful EVALUATELIST reply has arrived yet.
					if (evaluateList == null) {
						showToast("正在下载所有口碑...");
						
					}else if(evaluateList.length() == 0){
						showToast("还没有口碑，赶快去评价吧");
					}else{
						// The filter term is trimmed, so " A " and "A" match the same "ordertype"
						// values.
						final String findString = findStr.trim();
						mHandler.post(new Runnable() {		
							@Override
							public void run() {
								JSONArray array = new JSONArray();
								 try {
									 // "全部" sends the whole list; any other term keeps only the
									 // entries whose "ordertype" equals it.
									 if(findString.equals("全部")){
				       				    array = evaluateList;
				       				}else{
				       					for(int i=0;i<evaluateList.length();i++){
					       				  JSONObject eva = evaluateList.getJSONObject(i);
					       				  // With ordertypes A, B, A and term "A", two entries are
					       				  // sent. A malformed entry stops the loop, and the
					       				  // matches found so far are still sent.
					       				  if(findString.equals(eva.getString("ordertype"))){
					       				     array.put(eva);
					       				  }
				       					}
				       				}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								 
								 mWebView.loadUrl("javascript:Evaluatestr(" + jsString(array.toString()) + ")");
				       			
							}
						});
					}
				}
				//判断关注与取消
				@JavascriptInterface
				public void changeisfocus() {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// The toggle is saved to "lazy_matain" before the page is told, and
							// the button label then shows the opposite action.
							if(companyModule.getIsFocus()==CompanyModule.isFocused){
								companyModule.setIsFocus(CompanyModule.notFocused);
								companyModule.update("lazy_matain");
								String txte = "关注";
								mWebView.loadUrl("javascript:setisfocusstr('" + txte + "')");
								showToast("取消成功！");
							}else{
								companyModule.setIsFocus(CompanyModule.isFocused);
								companyModule.update("lazy_matain");
								String txte = "取消关注";
								mWebView.loadUrl("javascript:setisfocusstr('" + txte + "')");
								showToast("关注成功！");
							}
						}
					});
				}
						
				@JavascriptInterface
				public void sendAppointment (String ordertype,String days,String carnum,String lsjtel,String note) throws JSONException, ParseException {
					// Every argument is copied into the shared booking fields before any check, so
					// even a rejected call replaces the values of an earlier booking.
					notetxt= note;
					 insurance = getinsurance();
					 lfwtel = companyModule.getComTel();					
					orderstatus = OrderModule.ORDER_NEW;
					imestamp = getDateToTimestamp();
					orderType = ordertype;
					carNum = carnum;
					lsjTel = lsjtel;
					notetxt = note;

	
					System.out.println(ordertype +"  "+days+" "+carnum+"  "+carnum+"  "+lsjtel);
					UserInfoModule user = null;
					SPerferenceModel sp = SPerferenceModel.getInstance();
					// The checks run in order: stored profile, then name, gender and phone in it,
					// then non-empty inputs, a valid mobile number, a chosen day, a type other
					// than the "类型" placeholder, and finally a seven-character plate.
					if (sp.getUserInfo() != null) {
						try {
							user = UserInfoModule.fromJson(new JSONObject(sp
									.getUserInfo()));
						} catch (JSONException e) {
							e.printStackTrace();
						}

						if (user.getUserName() == null
								|| user.getUserGender() == null
								|| user.getUserTell() == null) {
							showToast("请先完善您的个人信息后再预约！");
							mHandler.jumpActivity(UserInfoActivity.class, true);
						} else {
							if (ordertype == null ||carnum==null|| lsjtel==null||ordertype.equals("")|| carnum.equals("")||lsjtel.equals("")) {
								showToast("亲，有信息没有填写完整哦！");

							} else {
								if (!Utility.isMobileNO(lsjtel)) {
									showToast("您预留的手机号不是正确的手机号！请确认您的预留的手机号！");
								} else if (days.equals("")) {
									showToast("请选择预约时间！");									
								} else if (ordertype.equals("类型")) {
									showToast("请选择服务类型！");
								} else {
									if (carnum.length() != 7)// 输入的车牌号应该是7位
										showToast("车牌号格式不正确！");
									else {
										// The chosen day is converted only after all checks pass,
										// and it is also the value the reply handler first puts
										// into UpdateTime.
										webtimestamp = getStringToTimestamp(days);
										MyRequest request = new MyRequest(
												"http://www.carservice.example/api/index.php/ProductOrder/setProcductOrder",
												CReqMethod.POST);
										Map<String, String> params = new HashMap<String, String>();
										params.put("b", lsjtel);//懒司机电话
										params.put("d", comId);//公司ID
										params.put("i", orderstatus + "");
										params.put("n", String.valueOf(webtimestamp));//指定时间
										// A type missing from the local table still goes out, with
										// an empty "e".
										String typeidString = getOrderTypeString(ordertype);
										params.put("k", ordertype);//订单类型
										params.put("e", typeidString);//订单类型ID
										params.put("l", carnum);//车牌号
										// Optional fields are left out entirely when they are
										// empty rather than sent as "".
										if (insurance != null
												&& !insurance.equals(""))
											params.put("m", insurance);//保险公司
										if (notetxt != null
												&& !notetxt.equals(""))
											params.put("o",notetxt);
										params.put("what", String.valueOf(Common.APPOINTMENT));
										request.setM_params(params);
										mHandler.request(request);
										
										// When the bridge had no profile when it was created, a
										// minimal one is saved from this booking's plate, insurer
										// and phone.
										if(userInfo==null){
												userInfo = new UserInfoModule();
												userInfo.setUserCardNum(carnum);
												userInfo.setUserInsureCompany(insurance);
												userInfo.setUserTell(lsjtel);
												userInfo.save();
											}						
										}
									}
								}
								
							}

						} else {
							// No stored profile at all is an incomplete profile too.
							showToast("请先完善您的个人信息后再预约！");
							mHandler.jumpActivity(UserInfoActivity.class, true);
						}
					
					}
				
				@JavascriptInterface
				public JSONArray getOrdertypeArray(){
					
					// Each OrderTypeModule object is put into the array as it is, in database
					// order.
					JSONArray jArray = new JSONArray();
					
					List<OrderTypeModule> orderTypeList = MyDataBase.getDBInstance().getOrderTypeList();
					
					for(int i = 0;i<orderTypeList.size();i++){
						
						jArray.put(orderTypeList.get(i));
					}
										
					return jArray;
					
				}
				@JavascriptInterface
				public void setOrdertype(){
					// Names are collected before posting, so a JSONException stops the list at the
					// products read so far, and those are still sent.
					List<String> typeList = new ArrayList<String>();
					
					try {
						for (int i = 0; i < mComProducts.length(); i++) {
							typeList.add(mComProducts.getJSONObject(i).getString(
									"productName"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					final List<String> orderTypeList = typeList;
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// The page receives one setOrdertypes call per product name.
							for (int i = 0; i < orderTypeList.size(); i++) {
								mWebView.loadUrl("javascript:setOrdertypes("
										+ jsString(orderTypeList.get(i)) + ")");
							}

						}
					});
				}
				
		
	
		}
               
	
		// Replies arrive on the request's thread, and WebView must be touched on the main thread.
		private void postUrl(final String url) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mWebView.loadUrl(url);
				}
			});
		}

		private void setComProducts() {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// String.valueOf turns a null array into "null", so before any products arrive
					// the page gets a JavaScript null.
					mWebView.loadUrl("javascript:setComProductList("
							+ jsLiteral(String.valueOf(mComProducts)) + ")");
				}
			});
	}

		// JSONObject.quote gives a double-quoted literal with quotes and backslashes escaped,
		// which JavaScript reads as a string.
		private static String jsString(String value) {
			return jsLiteral(JSONObject.quote(value));
		}

		private static String jsLiteral(String json) {
			return json.replace("%", "\\u0025").replace("\u2028", "\\u2028")
					.replace("\u2029", "\\u2029");
		}

}
