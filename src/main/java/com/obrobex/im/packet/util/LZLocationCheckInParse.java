/*
 * Handles the replies to location check-in requests. parser compares the process type with the get
 * and save resource strings. A "result" to get is turned into a list of LocationInfoModel and
 * passed to the callback together with the server's datacount. A "result" to save is reported to
 * the callback as success. Error replies to either request are ignored, so the callback hears
 * nothing when a request fails.
 */
package com.obrobex.im.packet.util;

import android.content.Context;
import android.text.TextUtils;

import com.kxml2.kdom.Document;
import com.kxml2.kdom.Element;
import com.obrobex.im.R;
import com.obrobex.im.bean.LocationInfoModel;
import com.obrobex.im.common.LZIQ;
import com.obrobex.im.interfaces.IIQForGetLocaitonInterface;
import com.obrobex.im.packet.util.base.LZBasePacket;
import com.obrobex.im.util.L;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class LZLocationCheckInParse extends LZBasePacket {
    private static final String TAG = "LZLocationCheckInParse";
    private String processType;
    private String currentActivity;
    private IIQForGetLocaitonInterface iIQForGetLocaitonInterface;

    /**
     * The callback is used directly without a null check, so a null callback throws on either
     * result path.
     */
    public void parser(LZIQ lziq, IIQForGetLocaitonInterface iIQForGetLocaitonInterface) throws XmlPullParserException, IOException {
        Context context = getApplicationContext();
        this.iIQForGetLocaitonInterface = iIQForGetLocaitonInterface;
        currentActivity = this.getCurrentActivity();
        String type = lziq.getAttribute("type");
        processType = lziq.getProcesstype();
        // A reply with a process type that matches neither string is ignored.
        if (processType.equals(context.getString(R.string.iq_lztype_locaton_check_in_get))) {
            if (type.equals("result")) {
                getLocation(lziq);
            } else if (type.equals("error")) {
                // 发生错误时不做处理
            }
        } else if (processType.equals(context.getString(R.string.iq_lztype_locaton_check_in_save))) {
            if (type.equals("result")) {
                iIQForGetLocaitonInterface.receiveIQForSaveLocation(true);
            } else if (type.equals("error")) {
                // 发生错误时不做处理
            }
        }
        processType = null;
    }

    private void getLocation(LZIQ lziq) {
        L.d(TAG, "解析签到记录信息");
        Document document = lziq.getDocument();
        Element element = document.getRootElement();
        // datacount is passed on as the raw string, possibly null. It is not checked against the
        // number of items parsed.
        String dataCount = element.getAttributeValue("datacount");
        List<LocationInfoModel> locationList = new ArrayList<LocationInfoModel>();
        for (int i = 0; i < element.getChildCount(); i++) {
            Element childNode = element.getElement(i);
            // Only element children named "item" are read; text nodes and other elements are
            // skipped.
            if (childNode == null || !childNode.getName().equals("item"))
                continue;
            String latitude = childNode.getAttributeValue("latitude");// 纬度
            String longitude = childNode.getAttributeValue("longitude");// 经度
            String location = childNode.getAttributeValue("location");// 地址位置描述
            String time = childNode.getAttributeValue("time");// 时间
            String remark = childNode.getAttributeValue("remark");// 备注
            // Missing or empty attributes become empty strings, so each model gets non-null values
            // for these fields.
            if (TextUtils.isEmpty(latitude)) {
                latitude = "";
            }
            if (TextUtils.isEmpty(longitude)) {
                longitude = "";
            }
            if (TextUtils.isEmpty(location)) {
                location = "";
            }
            if (TextUtils.isEmpty(latitude)) {
                latitude = "";
            }
            if (TextUtils.isEmpty(time)) {
                time = "";
            }
            if (TextUtils.isEmpty(remark)) {
                remark = "";
            }
            LocationInfoModel locationInfoModel = new LocationInfoModel();
            locationInfoModel.setPoiLatitude(latitude);
            locationInfoModel.setPoiLongitude(longitude);
            locationInfoModel.setCurrentTime(time);
            locationInfoModel.setPositionDesc(location);
            locationInfoModel.setRemark(remark);
            // Each record is tagged with the current user id rather than an id taken from the
            // reply.
            locationInfoModel.setUserId(getCurrentUserID());
            locationList.add(locationInfoModel);
        }
        // Called even when the reply has no items, in which case the list is empty.
        iIQForGetLocaitonInterface
                .receiveIQForGetLocation(dataCount, locationList);
    }

}
