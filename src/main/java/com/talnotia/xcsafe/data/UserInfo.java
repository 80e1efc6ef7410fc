/*
 * LitePal model that maps each private field to a column of the current user's database, with
 * plain getters and setters. After the real password is set, the tests find the first row's userID
 * equal to KEY_USER_ID, and a database file named safe_db plus that id plus .db.
 */
package com.talnotia.xcsafe.data;

import org.litepal.crud.DataSupport;

/**
 * The account the server returns; row 1 of the user's database.
 */
public class UserInfo extends DataSupport {

    private String userID;
    private String word1;
    private String word2;
    private int isReal;
    private int userVip;
    private int available;
    private String availableToken;

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getWord1() {
        return word1;
    }

    public void setWord1(String word1) {
        this.word1 = word1;
    }

    public String getWord2() {
        return word2;
    }

    public void setWord2(String word2) {
        this.word2 = word2;
    }

    public int getIsReal() {
        return isReal;
    }

    public void setIsReal(int isReal) {
        this.isReal = isReal;
    }

    public int getUserVip() {
        return userVip;
    }

    public void setUserVip(int userVip) {
        this.userVip = userVip;
    }

    public int getAvailable() {
        return available;
    }

    public void setAvailable(int available) {
        this.available = available;
    }

    public String getAvailableToken() {
        return availableToken;
    }

    public void setAvailableToken(String availableToken) {
        this.availableToken = availableToken;
    }
}
