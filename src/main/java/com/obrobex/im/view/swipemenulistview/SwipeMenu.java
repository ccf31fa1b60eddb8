package com.obrobex.im.view.swipemenulistview;

/**
 * 侧滑菜单，由SwipeMenuCreator创建其内容
 */
public class SwipeMenu {
}
