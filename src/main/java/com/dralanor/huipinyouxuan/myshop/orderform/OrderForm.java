/*
 * Holds one decoded order. The goods id, count, image timestamp and image arrays are parallel and
 * hold itemCount entries each.
 */
package com.dralanor.huipinyouxuan.myshop.orderform;

import android.graphics.Bitmap;

import com.dralanor.huipinyouxuan.address.Address;

public class OrderForm
{
    public int orderId;
    public String orderNo;
    public int status;
    public int payType;
    public float goodsPrice;
    public float freight;
    public int itemCount;
    public int[] goodIds;
    public int[] goodCounts;
    public long[] imageTimestamps;
    public Address address;
    public Bitmap[] goodImages;
}
