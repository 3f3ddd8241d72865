/*
 * One page in a navigation chain, and Parcelable so it can travel inside an Intent or Bundle. The
 * parent link chains pages back to the first one. writeToParcel writes that whole chain
 * recursively, so a deep chain makes a larger parcel. Setters return this so a page can be built
 * in one expression.
 */
package com.quadaza.mowbly.android.page;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A page the activity shows: its name, url, the data it is opened with, the result a child page
 * hands back, its configuration (a JSON string) and the page that opened it.
 */
public class Page implements Parcelable {

	protected String name;
	protected String url;
	protected String data;
	protected String result;
	protected String configuration;
	protected Page parentPage;

	public Page() {
	}

	/**
	 * Fields are read in the order writeToParcel writes them.
	 */
	protected Page(Parcel in) {
		setName(in.readString());
		setUrl(in.readString());
		setData(in.readString());
		setResult(in.readString());
		setConfiguration(in.readString());
		// Page's class loader is passed so the nested parcelable can be resolved. A null parent
		// written by writeToParcel reads back as null.
		setParentPage((Page) in.readParcelable(Page.class.getClassLoader()));
	}

	public static final Parcelable.Creator<Page> CREATOR = new Parcelable.Creator<Page>() {
		public Page createFromParcel(Parcel in) {
			return new Page(in);
		}

		public Page[] newArray(int size) {
			return new Page[size];
		}
	};

	@Override
	public int describeContents() {
		// No file descriptors are written, so there are no special contents to report.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(url);
		dest.writeString(data);
		dest.writeString(result);
		dest.writeString(configuration);
		// Writes the parent recursively, with its own fields and its own parent, until a page
		// without one.
		dest.writeParcelable(parentPage, flags);
	}

	public String getName() {
		return name;
	}

	public Page setName(String name) {
		this.name = name;
		return this;
	}

	public String getUrl() {
		return url;
	}

	public Page setUrl(String url) {
		this.url = url;
		return this;
	}

	public String getData() {
		return data;
	}

	public Page setData(String data) {
		this.data = data;
		return this;
	}

	public String getResult() {
		return result;
	}

	public Page setResult(String result) {
		this.result = result;
		return this;
	}

	public String getConfiguration() {
		return configuration;
	}

	public Page setConfiguration(String configuration) {
		this.configuration = configuration;
		return this;
	}

	public Page getParentPage() {
		return parentPage;
	}

	public Page setParentPage(Page parentPage) {
		this.parentPage = parentPage;
		return this;
	}
}
