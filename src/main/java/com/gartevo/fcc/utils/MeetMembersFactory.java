/*
 * Keeps the meeting members, the existing members and a host in static fields shared across the
 * process. Setters copy the given list into a fresh ArrayList, so later changes to the caller's
 * list don't show here, while getters return the stored list itself. The clear methods put in
 * empty lists or a null host.
 */
package com.gartevo.fcc.utils;

import com.galrazo.library.model.MeetMemberModel;

import java.util.ArrayList;

public class MeetMembersFactory {

    private static ArrayList<MeetMemberModel> meetMemberList = new ArrayList<MeetMemberModel>();
    private static MeetMemberModel Master;
    private static ArrayList<MeetMemberModel> existMeetMemberList = new ArrayList<MeetMemberModel>();

    /**
     * Passing null throws from addAll after the field has already been replaced with an empty
     * list.
     */
    public static void setMeetMemberList(ArrayList<MeetMemberModel> list) {
        meetMemberList = new ArrayList<MeetMemberModel>();
        meetMemberList.addAll(list);
    }

    public static ArrayList<MeetMemberModel> getMeetMemberList() {
        return meetMemberList;
    }

    public static void setMaster(MeetMemberModel model) {
        Master = model;
    }

    public static MeetMemberModel getMaster() {
        return Master;
    }

    public static void setExistMeetMemberList(ArrayList<MeetMemberModel> list) {
        existMeetMemberList = new ArrayList<MeetMemberModel>();
        existMeetMemberList.addAll(list);
    }

    public static ArrayList<MeetMemberModel> getExistMeetMemberList() {
        return existMeetMemberList;
    }

    /** 清空会议成员列表 **/
    public static void clearMeetMemberList() {
        setMeetMemberList(new ArrayList<MeetMemberModel>());
    }

    /** 清空存在列表 **/
    public static void clearExistMeetMemberList() {
        setExistMeetMemberList(new ArrayList<MeetMemberModel>());
    }

    /** 清空主持人 **/
    public static void clearMaster() {
        setMaster(null);
    }

}
