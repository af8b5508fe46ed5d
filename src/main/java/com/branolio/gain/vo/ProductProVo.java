package com.branolio.gain.vo;

import java.io.Serializable;

/**
 * 产品属性, an element of ProductDtlVo.property. Serializable because ProductDtlVo travels in
 * Intent extras with its list.
 */
public class ProductProVo implements Serializable {
    private static final long serialVersionUID = 1L;
}
