/*
 * Finds or creates a mixed group chat for a set of selected users. isNeedCreateMixGroupModel turns
 * the selection into an ID signature and returns the first existing group whose members, loaded
 * from UserDB, give the same signature, or null. createMixGroupModel names a new group after the
 * members and sends the creation request through ImSmack. Both methods sort the caller's list in
 * place.
 */
package com.obrobex.im.bll;

import android.content.Context;
import android.text.TextUtils;

import com.obrobex.im.R;
import com.obrobex.im.bean.PublicGroupModel;
import com.obrobex.im.bean.UserModel;
import com.obrobex.im.bean.UserModelComparator;
import com.obrobex.im.common.ImSmack;
import com.obrobex.im.db.UserDB;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/*******************************************************************************

 *        <p>
 *          <b>功能：混合群聊的Model</b> 
 *          <br/>根据选择的成员列表，判断是否需要创建混合群聊的Model 
 *          <br/>根据选择的成员列表，创建混合群聊的Model
 *        </p>
 ******************************************************************************/
public class PublicGroupBll {
    /**
     * 是否需要创建混合群聊的Model
     *
     * @param groupModels
     * @param checkedUserModelList
     * @return 不需要创建则返回已存在的混合群聊Model，否则返回null
     */
    public PublicGroupModel isNeedCreateMixGroupModel(
            Context context,
            LinkedList<PublicGroupModel> groupModels,
            ArrayList<UserModel> checkedUserModelList) {

        UserModelComparator
                .UserModelComparatorWithID userModelComparatorWithID = new UserModelComparator().new UserModelComparatorWithID();
        // 按ID排序，拼接被选中的用户的ID作为标记
        String selectUserModelIds = "";
        // Sorting reorders the caller's list; users 7 and 3 give the signature "3,7,".
        Collections.sort(checkedUserModelList, userModelComparatorWithID);
        for (UserModel userModel : checkedUserModelList) {
            selectUserModelIds += userModel.getUserID() + ",";
        }

        PublicGroupModel existPublicGroupModel = null;
        // 循环判断是否需要创建群组
        for (PublicGroupModel groupModel : groupModels) {
            String saveUserModelIds = "";
            // 根据群ID获取该群的用户列表时，按ID排序
            List<UserModel> groupUserModels = new UserDB(context).getUsersAndSortList(3,
                    groupModel.getGroupID(), true, null);
            // The same comparator orders the members so both signatures compare as plain strings.
            Collections.sort(groupUserModels, userModelComparatorWithID);
            for (UserModel userModel : groupUserModels) {
                saveUserModelIds += userModel.getUserID() + ",";
            }

            // A match needs exactly the same member IDs; an empty selection matches a group with
            // no loaded members, as both signatures are "".
            if (TextUtils.equals(saveUserModelIds, selectUserModelIds)) {
                existPublicGroupModel = groupModel;
                break;
            }
        }

        // null when no group matched or groupModels is empty.
        return existPublicGroupModel;

    }

    /**
     * 创建混合群聊的Model
     *
     * @param checkedUserModelList
     */
    public void createMixGroupModel(ArrayList<UserModel> checkedUserModelList, ImSmack imSmack) {
        // 按名字排序
        UserModelComparator.UserModelComparatorWithName userModelComparatorWithName = new UserModelComparator().new UserModelComparatorWithName();
        // 拼接被选中的用户的名字设置为群名称
        String groupName = "";
        Collections.sort(checkedUserModelList, userModelComparatorWithName);
        // The separator is added before the length test, so the loop stops after the name that
        // brings the text to 20 characters or more.
        for (int i = 0; i < checkedUserModelList.size(); i++) {
            UserModel userModel = checkedUserModelList.get(i);
            groupName += userModel.getShowUserName();
            if (i != checkedUserModelList.size() - 1)
                groupName += "、";
            // 名字的长度限制是20个字
            if (groupName.length() >= 20)
                break;
        }
        // Two 12-character names give 12 + 1 + 12 = 25 characters, cut to the first 20.
        if (groupName.length() >= 20)
            groupName = groupName.substring(0, 20);

        // 创建群徽信
        String groupid = UUID.randomUUID().toString();
        HashMap<String, Object> param = new HashMap<>();
        param.put("groupid", groupid);
        param.put("groupname", groupName);
        param.put("usermodellist", checkedUserModelList);
        // groupid is a fresh random UUID, so each call requests a new group even for the same
        // members.
        imSmack.sendLZIQToXmppServer(R.string.iq_lztype_lzmixgroup, R.string.iq_lztype_lzmixgroup_proce_add, param);
    }
}
