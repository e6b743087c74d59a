/*
 * Holds the last call's shown time and call id, written by CallPhoneActivity.release.
 */
package com.ixmetro.salestob.app.tiPhone;

public class TiPhoneKeys {
    //通话时长与通话唯一标识符

    public  static  String timeLong;
    public  static  String uniqueId;

}
