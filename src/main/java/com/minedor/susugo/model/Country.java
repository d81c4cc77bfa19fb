/*
 * Holds a country's id, name and classify code, set once in the constructor and afterwards only
 * read through getters.
 */
package com.minedor.susugo.model;

/**
 * 国家。classify 为所属分类代码（见 State.CountryClassify，01901-01904）。
 */
public class Country {

	private String id;
	private String name;
	private String classify;

	public Country(String id, String name, String classify, String sort) {
		this.id = id;
		this.name = name;
		this.classify = classify;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getClassify() {
		return classify;
	}
}
