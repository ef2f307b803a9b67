/*
 * Holds login credentials and renders them as a JSON message description. The constructor fixes id
 * and cmd at 2. toIOTDataJson then uses Gson to list the user name and password, in order, as two
 * fixed-length string fields.
 */
package com.sf.bdp.data;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Auth {

    /**
     * productId is stored but is not written by toIOTDataJson.
     */
    private Integer id;
    private Integer cmd;
    private String userName;
    private String password;
    private Integer productId;

    public Auth(String userName, String password, Integer productId) {
        this.id = 2;
        this.cmd = 2;
        this.userName = userName;
        this.password = password;
        this.productId = productId;
    }

    public Integer getProductId() {
        return productId;
    }

    public void setProductId(Integer productId) {
        this.productId = productId;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getCmd() {
        return cmd;
    }

    public void setCmd(Integer cmd) {
        this.cmd = cmd;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String toIOTDataJson() {
        Map<String, Object> map = new HashMap<String, Object>();
        // A LinkedList keeps the fields in index order, while the outer HashMap gives no fixed key
        // order in the JSON.
        List<Map<String, Object>> fields = new LinkedList<Map<String, Object>>();

        Map<String, Object> userNameField = new HashMap<String, Object>();
        {
            userNameField.put("index", 0);
            userNameField.put("name", "userName");
            userNameField.put("type", "STRING");
            // The declared lengths 12 and 20 add up to the 32 set as the message length below.
            // Changing either one means that total must change too.
            userNameField.put("length", 12);
            userNameField.put("value", userName);
        }
        fields.add(userNameField);

        Map<String, Object> passwordField = new HashMap<String, Object>();
        {
            passwordField.put("index", 1);
            // The JSON name here is userPassword, not password.
            passwordField.put("name", "userPassword");
            passwordField.put("type", "STRING");
            passwordField.put("length", 20);
            passwordField.put("value", this.password);
        }
        fields.add(passwordField);

        map.put("fields", fields);
        map.put("id", id);
        map.put("cmd", cmd);
        map.put("length", 32);

        return new Gson().toJson(map);
    }

}
