/*
 * Contract for a pull-to-refresh loading view. It receives the pull amount through onPull and
 * reports its content size. It holds one value of the nested State enum, read through getState and
 * changed through setState.
 */
package com.obrobex.im.view.refresh;

public interface ILoadingLayout {

    void onPull(float pullValue);

    enum State {
        /**
         * 没有任何状态
         */
        NONE,
        /**
         * 重设为没有任何状态
         */
        RESET,
        /**
         * 下拉刷新 没有到达可以刷新的距离
         */
        PULL_TO_REFRESH,

        /**
         * 释放刷新 已到达可以刷新的距离
         */
        RELEASE_TO_REFRESH,
        /**
         * 加载中
         */
        REFRESHING,

        @Deprecated
        LOADING,

        /**
         * 没有更多数据
         */
        NO_MORE_DATA;
    }

    int getContentSize();

    public ILoadingLayout.State getState();

    /**
     * 设置加载状态
     *
     * @param state （加载状态）
     */
    public void setState(State state);
}
