package com.sf.bdp.data;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Login payload. The constructor fixes id and cmd at 2, and only the setters change them.
 */
public class Auth {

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

    /**
     * Serialises to field-descriptor JSON. The field lengths 12 and 20 add up to the total length
     * 32, so changing one length means updating the total too.
     */
    public String toIOTDataJson() {
        Map<String, Object> map = new HashMap<String, Object>();
        List<Map<String, Object>> fields = new LinkedList<Map<String, Object>>();

        // HashMap keeps no key order, so field order comes from the list and each entry's index.
        Map<String, Object> uerName = new HashMap<String, Object>();
        {
            uerName.put("index", 0);
            uerName.put("name", "userName");
            uerName.put("type", "STRING");
            uerName.put("length", 12);
            uerName.put("value", userName);
        }
        fields.add(uerName);

        // This local shadows the field, so the value is read through this.password.
        Map<String, Object> password = new HashMap<String, Object>();
        {
            password.put("index", 1);
            password.put("name", "userPassword");
            password.put("type", "STRING");
            password.put("length", 20);
            password.put("value", this.password);
        }
        fields.add(password);

        map.put("fields", fields);
        map.put("id", id);
        map.put("cmd", cmd);
        map.put("length", 32);

        return new Gson().toJson(map);
    }

}
