/*
 * Holds four text fields of an identity and converts it to and from one comma-separated line in
 * the order yonghubh, qiehuanyubh, dangqiancwzzbh, qiehuansj, so toString output can be passed
 * back to parse as long as no field contains a comma.
 */
package com.lorvovia.sfqh;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 用户身份，包含用户编号、切换域编号、当前操作者组织编号、切换时间
 *
 */
public class Yonghusf {
	private String yonghubh;
	private String qiehuanyubh;
	private String dangqiancwzzbh;
	private String qiehuansj;
	
	public Yonghusf(){
		// Starts the switch time at the moment of creation, formatted in the JVM default time
		// zone; parse or setQiehuansj replace it.
		qiehuansj = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
	
	public String getYonghubh() {
		return yonghubh;
	}
	public void setYonghubh(String yonghubh) {
		this.yonghubh = yonghubh;
	}
	public String getQiehuanyubh() {
		return qiehuanyubh;
	}
	public void setQiehuanyubh(String qiehuanyubh) {
		this.qiehuanyubh = qiehuanyubh;
	}
	public String getDangqiancwzzbh() {
		return dangqiancwzzbh;
	}
	public void setDangqiancwzzbh(String dangqiancwzzbh) {
		this.dangqiancwzzbh = dangqiancwzzbh;
	}
	public String getQiehuansj() {
		return qiehuansj;
	}	
	public void setQiehuansj(String qiehuansj) {
		this.qiehuansj = qiehuansj;
	}
	
	/**
	 * Fills this same object and returns it. Fewer than four parts throws
	 * ArrayIndexOutOfBoundsException, and split drops trailing empty parts, so "a,b,c," also
	 * fails.
	 */
	public Yonghusf parse(String shenfenStr){
		String[] attrs = shenfenStr.split(",");
		this.yonghubh = attrs[0];
		this.qiehuanyubh = attrs[1];
		this.dangqiancwzzbh = attrs[2];
		this.qiehuansj = attrs[3];
		return this;
	}
	
	@Override
	public String toString(){
		// Null fields come out as the text null.
		return new StringBuilder()
			.append(yonghubh).append(",")
			.append(qiehuanyubh).append(",")
			.append(dangqiancwzzbh).append(",")
			.append(qiehuansj)
			.toString();
	}
}
