package com.sf.bdp.json;

/**
 * json-simple 的 JSONObject：put 任意值（基本类型装箱），toJSONString 输出，clone 为浅拷贝
 */
public class JSONObject extends org.json.simple.JSONObject {
}
