/*
 * Holds app-wide state for the other screens: the logged-in user's name, mobile, UID and ID number
 * in memory, plus references to screen handlers and a radio group that activities register here.
 * Per-category unread counts are kept in the "UnRead" preferences file and the silence flag in
 * "Setting". Every getter reads those through to disk, so the values survive restarts. onCreate
 * must run first: it opens the preferences and editors, restores the user fields from the single
 * LoginUserModel row that NewLoginActivity writes, and starts JPush.
 */
package com.yp.house.main;

import android.app.Application;
import android.content.SharedPreferences;
import android.widget.RadioGroup;

import cn.jpush.android.api.JPushInterface;

import com.yp.house.geren.GerenActivity;
import com.yp.house.model.LoginUserModel;

import java.util.List;

import net.tsz.afinal.FinalDb;

public class MyApplication extends Application{
    private MainActivity.MyHandler handler = null;
    private GerenActivity.FavHandler favHandler = null;
    private String LoginUID;
    private String loginName;
    private String mobile;
    private String userIDNumber;
    /**
     * Not restored in onCreate; it becomes true only when LoadingActivity's skip handler or
     * NewLoginActivity sets it.
     */
    private boolean loginStatus = false;
    private boolean openXianShi = false;
    private FinalDb db;
    private RadioGroup tjRadioGroup;
    private int unReadXianShi=0;
    private int unReadTeHui=0;
    private int unReadJingXi=0;
    private int unReadNews=0;
    private int unReadMarket=0;
    private int unRead315=0;
    private int unReadAllCount =0;
    private Boolean silence=false;

    private SharedPreferences sp;
    private SharedPreferences setting_sp;
    private SharedPreferences.Editor sp_editor;
    private SharedPreferences.Editor setting_sp_editor;

    /**
     * Always rereads the stored value; the field is only a cache of the last read and is never
     * consulted directly.
     */
    public Boolean getSilence() {
        silence=setting_sp.getBoolean("silence", false);
        return silence;
    }

    public void setSilence(Boolean silence) {
        setting_sp_editor.putBoolean("silence", silence);
        setting_sp_editor.commit();
    }

    /**
     * Sums the six stored counters straight from preferences, not from the cached fields; e.g.
     * xianshi 2 and news 3 with the rest 0 gives 5. The unReadAllCount field is not used.
     */
    public int getUnReadAllCount() {
        int sum=0;
        sum=sp.getInt("xianshi", 0)+sp.getInt("tehui",0)+sp.getInt("jingxi",0)+sp.getInt("news",0)+sp.getInt("market",0)+sp.getInt("city",0);
        return sum;
    }

    /**
     * Each unread getter follows this pattern: read the key, defaulting to 0 when absent, cache it
     * in the field, return it.
     */
    public int getUnReadXianShi() {
        unReadXianShi=sp.getInt("xianshi", 0);
        return unReadXianShi;
    }

    /**
     * commit writes synchronously, so a following getter sees the new count at once.
     */
    public void setUnReadXianShi(int unReadXianShi) {
        sp_editor.putInt("xianshi", unReadXianShi);
        sp_editor.commit();
    }

    public int getUnReadTeHui() {
        unReadTeHui=sp.getInt("tehui",0);
        return unReadTeHui;
    }

    public void setUnReadTeHui(int unReadTeHui) {
        sp_editor.putInt("tehui",unReadTeHui);
        sp_editor.commit();
    }

    public int getUnReadJingXi() {
        unReadJingXi=sp.getInt("jingxi",0);
        return unReadJingXi;
    }

    public void setUnReadJingXi(int unReadJingXi) {
        sp_editor.putInt("jingxi",unReadJingXi);
        sp_editor.commit();
    }

    public int getUnReadNews() {
        unReadNews=sp.getInt("news",0);
        return unReadNews;
    }

    public void setUnReadNews(int unReadNews) {
        sp_editor.putInt("news",unReadNews);
        sp_editor.commit();
    }

    public int getUnReadMarket() {
        unReadMarket=sp.getInt("market",0);
        return unReadMarket;
    }

    public void setUnReadMarket(int unReadMarket) {
        sp_editor.putInt("market",unReadMarket);
        sp_editor.commit();
    }

    /**
     * This counter is stored under the key "city".
     */
    public int getUnRead315() {
        unRead315=sp.getInt("city",0);
        return unRead315;
    }

    public void setUnRead315(int unRead315) {
        sp_editor.putInt("city",unRead315);
        sp_editor.commit();
    }

    public String getLoginName(){
        return loginName;
    }
    /**
     * Login setters only change memory; persistence to FinalDb is done by the login screen, and
     * onCreate reloads from there.
     */
    public void setLoginName(String sloginName){
        loginName=sloginName;
    }
    public String getMobile(){
        return mobile;
    }
    public void setMobile(String smobile){
        mobile=smobile;
    }
    public String getUserIDNumber(){
        return userIDNumber;
    }
    public void setUserIDNumber(String userIDNumber){
        this.userIDNumber=userIDNumber;
    }
    public boolean isOpenXianShi() {
        return openXianShi;
    }
    public void setOpenXianShi(boolean openXianShi) {
        this.openXianShi = openXianShi;
    }
    public String getLoginUID(){
        return LoginUID;
    }
    public void setLoginUID(String LoginUID){
        this.LoginUID=LoginUID;
    }
    public void setHandler(MainActivity.MyHandler handler) {
        this.handler = handler;
    }
    public MainActivity.MyHandler getHandler() {
        return handler;
    }
    public RadioGroup getTjRadioGroup() {
        return tjRadioGroup;
    }
    public void setTjRadioGroup(RadioGroup tjRadioGroup) {
        this.tjRadioGroup = tjRadioGroup;
    }
    public boolean getLoginStatus(){
        return loginStatus;
    }
    public void setLoginStatus(boolean loginStatus){
        this.loginStatus=loginStatus;
    }
    public GerenActivity.FavHandler getFavHandler() {
        return favHandler;
    }
    public void setFavHandler(GerenActivity.FavHandler favHandler) {
        this.favHandler = favHandler;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The editors are created once and reused by every setter, which is why all preference
        // access depends on onCreate having run.
        sp=getSharedPreferences("UnRead", MODE_PRIVATE);
        setting_sp=getSharedPreferences("Setting",MODE_PRIVATE);
        sp_editor=sp.edit();
        setting_sp_editor =setting_sp.edit();

        db=FinalDb.create(this);
        // Only the first row is used; NewLoginActivity clears the table before saving, so at most
        // one user row is expected.
        List<LoginUserModel> list=db.findAll(LoginUserModel.class);
        if(list.size()>0){
            this.setLoginName(list.get(0).getName());
            this.setMobile(list.get(0).getMobile());
            this.setUserIDNumber(list.get(0).getIdentityCard());
            this.setLoginUID(list.get(0).getUid());
        }
        /*
        * JPush初始化和设置
        * */
        JPushInterface.init(this);
        JPushInterface.setDebugMode(true);
    }
}
