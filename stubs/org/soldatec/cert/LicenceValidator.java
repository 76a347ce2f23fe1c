package org.soldatec.cert;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

/**
 * 替身（stand-in）：证书校验（ClassProxy #4）。
 * 厂商的证书校验类不属于本源码，不予重建；本替身总是拒绝，不认任何证书、设置或日期。
 */
public class LicenceValidator {

	public ValidateResult validateByServerKey(HttpServletRequest req) {
		ValidateResult vr = new ValidateResult();
		vr.setAllow(false);
		vr.setMsg("没有证书：本程序不带证书校验服务");
		vr.setParams(new HashMap());
		return vr;
	}
}
