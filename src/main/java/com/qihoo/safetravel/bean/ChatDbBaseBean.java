/*
 * Declares the storage contract for chat beans on top of key-based equality: subclasses save
 * themselves, load their data and copy fields from another instance, each returning the resulting
 * bean.
 */
package com.qihoo.safetravel.bean;

public abstract class ChatDbBaseBean extends ChatBaseBean {

    /**
     * Bean save 到数据库
     * @param <T>
     * @return 保存后的实例
     */
    @Deprecated
    public abstract <T extends ChatDbBaseBean> T save();

    /**
     * 从数据库中加载Bean数据
     * @param <T>
     * @return 加载后的实例
     */
    public abstract <T extends ChatDbBaseBean> T load();

    /**
     * @param src 被拷贝的实例
     * @param <T> 需要拷贝的Bean
     * @return 返回 dest 实例
     */
    public abstract  <T extends ChatDbBaseBean> T cloneBy(T src);
}
