/*
 * Holds one side-menu row: name, icon source and red-dot flag. The popup toggles the flag and the
 * adapter reads all three when drawing.
 */
package com.belsano.main;

public class PassportLeftPopupItemResp {
	private String name;
	private String icon;
	private boolean isShowRedPoint;

	/**
	 * Note the argument order: name, then flag, then icon.
	 */
	public PassportLeftPopupItemResp(String name,boolean isShowRedPoint,String icon){
		this.name=name;
		this.isShowRedPoint=isShowRedPoint;
		this.icon=icon;
	}
	public void setName(String name){
		this.name=name;
	}
	public void setShowRedPoint(boolean isShowRedPoint){
		this.isShowRedPoint =isShowRedPoint;
	}
	public void setIcon(String icon){this.icon=icon;}
	public String getIcon() {
		return icon;
	}

	public String getName() {
		return name;
	}

	public boolean isShowRedPoint() {
		return isShowRedPoint;
	}

}
