package com.dralanor.huipinyouxuan.placeorder;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

public class RsaSigner {
	/**
	 * @param content
	 *            待签名的数据
	 * @param privateKey
	 *            Base64编码的PKCS8私钥
	 * @return Base64编码的RSA签名, 出错时为null
	 */
	public static String sign(String content, String privateKey) {
		String charset = "UTF-8";
		try {
            //获取密钥  base64 解析 
			PKCS8EncodedKeySpec priPKCS8 = new PKCS8EncodedKeySpec( it.sauronsoftware.base64.Base64.decode(privateKey.getBytes()) );
			//获取KeyFactory产生 密钥对象
			KeyFactory keyf = KeyFactory.getInstance("RSA", "BC");

			//获取RSA 私钥
			PrivateKey priKey = keyf.generatePrivate(priPKCS8); 
			
			//获取signature签名
			java.security.Signature signature = java.security.Signature
					.getInstance("SHA1WithRSA");
            
			//初始化签名方法的签名密钥
			signature.initSign(priKey); 

			//指定签名方法的数据 (更新指定的byte数据到当前对象中)
			signature.update(content.getBytes(charset)); 
             
			//签名, 返回指定数目的byte数据, 作为签名结果
			byte[] signed = signature.sign(); 
		
			//将签名结果进行Base64编码
			return new String(it.sauronsoftware.base64.Base64.encode( signed ));  
		
		}catch(Exception e) {
			e.printStackTrace();
		}
	    return null;  
	}
	
	
}
