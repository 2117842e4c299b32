/*
 * Keeps up to a configured number of values keyed by string and evicts the oldest key once that
 * limit is passed. A linked list holds the keys in queue order and a hash map holds the values,
 * and every mutator updates both so they stay in step. The limit is read once from the application
 * singleton when the cache is built.
 */
package com.base.util;

import com.base.application.CApplication;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class CBaseCache<T>
{
    private int m_cacheCount = 0;   //最大缓存数
    private LinkedList<String> m_cacheList = null;
    private Map<String,T> m_cacheMap = null;

    public LinkedList<String> getKeys()
    {
        // Returns the internal list itself, so a caller that changes it also changes the eviction
        // order.
        return m_cacheList;
    }

    public CBaseCache()
    {
        m_cacheCount = CApplication.getInstance().getCacheCount();
        m_cacheList = new LinkedList<String>();
        m_cacheMap = new HashMap<String, T>();
    }

    /**入队 并进行出队及缓存操作
     * @param key ：内容地址Key
     * @param obj ：对应内容
     */
    private void put(String key,T obj)
    {
        m_cacheList.offer(key);
        //要是超过最大缓存数目，则删除最早加入的一个
        if(m_cacheList.size() > m_cacheCount)
        {
            m_cacheMap.remove(m_cacheList.poll());
        }
        m_cacheMap.put(key, obj);
    }

    /**入队 若该内容已经存在则调整其顺序至最后
     * @param key
     * @param obj
     */
    public void add(String key,T obj)
    {
        // A key that is already cached only moves to the tail, so it is evicted last; the stored
        // value stays the old one and obj is not used.
        if(isHaveCache(key))
        {
             //若内容已经缓存，则重新调整它的顺序
            m_cacheList.remove(key);
            m_cacheList.offer(key);
        }
        else
        {
            //首次缓存这段内容
            put(key, obj);
        }
    }

    /**
     * @param key
     * @return 是否已经缓存
     */
    public boolean isHaveCache(String key)
    {
        return m_cacheMap.containsKey(key);
    }

    /**返回指定key的值
     * @param key
     * @return
     */
    public T get(String key)
    {
        return m_cacheMap.get(key);
    }

    /**删除指定key
     * @param key
     */
    public void remove(String key)
    {
        m_cacheList.remove(key);
        m_cacheMap.remove(key);
    }

    /**清除缓存
     */
    public void clearAll()
    {
        m_cacheList.clear();
        m_cacheMap.clear();
    }
}
