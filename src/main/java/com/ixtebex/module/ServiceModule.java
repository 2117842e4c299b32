/*
 * Mutable bean with a service type text and two integer counts, read and written through plain
 * accessors; until set, the type is null and the counts 0.
 */
package com.ixtebex.module;

//公司业务Module
public class ServiceModule {
	private String servicetype;
	private int servicenum;
	private int serviceevaluation;

	public String getServicetype() {
		return servicetype;
	}

	public void setServicetype(String servicetype) {
		this.servicetype = servicetype;
	}

	public int getServicenum() {
		return servicenum;
	}

	public void setServicenum(int servicenum) {
		this.servicenum = servicenum;
	}

	public int getServiceevaluation() {
		return serviceevaluation;
	}

	public void setServiceevaluation(int serviceevaluation) {
		this.serviceevaluation = serviceevaluation;
	}
}
