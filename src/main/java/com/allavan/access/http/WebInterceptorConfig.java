package com.allavan.access.http;

/**
 * 拦截器配置
 * 
 */
public class WebInterceptorConfig {

	/**
	 * -1 marks an unset order; isDefaultSortIdx is also true when -1 is set explicitly.
	 */
	private static final int DEFAULT_SORT_IDX = -1;
	
	private static final String DEFAULT_PATTERN = "/*";
	
	private String filterId; // 用于记录该配置的id
	private int sortIdx = DEFAULT_SORT_IDX; // 拦截器顺序
	private String className; // 所指定的实现类的名称
	private String[] patterns = new String[] {DEFAULT_PATTERN}; // 匹配的URL规则

	/**
	 * @return the className
	 */
	public String getClassName() {
		return className;
	}

	/**
	 * @param className the className to set
	 */
	public void setClassName(String className) {
		this.className = className;
	}

	/**
	 * @return the filterId
	 */
	public String getFilterId() {
		return filterId;
	}

	/**
	 * @param filterId the filterId to set
	 */
	public void setFilterId(String filterId) {
		this.filterId = filterId;
	}

	/**
	 * @return the pattern
	 */
	public String[] getPattern() {
		// Returns the internal array itself, not a copy.
		return patterns;
	}

	/**
	 * @param pattern the pattern to set
	 */
	public void setPattern(String pattern) {
		if (pattern == null || pattern.length() == 0)
			return;
		String[] patterns = pattern.split(",");
		for (int i=0;i<patterns.length;i++) {
			patterns[i] = patterns[i].trim(); 
		}
		this.patterns = patterns;
	}

	public int getSortIdx() {
		return sortIdx;
	}
	
	public boolean isDefaultSortIdx() {
		return DEFAULT_SORT_IDX == sortIdx;
	}

	public void setSortIdx(int sortIdx) {
		this.sortIdx = sortIdx;
	}

}
