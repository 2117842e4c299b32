/*
 * Lists companies through CompanyListAdapter under the key "lazy_matain", lets the user switch
 * between two lists, filter them by name and open a company page. When the view is created, init()
 * wires the listeners, creates the FragmentHandler and the database reference, and sends a request
 * carrying the newest stored timestamp. The reply comes back through onHandlerMessage, which
 * writes the companies to the database and rebuilds the adapter. list_status picks which list the
 * adapter shows, and inidAdapterData reloads it whenever the view is created, the fragment resumes
 * or the search box is cleared. The bottom buttons and the title button hand navigation to the
 * host MainPanleActivity.
 */
package com.ixtebex.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.base.activity.CFragment;
import com.base.entity.CMessage;
import com.base.entity.CReqMethod;
import com.base.util.CLog;
import com.ixtebex.R;
import com.ixtebex.activity.MainPanleActivity;
import com.ixtebex.activity.html.CompanyHtmlActivity;
import com.ixtebex.adapter.CompanyListAdapter;
import com.ixtebex.common.Common;
import com.ixtebex.handler.FragmentHandler;
import com.ixtebex.module.CompanyModule;
import com.ixtebex.module.MyDataBase;
import com.ixtebex.net.MyRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatainFragment extends CFragment implements View.OnClickListener, AdapterView.OnItemClickListener,TextWatcher {

    private CompanyListAdapter m_comAdapter;
    private ImageButton m_btnIndex0;
    private ImageButton m_btnIndex1;
    private ImageButton m_btnIndex2;
    private Button m_btnBack;
    private FragmentHandler m_handler;
    private TextView m_title;
    private ListView m_companyList;
    private LinearLayout mLayoutFocused;
    private LinearLayout mLayoutFocusedUN;
    private LinearLayout mLayoutfocuseAll;
    private TextView tvFocusUn, tvFocus;
    private EditText etSearchTxt;
    private MyDataBase myDatabase;
    private Button btn_other;
    /**
     * Replaced with a new list on every call to onHandlerMessage, so it holds only the companies
     * from the latest reply.
     */
    ArrayList< CompanyModule> comList;
    // 1: focused companies, 2: all companies
    private int list_status;



    /**
     * Reads the message object as a JSON array of company records, saves them and rebuilds the
     * adapter. The what code and status are not checked, so any message with a non-null object is
     * treated as a company list. Messages without an object, such as the failure message built by
     * FragmentHandler.onException, are ignored. If one element fails to parse, the loop stops, and
     * the companies read before it are still saved.
     */
    @Override
    public void onHandlerMessage(CMessage msg) {
        comList = new ArrayList<CompanyModule>();

        if (msg.getM_object() != null) {
            CompanyModule cmodule = new CompanyModule();

            try {
                JSONArray jsonArray = new JSONArray(msg.getM_object()
                        .toString());
                for (int i = 0; i < jsonArray.length(); i++) {

                    cmodule = CompanyModule
                            .fromJson((JSONObject) jsonArray.get(i));
                    comList.add(cmodule);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The database write comes before the posted rebuild, and the rebuild always uses list
            // "2", whatever list_status holds at that moment.
            myDatabase.updateCompanyList(comList, "lazy_matain");

            m_handler.post(new Runnable() {

                @Override
                public void run() {

                    m_comAdapter = new CompanyListAdapter(m_cActivity, "lazy_matain", String.valueOf(2));
                    m_companyList.setAdapter(m_comAdapter);

                }
            });
        }

    }

    /**
     * init() must run before inidAdapterData() because it sets m_handler, myDatabase and
     * list_status = 2. Status 2 selects the branch that creates the first adapter, so m_comAdapter
     * exists after this method.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(
                R.layout.fragment_adapter_view, container, false);

        m_companyList = (ListView) viewGroup.findViewById(R.id.listview_items);

        LinearLayout lltitle = (LinearLayout) viewGroup.findViewById(R.id.fragment_title);
        LinearLayout llbottom = (LinearLayout) viewGroup.findViewById(R.id.fragment_bottom);

        mLayoutFocused = (LinearLayout) viewGroup.findViewById(R.id.layout_have_focused);
        mLayoutFocusedUN = (LinearLayout) viewGroup
                .findViewById(R.id.layout_have_focused_un);
        mLayoutfocuseAll = (LinearLayout) viewGroup.findViewById(R.id.layout_have_focused_all);

        etSearchTxt = (EditText)viewGroup.findViewById(R.id.et_search_txt);
        etSearchTxt.addTextChangedListener(this);

        tvFocus = (TextView) viewGroup.findViewById(R.id.tv_focused);

        tvFocusUn = (TextView) viewGroup.findViewById(R.id.tv_focused_un);

        m_btnBack = (Button) lltitle.findViewById(R.id
                .btn_show);
        m_title = (TextView) lltitle.findViewById(R.id.tv_title);
        btn_other = (Button) lltitle.findViewById(R.id.btn_other);
        m_btnIndex0 = (ImageButton) llbottom.findViewById(R.id.btn_accident_handle);
        m_btnIndex1 = (ImageButton) llbottom.findViewById(R.id.btn_check_car);
        m_btnIndex2 = (ImageButton) llbottom.findViewById(R.id.btn_matain);
        LinearLayout llHelp = (LinearLayout) llbottom.findViewById(R.id.bttom_help);

        // Hiding the help entry and colouring the maintenance label blue mark this tab as the
        // current one in the shared bottom bar.
        llHelp.setVisibility(View.GONE);
        TextView btn_matain_tv=(TextView) llbottom.findViewById(R.id.btn_matain_tv);
        btn_matain_tv.setTextColor(getResources().getColor(R.color.blue));

        mLayoutFocused.setOnClickListener(this);
        mLayoutFocusedUN.setOnClickListener(this);
        init();
        inidAdapterData();


        return viewGroup;
    }

    /**
     * m_handler and myDatabase are assigned before checkIfUpdateDatebase() because that method
     * uses both. list_status is set only after the request has been sent.
     */
    public void init() {
        m_title.setText(R.string.index_name2);

        m_btnIndex0.setOnClickListener(this);
        m_btnIndex1.setOnClickListener(this);
        m_btnIndex2.setBackgroundResource(R.drawable.btn_icon_service);
        m_btnBack.setOnClickListener(this);
        m_companyList.setOnItemClickListener(this);
        m_handler = new FragmentHandler(this);
        myDatabase=MyDataBase.getDBInstance();
        checkIfUpdateDatebase();
        list_status=2;

    }

    /**
     * Status 2 builds a fresh adapter. Status 1 reuses the current adapter and loads the database
     * list for "1" into it, so m_comAdapter must already exist; onClick creates it before setting
     * status 1. Any other value leaves the list unchanged.
     */
    private void inidAdapterData() {
        switch (list_status) {
            case 2:
                m_comAdapter=new CompanyListAdapter(m_cActivity, "lazy_matain", String.valueOf(2));
                m_companyList.setAdapter(m_comAdapter);
                break;
            case 1:
                m_comAdapter.updateData(myDatabase.getCompanyList("lazy_matain", "" + list_status));
                m_companyList.setAdapter(m_comAdapter);
                break;
            default:
                break;
        }
    }



    /**
     * Sends the largest time stored in the database as parameter v, so a stored maximum of 1500
     * goes out as v=1500. Setting what to Common.UPDATE makes FragmentHandler.onParseMessage keep
     * element 1 of a successful reply as the message object, which onHandlerMessage then saves.
     */
    public void checkIfUpdateDatebase(){
        long timestamp=myDatabase.getMaxTime();

        MyRequest myRequest = new MyRequest("http://api.example/app/index.php/Company/getRoundCmp/", CReqMethod.POST);

        Map<String, String> params = new HashMap<String, String>();
        params.put("v", timestamp+"" );
        params.put("what", String.valueOf(Common.UPDATE));
        myRequest.setM_params(params);
        m_handler.request(myRequest);

    }

    /**
     * Bottom buttons pass an index to updateFragmentView: btn_check_car 0, btn_accident_handle 1,
     * btn_matain 2. The two tab layouts set list_status (1 for layout_have_focused, 2 for
     * layout_have_focused_un). Each colours the chosen tab blue and the other grey, then replaces
     * the adapter with a new one built for that status.
     */
    @Override
    public void onClick(View view) {
        MainPanleActivity actity = (MainPanleActivity) getActivity();
        switch (view.getId()) {
            case R.id.btn_check_car:
                CLog.d("click btn_check_car");
                actity.updateFragmentView(0);
                break;
            case R.id.btn_accident_handle:
                actity.updateFragmentView(1);
                CLog.d("click btn_accident_handle");
                break;
            case R.id.btn_matain:
                CLog.d("click btn_matain");
                actity.updateFragmentView(2);
                break;
            case R.id.layout_have_focused_un:
                list_status = 2;
                mLayoutFocusedUN.setBackgroundResource(R.drawable.attention_cmp);
                mLayoutFocused.setBackgroundResource(R.drawable.attention_gray_cmp);
                tvFocusUn.setTextColor(Color.rgb(39, 141, 244));
                tvFocus.setTextColor(Color.rgb(192, 192, 192));
                m_comAdapter = null;
                m_comAdapter = new CompanyListAdapter(m_cActivity,
                        "lazy_matain", String.valueOf(2));
                m_companyList.setAdapter(m_comAdapter);
                break;
            case R.id.layout_have_focused:
                list_status = 1;
                m_comAdapter = null;
                m_comAdapter = new CompanyListAdapter(m_cActivity, "lazy_matain", String.valueOf(1));
                m_companyList.setAdapter(m_comAdapter);
                mLayoutFocused.setBackgroundResource(R.drawable.attention_cmp);
                mLayoutFocusedUN.setBackgroundResource(R.drawable.attention_gray_cmp);
                tvFocus.setTextColor(Color.rgb(39, 141, 244));
                tvFocusUn.setTextColor(Color.rgb(192, 192, 192));
                break;
            case R.id.btn_show:
                actity.goBackFragmentView();
                break;
            default:
                break;
        }

    }
    /**
     * Reloads the list for the current list_status before the base class resumes, so the list is
     * refreshed each time the fragment comes back into view.
     */
    @Override
    public void onResume() {
        inidAdapterData();
        super.onResume();
    }

    /**
     * position indexes the adapter currently attached, which after a search holds the filtered
     * results. The tapped company's id is passed under the extra key "data".
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(getActivity().getApplicationContext(), CompanyHtmlActivity.class);
        intent.putExtra("data", ((CompanyModule) m_comAdapter.getItem(position)).getComId());
        startActivity(intent);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Non-empty text hides the tab bar and loads the current adapter with the "lazy_matain"
     * companies found by that name; the update is posted through m_handler. Clearing the box shows
     * the tab bar again and rebuilds through inidAdapterData, so the list returns to the tab that
     * list_status names.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if(s.length()>0){
            // Captured as a final copy so the posted Runnable searches with the text as it was at
            // this change.
            final String txt=s.toString();

            m_handler.post(new Runnable() {

                @Override
                public void run() {
                    mLayoutfocuseAll.setVisibility(View.GONE);
                    m_comAdapter.updateData(myDatabase.getCompanyListByName("lazy_matain",txt));
                }
            });
        }else{
            mLayoutfocuseAll.setVisibility(View.VISIBLE);
            inidAdapterData();
        }

    }

}
