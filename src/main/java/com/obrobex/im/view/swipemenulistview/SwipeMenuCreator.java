package com.obrobex.im.view.swipemenulistview;

public interface SwipeMenuCreator {

    /**
     * 抽象的方法，可以使用create-->创建；
     * 没有方法体
     */
    public void create(SwipeMenu menu);
}
