package com.beldenix.datadroid.entity;

/**
 * Information about payment method for concrete user
 */
public class PayMethod {
	/**
	 * Plain holder; fields are read and written directly with no checks.
	 */
	public String type;
	public String description;
	public String valute;
	public double cours;
	public int id;
	public String request;
	public double full_summ;
}
