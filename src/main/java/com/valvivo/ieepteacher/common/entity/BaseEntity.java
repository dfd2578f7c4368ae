package com.valvivo.ieepteacher.common.entity;

import java.io.Serializable;

/**
 * 接口数据实体的基类（Gson 解析）
 */
public class BaseEntity implements Serializable {
}
