package com.huawei.bsp.biz.auth.module;

/**
 * 路径模式：过滤器按前缀匹配的一条路径。
 * An app_define entry is always checked. One under /rest/ is an internal interface (export false:
 * token check); any other is a page or a page's call (export true: session check).
 */
public class PathPattern {
	private static final String REST_PREFIX = "/rest/";
	private final String path;
	private final boolean needCheck;
	private final boolean export;

	public PathPattern(String path, boolean needCheck, boolean export) {
		this.path = path;
		this.needCheck = needCheck;
		this.export = export;
	}

	/** app_define中的一项 */
	public PathPattern(String pattern) {
		this(pattern, true, !pattern.startsWith(REST_PREFIX));
	}

	public String getPath() {
		return path;
	}

	public boolean isNeedCheck() {
		return needCheck;
	}

	public boolean isExport() {
		return export;
	}
}
