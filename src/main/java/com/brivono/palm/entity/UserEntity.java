/*
 * Plain data holder that Gson fills from a JSON user record. The outer object nests three groups,
 * device, private and user, and each is its own static class with only getters and setters. Values
 * pass through unchanged. Fields missing from the JSON keep Java defaults: 0 for ints and null for
 * objects and strings.
 */
package com.brivono.palm.entity;

import com.google.gson.annotations.SerializedName;

public class UserEntity {

    private DeviceBean device;
    /**
     * Stored as an int rather than a boolean, so whatever number the JSON carries is kept as is,
     * and a missing key leaves 0.
     */
    private int is_friend;
    /**
     * The JSON key is private, which is a reserved word in Java, so the field takes another name
     * and this annotation maps it back for Gson when reading and writing.
     */
    @SerializedName("private")
    private PrivateBean privateX;
    private UserBean user;

    public DeviceBean getDevice() {
        return device;
    }

    public int getIs_friend() {
        return is_friend;
    }

    public PrivateBean getPrivateX() {
        return privateX;
    }

    public UserBean getUser() {
        return user;
    }

    public void setDevice(DeviceBean device) {
        this.device = device;
    }

    public void setIs_friend(int is_friend) {
        this.is_friend = is_friend;
    }

    public void setPrivateX(PrivateBean privateX) {
        this.privateX = privateX;
    }

    public void setUser(UserBean user) {
        this.user = user;
    }

    /**
     * Holds two int flags and an expiry value; vip_expired_at stays a String, so no date parsing
     * or checking happens here.
     */
    public static class DeviceBean {

        private int is_vip;
        private int is_super_vip;
        private String vip_expired_at;

        public int getIs_vip() {
            return is_vip;
        }

        public int getIs_super_vip() {
            return is_super_vip;
        }

        public String getVip_expired_at() {
            return vip_expired_at;
        }

        public void setIs_vip(int is_vip) {
            this.is_vip = is_vip;
        }

        public void setIs_super_vip(int is_super_vip) {
            this.is_super_vip = is_super_vip;
        }

        public void setVip_expired_at(String vip_expired_at) {
            this.vip_expired_at = vip_expired_at;
        }
    }

    /**
     * Both values are kept as raw strings, with no check against any fixed set of allowed values.
     */
    public static class PrivateBean {

        private String private_local_type;
        private String private_friend_type;

        public String getPrivate_local_type() {
            return private_local_type;
        }

        public String getPrivate_friend_type() {
            return private_friend_type;
        }

        public void setPrivate_local_type(String private_local_type) {
            this.private_local_type = private_local_type;
        }

        public void setPrivate_friend_type(String private_friend_type) {
            this.private_friend_type = private_friend_type;
        }
    }

    /**
     * Every field is a String, including user_id and phone, so the values are kept exactly as text
     * and never treated as numbers.
     */
    public static class UserBean {

        private String avatar;
        private String name;
        private String user_id;
        private String phone;
        private String sex;

        public String getAvatar() {
            return avatar;
        }

        public String getName() {
            return name;
        }

        public String getUser_id() {
            return user_id;
        }

        public String getPhone() {
            return phone;
        }

        public String getSex() {
            return sex;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setUser_id(String user_id) {
            this.user_id = user_id;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public void setSex(String sex) {
            this.sex = sex;
        }
    }
}
