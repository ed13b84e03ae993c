/*
 * Gives chat beans equality by key instead of content: equals compares the values returned by
 * getSignKey. mCacheIsDirty is a flag that subclasses mark stale through clearCache and mark
 * current through refreshCache.
 */
package com.qihoo.safetravel.bean;

public abstract class ChatBaseBean{

    protected boolean mCacheIsDirty = true;

    public abstract <T> T getSignKey();

    /**
     * 只区分Key 是不看内容的
     *
     * @param obj
     * @return true 表示相等
     */
    public boolean equals(Object obj) {

        if(getSignKey() == null){
            return super.equals(obj);
        }
        if( obj instanceof ChatBaseBean){
            // A Long key of -1 makes equals return false for every argument, even this same
            // instance.
            if(getSignKey() instanceof Long && (long)getSignKey() == -1){
                return false;
            }
            return  getSignKey().equals(((ChatBaseBean) obj).getSignKey());
        }else{
            return super.equals(obj);
        }
    }

    public void clearCache() {
        mCacheIsDirty = true;
    }

    protected void refreshCache() {
        mCacheIsDirty = false;
    }
}
