/*
 * Resolves the current user's id and name from the TCWeiXin user info when present, otherwise from
 * a phone number kept under CM_CELLPHONE_UID in the CM_SHARE_PREFERENCE preferences. loginByPhone
 * writes that number, and logout clears it along with the TCWeiXin login.
 */
package com.tc.cm;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tc.TCApplication;
import com.tc.sns.TCWeiXin;

public class CMUserInfo {
    
    private static final String CM_CELLPHONE_UID = "CM_CELLPHONE_UID";
    
    public static String getUID(TCApplication tcApplication) {
        // The result is null when neither login exists, and an empty stored phone counts as none.
        // A phone login gets a prefix, so a stored 123 yields phone123.
        String uid = null;
        TCWeiXin.TCWeiXinUserInfo wxUI = tcApplication.getTCWeiXin().getUserInfo(tcApplication);
        if (wxUI != null) {
            uid = wxUI.unionid;
        } else {
            SharedPreferences sp_cm = tcApplication.getSharedPreferences("CM_SHARE_PREFERENCE",
                Context.MODE_PRIVATE);
            String phone = sp_cm.getString(CM_CELLPHONE_UID, null);
            if (!TextUtils.isEmpty(phone)) {
                uid = "phone" + phone;
            }
        }
        return uid;
    }
    
    public static String getUName(TCApplication tcApplication) {
        // The name is the nickname or the bare phone number, and null when neither exists.
        String uname = null;
        TCWeiXin.TCWeiXinUserInfo wxUI = tcApplication.getTCWeiXin().getUserInfo(tcApplication);
        if (wxUI != null) {
            uname = wxUI.nickname;
        } else {
            SharedPreferences sp_cm = tcApplication.getSharedPreferences("CM_SHARE_PREFERENCE",
                Context.MODE_PRIVATE);
            String phone = sp_cm.getString(CM_CELLPHONE_UID, null);
            if (!TextUtils.isEmpty(phone)) {
                uname = phone;
            }
        }
        return uname;
    }
    
    public static void logout(TCApplication tcApplication) {
        TCWeiXin.TCWeiXinUserInfo wxUI = tcApplication.getTCWeiXin().getUserInfo(tcApplication);
        if (wxUI != null) {
            wxUI.logout(tcApplication);
        }
        
        // The phone entry is removed whether or not a TCWeiXin login existed, and commit writes
        // synchronously.
        SharedPreferences sp_cm = tcApplication.getSharedPreferences("CM_SHARE_PREFERENCE",
            Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp_cm.edit();
        editor.remove(CM_CELLPHONE_UID);
        editor.commit();
    }
    
    public static void loginByPhone(Context context, String phone) {
        SharedPreferences sp_cm = context.getSharedPreferences("CM_SHARE_PREFERENCE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp_cm.edit();
        editor.putString(CM_CELLPHONE_UID, phone);
        editor.commit();
    }
    
}
