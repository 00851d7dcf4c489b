package com.velrito.efunfunplatformbasesdk.dto;

/**
 * 支付方式列表的一项
 * type 0 is a pay method (gold_code such as "card"), type 1 an advert (gold_code holds its text).
 * Two entries are the same row when type, code and target page match.
 */
public class ObvaNiaEntry {

	private int type;
	private String gold_code;
	private String language;
	private String pic_url;
	private String skip_url;
	private String areacode;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getGold_code() {
		return gold_code;
	}

	public void setGold_code(String gold_code) {
		this.gold_code = gold_code;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getPic_url() {
		return pic_url;
	}

	public void setPic_url(String pic_url) {
		this.pic_url = pic_url;
	}

	public String getSkip_url() {
		return skip_url;
	}

	public void setSkip_url(String skip_url) {
		this.skip_url = skip_url;
	}

	public void setAreacode(String areacode) {
		this.areacode = areacode;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ObvaNiaEntry)) {
			return false;
		}
		ObvaNiaEntry other = (ObvaNiaEntry) o;
		// language, pic_url and areacode are ignored, following the class rule.
		return type == other.type && equal(gold_code, other.gold_code) && equal(skip_url, other.skip_url);
	}

	@Override
	public int hashCode() {
		// Built from the same three fields as equals, so equal entries hash alike. Type 1 with
		// null code and null url gives 31 * 31 = 961.
		return 31 * (31 * type + (gold_code == null ? 0 : gold_code.hashCode()))
				+ (skip_url == null ? 0 : skip_url.hashCode());
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
