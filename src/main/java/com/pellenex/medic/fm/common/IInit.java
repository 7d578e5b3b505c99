/*
 * Three setup hooks; both activities here call them in the order view, event, data.
 */
package com.pellenex.medic.fm.common;

public interface IInit {

    // 初始化View
    void initView();

    // 初始化事件
    void initEvent();

    // 初始化数据
    void initData();

}
