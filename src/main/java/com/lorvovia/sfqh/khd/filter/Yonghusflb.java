/*
 * Keeps the latest Yonghusf for each yonghubh in a synchronized map. Adding the same number again
 * replaces the earlier entry, and unknown numbers return null.
 */
package com.lorvovia.sfqh.khd.filter;

import com.lorvovia.sfqh.Yonghusf;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 用户身份列表
 *
 */
public class Yonghusflb {
	private Map<String, Yonghusf> shenfens = Collections.synchronizedMap(new HashMap<String, Yonghusf>());
	
	public void tianjiayhsf(Yonghusf yonghusf){
		shenfens.put(yonghusf.getYonghubh(),yonghusf);
	}
	
	public Yonghusf huoquyhsf(String yonghubh){
		return shenfens.get(yonghubh);
	}
}
