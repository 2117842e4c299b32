/*
 * Base list adapter that holds a list of items, answers count and item queries from it, and leaves
 * row building to subclasses in getView. Alongside the list it keeps a key-to-View cache that
 * subclasses fill with addConvertView. notifyDataSetChanged() empties the whole cache before
 * redrawing, while notifyDataSetChanged(key) drops only that key's entry. Image loading uses the
 * loader and default options held by CApplication, fetched lazily.
 */
package com.base.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.base.application.CApplication;
import com.base.entity.CMessage;
import com.base.handler.ICHandlerCallback;
import com.base.util.CBaseCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 抽象java基础类。
 * @param <T> 数据封装的结构体Java Bean
 */
public abstract class CBaseAdapter<T> extends BaseAdapter implements ICHandlerCallback {
	private List<T> m_List;
	private Context m_context;
	private LayoutInflater m_inflater;
	private CBaseCache<View> m_cacheView = new CBaseCache<>();
	
	public CBaseAdapter(Context context) {
		this.m_context = context;
		this.m_List = null;
	}
	/**
	 * 构造函数
	 * @param context 上下文
	 */
	public CBaseAdapter(Context context, List<T> list) {
		this.m_List = list;
		this.m_context = context;
	}
	/**
	 * 获取上下文对象
	 * @return 上下文对象
	 */
	public Context getM_context() {
		return m_context;
	}
	
	/**
	 * 获取数据对象列表list
	 * @return 数据对象列表list
	 */
	public List<T> getM_List() {
		return m_List;
	}
	/**
	 * 设置显示的list列表数据
	 * @param m_List 数据对象列表list
	 */
	public void setM_List(List<T> m_List) {
		this.m_List = m_List;
	}

	/**
	 * 获取list列表中元素数量
	 */
	@Override
	public int getCount() {
		int size = 0;
		// A null list counts as empty, so an adapter built with the one-argument constructor shows
		// no rows.
		if(m_List != null){
			size = m_List.size();
		}
		return size;
	}

	/**
	 * 获取位置为pos的元素
	 * @param position 元素的位置
	 */
	@Override
	public Object getItem(int position) {
		Object t = null;
		// Positions at or past the end return null instead of throwing; with 3 items, getItem(3)
		// is null.
		if(m_List != null && position < getCount()){
			t = m_List.get(position);
		}
		return t;
	}

	/**
	 * 获取位置Id
	 * @param position 位置ID
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}
	/**
	 * 获取布局xml实例
	 * @return 布局xml对象，可以直接去获取这里面的控件和接口
	 */
	public LayoutInflater getInflater(){
		// Fetched once from the system service and reused on later calls.
		if(m_inflater == null){
			m_inflater = (LayoutInflater)m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		return m_inflater;
	}
	
	public void addDataToFirst(T obj){
		// Adding to an adapter with no list creates an ArrayList first.
		if(m_List == null){
			m_List = new ArrayList<T>();
		}
		m_List.add(0, obj);
	}
	
	public void addDataLast(T obj){
		if(m_List == null){
			m_List = new ArrayList<T>();
		}
		m_List.add(obj);
	}
	
	/**
	 * Both delData methods need a list to exist; unlike the add methods, they do not create one.
	 */
	public void delData(T obj){
		m_List.remove(obj);
	}
	
	public void delData(int pos){
		m_List.remove(pos);
	}
	
	/**
	 * 清除缓存的视图
	 */
	public void destroyConvertView(){
		if(m_cacheView != null){
			m_cacheView.clearAll();
		}
	}
	/**
	 * 销毁此对象，清空缓存视图和数据列表
	 */
	public void destory(){
		destroyConvertView();
		m_cacheView = null;
		if(m_List != null){
			m_List.clear();
			m_List = null;
		}
	}
	
	/**
	 * 添加自定义管控的视图
	 * @param key 自定义的唯一标识
	 * @param convert 用来管理的控件视图（包含的子控件）
	 */
	public void addConvertView(String key, View convert){
		// If the key is already cached, the existing view is kept and the new one is ignored.
		if(!m_cacheView.isHaveCache(key)){
			m_cacheView.add(key, convert);
		}
	}
	
	/**
	 * 剔除管控指定视图
	 * @param key 自定义的唯一标识
	 */
	public void delConvertView(String key){
		if(m_cacheView.isHaveCache(key)){
			m_cacheView.remove(key);
		}
	}
	
	/**
	 * 根据索引Key获取管理的对象
	 * @param key 添加自定义索引
	 * @return 根据索引获取到的对象
	 */
	public View getConvertView(String key){
		View v = null;
		if(m_cacheView.isHaveCache(key)){
			v = m_cacheView.get(key);
		}
		return v;
	}

	@Override
	public abstract View getView(int position, View convertView, ViewGroup parent);
	
	/**
	 * 通知数据变化，此处是数据适配的所有销毁重新加载一次
	 */
	@Override
	public void notifyDataSetChanged() {
		// Clearing the cache first makes getConvertView return null for every key, so subclass
		// rows built from it are recreated.
		destroyConvertView();
		super.notifyDataSetChanged();
	}
	
	/**
	 * 根据表示刷新list列表显示， 只刷新list对应位置的item
	 * @param key 唯一表识
	 */
	public void notifyDataSetChanged(String key) {
		delConvertView(key);
		super.notifyDataSetChanged();
	}
	/**
	 * 实现handler处理的接口,基类不处理，子类需要可以处理
	 * @param msg 传过来的消息体
	 */
	@Override
	public void onHandlerMessage(CMessage msg) {
	}
	
	private ImageLoader imageLoader;
	private DisplayImageOptions imageOptions;
	
	public void initImageLoader(){
		// Both values come from CApplication. imageOptions stays null until this runs, directly or
		// through getImageLoader, or until setImageOptions is called.
		imageLoader = CApplication.getInstance().getImageLoader();
		imageOptions = CApplication.getInstance().getDefaultImageOptions();
	}
	
	public ImageLoader getImageLoader() {
		if(imageLoader == null){
			initImageLoader();
		}
		return imageLoader;
	}
	
	public DisplayImageOptions getImageOptions() {
		return imageOptions;
	}
	public void setImageOptions(DisplayImageOptions mOptions) {
		this.imageOptions = mOptions;
	}
}
