/*
 * Holds one delivery address as a numeric id and four text fields; copy and clone both return a
 * new Address carrying the same field values.
 */
package com.dralanor.huipinyouxuan.address;

public class Address
{
	public int id;
	public String zone;
	public String detail;
	public String receiverName;
	public String phone;

	public Address(int id)
	{
		this.id = id;
	}

	public Address copy()
	{
		Address addr = new Address(id);
		addr.zone = zone;
		addr.detail = detail;
		addr.receiverName = receiverName;
		addr.phone = phone;
		return addr;
	}

	@Override
	public Object clone()
	{
		return copy();
	}
}
