/*
 * Adds a product id and a message id to IOTData; both are boxed and read as null until set.
 */
package com.sf.bdp.data;

import com.sf.bdp.model.IOTData;

/**
 * 报文结构定义（config.json 中的一项）：所属产品与报文 ID，其余同 IOTData
 */
public class IotData extends IOTData {

    private Integer productId;

    private Integer protoDataId;

    public Integer getProductId() {
        return productId;
    }

    public Integer getProtoDataId() {
        return protoDataId;
    }
}
